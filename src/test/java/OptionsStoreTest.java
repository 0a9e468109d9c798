import static org.junit.Assert.*;

import org.junit.Test;

// Guards the string table's language rule: 0..4 each its own texts; 6 ("not chosen") and other values take the phone's language, else English.
public class OptionsStoreTest
{
   @Test
   public void eachLanguageItsTextsOthersFallBack()
   {
      OptionsStore s = new OptionsStore();
      String[] exit = { "Beenden", "Exit", "Quitter", "Esci", "Salir" };
      for ( int i = 0; i < 5; i++ ) {
         s.setLanguage( i );
         assertEquals( exit[ i ], s.getString( 5 ) );
      }
      int[] others = { 6, 5, -1, 99 };
      for ( int i = 0; i < others.length; i++ ) {
         // Setting German first shows the English result comes from the fallback.
         s.setLanguage( 0 );
         s.setLanguage( others[ i ] );
         assertEquals( "Exit", s.getString( 5 ) );
      }
      // Language 6 reads microedition.locale: Italian has a table, Portuguese falls back to
      // English.
      System.setProperty( "microedition.locale", "it-IT" );
      s.setLanguage( 6 );
      assertEquals( "Esci", s.getString( 5 ) );
      System.setProperty( "microedition.locale", "pt-BR" );
      s.setLanguage( 6 );
      assertEquals( "Exit", s.getString( 5 ) );
      // texts a language lacks are empty, never null
      assertEquals( "", s.getString( 8 ) );
      // An index far past the table also gives an empty string.
      assertEquals( "", s.getString( 5000 ) );
   }
}
