/*
 * A button row showing a rank label, a player name and a time text. setValues stores the name and
 * time and shortens the name with "..." until it fits the width left beside the other columns.
 * layout sets the width from the clip size less 5-pixel margins and the height from font 0, and
 * paint picks a font by selection and listener state before drawing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HighscoreEntry
 extends Button {
 public String label;
 private Graphics graphics;
 private int textX, textY;
 
 private int contentWidth, lineHeight;
 
 public boolean selectable;
 public boolean enabled;
 public String ghostId = "";
 public String playerName = "";
 public String timeText = "";
 
 public HighscoreEntry( String text, Graphics g, ButtonListener controller ) {
  super( controller );
  
  label = text;
  graphics = g;
  
  selectable = true;
  enabled = true;
 }
 
 public final void paint() {
  Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
  // Font 1 when selected, font 0 when the listener can press, font 2 otherwise.
  if ( selected ) { TextRenderer.setFont( 1 ); }
  else if ( listener.canPress() ) { TextRenderer.setFont( 0 ); }
  else { TextRenderer.setFont( 2 ); }
  switch ( MenuManager.rotation ) {
  case 0:
   TextRenderer.drawString( label, textX, textY );
   // The name column starts after the width of "9999" plus 2 pixels, and the time is right-aligned
   // against the clip width with a 5-pixel margin.
   TextRenderer.drawString( playerName, textX + TextRenderer.getTextWidth( "9999" ) + 2, textY );
   TextRenderer.drawString( timeText, graphics.getClipWidth() - TextRenderer.getTextWidth( "9:55:55" ) - 5, textY );
   break;
	  
  case 1:
   TextRenderer.getTextWidth( "9999" );
   graphics.getClipHeight();
   TextRenderer.getTextWidth( "9:55:55" );
   break;
	  
  case 2:
   TextRenderer.getTextWidth( "9999" );
   TextRenderer.getTextWidth( "9:55:55" );
   break;
  }
  super.paint();
 }
	
 public final int getHeight() { return lineHeight; }

 public final int getWidth() { return contentWidth; }
 public final int getX() { return textX; }
 public final int getY() { return textY; }
 public final void setX( int x ) { textX = x; }
 public final void setY( int y ) { textY = y; }

 public final void setText( String text, String ghostId ) {
  label = text;
  this.ghostId = ghostId;
  selectable = true;
 }
 
 public final void setValues( String playerName, String timeText ) {
  Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
  this.playerName = playerName;
  this.timeText = timeText;
  
  int maxWidth = 0;
	 switch ( MenuManager.rotation ) {
	case 0:
	 // Width left for the name is the clip, less two 5-pixel margins, the time column, a 5-pixel
	 // gap and the rank column; with clip 240, time 40 and rank 30 this gives 240-10-40-5-32 =
	 // 153.
	 maxWidth = graphics.getClipWidth() - 5 - 5 - TextRenderer.getTextWidth( "9:55.55" ) - 5 - ( TextRenderer.getTextWidth( "9999" ) + 2    );
	 
	 break;
	 
	case 1:
	 maxWidth = graphics.getClipHeight() - 5 - 5 - TextRenderer.getTextWidth( "9:55.55" ) - 5 - ( TextRenderer.getTextWidth( "9999" ) + 2    );
	 
	 break;
	 
	case 2:
	 maxWidth = graphics.getClipHeight() - 5 - 5 - TextRenderer.getTextWidth( "9:55.55" ) - 5 - ( TextRenderer.getTextWidth( "9999" ) + 2    );
	 
	 break;
	}
  
  // shorten the text until it fits, ending it with "..."
  int len = TextRenderer.getTextWidth( this.playerName );
  // Each pass drops one character and measures the rest with "..." appended; once that is under
  // maxWidth the ellipsis is added and the next check ends the loop. A name already within
  // maxWidth is left as it is.
  while ( len > maxWidth ) {
   this.playerName = this.playerName.substring( 0, this.playerName.length() - 1 );
   len = TextRenderer.getTextWidth( this.playerName + "..." );
   if ( len < maxWidth ) {
    this.playerName = this.playerName + "...";
   }
  }
 }
 
 public final boolean isSelectable() { return selectable; }

 public final boolean isActive() {
  if ( selectable && enabled ) return true;

  return false;
 }

 public final void layout( InputChain screen ) {
  Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
  switch ( MenuManager.rotation ) {
  case 0:
   contentWidth = graphics.getClipWidth() - 5 - 5;
   
   break;
   
  case 1:
   contentWidth = graphics.getClipHeight() - 5 - 5;
   
   break;
   
  case 2:
   contentWidth = graphics.getClipHeight() - 5 - 5;
   
   break;	 
  }

  lineHeight = TextRenderer.getLineHeight( 0 );

  super.layout( screen );
 }
}
