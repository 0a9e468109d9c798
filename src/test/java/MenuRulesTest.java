import static org.junit.Assert.*;

import org.junit.Test;

// Guards the menu rules: focus order, wrap and locked items in a page; MenuManager's deferred page switch, fallback and back key; text panel lines and scrolling.
public class MenuRulesTest
{
   private static MenuManager m;
   private static int presses;

   /**
    * canPress returns true, so items using COUNT can take focus; presses counts every select.
    */
   private static final ButtonListener COUNT = new ButtonListener() {
      public void onPress() { presses++; }
      public boolean canPress() { return true; }
   };

   // a page as the game builds one: a soft-key icon first, then a column of items added bottom-up
   private static InputChain page( int slot, ButtonListener soft, String[] texts, ButtonListener[] actions )
   {
      InputChain page = new InputChain();
      // pick( slot ) matches this slot; key( 2 ) picks slot 2.
      page.register( new ImageSprite( null, "/content/interface/soft_back.png", 0, 0, (short) slot, soft ) );
      Widget bar = new ButtonBar( 30, 10, GameData.screenWidth, GameData.screenHeight, null );
      // Adding in reverse puts texts[0] at the top, so focus order follows the array.
      for ( int i = texts.length - 1; i >= 0; i-- ) {
         bar.addChild( new MenuItem( texts[ i ], null, actions[ i ] ) );
      }
      page.register( bar );
      return page;
   }

   // frames until the page takes keys again, then one key: 1 down, -1 up, 0 select, 2 right soft key
   private static void key( int key, String focus ) throws Exception
   {
      // A page ignores keys right after it is shown, so some frames must pass before each key.
      for ( int i = 0; i < 6; i++ ) {
         m.draw();
      }
      if ( key == 1 ) m.focusNext();
      if ( key == -1 ) m.focusPrevious();
      if ( key == 0 ) m.select();
      if ( key == 2 ) m.pick( (short) 2 );
      m.draw();
      assertEquals( focus, GameHarness.focus( m ) );
   }

   @Test(timeout = 30000)
   public void focusGoesTopDownWrapsAndSkipsLockedItems() throws Exception
   {
      GameHarness.start( "memory" );
      m = new MenuManager();
      // Items with a NullHandler are locked and focus skips them.
      ButtonListener locked = new NullHandler();
      m.addPage( page( 2, null, new String[] { "l0", "a", "b", "l3", "c", "l5" }, new ButtonListener[] { locked, COUNT, COUNT, locked, COUNT, locked } ) );
      m.addPage( page( 2, null, new String[] { "l0" }, new ButtonListener[] { locked } ) );
      m.activateFirst();
      assertEquals( "0:A", GameHarness.focus( m ) );
      m.focusNext();
      // No frame has passed since the page was shown, so this key is dropped.
      assertEquals( "a key right after the page is shown is ignored", "0:A", GameHarness.focus( m ) );
      key( 1, "0:B" );
      key( 1, "0:C" );
      // Wrapping from C back to A skips the locked l5 and l0.
      key( 1, "0:A" );
      key( -1, "0:C" );
      key( -1, "0:B" );
      key( -1, "0:A" );
      // nothing to focus: no key and no select acts
      m.showPage( 1 );
      // Page 1 has only a locked item, so focus stays empty.
      key( 1, "1:" );
      key( 0, "1:" );
      // a search that found nothing leaves no trace: once the item is free, the next search finds it
      Widget head = (Widget) GameHarness.get( GameHarness.page( m ), "head" );
      Button item = (Button) head.firstChild.firstChild;
      item.locked = false;
      // The failed search left no state behind: the freed item is found at once.
      assertSame( item, head.moveFocusForward() );
   }

   @Test(timeout = 30000)
   public void pagesSwitchAfterTheActionAndGoBack() throws Exception
   {
      GameHarness.start( "memory" );
      presses = 0;
      m = new MenuManager();
      m.addPage( page( 2, new ActionTrigger( m, 2 ), new String[] { "to 1" }, new ButtonListener[] { new ActionTrigger( m, 1 ) } ) );
      m.addPage( page( 2, new ActionTrigger( m, 0 ), new String[] { "x", "stay", "to 9" }, new ButtonListener[] { COUNT, COUNT, new ActionTrigger( m, 9 ) } ) );
      m.addPage( page( 0, null, new String[] { "last" }, new ButtonListener[] { COUNT } ) );
      m.activateFirst();

      for ( int i = 0; i < 6; i++ ) {
         m.draw();
      }
      // The action only queues the switch; the page changes at the next draw.
      m.select();
      assertEquals( "the page changes once the action has run", "0:TO 1", GameHarness.focus( m ) );
      m.draw();
      assertEquals( "1:X", GameHarness.focus( m ) );
      // an action naming no page stays on its page, shown afresh
      key( 1, "1:STAY" );
      // Its action names no page, so the page is shown again with focus on X, and presses reaches
      // 1.
      key( 0, "1:X" );
      assertEquals( 1, presses );
      // the back soft key; a page past the last falls back to the first
      key( 2, "0:TO 1" );
      key( 0, "1:X" );
      key( -1, "1:TO 9" );
      // There are three pages, so page 9 falls back to page 0.
      key( 0, "0:TO 1" );
      // showPage switches at once, and actions there come back to it; a page past the last is not shown
      m.showPage( 2 );
      // No draw is needed after showPage.
      assertEquals( "2:LAST", GameHarness.focus( m ) );
      // Page 7 does not exist, so page 2 stays.
      m.showPage( 7 );
      key( 0, "2:LAST" );
      // Page 2's icon sits in slot 0 with no action, so picking slot 2 does nothing.
      key( 2, "2:LAST" );
      // One press from "stay" and one from "last".
      assertEquals( 2, presses );
   }

   @Test(timeout = 30000)
   public void textPanelBreaksLinesAndScrollsWithinTheText() throws Exception
   {
      GameHarness.start( "memory" );
      String words = "a panel keeps its words whole and breaks its lines at the spaces between them";
      StringBuffer text = new StringBuffer( words ).append( "\n" );
      for ( int i = 1; i <= 30; i++ ) {
         text.append( "\n" ).append( i );
      }
      Callback c = new Callback( null, text.toString(), 10, 10, 32, GameData.screenWidth, GameData.screenHeight );
      InputChain p = new InputChain();
      p.register( new ImageSprite( null, "/content/interface/soft_back.png", 0, 0, (short) 2, null ) );
      p.register( c );
      m = new MenuManager();
      m.addPage( p );
      m.activateFirst();

      int count = ( (Integer) GameHarness.get( c, "lineCount" ) ).intValue();
      String[] lines = (String[]) GameHarness.get( c, "lines" );
      StringBuffer first = new StringBuffer();
      int i = 0;
      // The loop stops at the blank line after the paragraph.
      for ( ; lines[ i ].length() > 0; i++ ) {
         assertTrue( lines[ i ], TextRenderer.getTextWidth( lines[ i ], 1 ) <= c.getWidth() );
         first.append( i > 0 ? " " : "" ).append( lines[ i ] );
      }
      // More than one line proves the paragraph was wrapped.
      assertTrue( i > 1 );
      // Joined with single spaces the lines give back the words, so breaks fall only at spaces and
      // no word is split.
      assertEquals( words, first.toString() );
      assertEquals( "1", lines[ i + 1 ] );
      // i paragraph lines, one blank line and 30 numbered lines.
      assertEquals( i + 31, count );

      // The top line when the last line sits at the bottom; with 36 lines and room for 10 that is
      // 26.
      int last = count - c.getHeight() / TextRenderer.getLineHeight( 1 );
      // Three extra presses show the scroll stops at the end of the text.
      for ( int k = 0; k < last + 3; k++ ) {
         key( 1, "0:" );
      }
      assertEquals( last, ( (Integer) GameHarness.get( c, "firstLine" ) ).intValue() );
      for ( int k = 0; k < last + 3; k++ ) {
         key( -1, "0:" );
      }
      assertEquals( 0, ( (Integer) GameHarness.get( c, "firstLine" ) ).intValue() );
   }
}
