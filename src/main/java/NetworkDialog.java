import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Input forms over the game: login (type 1) and registration (type 4) for the
// online lobby, and the SMS challenge (type 5) sent after a race. While a form
// is shown status is 1; OK or Back return to the game's canvas.
public final class NetworkDialog implements CommandListener, Runnable {
   private static final int REGISTER = 4;
   private static final int CHALLENGE = 5;

   // 1 while the form is shown
   public int status = 0;
   // the name on OK, null on Back, "a" when the input was not valid
   public String result = null;
   // the password on OK
   public String input = null;

   private MIDlet midlet;
   private Canvas canvas;
   private Form form = null;
   private int type;
   private TextField nameField;
   private TextField passwordField;
   private TextField repeatField;
   private TextField numberField;
   private Command okCommand;
   private Command backCommand;
   private String lastName = null;
   private String smsAddress;
   private String smsText;

   public NetworkDialog( MIDlet midlet, Canvas canvas ) {
      this.midlet = midlet;
      this.canvas = canvas;
      okCommand = new Command( "OK", Command.OK, 1 );
      backCommand = new Command( "Back", Command.BACK, 2 );
   }

   // text: the caption, a second line (after '\n') is shown in the form
   public final void show( int type, String text ) {
      this.type = type;
      // Cleared so the caller reads null until OK; status returns to 0 when the form closes.
      result = null;
      input = null;

      String title = text;
      String note = null;
      // text must not be null. Only the first '\n' splits: "Login\nEnter name" gives title "Login"
      // and note "Enter name".
      int nl = text.indexOf( '\n' );
      if ( nl >= 0 ) {
         title = text.substring( 0, nl );
         note = text.substring( nl + 1 );
      }

      form = new Form( title );
      if ( note != null && note.length() > 0 ) {
         form.append( note );
      }

      // The name typed last, even one that was rejected, is offered before the stored player name.
      String name = lastName != null ? lastName : GameData.playerName;
      nameField = new TextField( "Name", name, 16, TextField.ANY );
      passwordField = new TextField( "Password", "", 16, TextField.PASSWORD );
      form.append( nameField );
      form.append( passwordField );
      repeatField = null;
      if ( type == REGISTER ) {
         repeatField = new TextField( "Repeat password", "", 16, TextField.PASSWORD );
         form.append( repeatField );
      }
      open();
   }

   // the SMS challenge: the finished race's track and time go to a phone number
   public final void open( int type ) {
      this.type = type;
      result = null;
      input = null;

      String name = GameData.playerName;
      if ( name == null || name.length() == 0 ) {
         name = GameData.defaultPlayerName;
      }
      // screens[0] must be the GameScene, or the cast throws.
      long time = GameScene.getElapsedTime( ( GameScene ) GameData.screens[ 0 ] );
      // e.g. track 3, time 61250 and name Racer give "VR3D 3 61250 Racer".
      smsText = "VR3D " + GameData.track + " " + time + " " + name;

      form = new Form( "SMS" );
      numberField = new TextField( "Phone number", "", 20, TextField.PHONENUMBER );
      form.append( numberField );
      open();
   }

   private void open() {
      form.addCommand( okCommand );
      form.addCommand( backCommand );
      form.setCommandListener( this );
      status = 1;
      Display.getDisplay( midlet ).setCurrent( form );
   }

   public final void commandAction( Command c, Displayable d ) {
      // Commands from a form that is no longer this dialog's current one are ignored.
      if ( d != form ) {
         return;
      }

      // Back on the challenge leaves result null and sends nothing.
      if ( type == CHALLENGE ) {
         if ( c == okCommand ) {
            String number = numberField.getString().trim();
            // An empty number keeps the form open.
            if ( number.length() == 0 ) {
               return;
            }
            smsAddress = "sms://" + number;
            result = number;
            // result is set before the send finishes, so it does not tell whether the message went
            // out.
            new Thread( this ).start();
         }
      } else if ( c == okCommand ) {
         String name = nameField.getString().trim();
         String password = passwordField.getString();
         lastName = name;
         // An empty name or password, or a repeat that differs (registration only), gives "a"; the
         // password is not trimmed.
         if ( name.length() == 0 || password.length() == 0
               || ( repeatField != null && !password.equals( repeatField.getString() ) ) ) {
            result = "a";
         } else {
            input = password;
            result = name;
         }
      }

      form = null;
      Display.getDisplay( midlet ).setCurrent( canvas );
      status = 0;
   }

   // sends the challenge (a blocking call, so not on the event thread)
   public final void run() {
      MessageConnection connection = null;
      try {
         connection = ( MessageConnection ) Connector.open( smsAddress );
         TextMessage message = ( TextMessage ) connection.newMessage( MessageConnection.TEXT_MESSAGE );
         message.setPayloadText( smsText );
         connection.send( message );
      } catch ( Exception e ) {
         // A failed send is only printed; nothing reports it to the game.
         e.printStackTrace();
      } finally {
         try {
            if ( connection != null ) {
               connection.close();
            }
         } catch ( Exception e ) {
         }
      }
   }
}
