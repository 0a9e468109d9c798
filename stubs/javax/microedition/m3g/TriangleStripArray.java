/*
 * Stand-in for javax.microedition.m3g.TriangleStripArray (JSR-184): triangle
 * strips given by explicit indices, held as given.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
   private int[] indices;
   private int[] stripLengths;

   public TriangleStripArray(int[] indices, int[] stripLengths) {
      int total = 0;
      for (int i = 0; i < stripLengths.length; i++) {
         if (stripLengths[i] < 3) {
            throw new IllegalArgumentException();
         }
         total += stripLengths[i];
      }
      if (indices.length < total) {
         throw new IllegalArgumentException();
      }
      this.indices = new int[total];
      System.arraycopy(indices, 0, this.indices, 0, total);
      this.stripLengths = new int[stripLengths.length];
      System.arraycopy(stripLengths, 0, this.stripLengths, 0, stripLengths.length);
   }

   /** Number of indices of the triangle list the strips make (three per triangle). */
   public int getIndexCount() {
      int n = 0;
      for (int i = 0; i < stripLengths.length; i++) {
         n += (stripLengths[i] - 2) * 3;
      }
      return n;
   }
}
