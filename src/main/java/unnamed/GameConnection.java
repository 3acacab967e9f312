/*
 * Abstract client connection for an online game that exchanges Chunk sequences over a stream
 * connection. Outgoing commands are queued on the shared static outQueue, under its lock, as a
 * chunk with id 4 whose value names the command, followed by argument chunks. A writer thread
 * started by openStreams drains that queue to the output stream. Incoming chunks are read and
 * dispatched by processChunks, which run() repeats while connectionState is 2, and each command's
 * arguments are read back in the same fixed order. A watchdog thread moves a silent connection to
 * state 3 and calls reconnect, while subclasses supply connect, openUrl, available, flush and
 * sendData.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;

public abstract class GameConnection implements Layout, ByteChannel, Runnable {
/**
 * Static, so the "online" transition for command 16 is shown only the first time across all
 * instances.
 */
public static boolean firstOnline=true;
public static boolean paused=false;
/**
 * Set by the watchdog just before reconnect(); while it is true, other watchdogs in state 3 only
 * poll. Nothing in this class clears it.
 */
public static boolean reconnecting;
/**
 * Set by disconnect(); the writer exits once it finds the queue empty with this set.
 */
public boolean closing;

public abstract int connect();

public abstract void openUrl(String url) throws IOException;

public abstract int available();

/**
 * Peer state: 1 at start and when the named player goes missing (command 15); 2 or 3 are set by
 * commands 16, 815 and 818.
 */
public static int state;

public static String playerName="";

public GameLogic owner;

/**
 * Every producer enqueues a command's chunks while holding this queue's lock, so the chunks of one
 * command stay contiguous.
 */
public static ChunkQueue outQueue;
public GameLogic listener;
public InputStream input=null;
public OutputStream output=null;
/**
 * Static, so starting a new writer makes any older writer leave its loop, because it no longer
 * equals writerThread.
 */
public static Thread writerThread=null;
public Thread watchdog=null;

/**
 * Counted only when available() returns 4, on both send and receive.
 */
public static int bytesRead;
public static int bytesTotal;
public static long lastActivityTime;

public StreamConnection connection;
/**
 * 1 before login, 2 once command 14 arrives, 3 while a reconnect is pending.
 */
public int connectionState;
public ConnectDialog status;
public static String password;

/**
 * Taken from command 14; sendByte and sendRaw prefix it as chunk 3.
 */
public static long sessionId=0;

public static String userName;



public abstract void flush();

public abstract int sendData(byte[] data);

/**
 * Replaces the static outQueue. A writer that is already running keeps its local reference to the
 * previous queue.
 */
public GameConnection(GameLogic owner){
	this.owner=owner;
	connectionState=1;
	state=1;
	password=null;
	outQueue=new ChunkQueue();
	output=null;
	closing=false;
	listener=owner;
}

/**
 * Needs connection to be set first. The writer thread is started only after both streams are open.
 */
public final void openStreams() throws IOException {
	input=((InputConnection)connection).openInputStream();
	output=((OutputConnection)connection).openOutputStream();
	closing=false;
	writerThread=new Thread() {
		public void run() {
			writeChunks();
		}
	};
	writerThread.start();
}

/**
 * Body of the writer thread: sends outQueue on output in order, flushes whenever the queue runs
 * empty, then waits for wakeWriter(). It ends once the queue is empty after disconnect() set
 * closing, on a write error, or when a newer writer has taken its place.
 */
private void writeChunks() {
	// Local copies let this writer keep using its own queue and stream even if the static fields
	// are replaced.
	Thread self=Thread.currentThread();
	ChunkQueue queue=outQueue;
	OutputStream out=output;
	try {
		while(writerThread==self) {
			Chunk chunk=queue.dequeue();
			if(chunk!=null) {
				byte[] bytes=chunk.toBytes();
				if(bytes==null) {
					ErrorAlert.show("writeChunks(): chunk "+chunk.id+" not encoded");
					continue;
				}
				out.write(bytes);
				// Sent bytes are counted only for available()==4, matching the receive-side
				// counting in readChunk.
				if(available()==4) {
					bytesRead+=bytes.length;
					bytesTotal+=bytes.length;
				}
				continue;
			}
			// Flushing only when the queue runs dry batches consecutive chunks into one flush.
			out.flush();
			synchronized(self) {
				// wakeWriter() notifies under this lock after enqueuing, so no wake is lost
				if(closing && queue.isEmpty()) break;
				// The 10-second timeout makes the loop re-check writerThread even if no wake
				// arrives.
				if(queue.isEmpty()) self.wait(10000L);
			}
		}
	} catch(InterruptedException e) {
	} catch(IOException e) {
		ErrorAlert.show("writeChunks(): "+e.toString());
	}
	System.out.println("writer completed...");
}

/**
 * Does nothing without a writer, and swallows any exception raised while notifying.
 */
public static void wakeWriter(){
	if(writerThread==null) return;
	try {
		synchronized (writerThread) {
			writerThread.notifyAll();
		}
	} catch(Exception e){}
}

/**
 * Returns 15 unless connected, and 0 once queued. If available() is 7, the own userName goes as
 * chunk 301; otherwise the recipient goes as chunk 302.
 */
public final int sendChatMessage(String to,long time,String msg){
	if(connectionState!=2) return 15;
synchronized(outQueue){
	outQueue.enqueue(new Chunk(4,300));
	if(GameLogic.connection.available()==7) outQueue.enqueue(new Chunk(301,userName));
	else outQueue.enqueue(new Chunk(302,to));
	outQueue.enqueue(new Chunk(303,time));
	outQueue.enqueue(new Chunk(304,msg));
	wakeWriter();
}
	return 0;
}

/**
 * Command 16 carries the user name as chunk 8; nothing is sent while userName is null.
 */
public static void sendHello() {
	synchronized(outQueue) {
		if(userName!=null) {
			outQueue.enqueue(new Chunk(4,16));
			outQueue.enqueue(new Chunk(8,userName));
			wakeWriter();
		}
	}
}

/**
 * closing is set inside the lock before the goodbye is queued, so the writer sends it and then
 * exits. join() blocks until that happens, and any exception, such as no writer, is ignored.
 */
public final void disconnect(){
synchronized(outQueue) {
	closing=true;
	if(userName!=null) {
		outQueue.enqueue(new Chunk(4,15));
		outQueue.enqueue(new Chunk(8,userName));
	}
	wakeWriter();
}
	try{
		writerThread.join();
	}catch(Exception e){}
}

/** Says goodbye, waits for the writer, then closes the streams and the connection. */
public final void closeStreams(){
	disconnect();
	try{
		if(input!=null) input.close();
	}catch(IOException e){}
	try{
		if(output!=null) output.close();
	}catch(IOException e){}
	try{
		if(connection!=null) connection.close();
	}catch(IOException e){}
}

/**
 * Prepends byte 20 to the payload, so {7,9} is sent as {20,7,9}, and a null cmd becomes {20}.
 */
public static void sendCommand(byte[] cmd){
	byte[] data=null;
	if(cmd==null) data=new byte[1];
	else{
		data=new byte[cmd.length+1];
		System.arraycopy(cmd,0,data,1,cmd.length);
	}
	data[0]=20;
synchronized(outQueue) {
	outQueue.enqueue(new Chunk(4,18));
	outQueue.enqueue(new Chunk(802,data));
	wakeWriter();
}
}

/**
 * The session chunk comes first, then command 811 with a one-byte payload.
 */
public static void sendByte(byte b) {
synchronized(outQueue) {
	outQueue.enqueue(new Chunk(3,sessionId));
	outQueue.enqueue(new Chunk(4,811));
	outQueue.enqueue(new Chunk(802,new byte[]{b}));
	wakeWriter();
}
}

public static int sendRaw(byte[] data) {
synchronized(outQueue) {
	outQueue.enqueue(new Chunk(3,sessionId));
	outQueue.enqueue(new Chunk(4,811));
	outQueue.enqueue(new Chunk(802,data));
	wakeWriter();
}
	return 0;
}

/**
 * Answer to incoming command 40.
 */
private void sendInfo() {
	String info=describeDevice();
synchronized(outQueue) {
	outQueue.enqueue(new Chunk(4,40));
	outQueue.enqueue(new Chunk(41,info));
	wakeWriter();
}
}

/**
 * A failing or missing platform property is sent as text rather than aborting the message.
 */
public static void sendDeviceInfo() {
	String platform=null;
	try {
		platform=System.getProperty("microedition.platform");
	} catch(Exception e) {
		platform="error obtaining platform: "+e.toString();
	}
	if(platform==null) platform="null";
	synchronized(outQueue) { 
		outQueue.enqueue(new Chunk(4,44));
		outQueue.enqueue(new Chunk(21,"Sony Ericsson"));
		outQueue.enqueue(new Chunk(22,"K300"));
		outQueue.enqueue(new Chunk(45,platform));
		outQueue.enqueue(new Chunk(800,1));
		outQueue.enqueue(new Chunk(801,GameLogic.version));
		wakeWriter();
	}
}

/**
 * Sends the count, then one chunk 8 per name, so the receiver can read exactly that many.
 */
public static void sendList(String[] players) {
synchronized(outQueue) {
	outQueue.enqueue(new Chunk(4,42));
	outQueue.enqueue(new Chunk(43,players.length));
	for(int i=0;i<players.length;i++) {
		outQueue.enqueue(new Chunk(8,players[i]));
	}
	wakeWriter();
}
}

public static void sendReset(){
synchronized(outQueue) {
	outQueue.enqueue(new Chunk(4,821));
	outQueue.enqueue(new Chunk(800,1));
	outQueue.enqueue(new Chunk(34,new byte[]{0}));
	wakeWriter();
}
}

/**
 * sendPing runs inside this lock (Java monitors are reentrant), so the ping is queued right after
 * this command and wakes the writer.
 */
public static void sendNotice(String who,int type){
synchronized(outQueue) {
	outQueue.enqueue(new Chunk(4,822));
	outQueue.enqueue(new Chunk(8,who));
	outQueue.enqueue(new Chunk(800,1));
	outQueue.enqueue(new Chunk(818,type));
	sendPing();
}
}

/**
 * Builds multi-line text from app properties, the platform and the canvas size. When the build
 * flag is set, source stays null and prints as "null". Any exception appends an error note, and
 * the partial text is still returned.
 */
public final String describeDevice() {
	String info="";
	String source=null;
	try {
		String prop;
		if(!owner.isBuildFlagSet())
		source=((MIDlet)owner.midlet).getAppProperty(Crc16Util.shiftText
		("|xs=6E\\y2C\\&#{"));
		info+="Port: Sony Ericsson K300 V."+owner.midlet.
		getAppProperty(Crc16Util.shiftText("|xs=6E\\'6CD:@?"));
		prop=Crc16Util.shiftText(">:4C@65:E:@?]A=2E7@C>");
		info+="\n"+prop+": "+System.getProperty(prop);
		prop=Crc16Util.shiftText("|xs=6E\\y2C\\&#{");
		info+="\n"+prop+": "+source;
		prop=Crc16Util.shiftText("|xs=6E\\y2C\\$:K6");
		info+="\n"+prop+": "+owner.midlet.
								getAppProperty(prop);
		info+="\nScreen Size: "+GameLogic.mainCanvas.
										getWidth()+"x"+
												GameLogic.mainCanvas.
																getHeight();
	} catch(Exception e) {
		info+="\n"+" Error while obtaining midlet info: "+e.toString()+". Answer data may be incomplete";
	}
	return info;
}

/**
 * Queues data as the payload of command 811 without the session chunk that sendRaw adds, and
 * returns 0.
 */
public final int read(byte[] data) {
synchronized(outQueue) {
	outQueue.enqueue(new Chunk(4,811));
	outQueue.enqueue(new Chunk(802,data));
	wakeWriter();
}
	return 0;
}

/**
 * Dispatches on the first byte. Code 14, and code 4 when available() is 4, leave the switch and
 * are sent through sendByte. For example, {14} queues chunk 3, command 811 and payload {14}. Other
 * known codes are handled inline, and unknown codes return 0.
 */
public final int write(byte[] data) {
	byte code;
	switch(data[0]) {
		case 1:
			sendRaw(data);
			return 0;
		case 4:
			if(available()==4) {
				code=4;
				break;
			}
			// report the pause state back to the listener
			byte[] pauseState=new byte[]{paused?(byte)5:(byte)6};
			listener.onDataEvent(pauseState);
			return 0;
		case 7:
			// The result of saving picks the transition text; an uppercased error text is shown on
			// failure.
			boolean saved=SaveSlotList.saveGame();
			Transition.start(saved?Strings.get("saved"):Strings.get("error").toUpperCase(),true);
			owner.goBack();
			return 0;
		case 8:
			byte[] moveList=SaveSlotList.readRecord(-1);
			owner.startSession(moveList);
			sendData(moveList);
			return 0;
		case 9:
			return(sendData(null));
		case 10:
			ConnectDialog.text=Strings.get("connect");
			return connect();
		case 14:
			code=14;
			break;
		case 15:
			synchronized(outQueue) {
				outQueue.enqueue(new Chunk(4,814));
				// Needs at least two bytes, since data[1] becomes the command's argument.
				outQueue.enqueue(new Chunk(814,data[1]));
				wakeWriter();
			}
			return 0;
		case 19:
			synchronized(outQueue) {
				outQueue.enqueue(new Chunk(4,815));
				wakeWriter();
			}
			return 0;
		default:
			return 0;
	}
	sendByte(code);
	return 0;
}

/**
 * Returns null when ChunkReader yields null or after an IOException, which it reports with an
 * alert. processChunks stops reading on null.
 */
private Chunk readChunk(InputStream input) {
	Chunk chunk=null;
	try {
		if(available()==4) {
			chunk=ChunkReader.readChunk(input);
			if(chunk!=null) {
				// payload plus 7 header bytes
				int len=7+chunk.length;
				GameConnection.bytesRead+=len;
				GameConnection.bytesTotal+=len;
				GameConnection.lastActivityTime=System.currentTimeMillis();
			}
		} else {
			chunk=ChunkReader.readChunk(input);
		}
	} catch (IOException e) {
		e.printStackTrace();
		ErrorAlert.show("ERROR readChunk(): "+e.toString());
	}
	return chunk;
}

/**
 * Tells the listener (event 18) before starting the thread.
 */
public final void startWatchdog() {
	listener.onDataEvent(new byte[]{18});
	watchdog=new Thread() {
		public void run() {
			lastActivityTime=System.currentTimeMillis();
			// wait until no traffic has arrived for two minutes
			while(connectionState==2 && (System.currentTimeMillis()-lastActivityTime<120000L)) {
				synchronized(this) {
					try {
						this.wait(20000L);
					} catch(Exception e) {}
				}
			}
			// Moves only a still-connected state to 3, so a state already changed elsewhere is not
			// overwritten.
			if(connectionState==2) {
				connectionState=3;
			}
			// Keeps calling reconnect() until something changes connectionState away from 3.
			while(connectionState==3) {
				if(reconnecting) {
					synchronized(this) {
						try {
							this.wait(200L);
						} catch(Exception e) {}
						continue;
					}
				}
				reconnecting=true;
				ErrorAlert.show("Reconnect!");
				System.out.println("Reconnect!");
				reconnect();
			}
		}
	};
	watchdog.start();
}

public final void processChunks(){
	// Returns at once if the streams were never opened.
	if(input==null) return;
	Chunk chunk=null;
	while((chunk=readChunk(input))!=null){
	switch(chunk.id){
	case 4: // command chunk, its arguments follow as separate chunks
		switch(((Integer)chunk.value).intValue()) {
		case 14:
			connectionState=2;
			// Command 14 carries a session id and a result. Result 37 starts the watchdog, while
			// 38 and 39 carry a URL, clear the connection and show prompts 12 or 13.
			sessionId=((Long)readChunk(input).value).longValue();
			int result=((Integer)readChunk(input).value).intValue();
			switch(result){
			case 37:
				startWatchdog();
				break;
			case 38:
				GameLogic.storeUrl=(String)readChunk(input).value;
				GameLogic.clearConnection();
				PromptScreen.showPrompt(12,null);
				break;
			case 39:
				GameLogic.storeUrl=(String)readChunk(input).value;
				GameLogic.clearConnection();
				PromptScreen.showPrompt(13,null);
				break;
			}
			break;
		case 15:
			String missingUser=((String)readChunk(input).value).toUpperCase();
			// Compared in uppercase, matching how playerName is stored.
			if(missingUser.equals(playerName)) {
				state=1;
				if(listener!=null) listener.onDataEvent(new byte[]{12});
			}
			break;
		case 16:
			playerName=((String)readChunk(input).value).toUpperCase();
			// State 3 when the protocol's available() is 7, otherwise 2.
			state=GameLogic.protocol.available()==7?3:2;
			byte[] data=new byte[]{11};
			if(listener!=null) listener.onDataEvent(data);
			if(firstOnline){
				firstOnline=false;
				Transition.start(playerName+" "+Strings.get("online"),true);
			}
			break;
		case 17:
			data=(byte[])readChunk(input).value;
			listener.onDataEvent(data);
			break;
		case 18:
			data=(byte[])readChunk(input).value;
			listener.onDataEvent(data);
			break;
		case 19:
			chunk=readChunk(input);
			byte[] info=new byte[2]; info[0]=21;
			info[1]=(byte)(((Integer)chunk.value).intValue());
			listener.onDataEvent(info);
			break;
		case 20:
			data=(byte[])readChunk(input).value;
			listener.onDataEvent(data);
			break;
		case 23:
			int size=((Integer)readChunk(input).value).intValue();
			Vector entries=new Vector();
			for(int i=0;i<size;i++){
				String entry=(String)readChunk(input).value;
				// Each entry is a name followed by a boolean, so ("ann", true) becomes "+ann" and
				// ("bob", false) becomes "-bob".
				if(((Boolean)readChunk(input).value).booleanValue()) entry="+"+entry;
				else entry="-"+entry;
				entries.addElement(entry);
			}
			String[] list=toStringArray(entries);
			GameLogic.clearConnection();
			owner.menuScreen.showNameEntryMenu(list);
			owner.showMainMenu();
			break;
		case 24:
			size=((Integer)readChunk(input).value).intValue();
			entries=new Vector();
			for(int i=0;i<size;i++){
				entries.addElement((String)readChunk(input).value);
				// Each invitation entry carries a second chunk that is read and discarded.
				readChunk(input);
			}
			list=toStringArray(entries);
			GameLogic.clearConnection();
			owner.menuScreen.showInvitationList(list);
			owner.showMainMenu();
		break;
		case 40:
			sendInfo();
		break;
		case 42:
			size=((Integer)readChunk(input).value).intValue();
			entries=new Vector();
			for(int i=0;i<size;i++)
				entries.addElement((String)readChunk(input).value);
			list=toStringArray(entries);
			MessageScreen.showList(list);
		break;
		case 46:
			GameLogic.clearConnection();
			boolean nickFree=((Boolean)readChunk(input).value).booleanValue();
			String nickText=Strings.get("nick_free");
			if(!nickFree) nickText=Strings.get("nick_busy");
			PromptScreen.showPrompt(19,nickText);
		break;
		case 300:
			String to=(String)readChunk(input).value;
			String time=TextUtil.formatTime(((Long)readChunk(input).value).longValue());
			String msg=(String)readChunk(input).value;
			listener.onMessage(to,msg,time);
			break;
		case 305:
			String title=(String)readChunk(input).value;
			String message=(String)readChunk(input).value;
			new ErrorAlert(GameLogic.getDisplay(),title,message);
			break;
		case 401:
			int errorCode=((Integer)readChunk(input).value).intValue();
			String errorText=(String)readChunk(input).value;
			// Errors 412 and 413 show no alert but are still forwarded.
			if(errorCode!=412&&errorCode!=413) new ErrorAlert(GameLogic.getDisplay(),Strings.get("error"),errorCode+": "+errorText);
			// Event 17 followed by the code in little-endian order, so 404 (0x194) becomes {17,
			// 0x94, 0x01, 0, 0}.
			data=new byte[5]; data[0]=17;
			data[1]=(byte)(errorCode&0x000000FF);
			data[2]=(byte)((errorCode&0x0000FF00)>>>8);
			data[3]=(byte)((errorCode&0x00FF0000)>>>16);
			data[4]=(byte)((errorCode&0xFF000000)>>>24);
			GameLogic.clearConnection();
			listener.onDataEvent(data);
			break;
		case 811:
			data=(byte[])readChunk(input).value;
			switch(data[0]){
			// A payload starting with 13 is a move; the rest of it goes to onMoveEvent. An empty
			// payload throws, which ends run()'s loop.
			case 13:
				byte[] move=new byte[data.length-1];
				System.arraycopy(data,1,move,0,move.length);
				listener.onMoveEvent(move);
			break;
			default:
				listener.onDataEvent(data);
			break;
			}
			break;
		case 814:
			chunk=readChunk(input);
			byte[] playerRole=new byte[2]; playerRole[0]=15;
			playerRole[1]=((Byte)chunk.value).byteValue();
			listener.onDataEvent(playerRole);
			break;
		case 815:
			readChunk(input);
			// 1 stays 1, and 2 or 3 become 2.
			state=state==1?1:2;
			StatusOverlay.setRightText(GameLogic.getEnemyLabel());
			if(GameLogic.running) {
				Transition.start(playerName+" "+Strings.get("left"),true);
			} else {
				PromptScreen.showPrompt(18,null);
			}
			break;
		case 818:
			playerName=((String)readChunk(input).value).toUpperCase();
			MessageScreen.addContact(playerName,(byte)0);
			state=3;
			StatusOverlay.setRightText(GameLogic.getEnemyLabel());
			Transition.start(playerName+" "+Strings.get("joined"),true);
			break;
		case 821:
			data=(byte[])readChunk(input).value;
			GameLogic.clearConnection();
			owner.showStats(data);
			break;
		case 822:
			String wantedUser=(String)readChunk(input).value;
			int type=((Integer)readChunk(input).value).intValue();
			switch(type){
			case 822:
				// ignore while an invitation prompt is already shown
				Painter current=GameLogic.mainCanvas.current;
				// Skips the alert when an invitation prompt (type 14) is already showing or
				// pendingFlag is set.
				if(current instanceof PromptScreen && ((PromptScreen)current).dlgType==14 ||
					GameLogic.pendingFlag) break;
				SoundManager.vibrate();
				SoundManager.playLongSound();
				PromptScreen.showPrompt(14,wantedUser);
				break;
			case 823:
				PromptScreen.showPrompt(15,wantedUser);
				break;
			case 824:
				if(!GameLogic.running) {
					LoginForm.setOpponent(wantedUser);
					ServerConnection.mode=3;
					ConnectDialog.text=Strings.get("connect");
					GameLogic.connection.connect();
				}
				break;
			}
			break;
		default:
		break;
	}
	break;
	default:
		System.err.println("Unhandled Chunk name!!!");
		break;
	}
}
	// After the stream ends, available()==7 sends event 16 to the listener; otherwise a reconnect
	// is scheduled only if the state is still connected.
	if(available()==7) {
		if(listener!=null) listener.onDataEvent(new byte[]{16});
	} else {
		System.out.println("handleConection(): reconnect()");
		if(connectionState==2) scheduleReconnect();
	}
	System.out.println("while completed...");
}

private static String[] toStringArray(Vector entries) {
	String[] result=new String[entries.size()];
	entries.copyInto(result);
	return result;
}

/**
 * Sets state 3 and wakes the watchdog so it leaves its 20-second wait. A missing watchdog is
 * ignored through the catch.
 */
public final void scheduleReconnect() {
	connectionState=3;
	try {
		synchronized(watchdog) {
			watchdog.notifyAll();
		}
	} catch(Exception e) {}
}

/**
 * Flushes, sets connectTarget 6 and asks the owner to open a new socket.
 */
public final void reconnect() {
	flush();
	GameLogic.connectTarget=6;
	owner.connectSocket();
}

public static void sendPing() {
synchronized(outQueue) {
	outQueue.enqueue(new Chunk(4,13));
	wakeWriter();
}
}

/**
 * Runs on the connection thread. Any exception from a malformed chunk ends the loop with an alert.
 */
public void run(){
	try{
		while(connectionState==2){
			processChunks();
		}
	} catch(Exception e){
		ErrorAlert.show("StreamConnection.run():\n reading chunk: "+e.toString());
		e.printStackTrace();
	}
	System.out.println("run() completed...");
	// Schedules a reconnect only for available()==4 and only if the loop ended while still
	// connected.
	if(available()==4 && connectionState==2) {
		scheduleReconnect();
	}
}

}
