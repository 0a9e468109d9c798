public abstract class Slot
 extends Widget {
 public short zIndex;
 public ButtonListener screen;

 public Slot( ButtonListener screen, short zIndex ) {
  this.screen = screen;
  this.zIndex = zIndex;
 }

 public final void redraw() {
  if ( screen != null )
   screen.onPress();
 }
}
