/*
 * Stand-in for javax.microedition.m3g.Texture2D (JSR-184): a texture that
 * refers to its Image2D.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
   private Image2D image;

   public Texture2D(Image2D image) {
      setImage(image);
   }

   public void setImage(Image2D image) {
      if (image == null) {
         throw new NullPointerException();
      }
      this.image = image;
   }

   public Image2D getImage() {
      return image;
   }
}
