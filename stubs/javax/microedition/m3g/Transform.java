/*
 * Stand-in for javax.microedition.m3g.Transform (JSR-184): a 4x4 float matrix,
 * row-major as in get/set, with the post-multiplying operations the game uses
 * done for real so that the results can be read back.
 */
package javax.microedition.m3g;

/**
 * This stub has only these operations, while JSR-184's Transform also has rotation, postMultiply,
 * invert and transpose.
 */
public class Transform {
   private float[] m = new float[16];
   private float[] tmp = new float[16];

   public Transform() {
      setIdentity();
   }

   public Transform(Transform t) {
      set(t);
   }

   public void setIdentity() {
      for (int i = 0; i < 16; i++) {
         m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
      }
   }

   public void set(Transform t) {
      System.arraycopy(t.m, 0, m, 0, 16);
   }

   public void set(float[] matrix) {
      if (matrix.length < 16) {
         throw new IllegalArgumentException();
      }
      System.arraycopy(matrix, 0, m, 0, 16);
   }

   public void get(float[] matrix) {
      if (matrix.length < 16) {
         throw new IllegalArgumentException();
      }
      System.arraycopy(m, 0, matrix, 0, 16);
   }


   /** this = this * T(tx, ty, tz) */
   public void postTranslate(float tx, float ty, float tz) {
      for (int r = 0; r < 4; r++) {
         m[r * 4 + 3] += m[r * 4] * tx + m[r * 4 + 1] * ty + m[r * 4 + 2] * tz;
      }
   }

   /** this = this * S(sx, sy, sz) */
   public void postScale(float sx, float sy, float sz) {
      for (int r = 0; r < 4; r++) {
         m[r * 4] *= sx;
         m[r * 4 + 1] *= sy;
         m[r * 4 + 2] *= sz;
      }
   }

   /** Multiplies each 4-element vector (x, y, z, w) of the array by this matrix, in place. */
   public void transform(float[] vectors) {
      if (vectors.length % 4 != 0) {
         throw new IllegalArgumentException();
      }
      for (int i = 0; i < vectors.length; i += 4) {
         float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
         for (int r = 0; r < 4; r++) {
            tmp[r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
         }
         vectors[i] = tmp[0];
         vectors[i + 1] = tmp[1];
         vectors[i + 2] = tmp[2];
         vectors[i + 3] = tmp[3];
      }
   }

   private void multiply(float[] b) {
      for (int r = 0; r < 4; r++) {
         for (int c = 0; c < 4; c++) {
            tmp[r * 4 + c] = m[r * 4] * b[c] + m[r * 4 + 1] * b[4 + c]
                  + m[r * 4 + 2] * b[8 + c] + m[r * 4 + 3] * b[12 + c];
         }
      }
      System.arraycopy(tmp, 0, m, 0, 16);
   }
}
