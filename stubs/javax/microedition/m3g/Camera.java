/*
 * Stand-in for javax.microedition.m3g.Camera (JSR-184): a perspective
 * projection, held as set.
 */
package javax.microedition.m3g;

public class Camera extends Node {
   public static final int GENERIC = 48;
   public static final int PARALLEL = 49;
   public static final int PERSPECTIVE = 50;

   /**
    * A real new Camera starts with a GENERIC identity projection instead.
    */
   private float fovy = 60.0f;
   private float aspectRatio = 1.0f;
   private float near = 0.1f;
   private float far = 1.0f;

   public void setPerspective(float fovy, float aspectRatio, float near, float far) {
      if (fovy <= 0.0f || fovy >= 180.0f || aspectRatio <= 0.0f || near <= 0.0f || far <= 0.0f) {
         throw new IllegalArgumentException();
      }
      this.fovy = fovy;
      this.aspectRatio = aspectRatio;
      this.near = near;
      this.far = far;
   }
}
