// keeps a camera on its target: at the target's place moved by an offset in the target's axes,
// facing the way the target faces (a car node faces its +z, a camera looks along its -z)
public final class CameraFollower extends CameraBehavior {
 public CameraOffset offset;

 private static CameraOffset place = new CameraOffset();
 private static CameraPose pose = new CameraPose();

 public CameraFollower( GraphNode target, Camera camera, CameraOffset offset ) {
  super( target, camera );
  this.offset = offset != null ? offset : new CameraOffset();
 }

 public final void apply() {
  refreshTarget();
  pose.set( target.worldTransform );
  place.set( offset );
  pose.transform( place );
  pose.rotate( 0, 2048, 0 );
  pose.setPosition( place.x, place.y, place.z );
  camera.setTransform( pose );
 }
}
