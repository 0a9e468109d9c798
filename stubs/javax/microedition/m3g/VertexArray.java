/*
 * Stand-in for javax.microedition.m3g.VertexArray (JSR-184): an array of
 * vertex attributes with one byte per component, holding the values set.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
   private int vertexCount;
   private int componentCount;
   private byte[] values;

   public VertexArray(int numVertices, int numComponents, int componentSize) {
      if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
            || componentSize < 1 || componentSize > 2) {
         throw new IllegalArgumentException();
      }
      this.vertexCount = numVertices;
      this.componentCount = numComponents;
      this.values = new byte[numVertices * numComponents];
   }

   public void set(int firstVertex, int numVertices, byte[] src) {
      if (numVertices < 0 || src.length < numVertices * componentCount) {
         throw new IllegalArgumentException();
      }
      // Unlike JSR-184, which throws IllegalStateException for byte input when componentSize is 2,
      // this stub stores bytes for either size.
      if (firstVertex < 0 || firstVertex + numVertices > vertexCount) {
         throw new IndexOutOfBoundsException();
      }
      System.arraycopy(src, 0, values, firstVertex * componentCount, numVertices * componentCount);
   }

   public int getVertexCount() {
      return vertexCount;
   }

   public int getComponentCount() {
      return componentCount;
   }
}
