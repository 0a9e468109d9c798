/*
 * A sky model node. It loads an M3G file, keeps its first Group as root, and draws it with the
 * camera's inverse rotation but no translation, so the sky turns with the view yet never comes
 * closer. render only stores that transform and queues the node under its render order; drawOpaque
 * does the actual immediate draw later. When textures are applied, each submesh also gets a shared
 * CompositingMode with depth test and depth write off, so the sky draws over what is already there
 * and leaves depth untouched for later geometry.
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

public final class SkyboxNode extends ModelNode {

  
    // matrix buffer used in drawOpaque
    private static Transform transform2 = new Transform();
    /**
     * Holds the 16 matrix entries; as a static field it is shared by all instances.
     */
    private static float[] matrix = new float[16];

    
   
    private Node root;
    
    /**
     * Created by the first constructor call and shared by every instance after that.
     */
    private static CompositingMode compositing;

    public SkyboxNode(String modelName, String textureName) {
        super(modelName);
        loadModel(modelName);

        scale = 0;

        if (compositing == null) {
            compositing = new CompositingMode();
            compositing.setDepthTestEnable(false);
            compositing.setDepthWriteEnable(false);
        }

        
    }

   
    /**
     * The copy shares the loaded root, so texture changes made through one node show in both.
     */
    private SkyboxNode(SkyboxNode clone) {
        super(clone.name + "Copy");
        scale  = 0;
      
        this.root = clone.root;
        this.renderOrder  = clone.renderOrder;
        this.visible = clone.visible;
    }

    private void loadModel(String modelName) {

        try {

          
            // Only the first Group among the loaded objects is kept; if there is none or loading
            // throws, root stays null.
            Object3D[] objects = Loader.load(ImageLoader.readBytes(modelName+".m3g"), 0);
            for (int i=0; i<objects.length; i++) {

                if (objects[i] instanceof Group) {
                    root = (Node) objects[i];
                    break;
                }
            }
        } catch(Exception e) {
       
            root = null;
        }
    }

    public void drawOpaque() {

        transform.fillMatrix(matrix);

        // clear the translation components
        matrix[3] = matrix[7] = matrix[11] = 0.0f;

        transform2.set(matrix);

  
        RenderContext.renderer.render(root, transform2);
    }

   
    public void render(Camera cam, Game game) {

        if (!visible) {

            return;

        } else {

            // Keep the camera's inverse world transform for drawOpaque, which strips out its
            // translation.
            transform = cam.worldTransform.invert(transform);

            game.addToQueue(renderOrder, this);
        }
    }

    public GraphNode copyNode() {

        return new SkyboxNode(this);
    }

    
    /**
     * effect must be a TextureSet, or the cast throws.
     */
    public void setTextures(Effect effect) {

        applyTextures((Group) root, ((TextureSet) effect).textures);
    }

  
    private void applyTextures(Group node, Texture2D[] textures) {
        
        for (int i=0; i<node.getChildCount(); i++) {
            
            Node child = node.getChild(i);
            
            if (child instanceof Mesh) {
                
                // The mesh's user ID picks its texture index, so ID 2 takes textures[2]; an ID at
                // or past the array length falls back to textures[0].
                int textureID = ((Mesh) child).getUserID();
                
                for (int j=0; j<((Mesh) child).getSubmeshCount(); j++) {
                    
                    Appearance appearance = ((Mesh) child).getAppearance(j);  
                    
                    // clear material reference
                    appearance.setMaterial(null);
                    appearance.setCompositingMode(compositing);
                    
                    // assign textures by the mesh's user ID
                    if (appearance.getTexture(0) != null && textures != null) {
                        
                        if (textureID < textures.length) {
                        
                            appearance.setTexture(0, textures[textureID]);
                            
                        } else {
                            
                            // replace missing textures with the first texture in the array
                            appearance.setTexture(0, textures[0]);
                        }
                        
                    } else if (appearance.getTexture(0) != null && textures == null) {
                        
                        // With no texture array, textured submeshes lose their texture, and
                        // untextured ones are left as they are.
                        appearance.setTexture(0, null);
                    }
                }
                
            } else if (child instanceof Group) {
                
                // Recurse so meshes nested in subgroups are retextured too.
                applyTextures((Group) child, textures);
            }
        }
    }
}
