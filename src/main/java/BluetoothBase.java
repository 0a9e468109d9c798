/**
 * Shared state for a message link: subclasses implement process, and getReceived or getSendData
 * return the receive or send buffer only while received or sendReady is set, and null otherwise.
 */
public abstract class BluetoothBase {
 public boolean canRead = false;
 public boolean canWrite = false;
 public byte[] receiveBuffer;
 public byte[] firstPacket;
 public byte[] sendBuffer;
 public boolean received = false;
 public boolean sendReady = false;
 public boolean busy;
 public boolean connected, finished, stopped;

 public BluetoothBase() {
  firstPacket = null;
  receiveBuffer = null;
  sendBuffer = null;
  busy = false;
 }

 public final byte[] getReceived() {
  if ( received ) {
   return receiveBuffer;
  }
  return null;
 }

 public final byte[] getSendData() {
  if ( sendReady ) {
   return sendBuffer;
  }
  return null;
 }

 public abstract void process( byte[] data );
}
