import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Guards the race hints on track 1: the pace note 1.wb1 places on a cell shows as the car passes it,
// and heading back down the track raises the wrong-way flag and warning, heading on clears them.
public class RaceHintsTest
{
   private static Image[] notes;
   private static Image wrongWay;
   /**
    * Set on the game's drawing thread and read by the test's wait conditions, so the flags are
    * volatile. -1 means that no pace note has been drawn yet.
    */
   private static volatile int note = -1;
   private static volatile boolean warned;

   // the game's graphics, noting the pace notes and the warning drawn
   static final class Recorder extends org.microemu.device.j2se.J2SEDisplayGraphics
   {
      Recorder( Graphics g ) throws Exception
      {
         // Draws through the game's own AWT graphics and target image, so frames still reach the
         // screen while the draws are recorded.
         super( (java.awt.Graphics2D) GameHarness.get( g, "g" ), (org.microemu.device.MutableImage) GameHarness.get( g, "image" ) );
         setFont( GameData.font );
      }

      public void drawImage( Image img, int x, int y, int anchor )
      {
         for ( int i = 0; i < notes.length; i++ ) {
            // Compares by identity with the images from interfaceImages. A non-matching image
            // keeps the last index, so note holds the most recent pace note drawn.
            note = img == notes[ i ] ? i : note;
         }
         warned |= img == wrongWay;
         super.drawImage( img, x, y, anchor );
      }
   }

   private static int[] car()
   {
      return CameraDefaults.carNode.worldTransform.m; // position at 3, 7, 11
   }

   private static GameHarness.Condition onCourse( final boolean on )
   {
      return new GameHarness.Condition() { public boolean holds() { return CameraDefaults.player.onCourse == on; } };
   }

   @Test(timeout = 120000)
   public void paceNoteAndWrongWay() throws Exception
   {
      final GameScene race = GameHarness.toRace( 0 );
      notes = (Image[]) GameHarness.get( TrackLoader.class, "interfaceImages" );
      wrongWay = (Image) GameHarness.get( race, "wrongWayImage" );
      final Graphics rec = new Recorder( GameData.graphics );
      // After this, every drawImage of the game goes through the Recorder, which is why the notes
      // and the warning can be seen.
      GameHarness.betweenFrames( new Runnable() { public void run() { GameData.graphics = rec; } } );
      GameHarness.press( GameHarness.FIRE ); // past the track's intro to the countdown
      GameHarness.waitFor( "the race clock", new GameHarness.Condition() {
         public boolean holds() { return GameScene.getElapsedTime( race ) > 0; } }, 30000 );

      // along the road the first note is "1,1,5": subtype 1 (care;crest;...) on cell (1,5)
      GameHarness.drive( new GameHarness.Condition() { public boolean holds() { return note >= 0; } }, 40000 );
      assertEquals( "crest", ( (String[]) GameHarness.get( TrackLoader.class, "triggerNames" ) )[ note ] );
      // The position is fixed point with cells 4096 wide. Adding 2048 before the shift rounds to
      // the nearest cell, e.g. x 5000 gives 7048 >> 12 = 1.
      assertEquals( "cell x", 1, ( car()[ 3 ] + 2048 ) >> 12 );
      assertEquals( "cell z", 5, ( car()[ 11 ] + 2048 ) >> 12 );
      assertFalse( warned );

      // stopped with DOWN, then turned round with UP and LEFT: heading back raises the flag and the (flashing) warning
      GameHarness.keyDown( GameHarness.DOWN );
      GameHarness.waitFor( "the car to stop", new GameHarness.Condition() { public boolean holds() { return CameraDefaults.player.getSpeed() <= 0; } }, 10000 );
      GameHarness.keyUp( GameHarness.DOWN );
      GameHarness.keyDown( GameHarness.LEFT );
      GameHarness.keyDown( GameHarness.UP );
      GameHarness.waitFor( "the wrong way", onCourse( false ), 10000 );
      GameHarness.keyUp( GameHarness.UP );
      GameHarness.keyUp( GameHarness.LEFT );
      // Cleared after turning round, so only a warning drawn while heading back counts. The
      // warning flashes, so the wait allows several frames.
      warned = false;
      GameHarness.waitFor( "the warning", new GameHarness.Condition() { public boolean holds() { return warned; } }, 3000 );
      assertFalse( CameraDefaults.player.onCourse );

      // on round and ahead: flag and warning gone
      GameHarness.keyDown( GameHarness.LEFT );
      GameHarness.keyDown( GameHarness.UP );
      GameHarness.waitFor( "the right way", onCourse( true ), 10000 );
      GameHarness.keyUp( GameHarness.UP );
      GameHarness.keyUp( GameHarness.LEFT );
      // Cleared here, so any warning drawn while driving on fails the last assert.
      warned = false;
      final int z = car()[ 11 ];
      // Drives until the car is 2000 further along z than where it faced ahead again.
      GameHarness.drive( new GameHarness.Condition() { public boolean holds() { return car()[ 11 ] > z + 2000; } }, 10000 );
      assertTrue( CameraDefaults.player.onCourse );
      assertFalse( warned );
   }
}
