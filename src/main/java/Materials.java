import java.util.Hashtable;

// registry of the 3d resources: texture groups and models by id (filled by GameScreen.loadResources).
// A model is loaded once, on first use, with its group's textures; getModel hands out copies.
public final class Materials {
 private static Hashtable texturePaths = new Hashtable(); // group -> path
 private static Hashtable textureSets = new Hashtable();  // group -> TextureSet
 private static Hashtable models = new Hashtable();       // id -> Object[] { path, radius, group, skybox }
 private static Hashtable prototypes = new Hashtable();   // id -> ModelNode

 // texture groups drawn blended (alpha): 4 shadow, 6 ghost
 private static final int SHADOW_GROUP = 4;
 private static final int GHOST_GROUP = 6;

 private Materials() {}

 public static void registerTextures( int group, String path ) {
  texturePaths.put( new Integer( group ), path );
  // A new path drops the loaded set, so the next getTextureSet reads the new file.
  textureSets.remove( new Integer( group ) );
 }

 // radius: the bounding radius the model is culled with
 public static void registerModel( int id, String path, int radius, int group ) {
  models.put( new Integer( id ), new Object[] { path, new Integer( radius ), new Integer( group ), Boolean.FALSE } );
  // Drops the cached prototype, so the next getModel builds from the new entry.
  prototypes.remove( new Integer( id ) );
 }

 public static void registerSkybox( int id, String path, int group ) {
  // Radius 0: createSkybox takes no radius, and no scale is set for it.
  models.put( new Integer( id ), new Object[] { path, new Integer( 0 ), new Integer( group ), Boolean.TRUE } );
  prototypes.remove( new Integer( id ) );
 }

 // a new node of model id, or null if no such model is registered
 public static ModelNode getModel( int id ) {
  Integer key = new Integer( id );
  ModelNode proto = (ModelNode) prototypes.get( key );
  if ( proto == null ) {
   Object[] entry = (Object[]) models.get( key );
   if ( entry == null ) return null;
   String path = (String) entry[ 0 ];
   int radius = ( (Integer) entry[ 1 ] ).intValue();
   int group = ( (Integer) entry[ 2 ] ).intValue();
   if ( ( (Boolean) entry[ 3 ] ).booleanValue() ) {
    proto = ModelNode.createSkybox( path, (String) texturePaths.get( new Integer( group ) ) );
   } else {
    // The id as text names the sprite; only the shadow and ghost groups get flag 1 (blended).
    proto = ModelNode.createSprite( "" + id, path, group == SHADOW_GROUP || group == GHOST_GROUP ? 1 : 0 );
    proto.scale = radius;
   }
   // A group without a registered path leaves the model without textures.
   Effect textures = getTextureSet( group );
   if ( textures != null ) {
    proto.setTextures( textures );
   }
   prototypes.put( key, proto );
  }
  // The cached prototype itself is never returned.
  return (ModelNode) proto.copyNode();
 }

 // the texture set of a group, loaded on first use; null if the group is not registered
 public static Effect getTextureSet( int group ) {
  Integer key = new Integer( group );
  TextureSet set = (TextureSet) textureSets.get( key );
  if ( set == null ) {
   String path = (String) texturePaths.get( key );
   if ( path == null ) return null;
   set = new TextureSet( path );
   textureSets.put( key, set );
  }
  return set;
 }
}
