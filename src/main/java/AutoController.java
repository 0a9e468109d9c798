import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

// Bluetooth duel, joining side: finds the host's BluetoothServer by its service UUID,
// receives the host's first packet (the track) and then trades car states with it:
// every packet sent is answered by the host's latest one.
public final class AutoController extends BluetoothBase implements Runnable {
   public L2CAPConnection connection = null;

   public AutoController() {
      new Thread( this ).start();
   }

   public final void run() {
      try {
         DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
         String url = agent.selectService( BluetoothServer.serviceUuid, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false );

         // selectService gives null when no device offers the host's service. Checking stopped
         // here lets a dispose during the search end the thread without opening a connection.
         if ( url == null || stopped ) {
            connected = false;
            finished = true;
            return;
         }

         connection = ( L2CAPConnection ) Connector.open( url );
         // The host's first packet is read before connected is set. A reader that sees connected
         // as true can rely on the track having arrived.
         receivePacket();
         connected = true;

         while ( !stopped ) {
            byte[] packet = null;

            synchronized ( this ) {
               while ( !sendReady && !stopped ) {
                  // This is a timed wait, so stopped is rechecked at least every 100 ms even
                  // without a notify.
                  wait( 100 );
               }
               packet = sendBuffer;
               sendReady = false;
            }

            if ( stopped || packet == null ) {
               continue;
            }

            connection.send( packet );
            // Every send blocks for the host's answer, which keeps both sides in lockstep.
            receivePacket();
         }
      } catch ( Exception e ) {
         // After dispose, the closed connection makes send or receive throw; that failure is
         // expected and not printed.
         if ( !stopped ) {
            e.printStackTrace();
         }
      }

      close();
      connected = false;
      finished = true;
   }

   // the packet is copied out at its real length, so a short packet never reads as a car state
   private void receivePacket() throws IOException {
      byte[] buffer = new byte[ connection.getReceiveMTU() ];
      int length = connection.receive( buffer );
      byte[] packet = new byte[ length ];
      System.arraycopy( buffer, 0, packet, 0, length );
      receiveBuffer = packet;
      received = true;
   }

   public final void process( byte[] data ) {
      synchronized ( this ) {
         // Only the newest data waits. A second call before the thread sends it replaces the
         // first.
         sendBuffer = data;
         sendReady = true;
         notify();
      }
   }

   public final void dispose() {
      stopped = true;
      synchronized ( this ) {
         notify();
      }
      close();
   }

   private void close() {
      L2CAPConnection c = connection;
      connection = null;
      if ( c != null ) {
         try {
            c.close();
         } catch ( Exception e ) {
         }
      }
   }
}
