/**
 * A main menu action that moves to another page and remembers it, so the
 * main menu opens on that page again when it is shown next time.
 */
public final class MainMenuPageTrigger implements ButtonListener {
   private MainMenuScene scene;
   private MenuManager menu;
   private int page;

   public MainMenuPageTrigger( MainMenuScene scene, MenuManager menu, int page ) {
      this.scene = scene;
      this.menu = menu;
      this.page = page;
   }

   /**
    * The page is stored on the scene after the move, so the main menu reopens on it.
    */
   public final void onPress() {
      menu.goTo( page );
      MainMenuScene.setStartPage( scene, page );
   }

   public final boolean canPress() {
      return true;
   }
}
