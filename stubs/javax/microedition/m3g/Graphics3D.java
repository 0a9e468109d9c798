/*
 * Stand-in for javax.microedition.m3g.Graphics3D (JSR-184), the 3D renderer.
 * It binds to an lcdui Graphics, keeps the camera, and checks the call order
 * a real renderer checks, but draws nothing: the game's own 2D drawing is
 * what shows on the screen. getRenderCount (not part of JSR-184) tells how
 * many nodes were submitted since the target was bound.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
   public static final int ANTIALIAS = 2;
   public static final int DITHER = 4;
   public static final int TRUE_COLOR = 8;
   public static final int OVERWRITE = 16;

   private static Graphics3D instance;

   private Object target;
   private int hints;
   private Camera camera;
   private Transform cameraTransform = new Transform();
   private int renderCount;

   private Graphics3D() {
   }

   public static Graphics3D getInstance() {
      if (instance == null) {
         instance = new Graphics3D();
      }
      return instance;
   }

   public void bindTarget(Object target) {
      bindTarget(target, true, 0);
   }

   public void bindTarget(Object target, boolean depthBuffer, int hints) {
      if (target == null) {
         throw new NullPointerException();
      }
      if (!(target instanceof Graphics)) {
         throw new IllegalArgumentException();
      }
      if (this.target != null) {
         throw new IllegalStateException("target already bound");
      }
      this.target = target;
      this.hints = hints;
      this.renderCount = 0;
   }

   public void releaseTarget() {
      target = null;
   }

   public Object getTarget() {
      return target;
   }

   public void setCamera(Camera camera, Transform transform) {
      this.camera = camera;
      if (transform != null) {
         cameraTransform.set(transform);
      } else {
         cameraTransform.setIdentity();
      }
   }

   public void clear(Background background) {
      if (target == null) {
         throw new IllegalStateException("no target");
      }
   }

   public void render(Node node, Transform transform) {
      if (node == null) {
         throw new NullPointerException();
      }
      if (target == null || camera == null) {
         throw new IllegalStateException(target == null ? "no target" : "no camera");
      }
      renderCount++;
   }

   public int getRenderCount() {
      return renderCount;
   }
}
