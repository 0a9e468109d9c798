/*
 * Stand-in for javax.microedition.m3g.Mesh (JSR-184): vertices, one index
 * buffer and appearance per submesh. Holds them; nothing is drawn.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
   private VertexBuffer vertices;
   private IndexBuffer[] submeshes;
   private Appearance[] appearances;

   public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
      if (vertices == null || submesh == null) {
         throw new NullPointerException();
      }
      this.vertices = vertices;
      this.submeshes = new IndexBuffer[] { submesh };
      this.appearances = new Appearance[] { appearance };
   }

   public VertexBuffer getVertexBuffer() {
      return vertices;
   }

   public int getSubmeshCount() {
      return submeshes.length;
   }

   public Appearance getAppearance(int index) {
      return appearances[index];
   }
}
