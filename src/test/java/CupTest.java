import static org.junit.Assert.*;

import org.junit.Test;

// Guards the championship: the cup's last stage judges the stage times against the sum of the par times;
// within them the cup is won and the next cup and a car unlocked, else the cup is missed and nothing unlocked.
public class CupTest
{
   private static MenuManager m;
   private static GameScene race;

   @Test(timeout = 300000)
   public void cupIsWonOnlyWithinTheParTimes() throws Exception
   {
      GameHarness.start( "memory" );
      m = GameHarness.toMainMenu( 0 );
      assertEquals( "a new game has the first cup", 2, GameData.selectedCar );
      GameHarness.press( m, GameHarness.DOWN );
      GameHarness.press( m, GameHarness.FIRE );
      GameHarness.expectFocus( m, "13:BRONZE CUP" );

      // The total passes the par sum unless stage 3 wins back twice stage 1's par.
      lastStage( 3 * GameData.parTimes[ 0 ] ); // stage 1 took three times its par time
      assertEquals( "missed: nothing unlocked", 2, GameData.selectedCar );
      press( GameHarness.FIRE );
      assertEquals( "the missed cup's page", 4, race.phase );
      toMainMenu( false );

      // Stages 1 and 2 at par plus stage 3 under par (checked in lastStage) keep the total below
      // the par sum.
      lastStage( GameData.parTimes[ 0 ] ); // stages 1 and 2 in their par times
      assertEquals( "won: the next cup and car unlocked", 5, GameData.selectedCar );
      press( GameHarness.FIRE );
      Thread.sleep( 300 );
      assertEquals( "the won cup's page", 3, race.phase );
      press( GameHarness.FIRE );
      toMainMenu( true );
   }

   // Bronze cup from the championship page; stages 1 and 2 as driven in stage1 and par time, stage 3 driven to the finish
   // (with the assists of stage 1 left as a new game has them: automatic gearbox, UP the throttle).
   private static void lastStage( final long stage1 ) throws Exception
   {
      GameHarness.press( m, GameHarness.FIRE );
      GameHarness.waitForScreen( 6, 20000 );
      assertEquals( 3, GameData.raceType );
      assertEquals( 0, GameData.track );
      // Set while no frame runs, so the game sees stage 2's results all at once.
      GameHarness.betweenFrames( new Runnable() {
         public void run() {
            GameData.track = 2; // as stage 2 leaves it
            GameData.stageTimes[ 0 ] = stage1;
            GameData.stageTimes[ 1 ] = GameData.parTimes[ 1 ];
         } } );
      GameHarness.pressUntil( GameHarness.FIRE, "stage 3", new GameHarness.Condition() {
         public boolean holds() { return GameHarness.current() == GameData.screens[ 0 ] && GameHarness.loaded(); } }, 20000 );
      race = (GameScene) GameData.screens[ 0 ];
      // When the stage intro is shown, one press dismisses it before driving.
      if ( ( (Boolean) GameHarness.get( race, "intro" ) ).booleanValue() ) {
         press( GameHarness.FIRE );
      }
      GameHarness.drive( new GameHarness.Condition() {
         public boolean holds() { return GameScene.getTracker( race ).finished; } }, 120000 );
      GameHarness.waitFor( "the stage time", new GameHarness.Condition() {
         // Waits until the game has stored stage 3's time, which must equal the race's elapsed
         // time.
         public boolean holds() { return GameData.stageTimes[ 2 ] == GameScene.getElapsedTime( race ); } }, 2000 );
      assertTrue( GameData.stageTimes[ 2 ] < GameData.parTimes[ 2 ] );
      press( GameHarness.FIRE );
      assertEquals( "the splits page", 2, race.phase );
   }

   // through the cup's pages and the replay back to the championship page, which offers the next cup if won
   private static void toMainMenu( boolean won ) throws Exception
   {
      press( GameHarness.FIRE );
      assertEquals( "replay", 1, race.phase );
      press( GameHarness.FIRE );
      GameHarness.waitForScreen( 1, 20000 );
      // Track 3 is what the last stage leaves behind.
      assertEquals( "after the last stage", 3, GameData.track );
      m = MainMenuScene.getMenu( (MainMenuScene) GameData.screens[ 1 ] );
      GameHarness.expectFocus( m, "13:BRONZE CUP" );
      GameHarness.press( m, GameHarness.DOWN );
      GameHarness.expectFocus( m, won ? "13:SILVER CUP" : "13:BRONZE CUP" );
   }

   private static void press( int key ) throws Exception
   {
      GameHarness.waitFor( "the race to take keys", new GameHarness.Condition() {
         // The race ignores keys until buttonCooldown drops below 0, so an earlier press would be
         // lost.
         public boolean holds() throws Exception { return ( (Long) GameHarness.get( race, "buttonCooldown" ) ).longValue() < 0; } }, 3000 );
      GameHarness.press( key );
   }
}
