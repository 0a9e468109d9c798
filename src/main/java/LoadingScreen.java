// The screen switcher (GameData.switcher): holds the current Screen of GameData.screens,
// loads the next one step by step behind the loading bar, runs it once per frame,
// pauses it on an interruption and resumes it on the select key.
//
// Screen protocol: load() = one load step, isLoaded(), frame(keys) = one frame,
// unload(), pause(), resume().
public final class LoadingScreen
{
   public CCMIDlet midlet;

   // the music and effects player (GameData.audio), stopped on save and exit
   public Menu player;

   // true from an interruption (hideNotify) until the select key resumes the game
   public boolean awaitingConfirm = false;

   private GameScreen canvas;
   private ProgressPainter painter;

   private Screen current = null;
   private boolean loading = false;
   private boolean closed = false;

   public LoadingScreen( CCMIDlet midlet, GameScreen canvas, ProgressPainter painter )
   {
      this.midlet = midlet;
      this.canvas = canvas;
      this.painter = painter;
      this.player = GameData.audio;
   }

   // Switches to the given screen: the current one is unloaded at once, the new one
   // is loaded from the next frame on. A screen that does not exist (null) is not entered.
   public final void switchTo( Screen next )
   {
      if ( next == null ) {
         return;
      }

      if ( current != null ) {
         current.unload();
      }

      current = next;
      loading = true;
   }

   // One frame: a loading step while the screen is not loaded, else the screen's frame.
   public final void update( int keys )
   {
      if ( current == null ) {
         return;
      }

      if ( loading ) {
         // Kept apart from current because load() may switch screens; a screen replaced during
         // this step is then not marked loaded.
         Screen target = current;

         // The black full-screen background and the bar are flushed before the step, so they show
         // while load() blocks.
         GameData.graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
         GameData.graphics.setColor( 0 );
         GameData.graphics.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );
         showProgress();

         // at least one load step after every switch, even if the screen still looks loaded
         target.load();

         if ( target == current && target.isLoaded() ) {
            loading = false;
            // Keys pressed during loading are dropped before the screen's first frame.
            canvas.clearKeys();

            // pause() skipped the screen while it was loading, so it is paused here once it has
            // loaded.
            if ( awaitingConfirm ) {
               target.pause();
            }
         }
         return;
      }

      if ( awaitingConfirm ) {
         // Frozen: the screen still draws each frame but gets no keys.
         current.frame( 0 );
         drawResumeHint();
      } else {
         current.frame( keys );
      }
   }

   // Interruption (hideNotify, pauseApp): freeze the screen and the music until confirm().
   public final void pause()
   {
      // Repeated interruptions pause once, matching the single resume in confirm().
      if ( awaitingConfirm ) {
         return;
      }

      awaitingConfirm = true;
      midlet.paused = true;

      if ( current != null && !loading ) {
         current.pause();
      }
      if ( player != null ) {
         player.pause();
      }
   }

   // The select key after an interruption: resume the screen and the music.
   public final void confirm()
   {
      if ( !awaitingConfirm ) {
         return;
      }

      awaitingConfirm = false;
      midlet.paused = false;
      midlet.justResumed = true;
      // The select key that confirmed must not reach the screen.
      canvas.clearKeys();

      if ( current != null && !loading ) {
         current.resume();
      }
      if ( player != null ) {
         player.resumeMusic();
      }
   }

   // Shows the next step of the loading bar at once, for work that blocks the frame.
   public final void showProgress()
   {
      painter.paint();
      canvas.flushGraphics();
   }

   // A screen that loads inside its own frames reports that it has finished.
   public final void loadFinished()
   {
      canvas.clearKeys();
   }

   // Quit: save the game and show the promotion slideshow (GameData.screens[10]),
   // which calls close() again when it is over; then the MIDlet ends.
   public final void close()
   {
      if ( closed ) {
         return;
      }

      // The first call saves and switches to the slideshow; the call made while the slideshow is
      // current goes on to end the MIDlet.
      if ( GameData.screens != null && GameData.screens[ 10 ] != null && current != GameData.screens[ 10 ] ) {
         // saved before the slideshow, which forces the screen layout to 0
         GameScreen.saveAndStop();
         midlet.saved = true;
         switchTo( GameData.screens[ 10 ] );
         return;
      }

      // Set first, so any later call returns at once.
      closed = true;

      // Only a screen that finished loading is unloaded.
      if ( current != null && !loading ) {
         current.unload();
      }
      current = null;

      midlet.destroyApp( true );
      midlet.notifyDestroyed();
   }

   // A switchTo symbol in the middle of the frozen screen: press select to go on.
   private void drawResumeHint()
   {
      // A 32x32 box centred on the screen, with a right-pointing triangle 15 pixels wide inside.
      int x = GameData.screenWidth / 2;
      int y = GameData.screenHeight / 2;

      GameData.graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
      GameData.graphics.setColor( 0xFFFFFF );
      GameData.graphics.fillRoundRect( x - 16, y - 16, 32, 32, 8, 8 );
      GameData.graphics.setColor( 0xBBBBBB );
      GameData.graphics.drawRoundRect( x - 16, y - 16, 32, 32, 8, 8 );
      GameData.graphics.setColor( 0 );
      GameData.graphics.fillTriangle( x - 6, y - 9, x - 6, y + 9, x + 9, y );
   }
}
