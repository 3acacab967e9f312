package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The Bluetooth GameConnection (channel 7, JSR-82). The host (connectedFlag 1) offers an RFCOMM
 * service and waits for one joiner; the joiner (connectedFlag 2) searches the devices and their
 * game service, connects to the chosen URL and says hello. The host then answers with command
 * 20 carrying the new game, or the saved one that the joiner loads with the boards swapped, and
 * its hello. The host moves first.
 */
public final class BluetoothConnection extends GameConnection implements DiscoveryListener {
	/**
	 * Host and joiner find each other only through this UUID, so both sides must use the same
	 * value.
	 */
	private static final UUID SERVICE_UUID=new UUID("5EAB477E0B1E4D2A9C6F3B7A10C0FFEE",false);

	private final LocalDevice local;
	private DiscoveryAgent agent;
	private StreamConnectionNotifier notifier;
	private Thread reader;
	private boolean searching;
	private final Vector devices=new Vector();
	private final Vector serviceUrls=new Vector();

	/** Fails with BluetoothStateException when there is no radio. */
	public BluetoothConnection(GameLogic owner) throws BluetoothStateException {
		super(owner);
		local=LocalDevice.getLocalDevice();
	}

	public int available() {
		return 7;
	}

	/** Searches the devices offering the game, then lists them; returns at once. */
	public int connect() {
		status=new ConnectDialog(ConnectDialog.text);
		GameLogic.setScreen(status);
		// The search must finish within 40 seconds, or the dialog reports a failed connect.
		status.setTimeout(40000);
		new Thread() {
			public void run() {
				search();
			}
		}.start();
		return 0;
	}

	private void search() {
		Vector names=new Vector();
		Vector urlVectors=new Vector();
		try {
			agent=local.getDiscoveryAgent();
			devices.removeAllElements();
			// searching is set and the inquiry started while holding the lock, and searchDone
			// needs the same lock, so a callback that fires at once cannot slip in before wait.
			synchronized(this) {
				searching=true;
				agent.startInquiry(DiscoveryAgent.GIAC,this);
				while(searching) wait();
			}
			UUID[] uuids=new UUID[]{SERVICE_UUID};
			// Stops early once listener is null, e.g. after the dialog's timeout.
			for(int i=0;i<devices.size() && listener!=null;i++) {
				RemoteDevice device=(RemoteDevice)devices.elementAt(i);
				// serviceUrls is reused for every device, so its URLs are copied into a fresh
				// Vector below.
				serviceUrls.removeAllElements();
				synchronized(this) {
					searching=true;
					agent.searchServices(null,uuids,device,this);
					while(searching) wait();
				}
				if(serviceUrls.isEmpty()) continue;
				String name;
				try {
					name=device.getFriendlyName(false);
				} catch(IOException e) {
					name=null;
				}
				// Falls back to the address when the name lookup fails or returns nothing.
				if(name==null || name.length()==0) name=device.getBluetoothAddress();
				names.addElement(name);
				Vector urls=new Vector();
				for(int j=0;j<serviceUrls.size();j++) urls.addElement(serviceUrls.elementAt(j));
				urlVectors.addElement(urls);
			}
		} catch(Exception e) {
			// Any failure ends the search, but the devices found so far are still listed.
			ErrorAlert.show("Bluetooth search: "+e.toString());
		}
		// after a time-out the dialog has shown its error and flush() dropped the listener
		if(listener==null) return;
		GameLogic.clearConnection();
		if(names.isEmpty()) {
			owner.showMainMenu();
			new ErrorAlert(GameLogic.getDisplay(),Strings.get("error"),Strings.get("no_dev"));
		} else {
			owner.showResults(names,urlVectors);
		}
	}

	public void deviceDiscovered(RemoteDevice device,DeviceClass type) {
		// A device reported twice is listed once.
		if(!devices.contains(device)) devices.addElement(device);
	}

	public void inquiryCompleted(int type) {
		searchDone();
	}

	public void servicesDiscovered(int transaction,ServiceRecord[] records) {
		for(int i=0;i<records.length;i++) {
			// Records without a URL for these settings are skipped.
			String url=records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,false);
			if(url!=null) serviceUrls.addElement(url);
		}
	}

	public void serviceSearchCompleted(int transaction,int response) {
		searchDone();
	}

	private synchronized void searchDone() {
		searching=false;
		notifyAll();
	}

	/** Joins the host at url (the device list's choice) and says hello. */
	public void openUrl(String url) throws IOException {
		connection=(StreamConnection)Connector.open(url);
		// 2 marks this side as the joiner.
		GameLogic.connectedFlag=2;
		GameLogic.mode=4;
		paused=false;
		openSession();
		sendHello();
	}

	/**
	 * Hosts a game: becomes discoverable, offers the service and waits for the joiner on its own
	 * thread, then sends the game (null for a new one, else the saved record) and its hello.
	 * Returns 0 when the service is up.
	 */
	public int sendData(final byte[] data) {
		paused=true;
		try {
			local.setDiscoverable(DiscoveryAgent.GIAC);
			notifier=(StreamConnectionNotifier)Connector.open("btspp://localhost:"+SERVICE_UUID
					+";name="+userName);
		} catch(IOException e) {
			ErrorAlert.show("Bluetooth host: "+e.toString());
			new ErrorAlert(GameLogic.getDisplay(),Strings.get("error"),Strings.get("bt_err"));
			return 1;
		}
		// Kept locally because flush nulls the field; the thread still accepts on the notifier it
		// was started with.
		final StreamConnectionNotifier waiting=notifier;
		new Thread() {
			public void run() {
				try {
					connection=waiting.acceptAndOpen();
					openSession();
					// the game before the hello: message 20 resets the joiner's opponent name
					sendCommand(data);
					sendHello();
				} catch(IOException e) {
					// A null notifier means flush closed it on purpose, so the accept failure is
					// not reported.
					if(notifier!=null) ErrorAlert.show("Bluetooth accept: "+e.toString());
				}
			}
		}.start();
		return 0;
	}

	private void openSession() throws IOException {
		openStreams();
		connectionState=2;
		reader=new Thread(this);
		reader.start();
	}

	/**
	 * Says goodbye and closes everything. A close asked for here (not by the reader after the
	 * peer left) drops the listener, so the reader does not report the lost connection.
	 */
	public void flush() {
		if(Thread.currentThread()!=reader) listener=null;
		connectionState=1;
		// cancelInquiry stops only a device inquiry; a running service search goes on to its end.
		if(searching && agent!=null) {
			agent.cancelInquiry(this);
		}
		closeStreams();
		// Nulled before close so the accept thread sees null when its accept fails.
		StreamConnectionNotifier waiting=notifier;
		notifier=null;
		try {
			if(waiting!=null) waiting.close();
		} catch(IOException e) {}
	}
}
