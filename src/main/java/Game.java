import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

// the frame's render queue: nodes are culled against the current camera as they are added,
// then drawn by render() in renderOrder (opaque pass, then blended pass)
public final class Game {
 private Loader loader;
 private Camera camera;
 private ModelNode[] queue = new ModelNode[ 32 ];
 private int[] orders = new int[ 32 ];
 private int count;
 private static Background background;

 public Game( Loader l ) {
  loader = l;
 }

 // rendering quality: antialiasing, dithering and true colour on or off
 public final void setHighQuality( boolean quality ) {
  loader.hints = quality ? Graphics3D.ANTIALIAS | Graphics3D.DITHER | Graphics3D.TRUE_COLOR : 0;
 }

 public final void setCamera( Camera c ) {
  camera = c;
 }

 // updates the node and queues what of it the camera sees
 public final void add( GraphNode n ) {
  // Without a camera nothing can be culled, so nothing is queued.
  if ( n == null || camera == null ) return;
  // The queue is emptied by render(), so count == 0 marks the first node since the last frame.
  if ( count == 0 ) { // first node of the frame: bring the camera's own tree up to date
   GraphNode top = camera;
   while ( top.owner != null ) top = top.owner;
   top.refresh( false );
  }
  n.refresh( false );
  n.render( camera, this );
 }

 public final void addToQueue( int order, ModelNode n ) {
  if ( count == queue.length ) {
   // Doubles both arrays together; queue and orders must stay the same length.
   ModelNode[] q = new ModelNode[ count * 2 ];
   System.arraycopy( queue, 0, q, 0, count );
   queue = q;
   int[] o = new int[ count * 2 ];
   System.arraycopy( orders, 0, o, 0, count );
   orders = o;
  }
  // stable insert by renderOrder
  int i = count;
  // Strictly greater, so nodes with equal order keep the order they were added in.
  while ( i > 0 && orders[ i - 1 ] > order ) {
   queue[ i ] = queue[ i - 1 ];
   orders[ i ] = orders[ i - 1 ];
   i--;
  }
  queue[ i ] = n;
  orders[ i ] = order;
  count++;
 }

 public final void render() {
  try {
   if ( camera != null && RenderContext.renderer.getTarget() != null ) {
    camera.bindProjection();
    if ( background == null ) {
     background = new Background();
     background.setColorClearEnable( false ); // the scenes paint their own 2d backdrop first
     background.setDepthClearEnable( true );
    }
    RenderContext.renderer.clear( background );
    for ( int i = 0; i < count; i++ ) {
     queue[ i ].drawOpaque();
    }
    // All opaque parts are drawn before any blended part, so blended surfaces are composed over
    // the complete depth buffer.
    for ( int i = 0; i < count; i++ ) {
     queue[ i ].drawBlended();
    }
   }
  } finally {
   // Runs even if drawing throws, so the next frame starts empty and holds no references to old
   // nodes.
   for ( int i = 0; i < count; i++ ) {
    queue[ i ] = null;
   }
   count = 0;
  }
 }
}
