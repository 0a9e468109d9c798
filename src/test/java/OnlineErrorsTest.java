import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import vrallyserver.OnlineServer;

// Guards the lobby's error paths: a rejected login asks again (FLAG_SUBMIT), a server that is down ends on the start page (FLAG_CANCEL), no hang.
public class OnlineErrorsTest
{
   @Test(timeout = 120000)
   public void rejectedLoginAsksAgainAndServerDownReturnsToStart() throws Exception
   {
      OnlineServer server = new OnlineServer();
      server.start( OnlineServer.DEFAULT_PORT );
      GameHarness.start( "memory" );
      final MenuManager main = GameHarness.toMainMenu( 0 );
      // Page 20 is the online page; its select key opens the lobby on screen 3.
      GameHarness.betweenFrames( new Runnable() { public void run() { main.showPage( 20 ); } } );
      GameHarness.press( main, GameHarness.FIRE );
      GameHarness.waitForScreen( 3, 20000 );
      final LobbyScene lobby = (LobbyScene) GameData.screens[ 3 ];
      MenuManager m = LobbyScene.getMenu( lobby );

      // an unknown account: the server denies it and the lobby shows the login form again
      GameHarness.expectFocus( m, "0:LOGIN" );
      GameHarness.press( m, GameHarness.FIRE );
      GameHarness.submitForm( new String[] { "bob", "pw" }, Command.OK );
      GameHarness.waitFor( "the login form again", new GameHarness.Condition() { public boolean holds() { return lobby.state == 8 && lobby.prompt.status == 1; } }, 10000 );
      assertEquals( "Login", GameHarness.form().getTitle() );
      // A denied login leaves the session in phase 0.
      assertEquals( 0, lobby.session.phase );
      // Going back from the form returns to the start page.
      GameHarness.submitForm( new String[ 0 ], Command.BACK );
      GameHarness.expectFocus( m, "0:LOGIN" );
      // The denied attempt leaves no flags set.
      assertEquals( 0L, lobby.session.flags );

      // the server is gone: the request fails at once and the lobby is back on its start page
      server.stop();
      // With the server stopped, the request must fail and come back rather than wait.
      GameHarness.press( m, GameHarness.FIRE );
      GameHarness.submitForm( new String[] { "bob", "pw" }, Command.OK );
      GameHarness.waitFor( "the start page", new GameHarness.Condition() { public boolean holds() { return lobby.state == 0; } }, 10000 );
      GameHarness.expectFocus( m, "0:LOGIN" );
      // Once the request has failed, nothing is left pending.
      assertFalse( lobby.session.isBusy() );
      assertEquals( 0, lobby.session.phase );
      // The lobby stays the shown screen.
      assertTrue( GameHarness.current() == lobby );
   }
}
