/*
 * Stand-in that joins MicroEmulator to BlueCove for "btl2cap:" URLs.
 * MicroEmulator's javax.microedition.io.Connector opens a URL through the
 * class org.microemu.cldc.<scheme>.Connection and knows no Bluetooth scheme;
 * this class hands such URLs (client and "btl2cap://localhost:" server URLs)
 * to BlueCove's own connector, which does the real work (on the emulated
 * stack with -Dbluecove.stack=emulator).
 */
package org.microemu.cldc.btl2cap;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {

   public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
         throws IOException {
      return MicroeditionConnector.open(name, mode, timeouts);
   }
}
