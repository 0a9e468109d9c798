// turns the map view (CameraDefaults.mapCamera) around the car while it is shown and the player steers
public final class NitroControl {
   // angle per step, 4096 per turn
   private static final int STEP = 64;

   private static CameraPose turn = new CameraPose();
   private static CameraPose result = new CameraPose();

   private NitroControl() {}

   public static void panLeft() {
      // 64 of 4096 is 1/64 of a turn, 5.625 degrees per call.
      swing( STEP );
   }

   public static void panRight() {
      swing( -STEP );
   }

   // camera pose in the car's axes = turn about the car's up axis * pose
   private static void swing( int angle ) {
      Camera camera = CameraDefaults.mapCamera;
      // Nothing turns until a map camera exists.
      if ( camera == null ) return;

      turn.identity();
      turn.rotate( 0, angle, 0 );
      camera.setTransform( turn.multiply( camera.localTransform, result ) );
   }
}
