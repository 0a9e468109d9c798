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

 public abstract void onUpdate();

 public void attachResources() {}
 
 public abstract GraphNode copyNode();

 public static ModelNode createSprite( String name, String source, int mode ) { return new SpriteNode( name, source, mode ); }

 public static ModelNode createAnimated( String name, int skin, int dist, int align, int parWide, int parHigh, int parSize, int numPars, byte animMode ) {
  return new SpriteBatch( name, skin, dist, align, parWide, parHigh, parSize, numPars, animMode );
 }

 public static ModelNode createNamed( String name, String override ) { return new SkyboxNode( name, override ); }

 public abstract void render( Effect effect );
}
