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
 public static NodeGroup carNode;   // the car node, moved by player or by a replay
 public static GraphNode target;          // what the cameras follow: a point of the car node
 public static ModelNode shadow;    // the car's shadow
 public static ModelNode opponent; // the ghost or the other player's car
 public static GraphNode[] wheelPoints; // the rear wheel points (dust trails)
 public static Camera mapCamera;       // the map view above the car

 private CameraDefaults() {}

 // lets go of everything built by build
 public static void reset() {
  unlink( carNode );
  unlink( target );
  unlink( shadow );
  unlink( opponent );
  unlink( mapCamera );
  if ( wheelPoints != null ) {
   for ( int i = 0; i < wheelPoints.length; i++ ) unlink( wheelPoints[ i ] );
  }
  player = null;
  carNode = null;
  target = null;
  shadow = null;
  opponent = null;
  wheelPoints = null;
  mapCamera = null;
 }

 /**
  * This clears the parent, owner and next links so the dropped nodes no longer hang in a graph.
  */
 private static void unlink( GraphNode n ) {
  if ( n != null ) {
   n.parent = null;
   n.owner = null;
   n.next = null;
  }
 }

 // builds the objects for the car GameData.car; withOpponent adds the ghost / other car
 public static void build( boolean withOpponent ) {
  // Everything from an earlier build is dropped first, so rebuilding never leaves two car nodes
  // linked.
  reset();

  int car = GameData.car;
  // An out-of-range car number falls back to the first model.
  if ( car < 0 || car >= CAR_MODELS.length ) car = 0;

  carNode = new NodeGroup( "car" );
  ModelNode body = Materials.getModel( CAR_MODELS[ car ] );
  if ( body != null ) carNode.addChild( body );

  target = new NodeGroup( "target" );
  carNode.addChild( target );

  wheelPoints = new GraphNode[ 2 ];
  wheelPoints[ 0 ] = new NodeGroup( "wheel left" );
  // The dust points sit on the rear axle: x is +80 and -80, and z is -130, behind the origin
  // because +z is forward.
  wheelPoints[ 0 ].translate( (int) HALF_TRACK, 0, -(int) HALF_WHEELBASE );
  wheelPoints[ 1 ] = new NodeGroup( "wheel right" );
  wheelPoints[ 1 ].translate( -(int) HALF_TRACK, 0, -(int) HALF_WHEELBASE );
  carNode.addChild( wheelPoints[ 0 ] );
  carNode.addChild( wheelPoints[ 1 ] );

  // high behind the car, looking ahead and down on it
  mapCamera = Camera.create( GameData.screenWidth, GameData.screenHeight, 768, 100, 8192 );
  mapCamera.translate( 0, 3000, -1240 );
  mapCamera.rotate( -768, 2048, 0 );
  carNode.addChild( mapCamera );

  shadow = Materials.getModel( SHADOW_MODEL );
  // opponent stays null without withOpponent; callers must check it.
  opponent = withOpponent ? Materials.getModel( GHOST_MODEL ) : null;

  player = new Settings( HALF_TRACK, ROOF_HEIGHT, HALF_WHEELBASE, CORNER_STIFFNESS, SUSPENSION, WHEEL_RADIUS,
    carNode, wheelPoints, null );
  // Menu backdrops build without a loaded track, so waypoints are only set when a spline exists.
  if ( TrackLoader.trackSpline != null ) {
   player.setWaypoints( TrackLoader.trackSpline );
  }
  if ( Settings.display == null && GameData.midlet != null ) {
   Settings.display = Display.getDisplay( GameData.midlet );
  }
  // The refresh runs last, after every child has been added.
  carNode.refresh( true );
 }
}
