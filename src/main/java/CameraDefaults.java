import javax.microedition.lcdui.Display;

// the world objects of a race and of the menu backdrops: the player's car (controller and node),
// the point the cameras follow, the car's shadow, the opponent or ghost, the wheel points and the map camera
public final class CameraDefaults {
 // model ids of the cars in the order of GameData.car (the selected car)
 private static final int[] CAR_MODELS = { 100, 101, 103, 102 };
 private static final int GHOST_MODEL = 104;
 private static final int SHADOW_MODEL = 167;

 // car body (PhysicsTuning axes: +x left, +y up, +z forward; origin on the ground between the wheels)
 private static final float HALF_TRACK = 80.0F;
 private static final float ROOF_HEIGHT = 110.0F;
 private static final float HALF_WHEELBASE = 130.0F;
 private static final float CORNER_STIFFNESS = 0.9F;
 private static final float SUSPENSION = 0.6F;
 private static final float WHEEL_RADIUS = 35.0F;

 public static Settings player;
 public static NodeGroup defaultCamera;   // the car node, moved by player or by a replay
 public static GraphNode target;          // what the cameras follow: a point of the car node
 public static ModelNode shadowCamera;    // the car's shadow
 public static ModelNode opponentTracker; // the ghost or the other player's car
 public static GraphNode[] wheelTextures; // the rear wheel points (dust trails)
 public static Camera cameraReplay;       // the map view above the car

 private CameraDefaults() {}

 // lets go of everything built by setEnabled
 public static void reset() {
  unlink( defaultCamera );
  unlink( target );
  unlink( shadowCamera );
  unlink( opponentTracker );
  unlink( cameraReplay );
  if ( wheelTextures != null ) {
   for ( int i = 0; i < wheelTextures.length; i++ ) unlink( wheelTextures[ i ] );
  }
  player = null;
  defaultCamera = null;
  target = null;
  shadowCamera = null;
  opponentTracker = null;
  wheelTextures = null;
  cameraReplay = null;
 }

 private static void unlink( GraphNode n ) {
  if ( n != null ) {
   n.parent = null;
   n.owner = null;
   n.next = null;
  }
 }

 // builds the objects for the car GameData.car; withOpponent adds the ghost / other car
 public static void setEnabled( boolean withOpponent ) {
  reset();

  int car = GameData.car;
  if ( car < 0 || car >= CAR_MODELS.length ) car = 0;

  defaultCamera = new NodeGroup( "car" );
  ModelNode body = Materials.getModel( CAR_MODELS[ car ] );
  if ( body != null ) defaultCamera.addChild( body );

  target = new NodeGroup( "target" );
  defaultCamera.addChild( target );

  wheelTextures = new GraphNode[ 2 ];
  wheelTextures[ 0 ] = new NodeGroup( "wheel left" );
  wheelTextures[ 0 ].translate( (int) HALF_TRACK, 0, -(int) HALF_WHEELBASE );
  wheelTextures[ 1 ] = new NodeGroup( "wheel right" );
  wheelTextures[ 1 ].translate( -(int) HALF_TRACK, 0, -(int) HALF_WHEELBASE );
  defaultCamera.addChild( wheelTextures[ 0 ] );
  defaultCamera.addChild( wheelTextures[ 1 ] );

  // high behind the car, looking ahead and down on it
  cameraReplay = Camera.create( GameData.screenWidth, GameData.screenHeight, 768, 100, 8192 );
  cameraReplay.translate( 0, 3000, -1240 );
  cameraReplay.rotate( -768, 2048, 0 );
  defaultCamera.addChild( cameraReplay );

  shadowCamera = Materials.getModel( SHADOW_MODEL );
  opponentTracker = withOpponent ? Materials.getModel( GHOST_MODEL ) : null;

  player = new Settings( HALF_TRACK, ROOF_HEIGHT, HALF_WHEELBASE, CORNER_STIFFNESS, SUSPENSION, WHEEL_RADIUS,
    defaultCamera, wheelTextures, null );
  if ( TrackLoader.trackSpline != null ) {
   player.setWaypoints( TrackLoader.trackSpline );
  }
  if ( Settings.display == null && GameData.midlet != null ) {
   Settings.display = Display.getDisplay( GameData.midlet );
  }
  defaultCamera.refresh( true );
 }
}
