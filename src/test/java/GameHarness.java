import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real game (CCMIDlet from vrally.jad) in MicroEmulator's headless host, in this JVM,
// and presses keys through the emulator's display as the phone's keypad does.
public final class GameHarness
{
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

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
      Headless.main( new String[] { "--usesystemclassloader", "--rms", rms, "--propertiesjad", "vrally.jad", "CCMIDlet" } );
      waitFor( "the Intro", new Condition() { public boolean holds() { return GameData.cars != null && GameData.cars[ 9 ] != null && current() == GameData.cars[ 9 ] && loaded(); } }, 20000 );
   }

   public interface Condition
   {
      boolean holds() throws Exception;
   }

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
      waitFor( "screen " + slot, new Condition() { public boolean holds() { return GameData.cars != null && GameData.cars[ slot ] != null && current() == GameData.cars[ slot ] && loaded(); } }, ms );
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
      if ( GameData.sound == null ) {
         return name.equals( "loading" ) ? Boolean.TRUE : null;
      }
      try {
         Field f = LoadingScreen.class.getDeclaredField( name );
         f.setAccessible( true );
         return f.get( GameData.sound );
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
}
