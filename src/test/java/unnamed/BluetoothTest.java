/*
 * Plays Bluetooth games across two JVMs. startHost puts BlueCove's emulator and its RMI registry
 * in this JVM on a free port and opens the Bluetooth menu once for all tests. Each test then
 * starts BluetoothPeer as a child process pointed at that registry. A reader thread queues the
 * child's stdout in peerLines, and expect matches those lines by prefix against the host's own UI
 * steps. Every test has to end back at the Bluetooth menu with no game running, because @Before
 * waits for exactly that state on the shared menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Bluetooth game: this JVM is the hosting phone and hosts BlueCove's emulated radio; the joining phone is
 * BluetoothPeer in a second JVM on the same radio.
 */
public class BluetoothTest {
	private static MenuScreen menu;
	private Process peer;
	private final LinkedBlockingQueue peerLines = new LinkedBlockingQueue();

	@BeforeClass
	public static void startHost() throws Exception {
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistry", "true");
		// A port of its own, so a radio already running on this machine is not in the way.
		java.net.ServerSocket probe = new java.net.ServerSocket(0);
		System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(probe.getLocalPort()));
		probe.close();
		menu = Harness.startToMenu();
		BluetoothPeer.toBluetoothMenu(menu, "HOST");
	}

	@Before
	public void atBluetoothMenu() {
		BluetoothPeer.waitLong("Bluetooth menu", new Harness.Condition() {
			public boolean holds() {
				// View 4 is where toBluetoothMenu leaves the menu, and running false means the
				// previous game has ended.
				return !GameLogic.running && GameLogic.mainCanvas.current == menu && MenuScreen.currentView == 4;
			}
		});
	}

	@After
	public void stopPeer() {
		// Destroying the joiner keeps a failed test from leaving a second client on the radio for
		// the next one.
		if (peer != null) peer.destroy();
	}

	@Test
	public void hostAndJoinerFindEachOtherPlayToAWinAndChat() throws Exception {
		startGameWithPeer();
		BluetoothPeer.chat("HELLO JOINER");
		// The joiner prints the text it received, which ends with the host's message after a
		// sender prefix.
		assertTrue(expect("CHAT ").endsWith(": HELLO JOINER"));
		BluetoothPeer.waitLong("answer", new Harness.Condition() {
			public boolean holds() {
				return MessageScreens.incForm.size() == 2;
			}
		});
		// With two rows in the inbox, row 0 holds the joiner's reply.
		assertTrue(((StringItem) MessageScreens.incForm.get(0)).getText().trim().endsWith(": HI HOST"));
		// The asserts that follow require 20 hits on ship cells to end the game with a win.
		shoot(20);
		assertEquals(3, ((PromptScreen) GameLogic.mainCanvas.current).dlgType);
		assertEquals(Strings.get("win"), ((PromptScreen) GameLogic.mainCanvas.current).elements.elementAt(0));
		Harness.key(Harness.RIGHT_SOFT);
		expect("MENU");
	}

	@Test
	public void savedGameLoadedByHostReachesJoinerWithBoardsSwapped() throws Exception {
		startGameWithPeer();
		// Three hits before saving, so the saved boards differ from a fresh placement.
		shoot(3);
		BluetoothPeer.softKey(false);
		BluetoothPeer.choose(menu, "save_game");
		Harness.key(Harness.SELECT);
		BluetoothPeer.waitLong("board", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.mainCanvas.current == GameLogic.gameScreen;
			}
		});
		String boards = GameLogic.getState() + " " + BluetoothPeer.board(GameLogic.userField) + " "
				+ BluetoothPeer.board(GameLogic.enemyField);
		finish();
		atBluetoothMenu();
		BluetoothPeer.choose(menu, "load_game");
		Harness.key(Harness.SELECT);
		startPeer();
		// The joiner's line is "SESSION state user enemy nick", so joiner[1] is its state.
		String[] joiner = expect("SESSION ").split(" ");
		String[] host = boards.split(" ");
		assertEquals("4", host[0]);
		assertEquals("8", joiner[1]);
		// Boards are swapped: the joiner's own board is the host's enemy board, and the reverse.
		assertEquals(host[2], joiner[2]);
		assertEquals(host[1], joiner[3]);
		assertEquals("HOST", joiner[4]);
		BluetoothPeer.waitLong("host's turn", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.getState() == 4 && GameLogic.getSubState() == 3;
			}
		});
		assertEquals("JOINER", GameConnection.playerName);
		finish();
	}

	/** Creates a game, starts the joiner, and places on both sides until it is the host's move. */
	private void startGameWithPeer() throws Exception {
		BluetoothPeer.choose(menu, "create_game");
		startPeer();
		assertTrue(expect("SESSION 2 ").endsWith(" HOST"));
		BluetoothPeer.waitLong("joiner's hello", new Harness.Condition() {
			public boolean holds() {
				return GameConnection.state == 3;
			}
		});
		assertEquals("JOINER", GameConnection.playerName);
		BluetoothPeer.softKey(true);
		expect("PLACED 3");
		BluetoothPeer.waitLong("host's turn", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.getState() == 4 && GameLogic.getSubState() == 3;
			}
		});
	}

	/** Taps count ship cells of the joiner's fleet, waiting for each result and the next turn. */
	private static void shoot(int count) {
		for (int y = 0; y < 10 && count > 0; y++) {
			for (int x = 0; x < 10 && count > 0; x++) {
				final int cellX = x, cellY = y;
				// Bits 1 to 3 (mask 0xE) hold the ship length, as BluetoothPeer.board reads them,
				// and zero means water, which is skipped.
				if ((GameLogic.enemyField.grid[y][x] & 0xE) == 0) continue;
				// The 4-pixel offset lands the tap inside the cell rather than on its edge.
				Harness.pointer(GameField.pixelX(x) + 4, GameField.pixelY(y) + 4);
				count--;
				BluetoothPeer.waitLong("shot result", new Harness.Condition() {
					public boolean holds() {
						// && binds tighter than ||, so the wait ends at substate 5, or once the
						// cell's 0x80 hit bit is set and the turn is back at state 4, substate 3.
						return GameLogic.getSubState() == 5 || (GameLogic.enemyField.grid[cellY][cellX] & 0x80) != 0
								&& GameLogic.getState() == 4 && GameLogic.getSubState() == 3;
					}
				});
			}
		}
		Harness.sleep(200);
	}

	/** In-game menu, finish, yes: the joiner sees the host leave and returns to its menu. */
	private void finish() throws Exception {
		BluetoothPeer.softKey(false);
		BluetoothPeer.choose(menu, "finish");
		// The left soft key answers yes to the finish question.
		Harness.key(Harness.LEFT_SOFT);
		expect("MENU");
	}

	private void startPeer() throws Exception {
		// The child runs this JVM's java with the same classpath and reaches the emulator through
		// this JVM's registry port.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
				"-Dbluecove.emu.rmiRegistryPort=" + System.getProperty("bluecove.emu.rmiRegistryPort"),
				"-cp", System.getProperty("java.class.path"), BluetoothPeer.class.getName());
		builder.directory(new File(System.getProperty("user.dir")));
		// stderr is merged, so the reader thread drains both streams and the child's exceptions
		// show in the log.
		builder.redirectErrorStream(true);
		peer = builder.start();
		final BufferedReader output = new BufferedReader(new InputStreamReader(peer.getInputStream()));
		new Thread() {
			public void run() {
				try {
					for (String line; (line = output.readLine()) != null;) {
						System.out.println("peer: " + line);
						peerLines.put(line);
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/** The next line of the joiner that starts with prefix. */
	private String expect(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			// Polling one second at a time keeps the 90-second deadline checked, and lines that do
			// not match the prefix are dropped for good.
			String line = (String) peerLines.poll(1, TimeUnit.SECONDS);
			if (line != null && line.startsWith(prefix)) return line;
		}
		throw new AssertionError("joiner never printed " + prefix);
	}
}
