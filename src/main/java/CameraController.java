// aims a camera at its target (apply) and, for the chase view, pulls it behind the target (update)
public final class CameraController extends CameraBehavior {
 // chase view: distance behind the target, height above it, share of the gap closed per tick (of 4096)
 private static final int CHASE_DISTANCE = 500;
 private static final int CHASE_HEIGHT = 150;
 private static final int CHASE_EASE = 2048;

 private static CameraOffset axisX = new CameraOffset();
 private static CameraOffset axisY = new CameraOffset();
 private static CameraOffset axisZ = new CameraOffset();
 private static CameraOffset up = new CameraOffset( 0, 4096, 0 );

 public CameraController( GraphNode target, Camera camera ) {
  super( target, camera );
 }

 // turns the camera so that it looks at the target (the camera looks along its -z)
 public final void apply() {
  refreshTarget();
  int[] c = camera.localTransform.m;
  int[] t = target.worldTransform.m;
  axisZ.set( c[ 3 ] - t[ 3 ], c[ 7 ] - t[ 7 ], c[ 11 ] - t[ 11 ] );
  if ( !axisZ.normalize() ) return;
  axisX.cross( up, axisZ );
  if ( !axisX.normalize() ) return; // straight above or below: keep the last orientation
  axisY.cross( axisZ, axisX );
  camera.setAxes( axisX, axisY, axisZ );
 }

 // one chase step (50 ms): eases the camera toward a point behind and above the target.
 // "behind" is against the target's +z axis, the way a car node faces.
 public final void update() {
  refreshTarget();
  int[] t = target.worldTransform.m;
  int fx = t[ 2 ];
  int fz = t[ 10 ];
  int len = FixedMath.sqrt( (long) fx * fx + (long) fz * fz );
  if ( len == 0 ) { // pointing straight up or down: no heading to follow
   fx = 0;
   fz = 4096;
   len = 4096;
  }
  int goalX = t[ 3 ] - (int) ( (long) fx * CHASE_DISTANCE / len );
  int goalY = t[ 7 ] + CHASE_HEIGHT;
  int goalZ = t[ 11 ] - (int) ( (long) fz * CHASE_DISTANCE / len );

  int[] c = camera.localTransform.m;
  int dx = (int) ( ( (long) ( goalX - c[ 3 ] ) * CHASE_EASE ) >> 12 );
  int dy = (int) ( ( (long) ( goalY - c[ 7 ] ) * CHASE_EASE ) >> 12 );
  int dz = (int) ( ( (long) ( goalZ - c[ 11 ] ) * CHASE_EASE ) >> 12 );
  camera.translate( dx, dy, dz );
 }
}
