public abstract class Slot
 extends Widget {
 public short softKey;
 public ButtonListener screen;

 public Slot( ButtonListener screen, short softKey ) {
  this.screen = screen;
  this.softKey = softKey;
 }

 public final void fire() {
  if ( screen != null )
   screen.onPress();
 }
}
