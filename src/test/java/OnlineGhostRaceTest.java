import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import vrallyserver.OnlineServer;

// Guards the online ghost race: lobby registration, login and track lists from the server, a downloaded ghost raced in RaceScene, the winning run uploaded.
public class OnlineGhostRaceTest
{
   private static LobbyScene lobby;

   @Test(timeout = 300000)
   public void racesADownloadedGhostAndUploadsTheWin() throws Exception
   {
      OnlineServer server = new OnlineServer();
      server.start( OnlineServer.DEFAULT_PORT );
      try {
         // an earlier upload: a rival's ghost parked beside the start of track 10 (mp2), on mp1 and mp2
         String session = new String( http( "register?name=rival", "pass=x".getBytes() ), "UTF-8" ).split( "\n" )[ 0 ].substring( 3 );
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream( bytes );
         for ( int i = 0; i < 2; i++ ) {
            // Each ghost frame is seven floats as int bits, a long time and seven zero bytes: 7 *
            // 4 + 8 + 7 = 43 bytes.
            float[] frame = { 0, 0, 0, 1, 6744, 0, -9240 };
            for ( int k = 0; k < frame.length; k++ ) {
               out.writeInt( Float.floatToIntBits( frame[ k ] ) );
            }
            // Both frames hold the same values, so the ghost stands still all race.
            out.writeLong( i * 600000L );
            out.write( new byte[ 7 ] );
         }
         byte[] ghost = bytes.toByteArray();
         // The session id is the first line of the register reply past its first three characters;
         // 99000 ms is 1 min 39 s, listed as 1:39:00.
         http( "upload?session=" + session + "&track=-mp1&time=99000", ghost );
         http( "upload?session=" + session + "&track=-mp2&time=99000", ghost );

         // The game starts only after the uploads, so the lobby's lists already hold them.
         GameHarness.start( "memory" );
         final MenuManager main = GameHarness.toMainMenu( 0 );
         // the hidden multiplayer entry leads to the online page (20), whose play key opens the lobby
         GameHarness.betweenFrames( new Runnable() { public void run() { main.showPage( 20 ); } } );
         GameHarness.press( main, GameHarness.FIRE );
         GameHarness.waitForScreen( 3, 20000 );
         lobby = (LobbyScene) GameData.screens[ 3 ];
         MenuManager m = LobbyScene.getMenu( lobby );

         // register: the form, then the track page and the server's news
         GameHarness.expectFocus( m, "0:LOGIN" );
         GameHarness.press( m, GameHarness.DOWN );
         GameHarness.press( m, GameHarness.FIRE );
         // Register takes name, password and the password again.
         GameHarness.submitForm( new String[] { "ann", "pw", "pw" }, Command.OK );
         idle();
         assertEquals( 1, lobby.session.phase );
         // This line comes from the server.
         assertEquals( "Welcome to V-Rally 3D online", lobby.session.infoLines[ 0 ] );
         GameHarness.expectFocus( m, "1:ARENA" );

         // back to the start page and log in
         GameHarness.press( m, GameHarness.SOFT_LEFT );
         GameHarness.expectFocus( m, "0:LOGIN" );
         GameHarness.press( m, GameHarness.FIRE );
         GameHarness.submitForm( new String[] { "ann", "pw" }, Command.OK );
         idle();
         assertEquals( 1, lobby.session.phase );
         assertEquals( "ann", lobby.session.username );
         assertTrue( GameHarness.current() == lobby );

         // mp1 (Arena): its list shows the rival's time (the lobby lets no ghost be chosen there)
         GameHarness.expectFocus( m, "1:ARENA" );
         GameHarness.press( m, GameHarness.FIRE );
         idle();
         assertEquals( "hts://-mp1", LobbyScene.getLevelUrl( lobby ) );
         assertRow( 0, "rival", "1:39:00" );
         GameHarness.press( m, GameHarness.SOFT_LEFT );

         // mp2: choose the rival's row, its ghost is downloaded and handed to the race
         GameHarness.press( m, GameHarness.DOWN );
         GameHarness.expectFocus( m, "1:MOUNTAINS" );
         GameHarness.press( m, GameHarness.FIRE );
         idle();
         assertRow( 0, "rival", "1:39:00" );
         GameHarness.press( m, GameHarness.UP );
         GameHarness.press( m, GameHarness.FIRE );
         GameHarness.waitForScreen( 5, 20000 );
         GameHarness.pressUntil( GameHarness.FIRE, "the race", new GameHarness.Condition() { public boolean holds() { return GameHarness.current() == GameData.screens[ 4 ]; } }, 15000 );
         GameHarness.waitForScreen( 4, 20000 );
         final RaceScene race = (RaceScene) GameData.screens[ 4 ];
         // GameData.track counts from 0, so track 10 is 9.
         assertEquals( 9, GameData.track );
         // The race gets exactly the uploaded bytes.
         assertArrayEquals( ghost, race.ghostData );

         // race: the ghost stands where it was recorded, the player finishes first
         Thread.sleep( 1000 );
         // One select gets past the intro; the pause after it covers the countdown before driving.
         GameHarness.press( GameHarness.FIRE );
         Thread.sleep( 4500 );
         final Car player = (Car) GameHarness.get( race, "playerCar" );
         GameHarness.drive( new GameHarness.Condition() { public boolean holds() { return player.finished; } }, 150000 );
         // Read after the finish: the ghost is still at its recorded spot.
         CameraOffset opponent = CameraDefaults.opponent.getWorldPosition();
         assertEquals( 6744, opponent.x );
         assertEquals( 9240, opponent.z );
         GameHarness.waitFor( "the win", new GameHarness.Condition() { public boolean holds() { return race.raceResult == 1; } }, 2000 );

         // back in the lobby the upload prompt: the right soft key uploads time and ghost
         GameHarness.press( GameHarness.FIRE );
         GameHarness.waitForScreen( 3, 20000 );
         assertEquals( 0x20, lobby.state );
         // The soft key is pressed only once the lobby reports ready.
         GameHarness.waitFor( "the lobby", new GameHarness.Condition() { public boolean holds() throws Exception { return ( (Boolean) GameHarness.get( lobby, "ready" ) ).booleanValue(); } }, 20000 );
         GameHarness.press( GameHarness.SOFT_RIGHT );
         idle();
         String[] table = new String( http( "scores?track=-mp2", null ), "UTF-8" ).split( "\n" );
         String[] first = table[ 1 ].split( "\t" );
         assertEquals( "ann", first[ 0 ] );
         assertEquals( lobby.saveTime, Long.parseLong( first[ 1 ] ) );
         // More than 10 frames of 43 bytes were recorded.
         assertTrue( lobby.saveData.length > 43 * 10 );
         assertArrayEquals( lobby.saveData, http( "ghost?track=-mp2&id=" + first[ 2 ], null ) );
         assertRow( 0, "ann", lobby.highscoreEntries[ 0 ].timeText );
         // Ann's faster time puts her row above the rival's.
         assertRow( 1, "rival", "1:39:00" );
      } finally {
         // Stopped in any case, so the next test can start a server.
         server.stop();
      }
   }

   // until the lobby has no request on its way
   private static void idle() throws Exception
   {
      // The first pause lets the request begin, so a session not yet busy is not taken for one
      // already done.
      Thread.sleep( 300 );
      GameHarness.waitFor( "the server's answer", new GameHarness.Condition() { public boolean holds() { return !lobby.session.isBusy(); } }, 10000 );
      Thread.sleep( 300 );
   }

   private static void assertRow( int i, String name, String time )
   {
      assertEquals( name, lobby.highscoreEntries[ i ].playerName );
      assertEquals( time, lobby.highscoreEntries[ i ].timeText );
      assertTrue( lobby.highscoreEntries[ i ].isActive() );
   }

   private static byte[] http( String query, byte[] body ) throws Exception
   {
      // The port must be the one the server was started on.
      HttpURLConnection c = (HttpURLConnection) new URL( "http://localhost:8642/" + query ).openConnection();
      if ( body != null ) {
         // With output on, HttpURLConnection sends a POST.
         c.setDoOutput( true );
         c.getOutputStream().write( body );
      }
      InputStream in = c.getInputStream();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for ( int n; ( n = in.read() ) >= 0; ) {
         b.write( n );
      }
      return b.toByteArray();
   }
}
