/*
 * Runs a timed attract sequence over a preview level. load starts the music, forces a fixed car,
 * builds a camera scene over the splash track and loads logos sized to the screen width. Each
 * frame call then advances a millisecond clock, and the clock's value selects what is drawn. The
 * clock starts at 2000 ms. From there the car moves along the track spline and the 3D scene is
 * rendered between screen-edge bars with logos, then an outro logo and an optional extra image
 * follow, and finally the game switches to screens[1]. pause and resume freeze the clock, and
 * unload releases the resources and restores the saved car.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class HighScores extends Screen {
    
    /**
     * extraImage is cleared in load, so frame shows its phase only when the image is non-null.
     */
    private Image introImage, cornerLogo, ruLogo, extraImage, textImage, outroLogo;
    private boolean ready;
    /**
     * Milliseconds of unpaused playback; frame chooses the current phase from this value.
     */
    private long elapsedTime;
    
    private int savedCar;
    private SceneGraph scene;
    private CameraBehavior cameraController;
    private Camera camera;
    /**
     * Spline parameter of the car's place along the splash track; load starts it at 0.2.
     */
    private float progress;
    public CameraPose pose;
    public CameraOffset targetPosition;
    public int targetX, targetZ;

    /**
     * lastFrameTime and prevFrameTime bracket the latest frame, and frameDelta is their difference
     * in milliseconds.
     */
    private long lastFrameTime, prevFrameTime, frameDelta;
    private boolean paused = false;

    public final void load() {
      
        if (GameData.soundEnabled) {

            GameData.audio.playMusic();

        }

        // Keep the player's selection so unload can restore it after the sequence forces car 3.
        savedCar = GameData.car;
        GameData.car = 3;

        targetZ = 0;
        targetX = 0;
        progress = 0.2f;
        
        pose = new CameraPose();
        pose.identity();
        
        targetPosition = new CameraOffset();

        // Reset and rebuild the shared car, shadow and target nodes before the level loads, so the
        // placement and target attachment below act on fresh nodes.
        CameraDefaults.reset();
        CameraDefaults.build(false);

        TrackLoader.unload();

        TrackLoader.load("/content/level/splash.wb1", false);

        camera = Camera.create(GameData.screenWidth, GameData.screenHeight, 796, 5, 8192);
   
        scene = new SceneGraph("cameraScene");
        scene.addChild(camera);

        cameraController = new CameraController(CameraDefaults.target, camera);
        scene.addChild(cameraController);
        
        GameData.game.setCamera(camera);

        CameraDefaults.carNode.setPosition((int) TrackLoader.startingPoint[0], 0, (int) TrackLoader.startingPoint[2]);

        // startingPoint[3] is in degrees; scaling by 4096/360 converts it to units of 4096 per
        // turn, so 90 becomes -1024 after negation.
        CameraDefaults.carNode.rotate(0, -(int) ((TrackLoader.startingPoint[3] / 360.0f) * 4096.0f), 0);
        
        TrackLoader.attachTarget(CameraDefaults.target);


        try {

            // Logo variant by width band: under 176, 176 to 239, and 240 or more.
            if ( GameData.screenWidth < 176 ) {

                ruLogo = ImageLoader.loadImage( "/content/interface/splash/ru/logo_ru128.png" );
                
            } else if ( GameData.screenWidth < 240 ) {

                ruLogo = ImageLoader.loadImage( "/content/interface/splash/ru/logo_ru176.png" );
               
            } else {
            
                 ruLogo = ImageLoader.loadImage( "/content/interface/splash/ru/logo_ru320.png" );
            }

            // The corner logo uses its own threshold: only widths above 176 get the big version,
            // so exactly 176 gets the small one.
            if ( GameData.screenWidth > 176 ) {
            
                 cornerLogo = ImageLoader.loadImage( "/content/interface/splash/fishlabs_logo_big.png" );
                
            } else {

                cornerLogo = ImageLoader.loadImage( "/content/interface/splash/fishlabs_logo.png" );
            }

            this.textImage = ImageLoader.loadImage( "/content/interface/splash/text.png" );
         
            extraImage = null;

            outroLogo = ImageLoader.loadImage( "/content/interface/splash/abyss_logo.png" );
        }
        catch (Exception e) { e.printStackTrace(); }

       
        // Seed both frame stamps so the first frame's delta covers only the time since load.
        prevFrameTime = lastFrameTime = System.currentTimeMillis();
        elapsedTime  = 0L;

        // Starting at 2000 ms puts the first frame past the intro phase and straight into the
        // camera run.
        elapsedTime = 2000L;

        ready = true;
    }

 
    public final void unload() {

        cameraController = null;
        scene = null;
        introImage = null;
        cornerLogo = null;
        ruLogo = null;
        extraImage = null;
        outroLogo = null;

        // Tear down the shared nodes and the level built in load; System.gc asks the VM to reclaim
        // the dropped images and scene.
        CameraDefaults.reset();
        TrackLoader.unload();

        camera = null;
        
        GameData.car = savedCar;
        
        System.gc();

        ready = false;
    }
    
    public final boolean isLoaded() {
        return ready;
    }

    /**
     * Moves the car to the spline point at progress and drops its shadow onto the terrain under
     * it. It then swaps in the level camera chosen for the target node's world position.
     */
    private void renderScene() {

        pose = TrackLoader.trackSpline.sample( progress, pose );
        CameraDefaults.carNode.localTransform.set( pose );

      CameraDefaults.carNode.translate( 0, 0, 0 );
      // Refresh world transforms so the shadow and the height lookup below read the car's new
      // position, not the previous one.
      CameraDefaults.carNode.refresh( false );

      CameraDefaults.shadow.localTransform.set( CameraDefaults.carNode.worldTransform );


        CameraDefaults.shadow.translate( 0, 0, 0 );
        // The shadow keeps the car's orientation, but its height comes from the level mesh at the
        // car's x,z.
        int y = TrackLoader.levelMesh.heightAt(CameraDefaults.carNode.getWorldX(), CameraDefaults.carNode.getWorldZ());
        
        CameraDefaults.shadow.setPosition( CameraDefaults.carNode.getWorldX(), y, CameraDefaults.carNode.getWorldZ() );

        targetX = targetPosition.x;
        targetZ = targetPosition.z;
        targetPosition = CameraDefaults.target.getWorldPosition();

        // The active camera depends on where the target stands; it is handed to the game so the
        // render in frame uses it.
        camera = TrackLoader.getCameraAt( targetPosition.x, targetPosition.z );
        camera.setAngle( 512 );

        GameData.game.setCamera( camera );

        targetX = targetPosition.x;
        targetZ = targetPosition.z;
    }

    /**
     * Phases by clock value: under 2000 ms the intro image, 2000 to 8000 the 3D run, 8000 to 10000
     * the outro logo, and 10000 to 12000 the extra image if it is set; after that the screen
     * switches.
     */
    public final void frame(int keys) {

        prevFrameTime = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        // The delta is taken even while paused, so the paused span is dropped rather than added on
        // the next frame.
        frameDelta = lastFrameTime - prevFrameTime;

        if (paused == true) {

            prevFrameTime = lastFrameTime; return;
        }

        elapsedTime += frameDelta;

        GameData.graphics.setColor( 0x00FFFFFF );
        GameData.graphics.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );
  
        if ( elapsedTime < 2000L ) {

            GameData.graphics.setColor( 0x000000 );
            GameData.graphics.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );

            // Layout 0 draws upright; layouts 1 and 2 rotate by 90 or 270 degrees, so width and
            // height swap in the centring arithmetic.
            switch ( GameData.layout ) {

                case 0:

                    GameData.graphics.drawImage( introImage, ( GameData.screenWidth - introImage.getWidth() ) / 2, ( GameData.screenHeight - introImage.getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );
                    break;

                case 1:

                    GameData.graphics.drawRegion( introImage, 0, 0, introImage.getWidth(), introImage.getHeight(), Sprite.TRANS_ROT90, ( GameData.screenWidth - introImage.getHeight() ) / 2, ( GameData.screenHeight - introImage.getWidth() ) / 2, Graphics.TOP | Graphics.LEFT );
                    break;

                case 2:

                    GameData.graphics.drawRegion( introImage, 0, 0, introImage.getWidth(), introImage.getHeight(), Sprite.TRANS_ROT270, ( GameData.screenWidth - introImage.getHeight() ) / 2, ( GameData.screenHeight - introImage.getWidth() ) / 2, Graphics.TOP | Graphics.LEFT );
                    break;
            }

            return; 
        }
        else if ( elapsedTime >= 8000L ) {

            if (elapsedTime < 10000L ) {

                switch ( GameData.layout ) {

                    case 0:

                        GameData.graphics.drawImage(outroLogo, (GameData.screenWidth - outroLogo.getWidth()) / 2, (GameData.screenHeight - outroLogo.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:

                        GameData.graphics.drawRegion(outroLogo, 0, 0, outroLogo.getWidth(), outroLogo.getHeight(), Sprite.TRANS_ROT90, (GameData.screenWidth - outroLogo.getHeight()) / 2, (GameData.screenHeight - outroLogo.getWidth()) / 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:

                        GameData.graphics.drawRegion(outroLogo, 0, 0, outroLogo.getWidth(), outroLogo.getHeight(), Sprite.TRANS_ROT270, (GameData.screenWidth - outroLogo.getHeight()) / 2, (GameData.screenHeight - outroLogo.getWidth()) / 2, Graphics.TOP | Graphics.LEFT);
                        break;
                }

                return;
            }
            else if (elapsedTime < 12000L) {

                // Without an extra image, control falls through to the screen switch as soon as
                // 10000 ms pass.
                if ( extraImage != null ) {

                    switch ( GameData.layout ) {

                        case 0:

                            GameData.graphics.drawImage( extraImage, ( GameData.screenWidth - extraImage.getWidth() ) / 2, ( GameData.screenHeight - extraImage.getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );
                            break;
                        case 1:

                            GameData.graphics.drawRegion( extraImage, 0, 0, extraImage.getWidth(), extraImage.getHeight(), Sprite.TRANS_ROT90, ( GameData.screenWidth - extraImage.getHeight() ) / 2, ( GameData.screenHeight - extraImage.getWidth() ) / 2, Graphics.TOP | Graphics.LEFT );
                            break;
                        case 2:

                            GameData.graphics.drawRegion( extraImage, 0, 0, extraImage.getWidth(), extraImage.getHeight(), Sprite.TRANS_ROT270, ( GameData.screenWidth - extraImage.getHeight() ) / 2, ( GameData.screenHeight - extraImage.getWidth() ) / 2, Graphics.TOP | Graphics.LEFT );
                            break;
                    }

                    return;
                }
            }
            
            // Reached at 12000 ms, or at 10000 ms when there is no extra image; it selects car 0
            // before switching screens.
            GameData.car = 0;
            GameData.switcher.switchTo( GameData.screens[1] );
            
            return; 
        }
        else if ( elapsedTime < 6000L ) {

            // From 2000 to 6000 ms, progress gains 1/3000 per ms and is clamped at 0.82, so going
            // from 0.2 takes 1860 ms, ending near 3860 ms. renderScene runs only while progress
            // moves, so the car then holds still until 7000 ms.
            if ( progress < 0.82f ) {

                progress += frameDelta / 3000.0f;
                if ( progress > 0.82f ) progress = 0.82f;

                renderScene();
            }
        }

        if ( elapsedTime > 7000L ) {

            // After 7000 ms progress moves on from 0.82 with no clamp, so the last step can pass
            // 0.95; at 0.94 with a 40 ms frame it ends near 0.953.
            if ( progress < 0.95f ) {

                progress += frameDelta / 3000.0f;

                renderScene();
            }
        }

        try {

            // Queue the sky, level geometry and shadow, then render inside the loader's begin and
            // end calls; any exception skips the 3D image for that frame.
            if ( TrackLoader.skyObject != null ) {

                GameData.game.add( TrackLoader.skyObject );
            }
            
            TrackLoader.levelMesh.render( camera, GameData.game );
            GameData.game.add( CameraDefaults.shadow );

            // The car is queued only once progress is past 0.5.
            if ( progress > 0.5 ) {

                GameData.game.add( CameraDefaults.carNode );
            }

            GameData.loader.begin( GameData.graphics );
            GameData.game.render();
            GameData.loader.end();
        }
        catch(Exception e) { }

        // Bars cover the top and bottom in layout 0, with the top bar logoHeight plus 10 tall, or
        // the left and right fifths in layouts 1 and 2.
        switch ( GameData.layout ) {

            case 0:

                GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.logoHeight + 10 );
                GameData.graphics.fillRect(0, ( 4 * GameData.screenHeight ) / 5, GameData.screenWidth, GameData.screenHeight );
                break;
            case 1:

                GameData.graphics.fillRect(0, 0, GameData.screenWidth / 5, GameData.screenHeight );
                GameData.graphics.fillRect(( 4 * GameData.screenWidth ) / 5, 0, GameData.screenWidth, GameData.screenHeight );
                break;
            case 2:

                GameData.graphics.fillRect( 0, 0, GameData.screenWidth / 5, GameData.screenHeight );
                GameData.graphics.fillRect(( ( 4 * GameData.screenWidth ) / 5 ), 0, GameData.screenWidth, GameData.screenHeight );
                break;
        }
        
        // Logos appear once progress reaches 0.82, which is when the first run stops.
        if (progress >= 0.82f) {

            switch ( GameData.layout ) {

                case 0:

                    if ( GameData.screenWidth > 176 ) {

                    }

                    // Layout 0 places ruLogo centred at the top, the corner logo centred on the
                    // point four fifths across and down, and the text image in the bottom-right
                    // corner with a 1 pixel margin.
                    GameData.graphics.drawImage( ruLogo, GameData.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER );
                    GameData.graphics.drawImage( cornerLogo, ((4 * GameData.screenWidth) / 5) - (cornerLogo.getWidth() / 2), ((4 * GameData.screenHeight) / 5) - (cornerLogo.getHeight() / 2), Graphics.TOP | Graphics.LEFT );
                    GameData.graphics.drawImage( this.textImage, GameData.screenWidth - this.textImage.getWidth() - 1, GameData.screenHeight - this.textImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT );

                    break;
                case 1:

                    // Rotated layouts place the same images with width and height swapped; layout
                    // 1 puts ruLogo in the right bar, and layout 2 puts it in the left.
                    GameData.graphics.drawRegion( ruLogo, 0, 0, ruLogo.getWidth(), ruLogo.getHeight(), Sprite.TRANS_ROT90, ((4 * GameData.screenWidth) / 5) - (ruLogo.getHeight() / 2), (GameData.screenHeight - ruLogo.getWidth()) / 2, Graphics.TOP | Graphics.LEFT );
                    GameData.graphics.drawRegion( cornerLogo, 0, 0, cornerLogo.getWidth(), cornerLogo.getHeight(), Sprite.TRANS_ROT90, (GameData.screenWidth / 5) - (cornerLogo.getWidth() / 2), GameData.screenHeight - cornerLogo.getHeight() - 10, Graphics.TOP | Graphics.LEFT );
                    GameData.graphics.drawRegion( this.textImage, 0, 0, this.textImage.getWidth(), this.textImage.getHeight(), Sprite.TRANS_ROT90, 1, GameData.screenHeight - this.textImage.getWidth() - 1, Graphics.TOP | Graphics.LEFT );

                    break;
                    
                case 2:

                    GameData.graphics.drawRegion( ruLogo, 0, 0, ruLogo.getWidth(), ruLogo.getHeight(), Sprite.TRANS_ROT270, (GameData.screenWidth / 5) - (ruLogo.getHeight() / 2), (GameData.screenHeight - ruLogo.getWidth()) / 2, Graphics.TOP | Graphics.LEFT );
                    GameData.graphics.drawRegion( cornerLogo, 0, 0, cornerLogo.getWidth(), cornerLogo.getHeight(), Sprite.TRANS_ROT270, ((4 * GameData.screenWidth) / 5) - (cornerLogo.getHeight() / 2), 10, Graphics.TOP | Graphics.LEFT );
                    GameData.graphics.drawRegion( this.textImage, 0, 0, this.textImage.getWidth(), this.textImage.getHeight(), Sprite.TRANS_ROT270, (GameData.screenWidth - this.textImage.getHeight()) - 1, 1, Graphics.TOP | Graphics.LEFT );
                    break;
            }
        }
    }

 
    public final void pause() {
        
        paused = true;
        // Stops the music along with the clock; resume clears only the flag and the stamp.
        GameData.audio.pause();
    }
    
  
    public final void resume() {
        
        paused = false;
        
        // Reset the stamp so the first delta after resume excludes the paused time.
        lastFrameTime = System.currentTimeMillis();
    }
}
