/*
 * Plays a Bluetooth duel end to end over the BlueCove emulator. The first test runs the emulator
 * server on a daemon thread and drives the host through the menus in this JVM. It starts the
 * joining player as a child JVM running main, whose "DUEL " lines a reader thread gathers into a
 * shared buffer. The second test starts main with "host" against an unreachable registry and
 * expects the child to end back at the menu. main bounds each child with a 240 s exit timer.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

// Guards the Bluetooth duel (BlueCove emulator, two games): client learns the host's track, both see the other car, one finish ends both races, a lost link or no radio returns to the menu.
public class BluetoothDuelTest
{
   /**
    * Filled by the reader thread and read by the waiting condition, so both lock on it. Each
    * report ends with '|'.
    */
   private static final StringBuffer client = new StringBuffer();

   @Test(timeout = 300000)
   public void hostAndClientRaceEachOther() throws Exception
   {
      // Set before this JVM first touches the stack; the child gets the same values as -D options.
      System.setProperty( "bluecove.stack", "emulator" );
      System.setProperty( "bluecove.emu.rmiRegistryHost", "localhost" );
      // A daemon thread, so the emulator does not keep the JVM alive after the tests.
      Thread emulator = new Thread() { public void run() { try { com.intel.bluetooth.emu.EmuServer.main( new String[ 0 ] ); } catch ( Exception e ) { e.printStackTrace(); } } };
      emulator.setDaemon( true );
      emulator.start();

      // the host: Bluetooth page, "host game", the Desert class (track 2)
      GameHarness.start( "memory" );
      MenuManager m = toBluetooth();
      GameHarness.press( m, GameHarness.DOWN );
      GameHarness.expectFocus( m, "9:HOST GAME" );
      GameHarness.press( m, GameHarness.FIRE );
      GameHarness.press( m, GameHarness.DOWN );
      GameHarness.expectFocus( m, "11:DESERT" );
      GameHarness.press( m, GameHarness.FIRE );
      final LevelStartScene duel = toDuel( 6 );
      // The host's track index is what the client must report back as "track 1".
      assertEquals( 1, GameData.track );
      assertTrue( duel.link instanceof BluetoothServer );

      // the joining player: the same game in a JVM of its own, reporting on its output
      ProcessBuilder pb = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ),
            "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost", "BluetoothDuelTest" );
      // Merged so that the single reader drains all of the child's output.
      pb.redirectErrorStream( true );
      final Process child = pb.start();
      try {
         new Thread() {
            public void run()
            {
               try {
                  BufferedReader in = new BufferedReader( new InputStreamReader( child.getInputStream() ) );
                  for ( String line; ( line = in.readLine() ) != null; ) {
                     // Only report lines count; the five-character prefix is dropped.
                     if ( line.startsWith( "DUEL " ) ) {
                        synchronized ( client ) {
                           client.append( line.substring( 5 ) ).append( '|' );
                        }
                     }
                  }
               } catch ( Exception e ) {
               }
            }
         }.start();
         GameHarness.waitFor( "the client", new GameHarness.Condition() { public boolean holds() { return duel.link.connected; } }, 120000 );
         raceStarted( duel );
         // Taken once the countdown is over. The client holds UP for 3 s, so its car should later
         // have moved by more than moved() requires.
         CameraOffset start = opponent();
         final Car progress = (Car) GameHarness.get( duel, "raceProgress" );
         // The host is driven until its own car finishes, for at most 150 s.
         GameHarness.drive( new GameHarness.Condition() { public boolean holds() { return progress.finished; } }, 150000 );
         assertTrue( "the client's car moved", moved( start, opponent() ) );
         GameHarness.waitFor( "the end of the race", new GameHarness.Condition() { public boolean holds() { return duel.phase == 1; } }, 10000 );
         // The host finished first, so its result is 1; the client is expected to report "over 0".
         assertEquals( 1, duel.raceResult );

         // the client saw the host's track and car, lost, and left: the host returns to the main menu
         GameHarness.waitFor( "the client to leave", new GameHarness.Condition() { public boolean holds() { synchronized ( client ) { return client.toString().endsWith( "menu|" ) || client.indexOf( "failed" ) >= 0; } } }, 60000 );
         assertEquals( "track 1|host moved|over 0|menu|", client.toString() );
         GameHarness.waitForScreen( 1, 20000 );
      } finally {
         // In finally, so the child JVM never outlives a failed test.
         child.destroy();
      }
   }

   @Test(timeout = 120000)
   public void hostWithoutRadioReturnsToTheMenu() throws Exception
   {
      // no Bluetooth stack answers on this port: the host's server cannot start
      ProcessBuilder pb = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ),
            "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=1", "BluetoothDuelTest", "host" );
      pb.redirectErrorStream( true );
      Process child = pb.start();
      BufferedReader in = new BufferedReader( new InputStreamReader( child.getInputStream() ) );
      StringBuffer seen = new StringBuffer();
      // Reads until the child closes its output, which happens when it exits.
      for ( String line; ( line = in.readLine() ) != null; ) {
         if ( line.startsWith( "DUEL " ) ) {
            seen.append( line.substring( 5 ) ).append( '|' );
         }
      }
      // A "failed" report, or no report at all, makes this differ.
      assertEquals( "menu|", seen.toString() );
   }

   // The joining player, or with "host" a host without radio (run by the tests above in a child JVM): says what it sees as "DUEL ..." lines.
   public static void main( String[] args ) throws Exception
   {
      // Exits with code 2 after 240 s whatever state the child is in, so a stuck child cannot hang
      // its parent.
      Thread limit = new Thread() { public void run() { try { Thread.sleep( 240000 ); } catch ( InterruptedException e ) { } System.exit( 2 ); } };
      limit.setDaemon( true );
      limit.start();
      try {
         GameHarness.start( "memory" );
         MenuManager m = toBluetooth();
         // Host path: it picks the entry focused on the track page without moving down, as the
         // test does.
         if ( args.length > 0 ) {
            GameHarness.press( m, GameHarness.DOWN );
            GameHarness.press( m, GameHarness.FIRE );
            GameHarness.press( m, GameHarness.FIRE );
            GameHarness.waitForScreen( 6, 20000 );
            // Keeps pressing select until screen 7 exists and has a link, then expects the failed
            // server to send it back to screen 1.
            GameHarness.pressUntil( GameHarness.FIRE, "the duel", new GameHarness.Condition() { public boolean holds() { return GameData.screens[ 7 ] != null && ( (LevelStartScene) GameData.screens[ 7 ] ).link != null; } }, 20000 );
            GameHarness.waitForScreen( 1, 20000 );
            System.out.println( "DUEL menu" );
            System.exit( 0 );
         }
         GameHarness.expectFocus( m, "9:JOIN GAME" );
         GameHarness.press( m, GameHarness.FIRE );
         // The joining player reaches the duel from screen 5, the host from screen 6.
         final LevelStartScene duel = toDuel( 5 );
         raceStarted( duel );
         System.out.println( "DUEL track " + GameData.track );
         final CameraOffset start = opponent();
         GameHarness.hold( GameHarness.UP, 3000 );
         // Proves the client sees the host's car, which the host test is driving at this point.
         GameHarness.waitFor( "the host's car", new GameHarness.Condition() { public boolean holds() { return moved( start, opponent() ); } }, 60000 );
         System.out.println( "DUEL host moved" );
         GameHarness.waitFor( "the end of the race", new GameHarness.Condition() { public boolean holds() { return duel.phase == 1; } }, 150000 );
         System.out.println( "DUEL over " + duel.raceResult );
         GameHarness.press( GameHarness.SOFT_LEFT );
         GameHarness.waitForScreen( 1, 20000 );
         System.out.println( "DUEL menu" );
      } catch ( Throwable t ) {
         // Any error becomes a report line, which the parent's waiting condition catches.
         System.out.println( "DUEL failed: " + t );
      }
      System.exit( 0 );
   }

   // main menu, the hidden multiplayer page (12), its Bluetooth entry: the host/join page (9)
   private static MenuManager toBluetooth() throws Exception
   {
      final MenuManager m = GameHarness.toMainMenu( 0 );
      // Run between frames, since page 12 is shown directly rather than reached by keys.
      GameHarness.betweenFrames( new Runnable() { public void run() { m.showPage( 12 ); } } );
      GameHarness.expectFocus( m, "12:BLUETOOTH" );
      GameHarness.press( m, GameHarness.FIRE );
      return m;
   }

   // from the track or car page on with the select key to the duel, loaded
   private static LevelStartScene toDuel( int screen ) throws Exception
   {
      GameHarness.waitForScreen( screen, 20000 );
      // Select is pressed repeatedly until screen 7 becomes the current screen.
      GameHarness.pressUntil( GameHarness.FIRE, "the duel", new GameHarness.Condition() { public boolean holds() { return GameHarness.current() == GameData.screens[ 7 ]; } }, 20000 );
      GameHarness.waitForScreen( 7, 20000 );
      return (LevelStartScene) GameData.screens[ 7 ];
   }

   private static void raceStarted( final LevelStartScene duel ) throws Exception
   {
      // Read through GameHarness.get as a Long; a negative value means the race has begun.
      GameHarness.waitFor( "the countdown", new GameHarness.Condition() { public boolean holds() throws Exception { return ( (Long) GameHarness.get( duel, "countdownRemaining" ) ).longValue() < 0; } }, 120000 );
   }

   private static CameraOffset opponent()
   {
      return CameraDefaults.opponent.getWorldPosition();
   }

   private static boolean moved( CameraOffset a, CameraOffset b )
   {
      // Sums the x and z changes and ignores y. For example, dx 600 and dz 500 give 1100, which
      // counts as moved.
      return Math.abs( a.x - b.x ) + Math.abs( a.z - b.z ) > 1000;
   }
}
