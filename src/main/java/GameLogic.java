/*
 * Turns login, registration, score-table, ghost-download and upload calls into queued requests,
 * each an array of kind, full address, body and name. A single worker thread, kept in a static
 * field under the static lock, takes them one at a time, runs perform() and queues the reply.
 * step() takes the replies in order, and apply() turns each into public fields and flag bits for
 * the caller to read, or into a failure that drops everything still queued. cancel() and the
 * timeout drop the worker and close the shared connection, and any reply that worker still
 * produces is thrown away. Scores need a session from a successful login first, and upload() uses
 * the track address of the last scores or ghost request.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

// The online ghost-race session (one for the whole run): account, highscore
// table of a track, ghost download and upload. Requests run one after the other
// on a worker thread; the lobby polls step() each frame, which applies the answers.
public final class GameLogic implements Runnable {
   // request failed or aborted: the lobby goes back to its start page
   public static final long FLAG_CANCEL = 1L;
   // the server has closed the service: the lobby returns to the main menu
   public static final long FLAG_QUIT = 2L;
   // login or registration rejected: the lobby asks again
   public static final long FLAG_REJECTED = 4L;

   // descriptor property with the server's base address
   public static final String SERVER_PROPERTY = "Server-URL";

   // a request running this long is given up
   private static final long TIMEOUT = 20000L;

   /**
    * Request kinds; each is stored as element 0 of both the request array and its reply, so
    * apply() knows how to read the answer.
    */
   private static final int LOGIN = 0;
   private static final int REGISTER = 1;
   private static final int SCORES = 2;
   private static final int GHOST = 3;
   private static final int UPLOAD = 4;

   /**
    * A static lock and static connection state, shared by every instance, so only one worker and
    * one connection exist at a time.
    */
   private static final Object lock = new Object();
   private static Thread worker = null;
   /**
    * The connection and streams of the request in flight, published so that another thread can
    * close them and break a blocked read or write.
    */
   private static HttpConnection connection = null;
   private static InputStream input = null;
   private static OutputStream output = null;

   /**
    * Bits OR-ed in by apply(), fail() and upload(); in this class only reset() clears them.
    */
   public long flags = 0L;
   /**
    * 0 until a login or registration answers "OK ...", then 1; a rejection or a "CLOSED" answer
    * sets it back to 0.
    */
   public int phase = 0;
   public String username = "";
   /**
    * Set after each successful login; nothing in this class clears it.
    */
   public boolean dirty = false;
   public String[] infoLines = null;
   public String[] rowNames = null;
   public byte[] ghostData = null;

   private String server;
   private String sessionId = null;
   private String trackUrl = null;
   private HighscoreEntry[] entries = null;
   private MenuManager menu = null;
   private boolean loaded = false;

   /**
    * Waiting requests are {Integer kind, String address, byte[] body or null, String name};
    * replies are {Integer kind, Integer HTTP code or -1, byte[] data or null, String name};
    * running is the request the worker holds.
    */
   private Vector requests = new Vector();
   private Vector replies = new Vector();
   private Object[] running = null;
   private long runningSince;

   public GameLogic( MIDlet midlet, Canvas canvas ) {
      // A missing property leaves server null, and every request then fails at once; otherwise a
      // trailing slash is added so queries such as "login?name=..." can be appended directly.
      server = midlet.getAppProperty( SERVER_PROPERTY );
      if ( server != null ) {
         server = server.trim();
         if ( !server.endsWith( "/" ) ) {
            server = server + "/";
         }
      }
   }

   // forgets the answers of the last visit to the lobby; the login stays
   public final void reset() {
      // sessionId, phase and username are kept, so the player stays logged in.
      flags = 0L;
      ghostData = null;
      loaded = false;
      rowNames = null;
   }

   public final void step() {
      Object[] reply;
      // Every waiting reply is applied in arrival order before the timeout is checked.
      while ( ( reply = nextReply() ) != null ) {
         apply( reply );
      }

      boolean late;
      synchronized ( lock ) {
         // runningSince is set when the worker takes the request, so time spent waiting in the
         // queue does not count toward the timeout.
         late = running != null && System.currentTimeMillis() - runningSince > TIMEOUT;
      }
      if ( late ) {
         fail();
      }
   }

   public final void cancel() {
      // With worker null, the running thread exits at its next check, and the reply it may still
      // produce is not queued.
      synchronized ( lock ) {
         requests.removeAllElements();
         replies.removeAllElements();
         running = null;
         worker = null;
      }
      // Closed outside the lock; closing makes a blocked perform() throw, which ends the old
      // worker quickly.
      closeConnection();
   }

   // releases what a finished or aborted request left open
   public static void clear() {
      // While a worker is alive this does nothing, since perform()'s finally block closes that
      // worker's own connection.
      synchronized ( lock ) {
         if ( worker != null ) {
            return;
         }
      }
      closeConnection();
   }

   public final void login( String name, String password ) {
      username = name;
      // The name travels in the query, the password in the POST body; encode() gives ASCII only,
      // so getBytes() yields the same bytes in any platform encoding.
      request( LOGIN, "login?name=" + encode( name ), ( "pass=" + encode( password ) ).getBytes(), name );
   }

   public final void register( String name, String password ) {
      username = name;
      request( REGISTER, "register?name=" + encode( name ), ( "pass=" + encode( password ) ).getBytes(), name );
   }

   // asks for the highscore table of a track; the rows are filled when it arrives
   public final boolean requestScores( String url, HighscoreEntry[] rows, MenuManager manager ) {
      // Without a session no request is queued and false tells the caller nothing will arrive.
      if ( phase == 0 || sessionId == null ) {
         return false;
      }
      trackUrl = url;
      entries = rows;
      menu = manager;
      rowNames = null;
      request( SCORES, "scores?track=" + encode( trackOf( url ) ), null, null );
      return true;
   }

   // loads the ghost of a row; an empty path races without a ghost
   public final void requestGhost( String path, String url ) {
      trackUrl = url;
      ghostData = null;
      loaded = false;
      // No request is made: isLoaded() turns true at once with ghostData null.
      if ( path == null || path.length() == 0 ) {
         loaded = true;
         return;
      }
      request( GHOST, "ghost?track=" + encode( trackOf( url ) ) + "&id=" + encode( path ), null, null );
   }

   // uploads the player's time and ghost for the track last chosen
   public final void upload( long time, byte[] ghost ) {
      // Nothing to upload to: the failure flag is set directly, with no request.
      if ( sessionId == null || trackUrl == null ) {
         flags |= FLAG_CANCEL;
         return;
      }
      // An empty body still makes perform() open the connection for writing and send a POST.
      if ( ghost == null ) {
         ghost = new byte[ 0 ];
      }
      request( UPLOAD, "upload?session=" + encode( sessionId ) + "&track=" + encode( trackOf( trackUrl ) ) + "&time=" + time, ghost, null );
   }

   // true while a request is on its way
   public final boolean isBusy() {
      synchronized ( lock ) {
         // Replies that have arrived but have not yet been applied by step() also count as busy.
         return running != null || !requests.isEmpty() || !replies.isEmpty();
      }
   }

   public final boolean isLoaded() {
      return loaded;
   }

   private void request( int kind, String query, byte[] body, String name ) {
      synchronized ( lock ) {
         // The reply carries code -1, so the next step() treats it as a failed request.
         if ( server == null ) {
            // no server address in the descriptor: the request fails at once
            replies.addElement( new Object[] { new Integer( kind ), new Integer( -1 ), null, name } );
            return;
         }
         requests.addElement( new Object[] { new Integer( kind ), server + query, body, name } );
         // The worker starts lazily; run() clears worker under this same lock when the queue is
         // empty, so a request added later either is seen by the running worker or starts a new
         // one.
         if ( worker == null ) {
            worker = new Thread( this );
            worker.start();
         }
      }
   }

   private Object[] nextReply() {
      synchronized ( lock ) {
         if ( replies.isEmpty() ) {
            return null;
         }
         Object[] reply = ( Object[] ) replies.elementAt( 0 );
         replies.removeElementAt( 0 );
         return reply;
      }
   }

   public final void run() {
      Thread self = Thread.currentThread();
      while ( true ) {
         Object[] req;
         synchronized ( lock ) {
            // worker no longer points at this thread after cancel(), or after a newer worker has
            // replaced it.
            if ( worker != self ) {
               return;
            }
            if ( requests.isEmpty() ) {
               worker = null;
               return;
            }
            req = ( Object[] ) requests.elementAt( 0 );
            requests.removeElementAt( 0 );
            running = req;
            runningSince = System.currentTimeMillis();
         }

         Object[] reply = perform( req );

         synchronized ( lock ) {
            // The reply is kept only if no cancel() happened while perform() ran.
            if ( worker == self && running == req ) {
               replies.addElement( reply );
               running = null;
            }
         }
      }
   }

   private static Object[] perform( Object[] req ) {
      String url = ( String ) req[ 1 ];
      byte[] body = ( byte[] ) req[ 2 ];
      HttpConnection c = null;
      InputStream in = null;
      OutputStream out = null;
      int code = -1;
      byte[] data = null;

      try {
         // The connection is opened for writing only when there is a body; true asks for timeout
         // exceptions.
         c = ( HttpConnection ) Connector.open( url, body != null ? Connector.READ_WRITE : Connector.READ, true );
         synchronized ( lock ) {
            connection = c;
         }
         if ( body != null ) {
            c.setRequestMethod( HttpConnection.POST );
            c.setRequestProperty( "Content-Type", "application/octet-stream" );
            out = c.openOutputStream();
            synchronized ( lock ) {
               output = out;
            }
            out.write( body );
            out.flush();
         }
         code = c.getResponseCode();
         // Only a 200 answer is read; any other code leaves data null, and apply() then fails the
         // request.
         if ( code == HttpConnection.HTTP_OK ) {
            in = c.openInputStream();
            synchronized ( lock ) {
               input = in;
            }
            data = readAll( in );
         }
      } catch ( Exception e ) {
         // Any exception, including one caused by cancel() closing the connection, is reported as
         // code -1.
         code = -1;
         data = null;
      } finally {
         synchronized ( lock ) {
            // Cleared only if the fields still hold this call's connection, so a newer request's
            // connection is never dropped here.
            if ( connection == c ) {
               connection = null;
               input = null;
               output = null;
            }
         }
         close( in, out, c );
      }

      return new Object[] { req[ 0 ], new Integer( code ), data, req[ 3 ] };
   }

   private static byte[] readAll( InputStream in ) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[ 512 ];
      int n;
      // read() returns -1 at the end of the stream, which ends the loop.
      while ( ( n = in.read( buffer ) ) > 0 ) {
         bytes.write( buffer, 0, n );
      }
      return bytes.toByteArray();
   }

   private static void closeConnection() {
      InputStream in;
      OutputStream out;
      HttpConnection c;
      // The fields are taken and cleared under the lock, then closed outside it, so a slow close
      // never holds the lock.
      synchronized ( lock ) {
         in = input;
         out = output;
         c = connection;
         input = null;
         output = null;
         connection = null;
      }
      close( in, out, c );
   }

   /**
    * Each close has its own try, so a failure on one still lets the others close.
    */
   private static void close( InputStream in, OutputStream out, HttpConnection c ) {
      try {
         if ( in != null ) {
            in.close();
         }
      } catch ( Exception e ) {
      }
      try {
         if ( out != null ) {
            out.close();
         }
      } catch ( Exception e ) {
      }
      try {
         if ( c != null ) {
            c.close();
         }
      } catch ( Exception e ) {
      }
   }

   // a failed request drops the ones behind it too
   private void fail() {
      // cancel() drops the running and queued requests, and the flag tells the caller.
      cancel();
      flags |= FLAG_CANCEL;
   }

   private void apply( Object[] reply ) {
      int kind = ( ( Integer ) reply[ 0 ] ).intValue();
      int code = ( ( Integer ) reply[ 1 ] ).intValue();
      byte[] data = ( byte[] ) reply[ 2 ];
      String name = ( String ) reply[ 3 ];

      // A failed connection, a non-200 code or an unread body all take this path.
      if ( code != HttpConnection.HTTP_OK || data == null ) {
         fail();
         return;
      }

      if ( kind == GHOST ) {
         // An empty answer means no ghost: ghostData stays null, but loaded still turns true.
         ghostData = data.length > 0 ? data : null;
         loaded = true;
         return;
      }

      String[] lines = splitLines( data );
      // Every text answer starts with a status line; an empty body gives "" and matches no case.
      String status = lines.length > 0 ? lines[ 0 ] : "";

      // "CLOSED" on any request logs the player out and drops all queued work.
      if ( status.equals( "CLOSED" ) ) {
         cancel();
         phase = 0;
         sessionId = null;
         flags |= FLAG_QUIT;
         return;
      }

      switch ( kind ) {
      case LOGIN:
      case REGISTER:
         username = name;
         // "OK abc" gives the session "abc"; the lines after the status are kept as infoLines.
         if ( status.startsWith( "OK " ) ) {
            sessionId = status.substring( 3 ).trim();
            phase = 1;
            GameData.playerName = name;
            infoLines = new String[ lines.length - 1 ];
            for ( int i = 1; i < lines.length; i++ ) {
               infoLines[ i - 1 ] = lines[ i ];
            }
            dirty = true;
         } else {
            sessionId = null;
            phase = 0;
            // A rejection neither cancels nor sets FLAG_CANCEL, so requests queued behind it still
            // run.
            flags |= FLAG_REJECTED;
         }
         break;

      case SCORES:
         if ( status.equals( "OK" ) ) {
            fillEntries( lines );
         } else {
            fail();
         }
         break;

      case UPLOAD:
         if ( !status.equals( "OK" ) ) {
            fail();
         }
         break;
      }
   }

   // one row per line "name<TAB>time<TAB>ghost id"; the last row stays "Lonely Battle"
   private void fillEntries( String[] lines ) {
      // One row fewer than entries keeps the last entry untouched: with 20 lines and 11 entries,
      // 10 rows are filled; an empty answer gives -1, raised to 0.
      int rows = lines.length - 1;
      if ( entries != null && rows > entries.length - 1 ) {
         rows = entries.length - 1;
      }
      if ( rows < 0 ) {
         rows = 0;
      }

      rowNames = new String[ rows ];
      for ( int i = 0; i < rows; i++ ) {
         String line = lines[ i + 1 ];
         int tab1 = line.indexOf( '\t' );
         int tab2 = line.indexOf( '\t', tab1 + 1 );
         String player = line;
         String time = "";
         String ghost = "";
         // A line without two tabs becomes a player name with empty time and ghost id; a time that
         // does not parse stays "".
         if ( tab1 >= 0 && tab2 > tab1 ) {
            player = line.substring( 0, tab1 );
            ghost = line.substring( tab2 + 1 );
            try {
               time = formatTime( Long.parseLong( line.substring( tab1 + 1, tab2 ) ) );
            } catch ( NumberFormatException e ) {
            }
         }
         rowNames[ i ] = player;
         if ( entries != null ) {
            entries[ i ].setText( String.valueOf( i + 1 ), ghost );
            entries[ i ].setValues( player, time );
            entries[ i ].enabled = true;
         }
      }

      if ( menu != null ) {
         // Redraws the current page so the new rows appear.
         menu.showPage( menu.currentIndex );
      }
   }

   private static String formatTime( long time ) {
      // Milliseconds to m:ss:cc, with minutes not padded; for example, 83456 gives 1 minute, 83 %
      // 60 = 23 seconds and 8345 % 100 = 45 hundredths, so "1:23:45".
      int minutes = ( int ) ( time / 60000L );
      int seconds = ( int ) ( time / 1000L ) % 60;
      int centis = ( int ) ( time / 10L ) % 100;
      return "" + minutes + ":" + seconds / 10 + seconds % 10 + ":" + centis / 10 + centis % 10;
   }

   private static String[] splitLines( byte[] data ) {
      String text;
      try {
         // If UTF-8 is not supported, the platform's default encoding is used.
         text = new String( data, "UTF-8" );
      } catch ( Exception e ) {
         text = new String( data );
      }
      Vector lines = new Vector();
      int start = 0;
      // Empty lines in the middle are kept, but the empty piece after a final newline is not:
      // "OK\n" gives {"OK"} and "" gives an empty array.
      while ( start <= text.length() ) {
         int end = text.indexOf( '\n', start );
         if ( end < 0 ) {
            end = text.length();
         }
         String line = text.substring( start, end );
         if ( line.endsWith( "\r" ) ) {
            line = line.substring( 0, line.length() - 1 );
         }
         if ( end < text.length() || line.length() > 0 ) {
            lines.addElement( line );
         }
         start = end + 1;
      }
      String[] result = new String[ lines.size() ];
      lines.copyInto( result );
      return result;
   }

   // the lobby names its tracks "hts://-mp1".."hts://-mp4": the server knows them by the part after the scheme
   private static String trackOf( String url ) {
      if ( url != null && url.startsWith( "hts://" ) ) {
         return url.substring( 6 );
      }
      // A null address becomes "", and any other address without the prefix is used as it is.
      return url == null ? "" : url;
   }

   private static String encode( String s ) {
      if ( s == null ) {
         return "";
      }
      byte[] bytes;
      try {
         bytes = s.getBytes( "UTF-8" );
      } catch ( Exception e ) {
         bytes = s.getBytes();
      }
      StringBuffer sb = new StringBuffer();
      for ( int i = 0; i < bytes.length; i++ ) {
         int b = bytes[ i ] & 0xFF;
         // Letters, digits and "-", "_", "." pass unchanged; every other byte becomes %XX, so a
         // space (0x20) becomes "%20".
         if ( ( b >= 'a' && b <= 'z' ) || ( b >= 'A' && b <= 'Z' ) || ( b >= '0' && b <= '9' ) || b == '-' || b == '_' || b == '.' ) {
            sb.append( ( char ) b );
         } else {
            sb.append( '%' );
            sb.append( "0123456789ABCDEF".charAt( b >> 4 ) );
            sb.append( "0123456789ABCDEF".charAt( b & 15 ) );
         }
      }
      return sb.toString();
   }
}
