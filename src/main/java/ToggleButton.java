/*
 * A menu button whose label is an OptionsStore string chosen by index. fire() runs the inherited
 * fire and then swaps the two indices, but the label changes only when layout() reads the store
 * again. layout() also measures the label, and that size is what getWidth and getHeight report to
 * the menu.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A menu entry for an on/off setting. It shows the text of the current state;
 * pressing it runs the listener (which flips the setting) and swaps the text
 * for the other state's.
 */
public final class ToggleButton extends Button {
   private OptionsStore source;
   private int textIndex;
   private int otherIndex;
   private Graphics graphics;

   private String text;
   private int x, y;
   private int textWidth, textHeight;

   public ToggleButton( OptionsStore source, int textIndex, int otherIndex, Graphics g, ButtonListener listener ) {
      super( listener );
      this.source = source;
      this.textIndex = textIndex;
      this.otherIndex = otherIndex;
      graphics = g;
      text = "";
   }

   public final void fire() {
      super.fire();
      int swap = textIndex;
      textIndex = otherIndex;
      otherIndex = swap;
   }

   public final void paint() {
      if ( selected ) {
         TextRenderer.setFont( 1 );
      } else {
         TextRenderer.setFont( 0 );
      }

      // The label is drawn only while MenuManager.rotation is 0, but super.paint() runs in every
      // case.
      if ( MenuManager.rotation == 0 ) {
         TextRenderer.drawString( text, x, y );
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

   public final void layout( InputChain chain ) {
      // After fire(), this is where the other state's string replaces the old label. It is
      // measured with font 0 even when a selected button paints with font 1.
      text = source.getString( textIndex ).toUpperCase();
      textWidth = TextRenderer.getTextWidth( text, 0 );
      textHeight = TextRenderer.getLineHeight( 0 );
      super.layout( chain );
   }
}
