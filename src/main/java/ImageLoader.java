import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's images and raw resources, and scales layout distances
 * from the 176x208 screen the layouts were made for to the real screen.
 */
public final class ImageLoader {
   private static final int REFERENCE_WIDTH = 176;
   private static final int REFERENCE_HEIGHT = 208;

   private static int screenWidth = REFERENCE_WIDTH;
   private static int screenHeight = REFERENCE_HEIGHT;

   public static void setScreenSize( int width, int height ) {
      screenWidth = width;
      screenHeight = height;
   }

   // the image, or null if it is missing or cannot be read
   public static Image loadImage( String path ) {
      try {
         return Image.createImage( path );
      } catch ( Exception e ) {
         return null;
      }
   }

   // the image stretched to width x height, or null if it is missing
   public static Image load( String path, int width, int height ) {
      Image image = loadImage( path );
      if ( image == null || ( image.getWidth() == width && image.getHeight() == height ) ) {
         return image;
      }
      int w = image.getWidth();
      int h = image.getHeight();
      int[] source = new int[ w * h ];
      image.getRGB( source, 0, w, 0, 0, w, h );
      int[] scaled = new int[ width * height ];
      for ( int y = 0; y < height; y++ ) {
         int row = ( y * h / height ) * w;
         for ( int x = 0; x < width; x++ ) {
            scaled[ y * width + x ] = source[ row + x * w / width ];
         }
      }
      return Image.createRGBImage( scaled, width, height, true );
   }

   // the whole content of a resource
   public static byte[] readBytes( String path ) throws IOException {
      InputStream in = ImageLoader.class.getResourceAsStream( path );
      if ( in == null ) {
         throw new IOException( "missing resource " + path );
      }
      try {
         byte[] data = new byte[ 4096 ];
         int size = 0;
         int n;
         while ( ( n = in.read( data, size, data.length - size ) ) > 0 ) {
            size += n;
            if ( size == data.length ) {
               byte[] more = new byte[ data.length * 2 ];
               System.arraycopy( data, 0, more, 0, size );
               data = more;
            }
         }
         byte[] result = new byte[ size ];
         System.arraycopy( data, 0, result, 0, size );
         return result;
      } finally {
         in.close();
      }
   }

   public static int scaleX( int value ) {
      return value * screenWidth / REFERENCE_WIDTH;
   }

   public static int scaleY( int value ) {
      return value * screenHeight / REFERENCE_HEIGHT;
   }
}
