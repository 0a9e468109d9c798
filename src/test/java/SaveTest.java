import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

// Guards the saved game: settings, unlock progress and best times kept in the file record store across a restart.
public class SaveTest
{
   @Test(timeout = 120000)
   public void settingsProgressAndBestTimesSurviveARestart() throws Exception
   {
      // A best time between 60000 and 69999 that differs from run to run, so a value left in the
      // store by an earlier run cannot pass.
      long best = 60000 + System.currentTimeMillis() % 10000;
      assertEquals( "saved", run( "write " + best ) );
      // Read in a fresh JVM, so these values can only come from the file record store.
      assertEquals( best + " 8 false false", run( "read" ) );
   }

   // One run of the game in its own JVM, with the file record store.
   private static String run( String args ) throws Exception
   {
      String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
      Process p = Runtime.getRuntime().exec( java + " -cp " + System.getProperty( "java.class.path" ) + " SaveTest " + args );
      BufferedReader out = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
      String line, last = null;
      // Only the last line is kept, so anything the game prints before the result is ignored.
      while ( ( line = out.readLine() ) != null ) {
         last = line;
      }
      p.waitFor();
      return last;
   }

   public static void main( String[] args ) throws Exception
   {
      GameHarness.start( "file" );
      if ( args[ 0 ].equals( "write" ) ) {
         GameData.bestTimes[ 0 ] = Long.parseLong( args[ 1 ] );
         GameData.selectedCar = 8;
         GameData.soundEnabled = false;
         GameData.vibrationEnabled = false;
         GameData.midlet.destroyApp( true ); // the host closes the game
         System.out.println( "saved" );
      } else {
         System.out.println( GameData.bestTimes[ 0 ] + " " + GameData.selectedCar + " " + GameData.soundEnabled + " " + GameData.vibrationEnabled );
      }
      // Ends the child JVM even if game threads are still running, so readLine in run sees the end
      // of the output.
      System.exit( 0 );
   }
}
