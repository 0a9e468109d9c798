/*
 * A menu button whose text is either fixed or read from an OptionsStore entry at textIndex; layout
 * loads that text, upper-cases it and measures it in font 0. paint uses font 1 when the item is
 * selected. Otherwise it uses font 0 and draws a lock icon beside the text when the listener
 * cannot press, lockImage is set and showLock is on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuItem
 extends Button {
 private OptionsStore source;
 /**
  * -1 marks a fixed-text item, so layout keeps the current text instead of reading source.
  */
 private int textIndex;
 private Graphics graphics;
 
 private String text;
 private int x, y;
 private int textWidth, textHeight;
 
 public static Image lockImage;
 
 private boolean showLock;
 
 public MenuItem( OptionsStore source, int textIndex, Graphics g, ButtonListener controller ) {
  super( controller );
  this.source = source;
  this.textIndex = textIndex;
  graphics = g;
  
  showLock = true;
 }
 
 public MenuItem( String text, Graphics g, ButtonListener controller ) {
  super( controller );
  textIndex = -1;
  graphics = g;
  
  this.text = text;
  
  showLock = true;
 }
 
 public MenuItem( OptionsStore source, int textIndex, Graphics g, ButtonListener controller, boolean showLock ) {
  super( controller );
  this.source = source;
  this.textIndex = textIndex;
  graphics = g;
  
  this.showLock = showLock;
 }
 
 /**
  * Measures at once so the size is valid before layout; for a store-backed item the next layout
  * replaces this text.
  */
 public final void setLabel( String s ) {
  text = s;
  text = text.toUpperCase();
  textWidth = TextRenderer.getTextWidth( text, 0 );
  textHeight = TextRenderer.getLineHeight( 0 );
 }

 public final void paint() {
  if ( selected ) {
   TextRenderer.setFont( 1 );
   
  } else {
   TextRenderer.setFont( 0 );
   
   // drawing of the lock icon
   if ( !listener.canPress() && lockImage != null && showLock ) {
    switch ( MenuManager.rotation ) {
    case 0:
     // Rotation 0 puts the lock 3 pixels right of the text and 2 pixels down; rotations 1 and 2
     // draw it turned 90 or 270 degrees, offset along y by the text width.
     graphics.drawImage( lockImage, x + textWidth + 3, y + 2, 0 );
     break;
	    
    case 1:
     graphics.drawRegion( lockImage, 0, 0, lockImage.getWidth(), lockImage.getHeight(), Sprite.TRANS_ROT90, x - 1, y + textWidth + 2, 0 ); break;
    case 2:
     graphics.drawRegion( lockImage, 0, 0, lockImage.getWidth(), lockImage.getHeight(), Sprite.TRANS_ROT270, x + 3, y - textWidth - 11, 0 ); break;
    }
   }
  }

  switch ( MenuManager.rotation ) {
   case 0:
    TextRenderer.drawString( text, x, y );
    
    break;
   }

  super.paint();
 }

 public final boolean isSelectable() { return true; }

 public final int getHeight() { return textHeight; }
 public final int getWidth() { return textWidth; }
 public final int getX() { return x; }
 public final int getY() { return y; }
 
 public final void setX( int x ) { this.x = x; }
 public final void setY( int y ) { this.y = y; }

 public final void layout( InputChain screen ) {
  if ( textIndex != -1 ) text = source.getString( textIndex );
  text = text.toUpperCase();
  textWidth = TextRenderer.getTextWidth( text, 0 );
  textHeight = TextRenderer.getLineHeight( 0 );
  super.layout( screen );
 }
}
