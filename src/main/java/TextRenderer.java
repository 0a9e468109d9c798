/*
 * A static set of bitmap fonts that draw through one shared Graphics. setGraphics must come before
 * loadFont, which appends one font per call, so indices follow load order. drawString,
 * getTextWidth(String) and getHeight use the font chosen by setFont. The methods that take an
 * index act on that font directly and ignore indices out of range.
 */
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
 private static BitmapFont[] fonts;

 private static Graphics graphics;
 private static int currentFont;

 public static void setGraphics( Graphics g ) {
  graphics = g;
 }

 public static void loadFont( String fontID ) {
  // Without a Graphics the font is skipped, so fonts loaded afterwards take lower indices.
  if ( graphics == null ) return;
  
  if ( fonts == null ) {
   fonts = new BitmapFont[ 1 ];
   fonts[ 0 ] = new BitmapFont( fontID, graphics );
  } else {
   BitmapFont[] grown = new BitmapFont[ fonts.length + 1 ];
   System.arraycopy( fonts, 0, grown, 0, fonts.length );
   grown[ fonts.length ] = new BitmapFont( fontID, graphics );
   fonts = grown;
  }
 }

 public static void setFont( int index ) {
  if ( index < 0 || index >= fonts.length ) return;
  
  currentFont = index;
 }

 public static void drawString( String text, int x, int y ) {
  fonts[ currentFont ].drawText( text, x, y );
 }

 public static void setColor( int tint, int index ) {
  if ( index < 0 || index >= fonts.length ) return;
  
  fonts[ index ].setTint( tint );
 }

 public static int getTextWidth( String s ) {
  return fonts[ currentFont ].getTextWidth( s );
 }

 public static int getTextWidth( String s, int renderer ) {
  // A bad index measures as 0 rather than failing.
  if ( renderer < 0 || renderer >= fonts.length ) return 0;
  
  return fonts[ renderer ].getTextWidth( s );
 }

 public static void setCharSpacing( int value, int index ) {
  if ( index < 0 || index >= fonts.length ) return;
  
  fonts[ index ].letterSpacing = value;
 }

 public static int getLineHeight( int renderer ) {
  if ( renderer < 0 || renderer >= fonts.length ) return 0;
  
  return fonts[ renderer ].lineHeight;
 }

 public static int getHeight() {
  return fonts[ currentFont ].lineHeight;
 }

 public static void setLineSpacing( int h, int index ) {
  if ( index < 0 || index >= fonts.length ) return;
  
  // Overwrites lineHeight, which getLineHeight and getHeight then return.
  fonts[ index ].lineHeight = h;
 }
}
