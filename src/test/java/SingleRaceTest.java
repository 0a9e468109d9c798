import static org.junit.Assert.*;

import org.junit.Test;

// Guards the single race: menus to track 1 with a car and the assist pages, countdown, driving with the throttle,
// gear and steering keys past the check points to the finish, the in-race pause menu and map camera, replay, best time.
public class SingleRaceTest
{
   private static GameScene race;

   private static int[] car()
   {
      return CameraDefaults.carNode.worldTransform.m; // position at 3, 7, 11
   }

   private static long clock()
   {
      return GameScene.getElapsedTime( race );
   }

   // a key for the race, pressed once it takes keys again (a second after the last one)
   private static void press( int key ) throws Exception
   {
      // The condition reads the race's private buttonCooldown through reflection, and a value
      // below 0 is taken as ready for keys.
      GameHarness.waitFor( "the race to take keys", new GameHarness.Condition() {
         public boolean holds() throws Exception { return ( (Long) GameHarness.get( race, "buttonCooldown" ) ).longValue() < 0; } }, 3000 );
      GameHarness.press( key );
   }

   @Test(timeout = 240000)
   public void racesTrackOneFromTheMainMenu() throws Exception
   {
      GameHarness.start( "memory" );
      MenuManager m = GameHarness.toMainMenu( 0 );
      GameHarness.expectFocus( m, "0:SINGLE RACE" );
      GameHarness.press( m, GameHarness.FIRE );
      assertEquals( "[MOUNTAINS]|DESERT|SNOWFIELD", GameHarness.labels( GameHarness.page( m ) ) );
      GameHarness.press( m, GameHarness.FIRE );
      GameHarness.waitForScreen( 6, 20000 );
      assertEquals( 0, GameData.raceType );
      assertEquals( "track 1", 0, GameData.track );

      // the track picker, then the car page: select takes the first car to the assist pages
      GameHarness.pressUntil( GameHarness.FIRE, "the car page", new GameHarness.Condition() {
         public boolean holds() { return GameHarness.current() == GameData.screens[ 5 ] && GameHarness.loaded(); } }, 20000 );
      final Screen carPage = GameData.screens[ 5 ];
      GameHarness.pressUntil( GameHarness.FIRE, "the assist pages", new GameHarness.Condition() {
         public boolean holds() throws Exception { return ( (Boolean) GameHarness.get( carPage, "started" ) ).booleanValue(); } }, 10000 );
      assertEquals( 0, GameData.car );
      MenuManager assists = (MenuManager) GameHarness.get( carPage, "menu" );
      GameHarness.expectFocus( assists, "0:AUTOMATIC GEARBOX" );
      GameHarness.press( assists, GameHarness.DOWN );
      GameHarness.expectFocus( assists, "0:MANUAL GEARBOX" );
      GameHarness.press( assists, GameHarness.FIRE );
      GameHarness.expectFocus( assists, "1:AUTO THROTTLE" );
      Thread.sleep( 1000 );
      GameHarness.press( assists, GameHarness.DOWN );
      GameHarness.expectFocus( assists, "1:MANUAL THROTTLE" );
      GameHarness.press( assists, GameHarness.FIRE );
      GameHarness.waitForScreen( 0, 20000 );
      assertTrue( Settings.manualGearbox );
      assertFalse( Settings.autoThrottle );
      race = (GameScene) GameData.screens[ 0 ];

      // the countdown: the throttle does nothing, the clock stands
      if ( ( (Boolean) GameHarness.get( race, "intro" ) ).booleanValue() ) {
         press( GameHarness.FIRE );
      }
      // Key '7' stays held as the throttle through the countdown and the whole race, and is
      // released only at the finish.
      GameHarness.keyDown( '7' );
      final int startZ = car()[ 11 ];
      GameHarness.waitFor( "the end of the countdown", new GameHarness.Condition() {
         public boolean holds() throws Exception {
            // The assert runs on every poll, so a move of more than 20 along z during the
            // countdown fails at once.
            assertEquals( "car at the start", startZ, car()[ 11 ], 20 );
            // Stops when under 300 of the countdown is left, so the next line checks the clock
            // while the countdown still runs.
            return ( (Long) GameHarness.get( race, "countdownTimer" ) ).longValue() < 300; } }, 8000 );
      assertEquals( "no time during the countdown", 0, clock() );
      GameHarness.waitFor( "the race clock", new GameHarness.Condition() { public boolean holds() { return clock() > 0; } }, 3000 );

      // out of neutral into the gears, one a press
      assertEquals( 0, CameraDefaults.player.getGear() );
      for ( int gear = 1; gear <= 5; gear++ ) {
         final int g = gear;
         // Repeats UP until the gear is reached, and the assert then fails if a press skipped a
         // gear.
         GameHarness.pressUntil( GameHarness.UP, "gear " + g, new GameHarness.Condition() {
            public boolean holds() { return CameraDefaults.player.getGear() >= g; } }, 3000 );
         assertEquals( "gear", gear, CameraDefaults.player.getGear() );
      }

      // along the road on the ground, past check point 1 (the driver holds UP too: in the top gear it shifts no further)
      final Car splits = GameScene.getTracker( race );
      GameHarness.Condition onTheRoad = new GameHarness.Condition() {
         public boolean holds() {
            // The height must stay between -30 and 400, and x within 700 of 4096, which is the
            // middle of cell column 1.
            assertTrue( "on the ground: " + car()[ 7 ], car()[ 7 ] > -30 && car()[ 7 ] < 400 );
            assertEquals( "on the road", 4096, car()[ 3 ], 700 );
            // A nonzero result for segment 0 means check point 1 has been passed.
            return splits.segmentResults[ 0 ] != 0; } };
      GameHarness.drive( onTheRoad, 40000 );
      assertTrue( "accelerated", CameraDefaults.player.getSpeed() > 100 );
      // Cell (1,5) puts the car near z 5 * 4096 = 20480, allowed within 1500.
      assertEquals( "check point 1 is cell (1,5)", 5 * 4096, car()[ 11 ], 1500 );

      // the pause menu stops the race and goes on with Continue
      press( GameHarness.SOFT_LEFT );
      assertTrue( "the pause menu shows", (Boolean) GameHarness.get( race, "controlsEnabled" ) );
      MenuManager pause = (MenuManager) GameHarness.get( race, "controls" );
      GameHarness.expectFocus( pause, "0:CONTINUE" );
      long paused = clock();
      int pausedZ = car()[ 11 ];
      // Over a second of frames with the pause menu up, in which neither the clock nor the car may
      // change.
      Thread.sleep( 1100 );
      assertEquals( "the clock stands", paused, clock() );
      assertEquals( "the car stands", pausedZ, car()[ 11 ] );
      press( GameHarness.FIRE );
      // pausedZ is read by the anonymous condition, so it must not be assigned again after its
      // declaration.
      GameHarness.waitFor( "the race to go on", new GameHarness.Condition() { public boolean holds() { return car()[ 11 ] > pausedZ + 500; } }, 5000 );
      assertFalse( (Boolean) GameHarness.get( race, "controlsEnabled" ) );

      // key 1 switches to the map camera high above the car, and back
      press( '1' );
      assertSame( CameraDefaults.mapCamera, GameHarness.get( GameData.game, "camera" ) );
      assertTrue( "above the car", CameraDefaults.mapCamera.worldTransform.m[ 7 ] > car()[ 7 ] + 2000 );
      press( '1' );
      assertSame( GameHarness.get( race, "defaultView" ), GameHarness.get( GameData.game, "camera" ) );

      // to the finish: every split judged against its par time
      GameHarness.drive( new GameHarness.Condition() {
         // Runs the road check on each poll, so leaving the road or the ground on the way to the
         // finish fails at once.
         public boolean holds() throws Exception { onTheRoad.holds(); return splits.finished; } }, 60000 );
      GameHarness.keyUp( '7' );
      // The finish lies past 13 cells: z above 13 * 4096 - 1000 = 52248.
      assertTrue( "at the finish line", car()[ 11 ] > 13 * 4096 - 1000 );
      long sum = 0;
      for ( int i = 0; i < splits.segmentTimes.length; i++ ) {
         // A result of 1 for a split means it was within par time.
         assertEquals( "split " + i + " in par time", 1, splits.segmentResults[ i ] );
         sum += splits.segmentTimes[ i ];
      }
      final long time = clock();
      // The split times must add up exactly to the race clock, with nothing lost between segments.
      assertEquals( "the splits make up the race time", time, sum );
      Thread.sleep( 300 );
      assertEquals( "the clock stops at the finish", time, clock() );

      // select shows the replay of the recorded run from the start
      press( GameHarness.FIRE );
      assertEquals( "replay", 1, race.phase );
      // Below z 8000, that is before cell 2 at 8192, shows that the replay has gone back to the
      // start.
      GameHarness.waitFor( "the replay at the start", new GameHarness.Condition() { public boolean holds() { return car()[ 11 ] < 8000; } }, 3000 );
      GameHarness.waitFor( "the replayed car driving", new GameHarness.Condition() { public boolean holds() { return car()[ 11 ] > startZ + 2000; } }, 10000 );

      // select again: the best time of track 1 is kept, back to the main menu
      assertEquals( 0, GameData.bestTimes[ 0 ] );
      press( GameHarness.FIRE );
      GameHarness.waitForScreen( 1, 20000 );
      assertEquals( time, GameData.bestTimes[ 0 ] );
   }
}
