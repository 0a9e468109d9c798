import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

// the textures of one texture group, indexed by the user id of the meshes that use them.
// Files: <path>.png is texture 0, then <path>_1.png, <path>_2.png ... as long as they exist.
public final class TextureSet extends Effect {
 public Texture2D[] textures;

 public TextureSet( String path ) {
  java.util.Vector found = new java.util.Vector();
  for ( int i = 0; ; i++ ) {
   String file = i == 0 ? path + ".png" : path + "_" + i + ".png";
   Image image;
   try {
    image = Image.createImage( file );
   } catch ( Exception e ) {
    break;
   }
   found.addElement( new Texture2D( new Image2D( Image2D.RGBA, image ) ) );
  }
  if ( found.size() > 0 ) {
   textures = new Texture2D[ found.size() ];
   found.copyInto( textures );
  }
 }
}
