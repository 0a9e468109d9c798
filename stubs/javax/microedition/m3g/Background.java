/*
 * Stand-in for javax.microedition.m3g.Background (JSR-184): which buffers a
 * Graphics3D.clear clears.
 */
package javax.microedition.m3g;

/**
 * This stub holds only the two clear flags, while JSR-184's Background also has a color and an
 * image.
 */
public class Background extends Object3D {
   private boolean colorClear = true;
   private boolean depthClear = true;

   public void setColorClearEnable(boolean enable) {
      colorClear = enable;
   }

   public void setDepthClearEnable(boolean enable) {
      depthClear = enable;
   }
}
