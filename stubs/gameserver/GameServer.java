package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A STAND-IN FOR THE GAME SERVER of the naval-battle MIDlet: the real server can't be had, so
 * this plain Java program plays its part on localhost for tests and local runs. It speaks the
 * client's chunk protocol (unnamed.ChunkReader / unnamed.Chunk: a 2-byte little-endian name,
 * a type byte, a 4-byte little-endian length, then the value; command chunks are named 4 and
 * their arguments follow as further chunks) and keeps its players and games in memory only.
 *
 * <p>It does: registration and login with a session (errors 412 nick taken, 413 login failed,
 * update results 38/39 against the versions set), the nick check (46), the waiting list (26,
 * create 9, join 10), invitations (822 request, 823 declined, 824 accepted), the player lists
 * (23 saved games, 24 invitations, 42 who is online), pairing two players and relaying their
 * game data (811; a shot is also echoed to the shooter, and the server keeps both boards to
 * know the turn and to rebuild a saved game), the peer leaving (815, 15) or coming back (16,
 * 818), give up, rematch, postpone and resuming saved games (data event 20 with the game in the
 * client's save format), online statistics (821), chat (300) and device info (40/44).
 *
 * <p>Start: {@code java gameserver.GameServer PORT} (or {@code -Dgameserver.port=PORT}); port 0
 * picks a free one. It listens on the loopback address only. {@code -Dgameserver.latest=V} and
 * {@code -Dgameserver.minimum=V} make clients older than V get the update result 38 or 39, with
 * {@code -Dgameserver.store=URL}.
 */
public final class GameServer {
	/** -Dgameserver.verbose=true logs each command received. */
	private static final boolean VERBOSE = Boolean.getBoolean("gameserver.verbose");
	// chunk value types
	private static final int BOOL = 1, BYTE = 2, INT = 4, LONG = 5, STRING = 6, BYTES = 7;

	/** A registered player. */
	private static final class Account {
		final String name;
		final String pass;
		int won, lost, gaveUp;
		String device = "";
		Client client;
		final List<Object[]> mail = new ArrayList<Object[]>();

		Account(String name, String pass) {
			this.name = name;
			this.pass = pass;
		}
	}

	/** An online game of two players (index 0 created it), kept until it ends. */
	private static final class Game {
		final int rules;
		final String[] names = new String[2];
		String invitee;
		String reservedFor;
		final Client[] present = new Client[2];
		final boolean[] loaded = new boolean[2];
		int[][] boards = new int[2][];
		int[][] views = new int[2][];
		final int[] sunk = new int[2];
		int first, turn;
		boolean started, finished;

		Game(String creator, int rules, String invitee) {
			names[0] = creator;
			this.rules = rules;
			this.invitee = invitee;
		}

		int index(String name) {
			return name.equals(names[0]) ? 0 : name.equals(names[1]) ? 1 : -1;
		}

		boolean paired() {
			return names[1] != null;
		}
	}

	private final ServerSocket socket;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final List<Game> games = new ArrayList<Game>();
	private final Random random = new Random();
	/** Clients older than this get result 38 (an update is offered); null: none. */
	public volatile String latestVersion = System.getProperty("gameserver.latest");
	/** Clients older than this get result 39 (they must update); null: none. */
	public volatile String minimumVersion = System.getProperty("gameserver.minimum");
	public volatile String storeUrl = System.getProperty("gameserver.store", "http://localhost/store/");

	/** Listens on localhost at port (0: any free port). */
	public GameServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** Accepts clients on a daemon thread; returns at once. */
	public GameServer start() {
		Thread acceptor = new Thread("gameserver-accept") {
			public void run() {
				try {
					while (true) {
						new Client(socket.accept()).start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		Thread keepAlive = new Thread("gameserver-keepalive") {
			public void run() {
				while (!socket.isClosed()) {
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						return;
					}
					synchronized (GameServer.this) {
						for (Account a : accounts.values()) {
							if (a.client != null) a.client.send(cmd(13));
						}
					}
				}
			}
		};
		keepAlive.setDaemon(true);
		keepAlive.start();
		return this;
	}

	public void stop() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("gameserver.port", "0"));
		GameServer server = new GameServer(port).start();
		System.out.println("GameServer (stand-in) listening on localhost:" + server.getPort());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- chunks

	private static byte[] chunk(int name, int type, byte[] value) {
		byte[] b = new byte[7 + value.length];
		b[0] = (byte) name;
		b[1] = (byte) (name >>> 8);
		b[2] = (byte) type;
		int n = value.length;
		b[3] = (byte) n;
		b[4] = (byte) (n >>> 8);
		b[5] = (byte) (n >>> 16);
		b[6] = (byte) (n >>> 24);
		System.arraycopy(value, 0, b, 7, n);
		return b;
	}

	private static byte[] intChunk(int name, int v) {
		return chunk(name, INT, new byte[] {(byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24)});
	}

	private static byte[] longChunk(int name, long v) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) b[i] = (byte) (v >>> (8 * i));
		return chunk(name, LONG, b);
	}

	private static byte[] strChunk(int name, String s) {
		return chunk(name, STRING, s.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] boolChunk(int name, boolean v) {
		return chunk(name, BOOL, new byte[] {(byte) (v ? 1 : 0)});
	}

	private static byte[] bytesChunk(int name, byte[] v) {
		return chunk(name, BYTES, v);
	}

	private static byte[] cmd(int command) {
		return intChunk(4, command);
	}

	/** One chunk as read: its name and value (Boolean, Byte, Short, Integer, Long, String, byte[]). */
	private static final class Chunk {
		final int name;
		final Object value;

		Chunk(int name, Object value) {
			this.name = name;
			this.value = value;
		}

		int i() {
			return value instanceof Number ? ((Number) value).intValue() : 0;
		}

		String s() {
			return value instanceof String ? (String) value : "";
		}

		byte[] b() {
			return value instanceof byte[] ? (byte[]) value : new byte[0];
		}
	}

	private static void readFully(InputStream in, byte[] b) throws IOException {
		int off = 0;
		while (off < b.length) {
			int n = in.read(b, off, b.length - off);
			if (n < 0) throw new EOFException();
			off += n;
		}
	}

	private static Chunk readChunk(InputStream in) throws IOException {
		byte[] h = new byte[7];
		readFully(in, h);
		int name = (h[0] & 0xFF) | (h[1] & 0xFF) << 8;
		int type = h[2] & 0xFF;
		int len = (h[3] & 0xFF) | (h[4] & 0xFF) << 8 | (h[5] & 0xFF) << 16 | (h[6] & 0xFF) << 24;
		if (len < 0 || len > 524288) throw new IOException("bad chunk length " + len);
		byte[] d = new byte[len];
		readFully(in, d);
		long v = 0;
		for (int i = len - 1; i >= 0 && type >= 3 && type <= 5; i--) v = v << 8 | (d[i] & 0xFF);
		switch (type) {
			case BOOL: return new Chunk(name, Boolean.valueOf(len > 0 && d[0] == 1));
			case BYTE: return new Chunk(name, Byte.valueOf(len > 0 ? d[0] : 0));
			case 3: return new Chunk(name, Short.valueOf((short) v));
			case INT: return new Chunk(name, Integer.valueOf((int) v));
			case LONG: return new Chunk(name, Long.valueOf(v));
			case STRING: return new Chunk(name, new String(d, StandardCharsets.UTF_8));
			case BYTES: return new Chunk(name, d);
			default: throw new IOException("bad chunk type " + type);
		}
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** A client's data event: command 20 carrying bytes for its onDataEvent. */
	private static byte[] event(byte[] data) {
		return join(cmd(20), bytesChunk(802, data));
	}

	private static byte[] relay(byte[] data) {
		return join(cmd(811), bytesChunk(802, data));
	}

	private static byte[] named(int command, String name) {
		return join(cmd(command), strChunk(8, name));
	}

	private static byte[] error(int code, String text) {
		return join(cmd(401), intChunk(800, code), strChunk(6, text));
	}

	// ---------------------------------------------------------------- a connected client

	private final class Client extends Thread {
		private final Socket s;
		private final OutputStream out;
		private InputStream in;
		Account account;
		Game game;
		long session;
		Long sessionSeen;

		Client(Socket s) throws IOException {
			super("gameserver-client");
			setDaemon(true);
			this.s = s;
			out = s.getOutputStream();
			in = s.getInputStream();
		}

		void send(byte[] data) {
			synchronized (out) {
				try {
					out.write(data);
					out.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			try {
				s.close();
			} catch (IOException e) {
				// gone already
			}
		}

		Chunk arg() throws IOException {
			return readChunk(in);
		}

		public void run() {
			try {
				while (true) {
					Chunk c = readChunk(in);
					if (c.name == 3) {
						sessionSeen = (Long) c.value;
						continue;
					}
					if (c.name != 4) {
						System.out.println("GameServer: stray chunk " + c.name);
						continue;
					}
					if (VERBOSE) System.out.println("GameServer: " + (account == null ? "?" : account.name) + " sent " + c.i());
					command(this, c.i());
					sessionSeen = null;
				}
			} catch (IOException e) {
				// the link is gone
			} finally {
				close();
				gone(this);
			}
		}
	}

	// ---------------------------------------------------------------- commands

	private void command(Client c, int command) throws IOException {
		switch (command) {
			case 6:
			case 7: {
				String name = c.arg().s().toUpperCase();
				String pass = c.arg().s();
				String version = c.arg().s();
				login(c, command == 7, name, pass, version);
				return;
			}
			case 46: {
				String name = c.arg().s().toUpperCase();
				boolean free;
				synchronized (this) {
					free = !accounts.containsKey(name);
				}
				c.send(join(cmd(46), boolChunk(1, free)));
				return;
			}
			case 13:
				return;
			case 15:
			case 16:
			case 40:
				// goodbye (the socket closes next), a Bluetooth hello, the device description
				String text = c.arg().s();
				if (command == 40 && c.account != null) c.account.device = text;
				return;
			case 18:
				c.arg();
				return;
			case 44: {
				StringBuilder info = new StringBuilder();
				for (int i = 0; i < 5; i++) info.append(c.arg().value).append(i < 4 ? "; " : "");
				if (c.account != null) c.account.device = info.toString();
				return;
			}
			case 814:
				c.arg();
				return;
			default:
				break;
		}
		// the rest needs a login; the arguments are read first
		List<Chunk> args = new ArrayList<Chunk>();
		int count;
		switch (command) {
			case 9: count = 2; break;
			case 10: count = 2; break;
			case 26: count = 1; break;
			case 811: count = 1; break;
			case 821: count = 2; break;
			case 822: count = 3; break;
			case 300: count = 3; break;
			case 42: count = 1; break;
			case 23: case 24: case 815: count = 0; break;
			default:
				System.out.println("GameServer: unknown command " + command);
				return;
		}
		for (int i = 0; i < count; i++) args.add(c.arg());
		if (command == 42) {
			int n = args.get(0).i();
			for (int i = 0; i < n; i++) args.add(c.arg());
		}
		synchronized (this) {
			if (c.account == null || c.account.client != c) {
				c.send(error(427, "Not logged in"));
				return;
			}
			if (c.sessionSeen != null && c.sessionSeen.longValue() != c.session) {
				c.send(error(414, "Session expired"));
				return;
			}
			switch (command) {
				case 9: create(c, args.get(0).i(), args.get(1).s().toUpperCase()); break;
				case 10: joinGame(c, args.get(0).s().toUpperCase(), args.get(1).i()); break;
				case 26: waitingList(c, args.get(0).i()); break;
				case 24: invitations(c); break;
				case 23: savedGames(c); break;
				case 811: gameData(c, args.get(0).b()); break;
				case 815: leave(c, true); break;
				case 821: c.send(join(cmd(821), bytesChunk(802, statistics(c.account)))); break;
				case 822: notice(c, args.get(0).s().toUpperCase(), args.get(2).i()); break;
				case 300: chat(c, args.get(0).s().toUpperCase(), ((Number) args.get(1).value).longValue(), args.get(2).s()); break;
				case 42: online(c, args.subList(1, args.size())); break;
				default: break;
			}
		}
	}

	private synchronized void login(Client c, boolean register, String name, String pass, String version) {
		Account a = accounts.get(name);
		if (register) {
			if (a != null) {
				c.send(error(412, "User exists"));
				return;
			}
			if (!name.matches("[A-Z0-9]{1,8}") || pass.length() == 0) {
				c.send(error(413, "Registration refused"));
				return;
			}
			a = new Account(name, pass);
			accounts.put(name, a);
		} else if (a == null || !a.pass.equals(pass)) {
			c.send(error(413, "Login failed"));
			return;
		}
		if (a.client != null && a.client != c) {
			Client old = a.client;
			a.client = null;
			leave(old, false);
			old.close();
		}
		a.client = c;
		c.account = a;
		c.session = random.nextLong() | 1L;
		int result = 37;
		if (older(version, minimumVersion)) {
			result = 39;
		} else if (older(version, latestVersion)) {
			result = 38;
		}
		byte[] answer = join(cmd(14), longChunk(3, c.session), intChunk(800, result));
		if (result != 37) answer = join(answer, strChunk(801, storeUrl));
		c.send(answer);
		if (register) c.send(cmd(40));
		for (Object[] m : a.mail) c.send(chatChunks((String) m[0], (Long) m[1], (String) m[2]));
		a.mail.clear();
	}

	/** Compares dotted versions: is v older than limit? */
	private static boolean older(String v, String limit) {
		if (limit == null || limit.length() == 0) return false;
		String[] a = v.split("\\."), b = limit.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
			if (x != y) return x < y;
		}
		return false;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private boolean online(String name) {
		Account a = accounts.get(name);
		return a != null && a.client != null;
	}

	private String rating(String name) {
		Account a = accounts.get(name);
		return name + " " + (a == null ? "0:0" : a.won + ":" + a.lost);
	}

	/** A game created and not yet joined, open to joiner. */
	private boolean openTo(Game g, String joiner) {
		return !g.paired() && !g.finished && online(g.names[0]) && !g.names[0].equals(joiner)
				&& (g.reservedFor == null || g.reservedFor.equals(joiner));
	}

	private void create(Client c, int rules, String invitee) {
		leave(c, true);
		Game g = new Game(c.account.name, rules, invitee);
		g.present[0] = c;
		g.loaded[0] = true;
		games.add(g);
		c.game = g;
	}

	private void waitingList(Client c, int rules) {
		List<String> list = new ArrayList<String>();
		for (Game g : games) {
			if (openTo(g, c.account.name) && g.rules == rules && g.invitee.length() == 0 && g.reservedFor == null) {
				list.add(rating(g.names[0]));
			}
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeByte(26);
			data.writeInt(list.size());
			for (String s : list) writeString(data, s);
			c.send(event(bytes.toByteArray()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void invitations(Client c) {
		List<Game> list = new ArrayList<Game>();
		for (Game g : games) {
			if (openTo(g, c.account.name) && g.invitee.equals(c.account.name)) list.add(g);
		}
		byte[] answer = join(cmd(24), intChunk(43, list.size()));
		for (Game g : list) answer = join(answer, strChunk(8, g.names[0]), intChunk(812, g.rules));
		c.send(answer);
	}

	private void savedGames(Client c) {
		List<String> list = new ArrayList<String>();
		for (Game g : games) {
			int i = g.index(c.account.name);
			if (i >= 0 && g.started && !g.finished && g.present[i] == null) list.add(g.names[1 - i]);
		}
		byte[] answer = join(cmd(23), intChunk(43, list.size()));
		for (String name : list) answer = join(answer, strChunk(8, name), boolChunk(1, online(name)));
		c.send(answer);
	}

	/** Joins opponent's waiting game (any when empty), or (kind 3) resumes the game with them. */
	private void joinGame(Client c, String opponent, int kind) {
		String me = c.account.name;
		if (kind == 3) {
			for (Game g : games) {
				int i = g.index(me);
				if (i >= 0 && g.started && !g.finished && g.names[1 - i].equals(opponent)) {
					leave(c, true);
					resume(c, g, i);
					return;
				}
			}
			c.send(error(421, "No saved game with " + opponent));
			return;
		}
		Game found = null;
		for (Game g : games) {
			if (openTo(g, me) && (opponent.length() == 0 ? g.invitee.length() == 0 && g.reservedFor == null
					: g.names[0].equals(opponent))
					&& (g.invitee.length() == 0 || g.invitee.equals(me) || me.equals(g.reservedFor))) {
				found = g;
				break;
			}
		}
		if (found == null) {
			c.send(error(421, "No game to join"));
			return;
		}
		leave(c, true);
		Game g = found;
		g.names[1] = me;
		g.present[1] = c;
		g.loaded[1] = true;
		c.game = g;
		c.send(event(new byte[] {10, (byte) g.rules}));
		c.send(named(16, g.names[0]));
		c.send(named(818, g.names[0]));
		Client creator = g.present[0];
		creator.send(named(16, me));
		creator.send(named(818, me));
		if (g.boards[0] != null) c.send(relay(board(1, g.boards[0])));
	}

	private void resume(Client c, Game g, int i) {
		g.present[i] = c;
		c.game = g;
		Client other = g.present[1 - i];
		if (other == null) return;
		if (!g.loaded[1 - i]) {
			g.loaded[1 - i] = true;
			other.send(event(dump(g, 1 - i)));
		}
		other.send(named(16, g.names[i]));
		other.send(named(818, g.names[i]));
		g.loaded[i] = true;
		c.send(event(dump(g, i)));
		c.send(named(16, g.names[1 - i]));
		c.send(named(818, g.names[1 - i]));
	}

	/** The player leaves its game: the peer hears of it; a game not under way is dropped. */
	private void leave(Client c, boolean tellPeer) {
		Game g = c.game;
		if (g == null) return;
		c.game = null;
		int i = g.index(c.account.name);
		if (i < 0 || g.present[i] != c) return;
		g.present[i] = null;
		g.loaded[i] = false;
		Client other = g.present[1 - i];
		if (tellPeer && other != null && g.paired()) other.send(named(815, c.account.name));
		if (!g.paired() || !g.started || g.finished) {
			if (other == null || !g.paired()) games.remove(g);
		}
	}

	private synchronized void gone(Client c) {
		Account a = c.account;
		if (a == null || a.client != c) return;
		Game g = c.game;
		if (g != null) {
			int i = g.index(a.name);
			Client other = g.present[1 - i];
			if (other != null) other.send(named(15, a.name));
			c.game = null;
			g.present[i] = null;
			g.loaded[i] = false;
			if (!g.paired() || !g.started || g.finished) {
				if (other == null || !g.paired()) games.remove(g);
			}
		}
		a.client = null;
	}

	private void notice(Client c, String who, int type) {
		Account to = accounts.get(who);
		String me = c.account.name;
		if (to == null || to.client == null) {
			c.send(error(422, who + " is not online"));
			return;
		}
		switch (type) {
			case 822: {
				Game g = to.client.game;
				if (g == null || !openTo(g, me)) {
					c.send(error(421, "No game to join"));
					return;
				}
				to.client.send(join(cmd(822), strChunk(8, rating(me)), intChunk(818, 822)));
				return;
			}
			case 824: {
				Game g = c.game;
				if (g != null && !g.paired()) g.reservedFor = who;
				to.client.send(join(cmd(822), strChunk(8, me), intChunk(818, 824)));
				return;
			}
			default:
				to.client.send(join(cmd(822), strChunk(8, me), intChunk(818, type)));
		}
	}

	private void chat(Client c, String to, long time, String text) {
		Account a = accounts.get(to);
		if (a == null) {
			c.send(error(419, "No player " + to));
			return;
		}
		if (a.client != null) {
			a.client.send(chatChunks(c.account.name, time, text));
		} else {
			a.mail.add(new Object[] {c.account.name, Long.valueOf(time), text});
		}
	}

	private static byte[] chatChunks(String from, long time, String text) {
		return join(cmd(300), strChunk(301, from), longChunk(303, time), strChunk(304, text));
	}

	private void online(Client c, List<Chunk> names) {
		List<String> on = new ArrayList<String>();
		for (Chunk n : names) {
			if (online(n.s().toUpperCase())) on.add(n.s());
		}
		byte[] answer = join(cmd(42), intChunk(43, on.size()));
		for (String s : on) answer = join(answer, strChunk(8, s));
		c.send(answer);
	}

	/** Rows of the online statistics: an int count, then label and value strings. */
	private byte[] statistics(Account a) {
		int players = 0;
		for (Account x : accounts.values()) {
			if (x.client != null) players++;
		}
		String[] rows = {"GAMES", "" + (a.won + a.lost), "WON", "" + a.won, "LOST", "" + a.lost,
				"GAVE UP", "" + a.gaveUp, "ONLINE", "" + players};
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeInt(rows.length / 2);
			for (String s : rows) writeString(data, s);
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void writeString(DataOutputStream data, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		data.writeInt(b.length);
		data.write(b);
	}

	// ---------------------------------------------------------------- the game

	private void gameData(Client c, byte[] data) {
		Game g = c.game;
		if (g == null || data.length == 0) return;
		int i = g.index(c.account.name);
		Client other = g.present[1 - i];
		if (VERBOSE) System.out.println("GameServer: data " + data[0] + (data.length > 2 ? " " + data[1] + "," + data[2] : "") + " turn " + g.turn + " from " + i);
		switch (data[0]) {
			case 1: // the fleet: 100 cells of 4 bytes
				if (data.length < 401) return;
				g.boards[i] = new int[100];
				for (int k = 0; k < 100; k++) {
					int o = 1 + 4 * k;
					g.boards[i][k] = (data[o] & 0xFF) | (data[o + 1] & 0xFF) << 8 | (data[o + 2] & 0xFF) << 16 | (data[o + 3] & 0xFF) << 24;
				}
				g.views[i] = g.boards[i].clone();
				if (other != null) other.send(relay(data));
				return;
			case 4: // ready after both fleets: the turn is given
				if (!g.started && g.boards[0] != null && g.boards[1] != null && g.present[0] != null && g.present[1] != null) {
					g.started = true;
					g.turn = g.first;
					g.present[g.first].send(relay(new byte[] {5}));
					g.present[1 - g.first].send(relay(new byte[] {6}));
				}
				return;
			case 13: { // a shot at x, y: both sides apply it
				if (!g.started || g.finished || g.turn != i || data.length < 3 || other == null) return;
				int x = data[1], y = data[2];
				if (x < 0 || x > 9 || y < 0 || y > 9 || (g.views[1 - i][y * 10 + x] & 0x80) != 0) return;
				int result = applyShot(g.views[1 - i], x, y);
				if (result == 0) g.turn = 1 - i;
				if (result == 2 && ++g.sunk[1 - i] == 10) finish(g, i, false);
				byte[] move = new byte[] {13, (byte) x, (byte) y};
				other.send(relay(move));
				c.send(relay(move));
				return;
			}
			case 14: // the loser shows the winner its fleet
				if (other != null) {
					byte[] fleet = new byte[401];
					fleet[0] = 14;
					for (int k = 0; k < 100; k++) {
						int v = g.views[i] == null ? 0 : g.views[i][k];
						for (int b = 0; b < 4; b++) fleet[1 + 4 * k + b] = (byte) (v >>> (8 * b));
					}
					other.send(relay(fleet));
				}
				return;
			case 22: // gave up
				if (g.started && !g.finished) finish(g, 1 - i, true);
				if (other != null) other.send(relay(data));
				return;
			case 36: // a rematch: a new round for both
				if (!g.finished || other == null) return;
				g.finished = false;
				g.started = false;
				g.boards = new int[2][];
				g.views = new int[2][];
				g.sunk[0] = g.sunk[1] = 0;
				g.first = 1 - g.first;
				c.send(relay(data));
				other.send(relay(data));
				return;
			default:
				if (other != null) other.send(relay(data));
		}
	}

	private void finish(Game g, int winner, boolean gaveUp) {
		g.finished = true;
		Account w = accounts.get(g.names[winner]), l = accounts.get(g.names[1 - winner]);
		w.won++;
		l.lost++;
		if (gaveUp) l.gaveUp++;
	}

	/** GameField.applyShot on a board of 100 cells: 0 a miss, 1 a hit, 2 a ship sunk. */
	static int applyShot(int[] grid, int col, int row) {
		int cell = grid[row * 10 + col];
		int len = (cell >> 1) & 7;
		// hit, animation kind 2 (miss) or 3 (hit) from frame 0, and visited for a hit
		cell = (cell | 0x80) & ~0x3E00 | (len == 0 ? 2 : 3) << 9;
		grid[row * 10 + col] = len == 0 ? cell : cell | 0x100;
		if (len == 0) return 0;
		// walk to the first segment: state 0 starts a horizontal ship, 5 a vertical one
		boolean horizontal = state(grid, col, row) <= 2;
		if (len > 1 && horizontal) {
			while (state(grid, col, row) != 0 && col > 0) col--;
		} else if (len > 1) {
			for (int n = 0; state(grid, col, row) != 5 && row > 0 && n < len - 1; n++) row--;
		}
		for (int k = 0; k < len; k++) {
			int c = horizontal ? col + k : col, r = horizontal ? row : row + k;
			if (c < 10 && r < 10 && (grid[r * 10 + c] & 0x80) == 0) return 1;
		}
		// sunk: shown (bit 0 cleared) and flagged
		for (int k = 0; k < len; k++) {
			int c = horizontal ? col + k : col, r = horizontal ? row : row + k;
			if (c < 10 && r < 10) grid[r * 10 + c] = (grid[r * 10 + c] & ~1) | 0x8000;
		}
		return 2;
	}

	private static int state(int[] grid, int col, int row) {
		return (grid[row * 10 + col] & 0x70) >> 4;
	}

	/** The game as player i resumes it: SaveSlotList's record (loadGame reads it in mode 4). */
	private byte[] dump(Game g, int i) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeByte(20);
			writeString(data, "ONLINE");
			writeString(data, g.names[i]);
			writeString(data, g.names[1 - i]);
			data.writeByte(g.rules);
			data.writeByte(-1);
			data.writeByte(g.turn == i ? 4 : 8);
			data.writeByte(g.turn == i ? 3 : 0);
			writeBoard(data, g.views[i]);
			// the enemy fleet stays hidden (bit 0) but for the ships sunk
			int[] enemy = g.views[1 - i].clone();
			for (int k = 0; k < 100; k++) {
				if ((enemy[k] & 0x8000) == 0) enemy[k] |= 1;
			}
			writeBoard(data, enemy);
			data.writeByte(0xFF);
			data.writeByte(0xFF);
			data.writeByte((10 - g.sunk[i]) | (10 - g.sunk[1 - i]) << 4);
			data.writeBoolean(true);
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void writeBoard(DataOutputStream data, int[] cells) throws IOException {
		data.writeInt(401);
		data.writeByte(1);
		for (int k = 0; k < 100; k++) {
			int v = cells[k];
			for (int b = 0; b < 4; b++) data.writeByte(v >>> (8 * b));
		}
	}

	private static byte[] board(int head, int[] cells) {
		byte[] b = new byte[401];
		b[0] = (byte) head;
		for (int k = 0; k < 100; k++) {
			for (int j = 0; j < 4; j++) b[1 + 4 * k + j] = (byte) (cells[k] >>> (8 * j));
		}
		return b;
	}
}
