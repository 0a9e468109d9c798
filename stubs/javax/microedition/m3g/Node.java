/*
 * Stand-in for javax.microedition.m3g.Node (JSR-184): a scene graph node that
 * knows its parent group.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
   Node parent;
}
