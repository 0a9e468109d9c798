/*
 * Drives the real game through its main menu in French with keypad presses and checks the page's
 * labels and focus after each key. GameHarness.start boots the emulator once, then one ordered
 * walk covers options, help and exit, and each step relies on the page and focus the step before
 * left. Toggles are checked against the GameData flags as well as the labels. The walk ends the
 * MIDlet, and GameHarness.start does not start it again in the same JVM.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Guards the main menu: chosen language, focus keys, select/soft keys, options toggles, help and about texts, exit with confirmation.
public class MainMenuTest
{
   private static MenuManager m;

   @Test(timeout = 120000)
   public void walksTheMainMenu() throws Exception
   {
      GameHarness.start( "memory" );
      // Two downs from English pick French (0 EN, 1 DE, 2 FR), so every expected label below is
      // French.
      m = GameHarness.toMainMenu( 2 );
      assertEquals( "[COURSE SIMPLE]|CHAMPIONNAT|OPTIONS|AIDE|PLUS DE JEUX|QUITTER", GameHarness.labels( GameHarness.page( m ) ) );
      key( GameHarness.DOWN, "0:CHAMPIONNAT" );
      key( GameHarness.UP, "0:COURSE SIMPLE" );

      // options: the left soft key selects, the right one goes back
      key( GameHarness.DOWN, "0:CHAMPIONNAT" );
      key( GameHarness.DOWN, "0:OPTIONS" );
      key( GameHarness.SOFT_LEFT, "1:SON DÉSACTIVÉ" );
      // The vibration labels are chosen from the flag's value here, so the checks hold whether it
      // starts on or off: vib[0] when off, vib[1] when on.
      boolean vibration = GameData.vibrationEnabled;
      String[] vib = { "VIBRATION DÉSACTIVÉE", "VIBRATION ACTIVÉE" };
      assertEquals( "[SON DÉSACTIVÉ]|" + vib[ vibration ? 1 : 0 ], GameHarness.labels( GameHarness.page( m ) ) );
      key( GameHarness.FIRE, "1:SON ACTIVÉ" );
      assertTrue( GameData.soundEnabled );
      key( GameHarness.DOWN, "1:" + vib[ vibration ? 1 : 0 ] );
      // Selecting vibration swaps its label to the other vib entry, and focus is expected back on
      // the first item, sound.
      key( GameHarness.FIRE, "1:SON ACTIVÉ" );
      assertEquals( "[SON ACTIVÉ]|" + vib[ vibration ? 0 : 1 ], GameHarness.labels( GameHarness.page( m ) ) );
      assertEquals( !vibration, GameData.vibrationEnabled );
      key( GameHarness.FIRE, "1:SON DÉSACTIVÉ" );
      assertFalse( GameData.soundEnabled );
      key( GameHarness.SOFT_RIGHT, "0:COURSE SIMPLE" );

      // help: controls and about texts
      for ( int i = 0; i < 3; i++ ) {
         // Three downs from COURSE SIMPLE reach AIDE, with no focus check between them.
         GameHarness.press( m, GameHarness.DOWN );
      }
      key( GameHarness.FIRE, "2:COMMANDES" );
      assertEquals( "[COMMANDES]|À PROPOS", GameHarness.labels( GameHarness.page( m ) ) );
      // A text page has no button, so its focus string is only the page index.
      key( GameHarness.FIRE, "4:" );
      assertEquals( "Diriger : gauche/droite (4/6)", text()[ 0 ] );
      key( GameHarness.SOFT_RIGHT, "2:COMMANDES" );
      key( GameHarness.DOWN, "2:À PROPOS" );
      key( GameHarness.FIRE, "6:" );
      String[] about = text();
      assertEquals( "V-Rally 3D", about[ 0 ] );
      assertEquals( "v.1.0.0", about[ about.length - 1 ] );
      key( GameHarness.SOFT_RIGHT, "2:COMMANDES" );
      key( GameHarness.SOFT_RIGHT, "0:COURSE SIMPLE" );

      // exit: the question, No stays, Yes ends with the slideshow
      key( GameHarness.UP, "0:QUITTER" );
      // UP from the top item wrapped focus to QUITTER; selecting it opens page 19 with NON
      // focused.
      key( GameHarness.FIRE, "19:NON" );
      assertEquals( "TU ES SÛR ?|[NON]|OUI", GameHarness.labels( GameHarness.page( m ) ) );
      key( GameHarness.FIRE, "0:COURSE SIMPLE" );
      key( GameHarness.UP, "0:QUITTER" );
      key( GameHarness.FIRE, "19:NON" );
      key( GameHarness.DOWN, "19:OUI" );
      GameHarness.press( m, GameHarness.FIRE );
      // OUI saves before leaving, so by the time screen 10 shows, the save flag is already set.
      GameHarness.waitForScreen( 10, 10000 );
      assertTrue( GameData.midlet.saved );
      GameHarness.waitFor( "the MIDlet to end", new GameHarness.Condition() {
         public boolean holds() throws Exception { return !( (Boolean) GameHarness.get( GameData.midlet, "running" ) ).booleanValue(); }
      }, 40000 );
      assertTrue( ( (Boolean) GameHarness.get( GameData.switcher, "closed" ) ).booleanValue() );
   }

   /**
    * Presses once the page takes keys, then waits up to 3 s for the expected focus.
    */
   private static void key( int key, String focus ) throws Exception
   {
      GameHarness.press( m, key );
      GameHarness.expectFocus( m, focus );
   }

   // The lines of the text panel on the shown page; the panel is made to scroll by its own rule test.
   private static String[] text() throws Exception
   {
      Callback c = GameHarness.page( m ).callback;
      // Only the first lineCount entries of lines hold text, so only those are copied.
      String[] lines = new String[ ( (Integer) GameHarness.get( c, "lineCount" ) ).intValue() ];
      System.arraycopy( GameHarness.get( c, "lines" ), 0, lines, 0, lines.length );
      return lines;
   }
}
