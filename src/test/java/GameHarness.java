import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real game (CCMIDlet from vrally.jad) in MicroEmulator's headless host, in this JVM,
// and presses keys through the emulator's display as the phone's keypad does.
public final class GameHarness
{
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   /**
    * Set once per JVM. Later calls return at once whatever rms they pass, so the first call's rms
    * holds for the whole run.
    */
   private static boolean started;

   // Starts the game once per test JVM; rms is "memory" or "file".
   public static synchronized void start( String rms ) throws Exception
   {
      if ( started ) {
         return;
      }
      started = true;
      // the levels are read through java.lang.Class, which the system class loader does not serve
      TrackLoader.loaderClass = GameData.class;
      // The system class loader makes the game's statics (GameData, TrackLoader) the very classes
      // the tests read.
      Headless.main( new String[] { "--usesystemclassloader", "--rms", rms, "--propertiesjad", "vrally.jad", "CCMIDlet" } );
      // Slot 9 holds the Intro, which toMainMenu starts from.
      waitFor( "the Intro", new Condition() { public boolean holds() { return GameData.screens != null && GameData.screens[ 9 ] != null && current() == GameData.screens[ 9 ] && loaded(); } }, 20000 );
   }

   public interface Condition
   {
      boolean holds() throws Exception;
   }

   /**
    * Polls every 20 ms and fails with an AssertionError, which JUnit reports as a failed
    * assertion; a condition already true returns at once.
    */
   public static void waitFor( String what, Condition c, long ms ) throws Exception
   {
      long end = System.currentTimeMillis() + ms;
      while ( !c.holds() ) {
         if ( System.currentTimeMillis() > end ) {
            throw new AssertionError( "timed out waiting for " + what );
         }
         Thread.sleep( 20 );
      }
   }

   public static void waitForScreen( final int slot, long ms ) throws Exception
   {
      waitFor( "screen " + slot, new Condition() { public boolean holds() { return GameData.screens != null && GameData.screens[ slot ] != null && current() == GameData.screens[ slot ] && loaded(); } }, ms );
   }

   // The screen the switcher runs (LoadingScreen keeps it private).
   public static Screen current()
   {
      return (Screen) field( "current" );
   }

   public static boolean loaded()
   {
      return !( (Boolean) field( "loading" ) ).booleanValue();
   }

   private static Object field( String name )
   {
      // Until a switcher exists, current() is null and loaded() is false, so waits keep waiting.
      if ( GameData.switcher == null ) {
         return name.equals( "loading" ) ? Boolean.TRUE : null;
      }
      try {
         Field f = LoadingScreen.class.getDeclaredField( name );
         f.setAccessible( true );
         return f.get( GameData.switcher );
      } catch ( Exception ex ) {
         throw new RuntimeException( ex );
      }
   }

   public static void keyDown( int key )
   {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( key );
   }

   public static void keyUp( int key )
   {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased( key );
   }

   // A short press: held for a few frames, then let go for a few frames.
   public static void press( int key ) throws Exception
   {
      keyDown( key );
      Thread.sleep( 160 );
      keyUp( key );
      Thread.sleep( 160 );
   }

   public static void hold( int key, long ms ) throws Exception
   {
      keyDown( key );
      Thread.sleep( ms );
      keyUp( key );
   }
   // A field of a game object (o may be a Class for a static field), read by reflection.
   public static Object get( Object o, String name ) throws Exception
   {
      // Walks up the superclasses, since the field may be declared in a parent;
      // NoSuchFieldException is thrown once Object is passed.
      Class c = o instanceof Class ? (Class) o : o.getClass();
      while ( true ) {
         try {
            Field f = c.getDeclaredField( name );
            f.setAccessible( true );
            return f.get( o instanceof Class ? null : o );
         } catch ( NoSuchFieldException e ) {
            if ( ( c = c.getSuperclass() ) == null ) {
               throw e;
            }
         }
      }
   }

   // The page a MenuManager shows.
   public static InputChain page( MenuManager m ) throws Exception
   {
      return ( (InputChain[]) get( m, "screens" ) )[ m.currentIndex ];
   }

   // The labels of a page's buttons, top-down, "|"-joined; the focused one in [brackets].
   public static String labels( InputChain page ) throws Exception
   {
      StringBuffer b = new StringBuffer();
      collect( (Widget) get( page, "head" ), b );
      return b.toString();
   }

   private static void collect( Widget w, StringBuffer b ) throws Exception
   {
      for ( ; w != null; w = w.nextSibling ) {
         if ( w instanceof Button ) {
            String t = (String) get( w, "text" );
            b.append( b.length() > 0 ? "|" : "" ).append( ( (Button) w ).selected ? "[" + t + "]" : t );
         }
         collect( w.firstChild, b );
      }
   }

   // The page of a menu and the label of its focused button, e.g. "1:SOUND ON" ("1:" on a text page).
   public static String focus( MenuManager m ) throws Exception
   {
      String s = labels( page( m ) );
      int i = s.indexOf( '[' );
      // For example, "HOST GAME|[JOIN GAME]" on page 9 gives "9:JOIN GAME".
      return m.currentIndex + ":" + ( i < 0 ? "" : s.substring( i + 1, s.indexOf( ']', i ) ) );
   }

   // Waits (3 s at most) until focus(m) is want.
   public static void expectFocus( final MenuManager m, final String want ) throws Exception
   {
      final String[] got = new String[ 1 ];
      try {
         // got keeps the last focus seen, so a timeout reports the actual focus through
         // assertEquals.
         waitFor( want, new Condition() { public boolean holds() throws Exception { return want.equals( got[ 0 ] = focus( m ) ); } }, 3000 );
      } catch ( AssertionError e ) {
         org.junit.Assert.assertEquals( want, got[ 0 ] );
      }
   }

   // A key for a menu, pressed once the shown page takes keys again (a page ignores them for 5 frames after a key or a switch).
   public static void press( final MenuManager m, int key ) throws Exception
   {
      waitFor( "the page to take keys", new Condition() { public boolean holds() throws Exception { return ( (Integer) get( page( m ), "timer" ) ).intValue() < 0; } }, 3000 );
      press( key );
   }

   // From the Intro to the main menu: the language `downs` items below English (0 EN, 1 DE, 2 FR, 3 IT, 4 ES), sound off.
   public static MenuManager toMainMenu( int downs ) throws Exception
   {
      MenuManager intro = Intro.getMenu( (Intro) GameData.screens[ 9 ] );
      // FIRE picks the language; DOWN, FIRE then picks sound off.
      for ( int i = 0; i < downs; i++ ) {
         press( intro, DOWN );
      }
      press( intro, FIRE );
      press( intro, DOWN );
      press( intro, FIRE );
      waitForScreen( 1, 30000 );
      return MainMenuScene.getMenu( (MainMenuScene) GameData.screens[ 1 ] );
   }

   // Runs r between two frames, while the frame loop waits in GameScreen.pollKeys for the canvas: as if the game did it in a frame.
   public static void betweenFrames( Runnable r ) throws Exception
   {
      final Thread loop = (Thread) get( GameData.midlet, "loop" );
      // Holding the canvas lock first is what makes the check meaningful: the loop is BLOCKED in
      // pollKeys waiting for this lock, so r cannot overlap a frame.
      synchronized ( GameData.canvas ) {
         waitFor( "the frame loop", new Condition() { public boolean holds() { StackTraceElement[] s = loop.getStackTrace(); return loop.getState() == Thread.State.BLOCKED && s.length > 0 && s[ 0 ].getMethodName().equals( "pollKeys" ); } }, 5000 );
         r.run();
      }
   }

   // Presses key every 300 ms until c holds (for screens that take a key only after a cooldown).
   public static void pressUntil( int key, String what, Condition c, long ms ) throws Exception
   {
      long end = System.currentTimeMillis() + ms;
      while ( !c.holds() ) {
         if ( System.currentTimeMillis() > end ) {
            throw new AssertionError( "timed out pressing for " + what );
         }
         // 60 ms held plus 240 ms released makes one press every 300 ms.
         hold( key, 60 );
         Thread.sleep( 240 );
      }
   }

   // Drives the player's car with the keypad until c holds: UP held, LEFT/RIGHT towards the track spline about 1500 units ahead.
   public static void drive( Condition c, long ms ) throws Exception
   {
      long end = System.currentTimeMillis() + ms;
      final float[] f = new float[ 16 ];
      int steer = 0;
      keyDown( UP );
      try {
         while ( !c.holds() ) {
            if ( System.currentTimeMillis() > end ) {
               throw new AssertionError( "timed out driving" );
            }
            TrackSpline sp = TrackLoader.trackSpline;
            betweenFrames( new Runnable() { public void run() { CameraDefaults.player.transform( f ); } } );
            float px = f[ 9 ], pz = -f[ 11 ], fx = f[ 6 ], fz = -f[ 8 ];
            int best = 0;
            float bd = Float.MAX_VALUE;
            // Nearest spline point to the car, by squared distance in x and z.
            for ( int i = 0; i < sp.count; i++ ) {
               float dx = sp.point( i, 0 ) - px, dz = sp.point( i, 2 ) - pz;
               if ( dx * dx + dz * dz < bd ) {
                  bd = dx * dx + dz * dz;
                  best = i;
               }
            }
            int t = best;
            // Walks forward to the first point more than 1500 units away with a positive dot
            // product against the forward vector, or stops at the last point.
            while ( t < sp.count - 1 ) {
               float dx = sp.point( t, 0 ) - px, dz = sp.point( t, 2 ) - pz;
               if ( dx * dx + dz * dz > 1500f * 1500f && dx * fx + dz * fz > 0 ) {
                  break;
               }
               t++;
            }
            float tx = sp.point( t, 0 ) - px, tz = sp.point( t, 2 ) - pz;
            // Cross product over the target distance. The 0.08 dead zone stops steering from
            // flapping; a target on the car gives NaN, which means no steering.
            float side = ( tx * fz - tz * fx ) / (float) Math.sqrt( tx * tx + tz * tz );
            int want = side > 0.08f ? LEFT : side < -0.08f ? RIGHT : 0;
            // Keys change only on a change of direction, releasing the old one first, so LEFT and
            // RIGHT are never held together.
            if ( want != steer ) {
               if ( steer != 0 ) {
                  keyUp( steer );
               }
               if ( want != 0 ) {
                  keyDown( want );
               }
               steer = want;
            }
            Thread.sleep( 20 );
         }
      } finally {
         if ( steer != 0 ) {
            keyUp( steer );
         }
         keyUp( UP );
      }
   }

   // The lcdui Form the game shows instead of its canvas (NetworkDialog), once it is shown.
   public static javax.microedition.lcdui.Form form() throws Exception
   {
      final Object[] f = new Object[ 1 ];
      waitFor( "a form", new Condition() { public boolean holds() { return ( f[ 0 ] = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() ) instanceof javax.microedition.lcdui.Form; } }, 5000 );
      return (javax.microedition.lcdui.Form) f[ 0 ];
   }

   // Fills the shown form's text fields in order, as the player types, and gives its command of the type (Command.OK, BACK).
   public static void submitForm( String[] values, int commandType ) throws Exception
   {
      javax.microedition.lcdui.Form f = form();
      // k counts text fields only: extra fields stay as they are and extra values are ignored.
      for ( int i = 0, k = 0; i < f.size() && k < values.length; i++ ) {
         if ( f.get( i ) instanceof javax.microedition.lcdui.TextField ) {
            ( (javax.microedition.lcdui.TextField) f.get( i ) ).setString( values[ k++ ] );
         }
      }
      // getCommands is not public, so it is reached by reflection.
      java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod( "getCommands" );
      m.setAccessible( true );
      java.util.Vector commands = (java.util.Vector) m.invoke( f );
      for ( int i = 0; i < commands.size(); i++ ) {
         javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) commands.elementAt( i );
         if ( c.getCommandType() == commandType ) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction( c, f );
            // the form hid the canvas, which paused the game: select resumes it
            if ( GameData.switcher.awaitingConfirm ) {
               press( FIRE );
            }
            return;
         }
      }
      throw new AssertionError( "no command of type " + commandType );
   }

   // Starts the game and enters the race on a track as the track page does; returns when it is loaded (its intro shows).
   public static GameScene toRace( int track ) throws Exception
   {
      start( "memory" );
      toMainMenu( 0 );
      final GameScene race = (GameScene) GameData.screens[ 0 ];
      // Set before the switch so the race loads this track, bypassing the track page.
      GameData.track = track;
      betweenFrames( new Runnable() { public void run() { GameData.switcher.switchTo( race ); } } );
      waitForScreen( 0, 20000 );
      return race;
   }
}
