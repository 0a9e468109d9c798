// the game's camera: frustum culling from Camera, projection through an m3g camera
public final class GameCamera extends Camera {
 // no field initialisers: Camera's constructor calls setFov before they would run
 private int angle;
 private javax.microedition.m3g.Camera projection;

 public GameCamera( int viewportWidth, int viewportHeight, int angle, int near, int far ) {
  super( viewportWidth, viewportHeight, angle, near, far, "camera" );
 }

 public final void setFov( int angle, int near, int far ) {
  super.setFov( angle, near, far );
  this.angle = angle;
  transformDirty = true; // world planes are rebuilt on the next refresh
  markChanged();
 }

 // binds this camera to the renderer; the nodes are already in camera space
 public final void bindProjection() {
  if ( projection == null ) {
   projection = new javax.microedition.m3g.Camera();
  }
  // The angle is 4096 per turn, converted to degrees. For example, 512 gives 45.
  float fovy = angle * 360.0f / 4096.0f;
  // setPerspective needs a field of view strictly between 0 and 180 degrees.
  if ( fovy < 1.0f ) fovy = 1.0f;
  if ( fovy > 179.0f ) fovy = 179.0f;
  float aspect = viewportHeight > 0 ? (float) viewportWidth / viewportHeight : 1.0f;
  if ( aspect <= 0.0f ) aspect = 1.0f;
  // Near is kept positive and far beyond near, as setPerspective requires.
  projection.setPerspective( fovy, aspect, near > 0 ? near : 1, far > near ? far : near + 1 );
  RenderContext.renderer.setCamera( projection, null );
 }
}
