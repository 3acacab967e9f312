package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * The game-server GameConnection (channel 4): a socket to the server of the net settings, login
 * or registration with a session, the nick check, the lists of waiting, inviting and saved games,
 * and joining a game whose data the server then relays. The server keeps the online games, so a
 * postponed or broken game is resumed from the server (mode 3) rather than from a local slot.
 */
public final class ServerConnection extends GameConnection {
	/** The game being started: 1 created, 2 joined, 3 restored from the server, 4 a rematch. */
	public static int mode;
	/** The list asked for from the online menu: 0 waiting games, 1 invitations, 2 saved games. */
	public static int listMode;
	/** 2 while a game broken by a lost link is being resumed. */
	public static int resumeMode;
	/** What the join form asks for: 1 a game by nick (or any), 2 a saved game by nick. */
	public static int inviteType;

	/**
	 * Loaded once per MIDlet run. Later connections go on counting from bytesTotal instead of
	 * reloading it.
	 */
	private static boolean trafficLoaded;

	private Thread reader;

	public ServerConnection(GameLogic owner) {
		super(owner);
		if(!trafficLoaded) {
			trafficLoaded=true;
			bytesTotal=LoginForm.loadOptionsFlag();
		}
	}

	public int available() {
		// MessageScreen.show tells this channel apart by the value 4.
		return 4;
	}

	/** Opens the socket at url ("socket://host:port") and starts the writer and the reader. */
	public void openUrl(String url) throws IOException {
		connection=(StreamConnection)Connector.open(url);
		try {
			// each chunk is written on its own: send them at once
			((SocketConnection)connection).setSocketOption(SocketConnection.DELAY,0);
		} catch(Exception e) {}
		openStreams();
		// Byte and idle counters restart with each new socket.
		bytesRead=0;
		lastActivityTime=System.currentTimeMillis();
		// Set before the reader starts, so the reader sees the link as open.
		connectionState=2;
		reconnecting=false;
		reader=new Thread(this);
		reader.start();
	}

	/**
	 * Logs in (kind 6) or registers (kind 7) as name with pass, opening the socket first when
	 * none is open. The answer is command 14 (a session, then result 37, or 38/39 for an update)
	 * or error 401. showProgress is set when a form asked, and shows the connecting dialog.
	 */
	public void startConnect(int kind,String url,String name,String pass,boolean showProgress) {
		if(showProgress) showDialog();
		// Upper-cased like every nick sent to the server.
		userName=name.toUpperCase();
		password=pass;
		try {
			// An open socket is reused. Only a closed one is opened here.
			if(connectionState!=2) openUrl(url);
		} catch(Exception e) {
			ErrorAlert.show("ServerConnection.startConnect(): "+e.toString());
			// State 3 is a lost link being mended. It keeps the connection object and only waits
			// out the 5 seconds.
			if(connectionState==3) {
				// a reconnect: the watchdog tries again a little later
				try {
					Thread.sleep(5000L);
				} catch(InterruptedException ie) {}
				reconnecting=false;
				return;
			}
			GameLogic.clearConnection();
			owner.showConnectError();
			return;
		}
		// Enqueued under the queue lock, so a login's chunks stay together in the order kind,
		// name, password, version. A null version is sent as an empty string.
		synchronized(outQueue) {
			outQueue.enqueue(new Chunk(4,kind));
			outQueue.enqueue(new Chunk(8,userName));
			outQueue.enqueue(new Chunk(9,pass));
			outQueue.enqueue(new Chunk(801,GameLogic.version==null?"":GameLogic.version));
			wakeWriter();
		}
	}

	/**
	 * Checks that the server answers before registering: connects at url without logging in,
	 * then asks to go on to the registration form (prompt 22) or back to the login menu (23).
	 */
	public void connect(final String url) {
		// Opening a socket can block, so it runs on its own thread. The prompt is shown from
		// there.
		new Thread() {
			public void run() {
				try {
					if(connectionState!=2) openUrl(url);
					PromptScreen.showPrompt(22,Strings.get("con_ok"));
				} catch(Exception e) {
					ErrorAlert.show("ServerConnection.connect(url): "+e.toString());
					PromptScreen.showPrompt(23,Strings.get("con_fail"));
				}
			}
		}.start();
	}

	/** Asks the server whether name is free (command 46); the answer shows prompt 19. */
	public void checkNick(final String name,final String url) {
		new Thread() {
			public void run() {
				try {
					if(connectionState!=2) openUrl(url);
				} catch(Exception e) {
					ErrorAlert.show("ServerConnection.checkNick(): "+e.toString());
					new ErrorAlert(GameLogic.getDisplay(),Strings.get("error"),Strings.get("con_err"));
					return;
				}
				showDialog();
				synchronized(outQueue) {
					outQueue.enqueue(new Chunk(4,46));
					outQueue.enqueue(new Chunk(8,name.toUpperCase()));
					wakeWriter();
				}
			}
		}.start();
	}

	/** Asks for the games waiting for an opponent under the rules set (answer: data event 26). */
	public static void startHost() {
		synchronized(outQueue) {
			outQueue.enqueue(new Chunk(4,26));
			outQueue.enqueue(new Chunk(812,SettingsStore.getMode()));
			wakeWriter();
		}
	}

	/** Asks for the players whose games invite this one (answer: command 24). */
	public static void startJoin() {
		inviteType=1;
		synchronized(outQueue) {
			outQueue.enqueue(new Chunk(4,24));
			wakeWriter();
		}
	}

	/** Asks for the saved online games (answer: command 23). */
	public static void startRelay() {
		inviteType=2;
		synchronized(outQueue) {
			outQueue.enqueue(new Chunk(4,23));
			wakeWriter();
		}
	}

	/**
	 * Creates a game on the server under the rules set, open to anyone or for the opponent named
	 * in the form; the creator then places the ships (mode 1) while it waits. data is unused: the
	 * server keeps the online games. Returns 0 when asked, 1 without a connection.
	 */
	public int sendData(byte[] data) {
		// Returns before mode is set, so a refused call leaves mode unchanged.
		if(connectionState!=2) return 1;
		mode=1;
		synchronized(outQueue) {
			outQueue.enqueue(new Chunk(4,9));
			outQueue.enqueue(new Chunk(812,SettingsStore.getMode()));
			outQueue.enqueue(new Chunk(8,LoginForm.getOpponent().toUpperCase()));
			wakeWriter();
		}
		return 0;
	}

	/**
	 * Joins the game of the opponent in the form (any waiting game when empty), or, after a lost
	 * link or from the saved games, resumes the game the server kept with that opponent. The
	 * answer is data event 10 (join) or 20 (the saved game), or an error.
	 */
	public int connect() {
		// mode is derived before resumeMode is reset. The reset happens even when there is no
		// connection, so a resume is tried at most once.
		mode=(resumeMode==2 || listMode==2)?3:2;
		resumeMode=0;
		if(connectionState!=2) return 1;
		showDialog();
		synchronized(outQueue) {
			outQueue.enqueue(new Chunk(4,10));
			outQueue.enqueue(new Chunk(8,LoginForm.getOpponent().toUpperCase()));
			outQueue.enqueue(new Chunk(813,mode));
			wakeWriter();
		}
		return 0;
	}

	private void showDialog() {
		GameLogic.clearConnection();
		status=new ConnectDialog(Strings.get("connect"));
		GameLogic.setScreen(status);
		// 40000 ms is 40 seconds.
		status.setTimeout(40000);
	}

	/**
	 * Says goodbye and closes the socket. A lost link being mended (connectionState 3) keeps its
	 * state, so the watchdog goes on reconnecting.
	 */
	public void flush() {
		// State 1 is closed. State 3 is left as it is.
		if(connectionState==2) connectionState=1;
		sessionId=0;
		closeStreams();
		// the old reader must be done before a new link sets connectionState again
		if(reader!=null && reader!=Thread.currentThread()) {
			try {
				// Waits 2 seconds at most, so a stuck reader cannot hold up the caller for long.
				reader.join(2000L);
			} catch(InterruptedException e) {}
		}
		try {
			LoginForm.saveOptions();
		} catch(Exception e) {}
	}
}
