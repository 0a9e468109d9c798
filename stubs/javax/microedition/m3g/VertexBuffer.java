/*
 * Stand-in for javax.microedition.m3g.VertexBuffer (JSR-184): positions with
 * their scale and bias, texture coordinates per unit, and the default colour.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
   private static final int TEXTURE_UNITS = 2;

   private VertexArray positions;
   private float positionScale = 1.0f;
   private float[] positionBias = new float[3];
   private VertexArray[] texCoords = new VertexArray[TEXTURE_UNITS];
   private float[] texScale = new float[TEXTURE_UNITS];
   private int defaultColor = 0xFFFFFFFF;

   public void setPositions(VertexArray positions, float scale, float[] bias) {
      if (positions != null && positions.getComponentCount() != 3) {
         throw new IllegalArgumentException();
      }
      this.positions = positions;
      this.positionScale = scale;
      for (int i = 0; i < 3; i++) {
         positionBias[i] = bias != null ? bias[i] : 0.0f;
      }
   }

   public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
      if (index < 0 || index >= TEXTURE_UNITS) {
         throw new IndexOutOfBoundsException();
      }
      // The bias is dropped, and neither the component count (2 or 3 in JSR-184) nor the vertex
      // count is checked as JSR-184 does.
      this.texCoords[index] = texCoords;
      this.texScale[index] = scale;
   }

   public void setDefaultColor(int argb) {
      defaultColor = argb;
   }

   public int getVertexCount() {
      return positions != null ? positions.getVertexCount() : 0;
   }
}
