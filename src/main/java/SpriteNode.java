/*
 * Loads a model once and draws it in one of two render passes with the node's current transform.
 * load() keeps the first Group found in the .m3g data. drawOpaque and drawBlended both lead to
 * draw(), so each node renders in exactly one pass, chosen by blendMode. setTextures walks the
 * loaded groups and sets a compositing mode and texture on every submesh appearance. Copies made
 * by copyNode share the same root, so textures set through one copy show on all of them.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

// an ordinary textured .m3g model (cars, track pieces, shadow, plane).
// blendMode is the blend mode as in SpriteBatch: 0 opaque (first pass), 1/3 alpha, 2 additive (second pass)
public final class SpriteNode extends ModelNode {
 public int blendMode;

 private Node root;

 /**
  * Shared by every instance and refilled on each draw before the render call.
  */
 private static Transform modelView = new Transform();
 private static float[] matrix = new float[ 16 ];
 /**
  * Built on the first applyTextures call, with one mode per blendMode 0..3. All four test depth,
  * but only mode 0 writes it, so blended meshes do not hide what is drawn after them.
  */
 private static CompositingMode[] compositing;

 public SpriteNode( String name, String source, int blendMode ) {
  super( name );
  this.blendMode = blendMode;
  root = load( source + ".m3g" );
 }

 /**
  * Shares the loaded root by reference; the meshes and appearances are not duplicated.
  */
 private SpriteNode( SpriteNode clone ) {
  super( clone.name );
  root = clone.root;
  blendMode = clone.blendMode;
  scale = clone.scale;
  renderOrder = clone.renderOrder;
  visible = clone.visible;
 }

 /**
  * Returns null when no Group is among the loaded objects or when reading or loading throws;
  * draw() then renders nothing.
  */
 private static Node load( String path ) {
  try {
   Object3D[] objects = Loader.load( ImageLoader.readBytes( path ), 0 );
   for ( int i = 0; i < objects.length; i++ ) {
    if ( objects[ i ] instanceof Group ) return (Node) objects[ i ];
   }
  } catch ( Exception e ) {
  }
  return null;
 }

 public final void drawOpaque() {
  if ( blendMode == 0 ) draw();
 }

 public final void drawBlended() {
  if ( blendMode != 0 ) draw();
 }

 private void draw() {
  if ( root == null ) return;
  // fillMatrix writes the node transform as 16 floats, which Transform.set takes as a row-major
  // 4x4 matrix.
  transform.fillMatrix( matrix );
  modelView.set( matrix );
  RenderContext.renderer.render( root, modelView );
 }

 public final GraphNode copyNode() {
  return new SpriteNode( this );
 }

 // puts the texture set on the model's meshes (by mesh user id) with this node's blending
 public final void setTextures( Effect effect ) {
  if ( root instanceof Group ) {
   applyTextures( (Group) root, effect instanceof TextureSet ? ( (TextureSet) effect ).textures : null );
  }
 }

 private void applyTextures( Group node, Texture2D[] textures ) {
  if ( compositing == null ) {
   compositing = new CompositingMode[ 4 ];
   int[] blending = { CompositingMode.REPLACE, CompositingMode.ALPHA, CompositingMode.ALPHA_ADD, CompositingMode.ALPHA };
   for ( int i = 0; i < 4; i++ ) {
    compositing[ i ] = new CompositingMode();
    compositing[ i ].setBlending( blending[ i ] );
    compositing[ i ].setDepthTestEnable( true );
    compositing[ i ].setDepthWriteEnable( i == 0 );
   }
  }
  for ( int i = 0; i < node.getChildCount(); i++ ) {
   Node child = node.getChild( i );
   if ( child instanceof Mesh ) {
    Mesh mesh = (Mesh) child;
    int id = mesh.getUserID();
    for ( int j = 0; j < mesh.getSubmeshCount(); j++ ) {
     Appearance appearance = mesh.getAppearance( j );
     if ( appearance == null ) continue;
     // A blendMode outside 0..3 falls back to mode 0; for example, 5 draws with REPLACE and depth
     // writes.
     appearance.setCompositingMode( compositing[ blendMode >= 0 && blendMode < 4 ? blendMode : 0 ] );
     if ( textures == null || textures.length == 0 ) {
      appearance.setTexture( 0, null );
     } else {
      // A mesh user id past the end of the set takes texture 0; for example, id 3 with two
      // textures gets textures[0]. A missing or empty set clears texture unit 0 instead.
      appearance.setTexture( 0, id >= 0 && id < textures.length ? textures[ id ] : textures[ 0 ] );
     }
    }
   } else if ( child instanceof Group ) {
    // Nested groups get the same textures, so meshes at any depth are covered.
    applyTextures( (Group) child, textures );
   }
  }
 }
}
