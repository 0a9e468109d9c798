import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
   @Test
   public void startsAndReachesTheIntro() throws Exception
   {
      GameHarness.start( "memory" );
      assertTrue( GameData.cars[ 9 ] instanceof Intro );
   }
}
