/**
 * A button action that shows another page of a MenuManager once the
 * current page has finished its action.
 */
public final class ActionTrigger implements ButtonListener {
   private MenuManager menu;
   private int page;

   public ActionTrigger( MenuManager menu, int page ) {
      this.menu = menu;
      this.page = page;
   }

   public final void onPress() {
      menu.goTo( page );
   }

   public final boolean canPress() {
      return true;
   }
}
