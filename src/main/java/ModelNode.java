// base class for scene node objects with models
public abstract class ModelNode
 extends RenderNode {
 /**
  * Key passed to Game.addToQueue; the trail sprite in Wheel uses 1.
  */
 public int renderOrder = 0;
 
 public CameraPose transform;
 
 public ModelNode( String name ) {
  super( name );
  
  transform = new CameraPose();
 }
 
 public ModelNode() {
  transform = new CameraPose();
 }

 public void render( Camera camera, Game g ) {
  // Hidden nodes and nodes whose bounds fail the camera's frustum test are skipped before any
  // matrix work.
  if ( visible ) {
   if ( camera.isInFrustum( bounds ) ) {
    // render node in camera space
    transform = camera.worldTransform.invert( transform );
    transform.apply( worldTransform );
    g.addToQueue( renderOrder, this );
   }
  }
 }

 public abstract void drawOpaque();

 /**
  * The blended pass is optional; by default it draws nothing.
  */
 public void drawBlended() {}
 
 public abstract GraphNode copyNode();

 public static ModelNode createSprite( String name, String source, int blendMode ) { return new SpriteNode( name, source, blendMode ); }

 public static ModelNode createSpriteBatch( String name, int texWidth, int u0, int v0, int u1, int v1, int size, int count, byte blendMode ) {
  return new SpriteBatch( name, texWidth, u0, v0, u1, v1, size, count, blendMode );
 }

 public static ModelNode createSkybox( String name, String override ) { return new SkyboxNode( name, override ); }

 public abstract void setTextures( Effect effect );
}
