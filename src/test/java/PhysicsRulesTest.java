import static org.junit.Assert.*;

import org.junit.Test;

// Guards the rules a race rests on: a track's ground and walls hold the car's body, split times are judged
// against the par times, the track line is sampled from start to finish.
public class PhysicsRulesTest
{
   private PhysicsWorld world;
   private PhysicsTuning car;

   // the car body of a race on level 1, its ground point at x, y, z, turned by yaw (4096 per turn)
   private void placeCar( int x, int y, int z, int yaw )
   {
      TrackLoader.loaderClass = GameData.class;
      GameData.texts = new OptionsStore(); // the level's name is a text
      GameScreen.loadResources(); // the track pieces
      TrackLoader.load( "/content/level/1.wb1", false );
      world = new PhysicsWorld();
      // The world collides against the loaded level's mesh.
      world.spatialIndex = TrackLoader.levelMesh;
      car = new PhysicsTuning( 80, 110, 130, 0.9F, 0.6F, 35, 0.1F, 0.1F );
      car.addTo( world );
      world.resetBodies();
      CameraPose pose = new CameraPose();
      pose.rotate( 0, yaw, 0 );
      pose.translate( x, y, z );
      car.applyPose( pose );
   }

   @Test
   public void groundPutsASunkenBodyBackOnIt()
   {
      // Cells are 4096 units on a side, so cell (1,2) starts at x 4096, z 8192; each body point
      // takes 10 floats.
      placeCar( 4096, -60, 8192, 0 ); // 60 below the flat road of cell (1,2)
      float[] p = car.body.points;
      world.step( 50 );
      for ( int i = 0; i < 4; i++ ) {
         assertTrue( "wheel " + i + " lifted, y " + p[ i * 10 + 5 ], p[ i * 10 + 5 ] > -25 + 30 );
         assertTrue( "wheel " + i + " touches the ground", car.body.grounded[ i ] );
      }
      for ( int n = 0; n < 40; n++ ) {
         world.step( 50 );
      }
      for ( int i = 0; i < 4; i++ ) {
         assertEquals( "wheel " + i + " rests on the road", p[ i * 10 ], p[ i * 10 + 5 ], 6.0F );
      }
   }

   @Test
   public void wallStopsTheBody()
   {
      // cell (1,2): a wall fills x -2048..-800 of the cell, its face at world x 4096 - 800
      placeCar( 4096 - 450, 0, 8192, -1024 ); // facing -x, toward the wall
      // -1024 of 4096 is a quarter turn.
      float[] p = car.body.points;
      for ( int i = 0; i < 8; i++ ) {
         p[ i * 10 + 7 ] += 40; // rolling at 40 units a step
      }
      float nearest = Float.MAX_VALUE;
      for ( int n = 0; n < 60; n++ ) {
         world.step( 50 );
         for ( int i = 0; i < 8; i++ ) {
            float x = p[ i * 10 + 4 ] - p[ i * 10 ] - 4096;
            assertTrue( "point " + i + " through the wall at step " + n + ": " + x, x + p[ i * 10 ] >= -800 - 10 );
            nearest = Math.min( nearest, x );
         }
      }
      // Without this the wall check could pass with the body never near the wall.
      assertTrue( "the body reached the wall: " + nearest, nearest < -800 + 10 );
      for ( int i = 0; i < 8; i++ ) {
         assertTrue( "point " + i + " pushed back out", p[ i * 10 + 4 ] - p[ i * 10 ] - 4096 >= -800 - 1 );
      }
   }

   @Test
   public void splitTimesAreJudgedAgainstParTimes()
   {
      GameData.track = 0;
      // 100 percent means no bonus.
      GameData.parTimePercent[ 0 ] = 100;
      long par1 = GameData.splitParTimes[ 0 ][ 0 ], par2 = GameData.splitParTimes[ 0 ][ 1 ], par3 = GameData.splitParTimes[ 0 ][ 2 ];
      Car splits = new Car( new int[] { 0, 0, 0, 10000, 0, 20000, 0, 30000 } ); // start and three check points
      splits.update( 0, 5000, 1000 );
      splits.update( 0, 11000, 2000 ); // 1000 off the check point: not passed
      assertEquals( 0, splits.segmentResults[ 0 ] );
      // 999 off still passes, so the reach is under 1000 units.
      splits.update( 0, 10999, par1 ); // passed right on the par time
      assertEquals( par1, splits.segmentTimes[ 0 ] );
      assertEquals( "in time", 1, splits.segmentResults[ 0 ] );
      // An offset across the line, here 999 in x, counts the same way.
      splits.update( 999, 20000, par1 + par2 + 1 );
      // A split is the time since the previous check point: par1 + par2 + 1 - par1.
      assertEquals( par2 + 1, splits.segmentTimes[ 1 ] );
      assertEquals( "late", 2, splits.segmentResults[ 1 ] );
      assertFalse( splits.finished );
      GameData.parTimePercent[ 0 ] = 110; // the start bonus gives 10% more time
      // 5% over par passes when 10% more is allowed; with a par of 20000 that is 21000 against
      // 22000.
      splits.update( 0, 30000, par1 + par2 + 1 + par3 * 105 / 100 );
      assertEquals( "in time with the bonus", 1, splits.segmentResults[ 2 ] );
      assertTrue( splits.finished );
      long[] times = splits.segmentTimes.clone();
      // Updates after the finish change nothing.
      splits.update( 0, 0, 999999 );
      assertArrayEquals( "nothing counts after the finish", times, splits.segmentTimes );
   }

   @Test
   public void trackLineIsSampledFromStartToFinish()
   {
      TrackSpline line = new TrackSpline();
      line.begin();
      line.addPoint( 0, 0, 0 ); // 1000 ahead along +z, then 1000 along +x
      line.addPoint( 0, 0, 1000 );
      line.addPoint( 1000, 0, 1000 );
      line.finish();
      assertEquals( 3, line.count );
      CameraPose p = line.sample( 0.0F, null );
      // The pose is a 3x4 fixed-point matrix with 4096 as 1; m[3] and m[11] are x and z.
      assertArrayEquals( "start, heading +z", new int[] { 4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0 }, p.m );
      // A pose passed in is filled and returned; t below 0 gives the start.
      assertSame( p, line.sample( -1.0F, p ) );
      assertEquals( "before the start is the start", 0, p.m[ 11 ] );
      line.sample( 1.0F, p );
      assertArrayEquals( "finish, heading +x", new int[] { 0, 0, 4096, 1000, 0, 4096, 0, 0, -4096, 0, 0, 1000 }, p.m );
      line.sample( 0.25F, p );
      // t runs from 0 to 1 over the whole line, so with two legs of 1000 the corner is at 0.5.
      assertEquals( "a quarter of the way", 500, p.m[ 11 ] );
      assertEquals( 0, p.m[ 3 ] );
      line.sample( 0.5F, p );
      assertEquals( "the corner", 1000, p.m[ 11 ] );
      // Half a quarter turn: 4096 * cos 45° ≈ 2896.
      assertEquals( "heading half turned there", 2896, p.m[ 2 ], 2 );
      assertEquals( 2896, p.m[ 10 ], 2 );
      line.sample( 0.75F, p );
      assertEquals( "three quarters of the way", 500, p.m[ 3 ] );
      assertEquals( 1000, p.m[ 11 ] );
      assertEquals( 4096, p.m[ 2 ] );
   }
}
