import javax.microedition.lcdui.Graphics;

/**
 * A "please wait" bar: a row of cells in which a lit block runs from left to
 * right over and over, shown while the game waits for something it cannot
 * measure (a connection, a server).
 */
public final class ProgressBar extends Widget {
   private Graphics graphics;
   private int margin;
   private int barHeight;
   private int headerHeight;
   private int gap;
   private int areaWidth, areaHeight;
   private int cells;

   private int step;
   private int frames;

   // margin: left and right; headerHeight + gap: the part of the screen kept clear at the top
   public ProgressBar( int margin, int barHeight, int headerHeight, int gap, int areaWidth, int areaHeight, int cells, Graphics g ) {
      this.margin = margin;
      this.barHeight = barHeight;
      this.headerHeight = headerHeight;
      this.gap = gap;
      this.areaWidth = areaWidth;
      this.areaHeight = areaHeight;
      this.cells = cells < 3 ? 3 : cells;
      graphics = g;
      step = 0;
      frames = 0;
   }

   public final boolean isEnabled() { return true; }

   public final int getX() { return margin; }
   public final int getWidth() { return areaWidth - 2 * margin; }
   public final int getHeight() { return barHeight; }

   // centred in the room between the header and the soft-key bar
   public final int getY() {
      int free = headerHeight + gap;
      return free + ( areaHeight - 24 - free - barHeight ) / 2;
   }

   public final void setWidth( int width ) { areaWidth = width; }
   public final void setHeight( int height ) { areaHeight = height; }

   public final void activate( InputChain chain ) {
      super.activate( chain );
      step = 0;
      frames = 0;
   }

   public final void tick() {
      int x = getX();
      int y = getY();
      int w = getWidth();
      int cell = ( w - 2 ) / cells;

      graphics.setColor( 0xFFFFFF );
      graphics.fillRect( x, y, w, barHeight );
      graphics.setColor( 0xBBBBBB );
      graphics.drawRect( x, y, w, barHeight );

      // a block of three cells, moved on every third frame
      for ( int i = 0; i < 3; i++ ) {
         int c = ( step + i ) % cells;
         graphics.setColor( i == 1 ? 0x59B9E6 : 0xBBBBBB );
         graphics.fillRect( x + 2 + c * cell, y + 2, cell - 2, barHeight - 3 );
      }
      if ( ++frames >= 3 ) {
         frames = 0;
         step = ( step + 1 ) % cells;
      }

      super.tick();
   }
}
