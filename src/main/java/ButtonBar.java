import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu column. Its buttons read top-down in child order, each centred
 * horizontally, the column centred vertically on the screen (but never above
 * its top line), on a shaded panel so the entries stay readable over the 3D
 * backdrop.
 */
public final class ButtonBar extends Widget {
   // the shade laid under menus and texts: black at about two thirds opacity
   private static final int SHADE = 0xA8000000;
   private static final int TILE = 16;
   private static Image shadeTile = null;

   private int top;
   private int spacing;
   private int areaWidth, areaHeight;
   private Graphics graphics;

   private int x, y, width, height;

   public ButtonBar( int top, int spacing, int areaWidth, int areaHeight, Graphics g ) {
      this.top = top;
      this.spacing = spacing;
      this.areaWidth = areaWidth;
      this.areaHeight = areaHeight;
      graphics = g;
   }

   public final boolean isEnabled() { return true; }

   public final int getWidth() { return width; }
   public final int getHeight() { return height; }
   public final int getX() { return x; }
   public final int getY() { return y; }

   public final void setWidth( int width ) { areaWidth = width; }
   public final void setHeight( int height ) { areaHeight = height; }

   public final void activate( InputChain chain ) {
      // the buttons measure their texts when they are activated
      super.activate( chain );
      arrange();
   }

   public final void tick() {
      if ( width > 0 && height > 0 ) {
         shade( graphics, x, y, width, height );
      }
      super.tick();
   }

   // places the buttons one below the other (rotated with the screen in layouts 1 and 2)
   private void arrange() {
      int total = 0;
      int widest = 0;
      int rows = 0;
      for ( Widget w = firstChild; w != null; w = w.nextSibling ) {
         if ( w instanceof Button ) {
            total += rowHeight( ( Button ) w );
            widest = Math.max( widest, Math.max( w.getWidth(), ( ( Button ) w ).minWidth ) );
            rows++;
         }
      }
      if ( rows == 0 ) {
         width = height = 0;
         return;
      }
      total += spacing * ( rows - 1 );

      // along the column: the length of the screen side the text runs down
      int length = MenuManager.rotation == 0 ? areaHeight : areaWidth;
      int across = MenuManager.rotation == 0 ? areaWidth : areaHeight;
      int start = ( length - total ) / 2;
      if ( start < top ) {
         start = top;
      }

      int pos = start;
      for ( Widget w = firstChild; w != null; w = w.nextSibling ) {
         if ( w instanceof Button ) {
            Button b = ( Button ) w;
            int side = ( across - b.getWidth() ) / 2;
            switch ( MenuManager.rotation ) {
            case 0:
               b.setX( side );
               b.setY( pos );
               break;
            case 1:
               // turned 90 degrees: the first row is at the right, text runs downwards
               b.setX( areaWidth - pos - rowHeight( b ) );
               b.setY( side );
               break;
            case 2:
               // turned 270 degrees: the first row is at the left, text runs upwards
               b.setX( pos );
               b.setY( areaHeight - side );
               break;
            }
            pos += rowHeight( b ) + spacing;
         }
      }

      int margin = spacing / 2 + 2;
      switch ( MenuManager.rotation ) {
      case 0:
         x = ( areaWidth - widest ) / 2 - margin;
         y = start - margin;
         width = widest + 2 * margin;
         height = total + 2 * margin;
         break;
      case 1:
         x = areaWidth - start - total - margin;
         y = ( areaHeight - widest ) / 2 - margin;
         width = total + 2 * margin;
         height = widest + 2 * margin;
         break;
      default:
         x = start - margin;
         y = ( areaHeight - widest ) / 2 - margin;
         width = total + 2 * margin;
         height = widest + 2 * margin;
         break;
      }
   }

   private static int rowHeight( Button b ) {
      return Math.max( b.getHeight(), b.minHeight );
   }

   // darkens a rectangle of the screen with a half-transparent tile
   public static void shade( Graphics g, int x, int y, int w, int h ) {
      if ( g == null || w <= 0 || h <= 0 ) {
         return;
      }
      if ( shadeTile == null ) {
         int[] pixels = new int[ TILE * TILE ];
         for ( int i = 0; i < pixels.length; i++ ) {
            pixels[ i ] = SHADE;
         }
         shadeTile = Image.createRGBImage( pixels, TILE, TILE, true );
      }
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      g.clipRect( x, y, w, h );
      for ( int ty = y; ty < y + h; ty += TILE ) {
         for ( int tx = x; tx < x + w; tx += TILE ) {
            g.drawImage( shadeTile, tx, ty, Graphics.TOP | Graphics.LEFT );
         }
      }
      g.setClip( clipX, clipY, clipW, clipH );
   }
}
