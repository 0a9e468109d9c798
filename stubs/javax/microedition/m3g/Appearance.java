/*
 * Stand-in for javax.microedition.m3g.Appearance (JSR-184): the render state
 * of a submesh (material, compositing, polygon mode, texture units).
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
   /**
    * A real Appearance gets its texture unit count from the implementation's maxTextureUnits
    * property; this stub fixes it at two.
    */
   private static final int TEXTURE_UNITS = 2;

   private Material material;
   private CompositingMode compositingMode;
   private PolygonMode polygonMode;
   private Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

   public void setMaterial(Material material) {
      this.material = material;
   }

   public Material getTextureSet() {
      return material;
   }

   public void setCompositingMode(CompositingMode compositingMode) {
      this.compositingMode = compositingMode;
   }

   public void setPolygonMode(PolygonMode polygonMode) {
      this.polygonMode = polygonMode;
   }

   public void setTexture(int index, Texture2D texture) {
      if (index < 0 || index >= TEXTURE_UNITS) {
         throw new IndexOutOfBoundsException();
      }
      textures[index] = texture;
   }

   public Texture2D getTexture(int index) {
      if (index < 0 || index >= TEXTURE_UNITS) {
         throw new IndexOutOfBoundsException();
      }
      return textures[index];
   }
}
