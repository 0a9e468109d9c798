import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel of text (help pages, messages, dialogs). The text is broken into
 * lines that fit the panel ('\n' starts a new line). When it is longer than
 * the panel, the scroll icon is shown and up/down scroll it one line a time.
 * While its page is shown it is the page's callback, so the page passes the
 * up/down keys on to it.
 */
public final class Callback extends Widget {
   // the icon shown while the text does not fit the panel
   public static Image scrollImage;

   // the soft-key bar at the bottom of the screen that text keeps clear of
   private static final int SOFT_KEY_BAR = 24;

   private Graphics graphics;
   private OptionsStore source;
   private int textIndex;
   private String suffix;
   private String text;

   private int margin;
   private int bottom;
   private int top;
   private int areaWidth, areaHeight;

   private String[] lines;
   private int lineCount;
   private int firstLine;

   // text from the string table, read again whenever the panel is shown (the language may have changed)
   public Callback( Graphics g, OptionsStore source, int textIndex, int margin, int bottom, int top, int areaWidth, int areaHeight ) {
      this( g, source, textIndex, "", margin, bottom, top, areaWidth, areaHeight );
   }

   // text from the string table followed by a fixed suffix
   public Callback( Graphics g, OptionsStore source, int textIndex, String suffix, int margin, int bottom, int top, int areaWidth, int areaHeight ) {
      this( g, null, margin, bottom, top, areaWidth, areaHeight );
      this.source = source;
      this.textIndex = textIndex;
      this.suffix = suffix;
   }

   // a fixed text
   public Callback( Graphics g, String text, int margin, int bottom, int top, int areaWidth, int areaHeight ) {
      graphics = g;
      this.text = text;
      textIndex = -1;
      suffix = "";
      this.margin = margin;
      this.bottom = bottom;
      this.top = top;
      this.areaWidth = areaWidth;
      this.areaHeight = areaHeight;
      lines = new String[ 0 ];
      lineCount = 0;
      firstLine = 0;
   }

   public final boolean isEnabled() { return true; }

   public final int getX() { return margin; }
   public final int getY() { return top; }
   public final int getWidth() { return areaWidth - 2 * margin; }
   public final int getHeight() { return areaHeight - SOFT_KEY_BAR - bottom - top; }

   public final void setWidth( int width ) { areaWidth = width; }
   public final void setHeight( int height ) { areaHeight = height; }

   public final void activate( InputChain chain ) {
      super.activate( chain );
      if ( chain != null ) {
         chain.callback = this;
      }
      if ( source != null && textIndex >= 0 ) {
         text = source.getString( textIndex ) + suffix;
      }
      wrap();
      firstLine = 0;
   }

   public final void deactivate( InputChain chain ) {
      super.deactivate( chain );
      if ( chain != null && chain.callback == this ) {
         chain.callback = null;
      }
   }

   // down: towards the end of the text
   public final void onBack() {
      if ( firstLine + visibleLines() < lineCount ) {
         firstLine++;
      }
   }

   // up: towards the start of the text
   public final void onForward() {
      if ( firstLine > 0 ) {
         firstLine--;
      }
   }

   public final void tick() {
      int lineHeight = TextRenderer.getLineHeight( 1 );
      int visible = visibleLines();
      int shown = Math.min( visible, lineCount - firstLine );
      if ( shown > 0 ) {
         ButtonBar.shade( graphics, margin - 3, top - 3, areaWidth - 2 * margin + 6, shown * lineHeight + 6 );
      }

      TextRenderer.setFont( 1 );
      int y = top;
      for ( int i = firstLine; i < firstLine + shown; i++ ) {
         TextRenderer.drawString( lines[ i ], margin, y );
         y += lineHeight;
      }

      if ( lineCount > visible && scrollImage != null && graphics != null ) {
         graphics.drawImage( scrollImage, areaWidth >> 1, areaHeight - 5, Graphics.BOTTOM | Graphics.HCENTER );
      }

      super.tick();
   }

   private int visibleLines() {
      int lineHeight = TextRenderer.getLineHeight( 1 );
      if ( lineHeight <= 0 ) {
         return 0;
      }
      int n = getHeight() / lineHeight;
      return n < 1 ? 1 : n;
   }

   // breaks the text into lines no wider than the panel, at spaces where possible
   private void wrap() {
      lineCount = 0;
      lines = new String[ 8 ];
      if ( text == null ) {
         return;
      }
      int maxWidth = getWidth();
      int start = 0;
      int length = text.length();
      while ( start <= length ) {
         int end = text.indexOf( '\n', start );
         if ( end < 0 ) {
            end = length;
         }
         wrapParagraph( text.substring( start, end ), maxWidth );
         start = end + 1;
      }
   }

   private void wrapParagraph( String paragraph, int maxWidth ) {
      if ( paragraph.length() == 0 ) {
         addLine( "" );
         return;
      }
      int start = 0;
      while ( start < paragraph.length() ) {
         int end = start;
         int lastSpace = -1;
         while ( end < paragraph.length() ) {
            if ( paragraph.charAt( end ) == ' ' ) {
               lastSpace = end;
            }
            if ( TextRenderer.getTextWidth( paragraph.substring( start, end + 1 ), 1 ) > maxWidth ) {
               break;
            }
            end++;
         }
         if ( end < paragraph.length() ) {
            if ( lastSpace > start ) {
               end = lastSpace;
            } else if ( end == start ) {
               // a single character wider than the panel
               end = start + 1;
            }
         }
         addLine( paragraph.substring( start, end ).trim() );
         start = end;
         while ( start < paragraph.length() && paragraph.charAt( start ) == ' ' ) {
            start++;
         }
      }
   }

   private void addLine( String line ) {
      if ( lineCount == lines.length ) {
         String[] more = new String[ lines.length * 2 ];
         System.arraycopy( lines, 0, more, 0, lineCount );
         lines = more;
      }
      lines[ lineCount++ ] = line;
   }
}
