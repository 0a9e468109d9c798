import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

// Guards both SMS: the challenge SMS (level and time) after a single race, the purchase SMS from ResultScreen's buy stage.
public class SmsTest
{
   @Test(timeout = 240000)
   public void sendsTheChallengeAndThePurchaseSms() throws Exception
   {
      GameHarness.start( "memory" );
      // the saved flag that offers the SMS challenge after a single race
      GameData.mirrorMode = true;
      MenuManager m = GameHarness.toMainMenu( 0 );
      GameHarness.expectFocus( m, "0:SINGLE RACE" );
      GameHarness.press( m, GameHarness.FIRE );
      GameHarness.press( m, GameHarness.FIRE );
      GameHarness.waitForScreen( 6, 20000 );
      GameHarness.pressUntil( GameHarness.FIRE, "the race", new GameHarness.Condition() { public boolean holds() { return GameHarness.current() == GameData.screens[ 0 ]; } }, 15000 );
      GameHarness.waitForScreen( 0, 20000 );
      final GameScene race = (GameScene) GameData.screens[ 0 ];
      Thread.sleep( 1000 );
      GameHarness.press( GameHarness.FIRE );
      Thread.sleep( 4500 );
      final Car tracker = (Car) GameHarness.get( race, "raceTracker" );
      // Up to 120 s of driving for the finish, inside the test's 240 s timeout.
      GameHarness.drive( new GameHarness.Condition() { public boolean holds() { return tracker.finished; } }, 120000 );

      // after the finish (replay shown) the right soft key opens the challenge form
      Thread.sleep( 1200 );
      GameHarness.press( GameHarness.FIRE );
      Thread.sleep( 1200 );
      GameHarness.press( GameHarness.SOFT_RIGHT );
      assertEquals( "SMS", GameHarness.form().getTitle() );
      // Enters the phone number in the form's only field and confirms with OK.
      GameHarness.submitForm( new String[] { "5550100" }, Command.OK );
      GameHarness.waitFor( "the challenge SMS", new GameHarness.Condition() { public boolean holds() { return Connection.sentCount() == 1; } }, 5000 );
      assertEquals( "sms://5550100", Connection.sentAddress( 0 ) );
      // The challenge text is "VR3D", then the track, the elapsed race time and "noone", separated
      // by single spaces.
      assertEquals( "VR3D " + GameData.track + " " + GameScene.getElapsedTime( race ) + " noone", Connection.sentText( 0 ) );
      // Over 10 s of race time shows that a finished race was sent, not an empty time.
      assertTrue( GameScene.getElapsedTime( race ) > 10000 );

      // back to the menu (the form paused the race: continue, then select) and quit: the promotion outro
      GameHarness.pressUntil( GameHarness.FIRE, "the menu", new GameHarness.Condition() { public boolean holds() { return GameHarness.current() == GameData.screens[ 1 ]; } }, 15000 );
      GameHarness.waitForScreen( 1, 20000 );
      m = MainMenuScene.getMenu( (MainMenuScene) GameData.screens[ 1 ] );
      GameHarness.press( m, GameHarness.SOFT_RIGHT );
      GameHarness.expectFocus( m, "0:SINGLE RACE" );
      GameHarness.press( m, GameHarness.UP );
      GameHarness.press( m, GameHarness.FIRE );
      GameHarness.press( m, GameHarness.DOWN );
      GameHarness.expectFocus( m, "19:YES" );
      GameHarness.press( m, GameHarness.FIRE );
      GameHarness.waitForScreen( 10, 20000 );

      // the buy stage, which this build never enters by itself: "No" goes on to the slideshow, "Yes" (left soft) sends the SMS
      short unlocked = GameData.selectedCar;
      buyStage();
      GameHarness.press( GameHarness.SOFT_RIGHT );
      // "No" moves ResultScreen to stage 1 without sending anything, so the count is still 1.
      assertEquals( 1, stage().getInt( GameData.screens[ 10 ] ) );
      assertEquals( 1, Connection.sentCount() );
      // Back to stage 0, so that the "Yes" branch starts from the buy stage as well.
      buyStage();
      GameHarness.press( GameHarness.SOFT_LEFT );
      GameHarness.waitFor( "the purchase SMS", new GameHarness.Condition() { public boolean holds() { return Connection.sentCount() == 2; } }, 5000 );
      assertEquals( "sms://+12345", Connection.sentAddress( 1 ) );
      assertEquals( "GOF", Connection.sentText( 1 ) );
      // nothing answers the purchase: the game ends as it was, nothing unlocked
      GameHarness.waitFor( "the end", new GameHarness.Condition() { public boolean holds() { return GameHarness.current() == null; } }, 5000 );
      assertEquals( unlocked, GameData.selectedCar );
   }

   private static Field stage() throws Exception
   {
      // stage is not accessible to the test, so it is read and set through reflection with
      // setAccessible.
      Field f = ResultScreen.class.getDeclaredField( "stage" );
      f.setAccessible( true );
      return f;
   }

   private static void buyStage() throws Exception
   {
      // Runnable.run cannot throw checked exceptions, so the reflection exception is wrapped.
      // Stage 0 is the buy stage.
      GameHarness.betweenFrames( new Runnable() { public void run() { try { stage().setInt( GameData.screens[ 10 ], 0 ); } catch ( Exception e ) { throw new RuntimeException( e ); } } } );
   }
}
