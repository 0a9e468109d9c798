import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet start class: loads the saved game, shows the GameScreen and runs the frame loop.
public final class CCMIDlet extends MIDlet implements Runnable
{
   // the game is frozen after an interruption until the select key (LoadingScreen.confirm)
   public boolean paused = false;

   // set on resume, read and cleared by the screen that needs to know
   public boolean justResumed = false;

   // the game was saved before the exit slideshow: destroyApp must not save again
   boolean saved = false;

   private static final int FRAME_MS = 40;

   private GameScreen canvas = null;
   private Thread loop = null;
   private volatile boolean running = false;

   public CCMIDlet()
   {
   }

   protected final void startApp()
   {
      // startApp runs again after every pause. Only the first call loads the game, builds the
      // canvas and starts the loop.
      if ( canvas == null ) {
         // the GameScreen constructor reads the language from the saved game
         GameData.loadGame();

         canvas = new GameScreen( this );
         Settings.display = Display.getDisplay( this );
         Display.getDisplay( this ).setCurrent( canvas );

         running = true;
         loop = new Thread( this );
         loop.start();
      } else {
         // back from a pause: the game waits for the select key
         Display.getDisplay( this ).setCurrent( canvas );
      }
   }

   protected final void pauseApp()
   {
      if ( GameData.switcher != null ) {
         GameData.switcher.pause();
      }
   }

   public final void destroyApp( boolean unconditional )
   {
      // The flag makes the save happen once, even if the exit slideshow already saved or
      // destroyApp is called twice.
      if ( !saved ) {
         saved = true;
         if ( GameData.switcher != null ) {
            GameScreen.saveAndStop();
         } else {
            GameData.saveGame();
         }
      }
      running = false;
   }

   // The frame loop: keys first (the soft and number keys reach the key state there), then one frame.
   public final void run()
   {
      while ( running ) {
         long start = System.currentTimeMillis();

         try {
            canvas.pollKeys();
            canvas.render();
         } catch ( Throwable ex ) {
            ex.printStackTrace();
         }

         // 40 ms is 25 frames per second. A 30 ms frame sleeps 10 ms, and a frame over 40 ms still
         // sleeps 1 ms so other threads get time.
         long wait = FRAME_MS - ( System.currentTimeMillis() - start );
         try {
            Thread.sleep( wait > 1 ? wait : 1 );
         } catch ( InterruptedException ex ) {
         }
      }
   }
}
