import static org.junit.Assert.*;

import org.junit.Test;

// Guards the start: loading bar, Intro with the five languages, sound page in the chosen language, splash fly-through along splash.wb1's spline, main menu.
public class StartTest
{
   @Test(timeout = 90000)
   public void startsThroughIntroAndSplashToTheMainMenu() throws Exception
   {
      GameHarness.start( "memory" );
      assertTrue( GameData.screens[ 9 ] instanceof Intro );
      MenuManager intro = Intro.getMenu( (Intro) GameData.screens[ 9 ] );
      assertEquals( "[ENGLISH]|DEUTSCH|FRANÇAIS|ITALIANO|ESPAÑOL", GameHarness.labels( GameHarness.page( intro ) ) );

      GameHarness.press( intro, GameHarness.DOWN );
      GameHarness.press( intro, GameHarness.FIRE );
      GameHarness.expectFocus( intro, "1:TON AN" );
      assertEquals( "[TON AN]|TON AUS", GameHarness.labels( GameHarness.page( intro ) ) );
      assertEquals( 0, GameData.language );

      GameHarness.press( intro, GameHarness.DOWN );
      GameHarness.press( intro, GameHarness.FIRE );
      GameHarness.waitForScreen( 2, 20000 );
      // DOWN then FIRE chose the second entry, TON AUS, so sound must be off.
      assertFalse( GameData.soundEnabled );
      // splash.wb1's spline, the only one with a hump (300 high at its 4th point)
      assertEquals( 300f, TrackLoader.trackSpline.point( 3, 1 ), 0f );
      // The second sample must lie past the first, so the car node has to follow the spline over
      // at least two frames.
      final float first = onSpline( 0 );
      onSpline( first );

      GameHarness.waitForScreen( 1, 20000 );
   }

   // Waits for a frame with the fly-through past share `after` of the spline, the car node at the spline's point for it.
   private static float onSpline( final float after ) throws Exception
   {
      // A one-element array lets the anonymous condition hand the last progress back to the
      // method.
      final float[] at = new float[ 1 ];
      GameHarness.waitFor( "the car node on the spline past " + after, new GameHarness.Condition() {
         public boolean holds() throws Exception
         {
            at[ 0 ] = ( (Float) GameHarness.get( GameData.screens[ 2 ], "progress" ) ).floatValue();
            int[] want = TrackLoader.trackSpline.sample( at[ 0 ], null ).m;
            int[] m = CameraDefaults.carNode.localTransform.m;
            // Only x and z are compared with the spline sample, not the height.
            return at[ 0 ] > after && m[ 3 ] == want[ 3 ] && m[ 11 ] == want[ 11 ];
         }
      }, 9000 );
      return at[ 0 ];
   }
}
