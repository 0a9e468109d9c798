import static org.junit.Assert.*;

import org.junit.Test;

// Guards the interruption: hideNotify freezes a running race and its clock until the select key; a held-up frame is caught up.
public class PauseTest
{
   @Test
   public void raceClockStopsWhileHiddenAndGoesOnAfterSelect() throws Exception
   {
      final GameScene race = GameHarness.toRace( 0 );
      GameHarness.press( GameHarness.FIRE ); // past the track's intro to the countdown
      GameHarness.waitFor( "the race clock", new GameHarness.Condition() {
         public boolean holds() { return GameScene.getElapsedTime( race ) > 500; } }, 30000 );

      ( (GameScreen) GameData.canvas ).hideNotify();
      // The pause lets a frame under way end before the frozen time is read.
      Thread.sleep( 200 );
      final long frozen = GameScene.getElapsedTime( race );
      Thread.sleep( 800 );
      assertTrue( GameData.midlet.paused );
      assertEquals( frozen, GameScene.getElapsedTime( race ) );

      // select resumes the race into its pause menu, where Continue lets the clock go on
      GameHarness.press( GameHarness.FIRE );
      assertFalse( GameData.midlet.paused );
      assertTrue( ( (Boolean) GameHarness.get( race, "controlsEnabled" ) ).booleanValue() );
      // Select alone does not start the clock again; the pause menu still holds it.
      assertEquals( frozen, GameScene.getElapsedTime( race ) );
      GameHarness.pressUntil( GameHarness.FIRE, "the race to go on", new GameHarness.Condition() {
         public boolean holds() { return GameScene.getElapsedTime( race ) > frozen; } }, 5000 );
      // The 800 ms of hidden time would have pushed this past 1000.
      assertTrue( "the paused time is not counted", GameScene.getElapsedTime( race ) - frozen < 1000 );

      // a frame held up for 600 ms runs at most 7 steps of 50 ms; the next frames catch up on the rest
      GameHarness.betweenFrames( new Runnable() { public void run() { try { Thread.sleep( 600 ); } catch ( InterruptedException e ) { } } } );
      Thread.sleep( 1000 );
      // 600 ms owes 12 steps of 50 ms: 7 run in the held frame and 5 in the frames after, leaving
      // under one step.
      assertTrue( "the time owed is caught up", ( (Long) GameHarness.get( race, "accumulator" ) ).longValue() < 50 );
   }
}
