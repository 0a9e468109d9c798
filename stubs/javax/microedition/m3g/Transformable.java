/*
 * Stand-in for javax.microedition.m3g.Transformable (JSR-184): the common base
 * of nodes and textures. The game never sets a node transform through it, so
 * it carries nothing of its own.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
}
