import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
 private static BitmapFont[] renderers;

 private static Graphics graphics;
 private static int currentIndex;

 public static void setGraphics( Graphics new_graphics ) {
  graphics = new_graphics;
 }

 public static void loadFont( String fontID ) {
  if ( graphics == null ) return;
  
  if ( renderers == null ) {
   renderers = new BitmapFont[ 1 ];
   renderers[ 0 ] = new BitmapFont( fontID, graphics );
  } else {
   BitmapFont[] r_2 = new BitmapFont[ renderers.length + 1 ];
   System.arraycopy( renderers, 0, r_2, 0, renderers.length );
   r_2[ renderers.length ] = new BitmapFont( fontID, graphics );
   renderers = r_2;
  }
 }

 public static void setFont( int index ) {
  if ( index < 0 || index >= renderers.length ) return;
  
  currentIndex = index;
 }

 public static void drawString( String text, int x, int y ) {
  renderers[ currentIndex ].drawText( text, x, y );
 }

 public static void setColor( int tint, int index ) {
  if ( index < 0 || index >= renderers.length ) return;
  
  renderers[ index ].setTint( tint );
 }

 public static int getTextWidth( String s ) {
  return renderers[ currentIndex ].getTextWidth( s );
 }

 public static int getTextWidth( String s, int renderer ) {
  if ( renderer < 0 || renderer >= renderers.length ) return 0;
  
  return renderers[ renderer ].getTextWidth( s );
 }

 public static void setCharSpacing( int value, int index ) {
  if ( index < 0 || index >= renderers.length ) return;
  
  renderers[ index ].letterSpacing = value;
 }

 public static int getLineHeight( int renderer ) {
  if ( renderer < 0 || renderer >= renderers.length ) return 0;
  
  return renderers[ renderer ].lineHeight;
 }

 public static int getHeight() {
  return renderers[ currentIndex ].lineHeight;
 }

 public static void setLineSpacing( int h, int index ) {
  if ( index < 0 || index >= renderers.length ) return;
  
  renderers[ index ].lineHeight = h;
 }
}
