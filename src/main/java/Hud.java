/*
 * Draws a gauge by picking one of thirteen preloaded frames from rpmRatio and placing it according
 * to GameData.layout. Callers set rpmRatio, and each draw call lets it fall back a little, so the
 * gauge sinks when nothing raises it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Hud {
    private Image[] images;
    public float rpmRatio = 0.0F;
    private int screenWidth;
    private int screenHeight;

    public Hud(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        try {
            images = new Image[13];

            for (int i = 0; i < images.length; i++) {
                images[i] = ImageLoader.loadImage(new StringBuffer().append("/content/interface/dm/d_").append(i).append(".png").toString());
            }
        } catch (Exception ex) {
        }
    }

    public final void draw(Graphics g) {
        // The value drops by 0.05 per draw while it is above 0.1. From 0.5, the next frame index
        // is (int)(0.45 * 13) = 5.
        if (rpmRatio > 0.1F) {
            rpmRatio -= 0.05F;
        }

        switch (GameData.layout) {
            case 0:
                g.drawImage(images[(int) (rpmRatio * 13.0F)],
                        screenWidth - images[0].getWidth() - 5,
                        screenHeight - images[0].getHeight() - 18, 0);
                break;

            // Layouts 1 and 2 draw the frame rotated, so its width becomes its on-screen height,
            // which is why these offsets swap width and height.
            case 1:
                g.drawRegion(images[(int) (rpmRatio * 13.0F)],
                        0, 0,
                        images[0].getWidth(), images[0].getHeight(),
                        Sprite.TRANS_ROT90, 20,
                        screenHeight - images[0].getWidth() - 8,
                        0);
                break;

            case 2:
                g.drawRegion(images[(int) (rpmRatio * 13.0F)],
                        0, 0,
                        images[0].getWidth(), images[0].getHeight(),
                        Sprite.TRANS_ROT270,
                        screenWidth - images[0].getHeight() - 18,
                        5, 0);
                break;
        }
    }
}
