/*
 * Stand-in for javax.microedition.m3g.Loader (JSR-184). Real M3G files are
 * not decoded: the game's model files are placeholders that carry only the
 * M3G file identifier. Such data loads as the root Group of an empty scene;
 * anything else is rejected as a real Loader rejects a file it cannot read.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
   /** The 12-byte identifier every M3G file starts with. */
   private static final byte[] IDENTIFIER = {
         (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

   private Loader() {
   }

   public static Object3D[] load(byte[] data, int offset) throws IOException {
      if (data == null) {
         throw new NullPointerException();
      }
      if (offset < 0 || offset >= data.length) {
         throw new IndexOutOfBoundsException();
      }
      if (data.length - offset < IDENTIFIER.length) {
         throw new IOException("not an M3G file");
      }
      for (int i = 0; i < IDENTIFIER.length; i++) {
         if (data[offset + i] != IDENTIFIER[i]) {
            throw new IOException("not an M3G file");
         }
      }
      return new Object3D[] { new Group() };
   }
}
