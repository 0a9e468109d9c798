// base class for scene node objects with models
public abstract class ModelNode
 extends RenderNode {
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

 public void drawBlended() {}
 
 public abstract GraphNode copyNode();

 public static ModelNode createSprite( String name, String source, int blendMode ) { return new SpriteNode( name, source, blendMode ); }

 public static ModelNode createSpriteBatch( String name, int skin, int dist, int align, int parWide, int parHigh, int parSize, int numPars, byte animMode ) {
  return new SpriteBatch( name, skin, dist, align, parWide, parHigh, parSize, numPars, animMode );
 }

 public static ModelNode createSkybox( String name, String override ) { return new SkyboxNode( name, override ); }

 public abstract void setTextures( Effect effect );
}
