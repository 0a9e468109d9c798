/*
 * Stand-in for javax.microedition.m3g.Group (JSR-184): an ordered list of
 * child nodes. The stand-in Loader returns an empty Group for a model file.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
   private Vector children = new Vector();

   public void addChild(Node child) {
      if (child == null) {
         throw new NullPointerException();
      }
      if (child == this || child.parent != null) {
         throw new IllegalArgumentException();
      }
      child.parent = this;
      children.addElement(child);
   }

   public int getChildCount() {
      return children.size();
   }

   public Node getChild(int index) {
      return (Node) children.elementAt(index);
   }
}
