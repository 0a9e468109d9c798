/**
 * The texts of the game in the player's language. Each language is a plain
 * UTF-8 file /content/text/<code>.txt with one "index=text" line per text
 * ("\n" in a text starts a new line). Language numbers: 0 German, 1 English,
 * 2 French, 3 Italian, 4 Spanish; any other number (6 = not chosen yet) takes
 * the phone's language if it is one of these, English otherwise.
 */
public final class OptionsStore {
   private static final String[] CODES = { "de", "en", "fr", "it", "es" };
   private static final int ENGLISH = 1;

   private String[] texts;
   private int language;

   public OptionsStore() {
      texts = new String[ 0 ];
      language = -1;
   }

   // switches to a language, reading its texts
   public final void setLanguage( int lang ) {
      if ( lang < 0 || lang >= CODES.length ) {
         lang = phoneLanguage();
      }
      if ( lang == language ) {
         return;
      }
      String[] read = read( "/content/text/" + CODES[ lang ] + ".txt" );
      // An unreadable file keeps the current texts; language stays -1 if no file was ever read.
      if ( read != null ) {
         texts = read;
         language = lang;
      }
   }

   public final String getString( int index ) {
      if ( index < 0 || index >= texts.length || texts[ index ] == null ) {
         // Missing texts read as empty strings, never null.
         return "";
      }
      return texts[ index ];
   }

   private static int phoneLanguage() {
      String locale = System.getProperty( "microedition.locale" );
      if ( locale != null && locale.length() >= 2 ) {
         // Only the first two letters count: "fr-CA" gives French.
         String code = locale.substring( 0, 2 ).toLowerCase();
         for ( int i = 0; i < CODES.length; i++ ) {
            if ( CODES[ i ].equals( code ) ) {
               return i;
            }
         }
      }
      return ENGLISH;
   }

   private static String[] read( String path ) {
      String content;
      try {
         byte[] data = ImageLoader.readBytes( path );
         content = new String( data, "UTF-8" );
      } catch ( Exception e ) {
         return null;
      }

      String[] table = new String[ 0 ];
      int start = 0;
      while ( start < content.length() ) {
         int end = content.indexOf( '\n', start );
         if ( end < 0 ) {
            end = content.length();
         }
         String line = content.substring( start, end );
         start = end + 1;
         // Lines may end in CRLF.
         if ( line.endsWith( "\r" ) ) {
            line = line.substring( 0, line.length() - 1 );
         }
         int eq = line.indexOf( '=' );
         // Skipped: no '=', nothing before it, or a '#' comment line.
         if ( eq <= 0 || line.charAt( 0 ) == '#' ) {
            continue;
         }
         int index;
         try {
            index = Integer.parseInt( line.substring( 0, eq ).trim() );
         } catch ( NumberFormatException e ) {
            continue;
         }
         // Non-numeric keys (above) and negative indices are skipped.
         if ( index < 0 ) {
            continue;
         }
         if ( index >= table.length ) {
            // The table grows to the highest index seen; gaps stay null, and a repeated index
            // keeps its last text.
            String[] more = new String[ index + 1 ];
            System.arraycopy( table, 0, more, 0, table.length );
            table = more;
         }
         // The text after the '=' is kept untrimmed.
         table[ index ] = unescape( line.substring( eq + 1 ) );
      }
      return table;
   }

   // "\n" becomes a line break
   private static String unescape( String s ) {
      int i = s.indexOf( "\\n" );
      if ( i < 0 ) {
         return s;
      }
      StringBuffer b = new StringBuffer();
      int start = 0;
      while ( i >= 0 ) {
         // e.g. "a\nb" written with a backslash and n becomes "a", a line break, "b".
         b.append( s.substring( start, i ) ).append( '\n' );
         start = i + 2;
         i = s.indexOf( "\\n", start );
      }
      b.append( s.substring( start ) );
      return b.toString();
   }
}
