/*
 * A Slot that shows one image at a settable position, drawing it on each tick and then passing the
 * tick on to Slot. How the image is drawn follows MenuManager.rotation. If loading fails, the
 * image stays null with a 0 by 0 size, and tick skips the drawing but still calls super.tick.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageSprite extends Slot {
	 private Graphics graphics;
	 private Image image;
	 private int x;
	 private int y;
	 private int width;
	 private int height;

	 public ImageSprite(Graphics graphics, String path, int x, int y, short id, ButtonListener owner) {
		super(owner, id);
		this.graphics = graphics;

		try {
			this.image = ImageLoader.loadImage(path);
		} catch (Exception e) {
			this.image = null;
		}

		this.x = x;
		this.y = y;
		if(this.image != null) {
			this.width = this.image.getWidth();
			this.height = this.image.getHeight();
		} else {
			// A missing image reports a size of 0 by 0 rather than failing construction.
			this.height = this.width = 0;
		}

	}

	public final int getHeight() {
		return this.height;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getX() {
		return this.x;
	}

	public final void setX( int x) {
		this.x = x;
	}

	public final int getY() {
		return this.y;
	}

	public final void setY( int y) {
		this.y = y;
	}

	/**
	 * The width and height setters change only the reported size; drawing always uses the image's
	 * own dimensions.
	 */
	public final void setWidth( int width) {
		this.width = width;
	}

	public final void setHeight( int height) {
		this.height = height;
	}

	public final void tick() {
		if(this.image != null) {

			try {
				// Rotation 1 draws the whole image turned 90 degrees and rotation 2 turns it 270
				// degrees; any other value draws nothing. Exceptions from drawing are swallowed so
				// that super.tick still runs.
				switch(MenuManager.rotation) {
					case 0:
						this.graphics.drawImage(this.image, this.x, this.y, 0);
						break;
					case 1:
						this.graphics.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), Sprite.TRANS_ROT90, this.x, this.y, 0);
						break;
					case 2:
						this.graphics.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), Sprite.TRANS_ROT270, this.x, this.y, 0);
				}
			} catch (Exception e) {
				;
			}
		}

		super.tick();
	}

	public final boolean isEnabled() {
		return true;
	}
}
