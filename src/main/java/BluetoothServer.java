/*
 * Runs the host side of a two-device link over Bluetooth L2CAP. The constructor makes the local
 * device discoverable, publishes a service and starts a thread. run waits for one client, sends
 * the optional first packet, then answers each received packet with whatever array process last
 * stored. Progress is reported through the flags connected, received, stopped and finished.
 */
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothServer extends BluetoothBase implements Runnable {
	/**
	 * Service id embedded in the server URL; a client has to look up the same value to find this
	 * service.
	 */
	public static final UUID serviceUuid = new UUID("102030405060708090A0B0C0D0E0F011", false);
	public LocalDevice localDevice = null;
	public L2CAPConnectionNotifier notifier = null;
	public L2CAPConnection connection = null;

	public BluetoothServer( byte[] packet ) {
		firstPacket = packet;

		try {
			localDevice = LocalDevice.getLocalDevice();
			localDevice.setDiscoverable( DiscoveryAgent.GIAC );

			try {
				// Both MTUs are requested as 512 bytes; run later sizes the receive buffer from
				// the value actually negotiated.
				notifier = ( L2CAPConnectionNotifier ) Connector.open( "btl2cap://localhost:" + serviceUuid.toString() + ";name=L2CAPServerExample;ReceiveMTU=512;TransmitMTU=512" );
				ServiceRecord record = localDevice.getRecord( notifier );
				record.setAttributeValue( 8, new DataElement( DataElement.U_INT_1, 0xFF ) );
				record.setDeviceServiceClasses( 0x400000 );
			} catch ( Exception e ) {
				e.printStackTrace();
				System.out.println( e.getClass().getName() + " " + e.getMessage() );
				connected = false;
				finished = true;
				return;
			}

			new Thread( this ).start();
		} catch ( BluetoothStateException btse ) {
			btse.printStackTrace();
			connected = false;
			finished = true;
		}
	}

	public final void run()
	{
		try {
			// Blocks this thread until a client connects; only one connection is ever accepted per
			// server.
			connection = notifier.acceptAndOpen();
			RemoteDevice.getRemoteDevice( connection );
			receiveBuffer = new byte[ connection.getReceiveMTU() ];
		} catch ( Exception e ) {
			e.printStackTrace();
			try {
				notifier.close();
			} catch ( Exception ex ) {
			}
			finished = true;
			return;
		}

		try {
			if ( firstPacket != null ) {
				connection.send( firstPacket );
			}
		} catch ( Exception e ) {
			stopped = true;
		}

		// The exchange is lock-step: each received packet is answered with the current sendBuffer,
		// and any exception from receive or send ends the loop.
		while ( !stopped ) {
			try {
				connection.receive( receiveBuffer );
				received = true;
				connected = true;
				connection.send( sendBuffer );
			} catch ( Exception e ) {
				stopped = true;
			}
		}

		if ( connection != null ) {
			try {
				connection.close();
				notifier.close();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

		connected = false;
		finished = true;
	}

	/**
	 * Only replaces the reply array; it is sent after the next packet arrives, not right away.
	 */
	public final void process( byte[] data ) {
		sendBuffer = data;
	}
}
