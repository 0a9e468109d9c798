/*
 * Stand-in for javax.microedition.m3g.Object3D (JSR-184, Mobile 3D Graphics).
 * No M3G implementation exists for MicroEmulator; this package holds only the
 * classes and members the game calls, and keeps their values without drawing.
 */
package javax.microedition.m3g;

public abstract class Object3D {
   private int userID;

   public int getUserID() {
      return userID;
   }
}
