/*
 * Stand-in for javax.microedition.m3g.IndexBuffer (JSR-184): the abstract
 * base of index buffers (the game uses TriangleStripArray).
 */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
   public abstract int getIndexCount();
}
