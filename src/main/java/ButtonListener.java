/**
 * What a button or a soft-key icon does when it is pressed.
 */
public interface ButtonListener {
   /** Runs the action of the button. */
   void onPress();

   /** Whether the action is available now; a button whose action is not available is shown locked. */
   boolean canPress();
}
