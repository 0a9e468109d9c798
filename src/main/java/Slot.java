/**
 * A soft-key widget whose fire calls the listener's onPress, or does nothing without a listener.
 */
public abstract class Slot
 extends Widget {
 public short softKey;
 public ButtonListener listener;

 public Slot( ButtonListener listener, short softKey ) {
  this.listener = listener;
  this.softKey = softKey;
 }

 public final void fire() {
  if ( listener != null )
   listener.onPress();
 }
}
