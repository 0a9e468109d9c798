/**
 * A focusable entry of a menu page. The page moves the focus from button to
 * button (locked buttons are skipped) and fires the focused one.
 */
public abstract class Button extends Widget {
   public ButtonListener listener;
   // true while the button has the focus
   public boolean selected;
   // true while the listener's action is not available: the button cannot take the focus
   public boolean locked;

   // smallest room the button takes in a ButtonBar
   protected int minWidth, minHeight;

   public Button( ButtonListener listener ) {
      this.listener = listener;
      selected = false;
      locked = false;
   }

   public abstract boolean isSelectable();

   public abstract void setX( int x );
   public abstract void setY( int y );

   public boolean isEnabled() {
      return true;
   }

   public void setWidth( int width ) {
      minWidth = width;
   }

   public void setHeight( int height ) {
      minHeight = height;
   }

   // the button takes part in a page that is being shown
   public void activate( InputChain chain ) {
      selected = false;
      layout( chain );
      super.activate( chain );
   }

   // reads the state the button shows; subclasses measure their content and call this last
   public void layout( InputChain chain ) {
      locked = listener == null || !listener.canPress();
   }

   public void tick() {
      paint();
   }

   // draws the button; subclasses draw themselves and call this last for the children
   public void paint() {
      super.tick();
   }

   public boolean isFocusable() {
      return isSelectable() && !selected;
   }

   public void focus() {
      selected = true;
   }

   public void unfocus() {
      selected = false;
   }

   // the focus search found no other button: the focus stays here
   public void handleEdge() {
      focus();
   }

   public void fire() {
      if ( listener != null && listener.canPress() ) {
         listener.onPress();
      }
   }
}
