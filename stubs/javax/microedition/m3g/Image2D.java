/*
 * Stand-in for javax.microedition.m3g.Image2D (JSR-184): a texture image made
 * from an lcdui Image. Keeps the format and the size.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
   public static final int ALPHA = 96;
   public static final int LUMINANCE = 97;
   public static final int LUMINANCE_ALPHA = 98;
   public static final int RGB = 99;
   public static final int RGBA = 100;

   private int format;
   private int width;
   private int height;

   public Image2D(int format, Object image) {
      if (image == null) {
         throw new NullPointerException();
      }
      if (format < ALPHA || format > RGBA || !(image instanceof Image)) {
         throw new IllegalArgumentException();
      }
      // Keeps only the format and size, while JSR-184 copies the image's pixels into the Image2D.
      this.format = format;
      this.width = ((Image) image).getWidth();
      this.height = ((Image) image).getHeight();
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }
}
