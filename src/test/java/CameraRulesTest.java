import static org.junit.Assert.*;

import org.junit.Test;

// Guards the camera rules of the race: CameraPose rotation and inverse, Camera's frustum test, the replay camera picked by cell and following the car.
public class CameraRulesTest
{
   /**
    * Allows 3 units either way for fixed-point rounding.
    */
   private static void near( String what, int want, int got )
   {
      assertTrue( what + ": want " + want + ", got " + got, Math.abs( want - got ) <= 3 );
   }

   @Test
   public void poseRotatesByQuarterTurnsAndInverts()
   {
      CameraPose p = new CameraPose();
      p.rotate( 0, 1024, 0 ); // a quarter turn (4096 per turn) about y takes +z to +x
      CameraOffset v = p.transform( new CameraOffset( 0, 0, 1000 ) );
      near( "x", 1000, v.x );
      near( "z", 0, v.z );
      p.identity();
      p.rotate( 1024, 0, 0 ); // about x: +y to +z
      v = p.transform( new CameraOffset( 0, 1000, 0 ) );
      near( "y", 0, v.y );
      near( "z", 1000, v.z );

      p.identity();
      p.rotate( 300, -700, 150 );
      p.translate( 5000, -200, 12000 );
      // Pose times inverse must give identity in all 12 stored entries (3 rows of 4).
      CameraPose id = p.multiply( p.invert( null ), null );
      CameraPose want = new CameraPose();
      for ( int i = 0; i < 12; i++ ) {
         near( "pose*inverse m" + i, want.m[ i ], id.m[ i ] );
      }
      // the inverse takes a moved point back
      v = p.invert( null ).transform( p.transform( new CameraOffset( 300, 40, -900 ) ) );
      near( "back x", 300, v.x );
      near( "back y", 40, v.y );
      near( "back z", -900, v.z );
   }

   private static boolean sees( Camera c, int x, int y, int z, int r )
   {
      Bounds b = new Bounds();
      b.set( x, y, z, r );
      return c.isInFrustum( b );
   }

   @Test
   public void frustumKeepsWhatIsInFrontAndNearEnough()
   {
      Camera c = Camera.create( 176, 208, 768, 100, 8192 ); // looks along -z
      c.refresh( true );
      assertTrue( "in front", sees( c, 0, 0, -2000, 10 ) );
      assertFalse( "behind", sees( c, 0, 0, 2000, 10 ) );
      assertFalse( "beside", sees( c, 5000, 0, -1000, 10 ) );
      assertFalse( "above", sees( c, 0, 5000, -1000, 10 ) );
      assertFalse( "too far", sees( c, 0, 0, -9000, 10 ) );
      // A 4800 radius around x 5000 reaches x 200, which lies inside the side plane.
      assertTrue( "a sphere reaching into the view", sees( c, 5000, 0, -1000, 4800 ) );
      assertFalse( "nearer than the near plane", sees( c, 0, 0, -50, 10 ) );

      // turned half round and moved: the planes follow the camera
      c.rotate( 0, 2048, 0 );
      c.setPosition( 1000, 0, 1000 );
      c.refresh( true );
      assertTrue( "in front after the turn", sees( c, 1000, 0, 4000, 10 ) );
      assertFalse( "behind after the turn", sees( c, 1000, 0, -2000, 10 ) );
   }

   @Test
   public void replayCameraIsTheOneOfTheCarsCell()
   {
      // The levels are read through this class, as in GameHarness.start.
      TrackLoader.loaderClass = GameData.class;
      GameData.texts = new OptionsStore(); // the level's name is a text
      GameScreen.loadResources(); // the track pieces
      TrackLoader.load( "/content/level/1.wb1", false );
      // level 1: cell (1,3) has a fixed camera at 4644,400,15236, cell (1,4) one at 7644,400,19332 (file coordinates, 2048 off)
      Camera c13 = TrackLoader.getCameraAt( 4096, 3 * 4096 );
      CameraOffset at = c13.localTransform.getPosition();
      assertEquals( 4644 - 2048, at.x );
      assertEquals( 400, at.y );
      assertEquals( 15236 - 2048, at.z );
      // These points put the cell boundary 2048 past a multiple of 4096: z 3*4096+2047 is still
      // cell 3, and 3*4096+2048 is cell 4.
      assertSame( "cell edge, still cell 3", c13, TrackLoader.getCameraAt( 4096 + 2047, 3 * 4096 + 2047 ) );
      Camera c14 = TrackLoader.getCameraAt( 4096, 3 * 4096 + 2048 );
      assertNotSame( c13, c14 );
      assertEquals( 7644 - 2048, c14.localTransform.getX() );
      // a cell without a camera of its own gets the level's default camera
      assertSame( TrackLoader.getCameraAt( 0, 0 ), TrackLoader.getCameraAt( 2 * 4096, 0 ) );
      // the level's map is 3 cells wide: a point past the last cell gets the last cell's camera
      assertSame( TrackLoader.getCameraAt( 2 * 4096, 16 * 4096 ), TrackLoader.getCameraAt( 2 * 4096, 40 * 4096 ) );
      // once the car is attached, the default camera follows it
      NodeGroup car = new NodeGroup();
      car.setPosition( 3000, 0, 5000 );
      TrackLoader.attachTarget( car );
      CameraOffset followed = TrackLoader.getCameraAt( 0, 0 ).localTransform.getPosition();
      assertEquals( 3000, followed.x );
      assertEquals( 5000, followed.z );
      // Unloads the level and the attached car, so later tests in this JVM start without them.
      TrackLoader.unload();
   }
}
