/*
 * Stand-in for javax.microedition.m3g.Material (JSR-184). The game only ever
 * clears an appearance's material, so the class is a type only.
 */
package javax.microedition.m3g;

/**
 * This stub has no colors and no setters, while JSR-184's Material has both.
 */
public class Material extends Object3D {
}
