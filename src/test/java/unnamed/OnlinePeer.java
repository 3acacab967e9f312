package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * The second player of OnlineTest, driven at the protocol level: a socket to the game-server
 * stand-in that sends commands as the client does (Chunk objects) and collects the server's
 * messages, each a command with the chunks that follow it.
 */
public final class OnlinePeer {
	private final Socket socket;
	private final OutputStream out;
	private final Vector messages = new Vector();

	public OnlinePeer(int port) throws IOException {
		socket = new Socket("localhost", port);
		out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		new Thread() {
			public void run() {
				try {
					while (true) {
						// A chunk with id 4 starts a new message, and later chunks join the last
						// one. The server's first chunk must therefore have id 4. Any exception,
						// such as the socket closing, ends the thread quietly.
						Chunk chunk = ChunkReader.readChunk(in);
						synchronized (messages) {
							if (chunk.id == 4) messages.addElement(new Vector());
							((Vector) messages.lastElement()).addElement(chunk);
						}
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/** Sends command with its argument chunks. */
	public void send(int command, Chunk[] args) throws IOException {
		java.io.ByteArrayOutputStream message = new java.io.ByteArrayOutputStream();
		// The command chunk goes first and the whole message is sent in one write.
		message.write(new Chunk(4, command).toBytes());
		for (int i = 0; i < args.length; i++) message.write(args[i].toBytes());
		out.write(message.toByteArray());
		out.flush();
	}

	public void login(int kind, String name, String pass) throws IOException {
		send(kind, new Chunk[] {new Chunk(8, name), new Chunk(9, pass), new Chunk(801, "1.0.0")});
	}

	public void relay(byte[] data) throws IOException {
		send(811, new Chunk[] {new Chunk(802, data)});
	}

	public void notice(String who, int type) throws IOException {
		send(822, new Chunk[] {new Chunk(8, who), new Chunk(800, 1), new Chunk(818, type)});
	}

	/** Waits for the next message of command with at least args chunks after it; takes it and those before. */
	public Chunk[] expect(int command, int args) {
		// Polls every 20 ms for up to 60 s.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			synchronized (messages) {
				for (int i = 0; i < messages.size(); i++) {
					Vector message = (Vector) messages.elementAt(i);
					// Element 0 is the command chunk, so more than args elements means at least
					// args chunks after it.
					if (((Integer) ((Chunk) message.elementAt(0)).value).intValue() == command
							&& message.size() > args) {
						// Earlier messages are dropped with the match, so later calls can't match
						// older traffic.
						for (int j = 0; j <= i; j++) messages.removeElementAt(0);
						Chunk[] chunks = new Chunk[message.size() - 1];
						for (int j = 0; j < chunks.length; j++) chunks[j] = (Chunk) message.elementAt(j + 1);
						return chunks;
					}
				}
			}
			Harness.sleep(20);
		}
		throw new AssertionError("the peer never got command " + command);
	}

	/** The next relayed game data (command 811) whose first byte is type. */
	public byte[] expectData(int type) {
		while (true) {
			// Data of other types is discarded. Each expect still gives up after 60 s.
			byte[] data = (byte[]) expect(811, 1)[0].value;
			if (data[0] == type) return data;
		}
	}

	public void close() throws IOException {
		socket.close();
	}
}
