// Draws one step of the loading bar onto GameData.graphics; each call advances it.
// It does not clear the screen and does not flush it: LoadingScreen does both.
public interface ProgressPainter
{
   public void paint();
}
