/*
 * Plays online games between the MIDlet (ALICE) and a protocol-level OnlinePeer (BOB) through a
 * GameServer on a free port. Each test starts and ends at the multi-game menu, view 5. Setup
 * points the login form at the server. The tests then register ALICE, refuse a wrong password,
 * play a classic game to a win, decline an invitation, give up, clear the traffic counter, read
 * the statistics built up by the earlier tests and lose a game. LoginForm commands are read by
 * reflection and fired, prompts are found by their dlgType, and every wait goes through
 * BluetoothPeer.waitLong.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gameserver.GameServer;

/**
 * The MIDlet (ALICE) plays online through the game-server stand-in on a free local port;
 * the second player (BOB) is an OnlinePeer. The tests run in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	private static GameServer server;
	private static MenuScreen menu;
	private static OnlinePeer bob;

	@BeforeClass
	public static void startServerAndSetIt() throws Exception {
		server = new GameServer(0).start();
		menu = Harness.startToMenu();
		BluetoothPeer.choose(menu, "game");
		BluetoothPeer.choose(menu, "mult_game");
		BluetoothPeer.choose(menu, "settings");
		waitDisplay(LoginForm.class);
		LoginForm.serverField.setString("localhost");
		LoginForm.portField.setString("" + server.getPort());
		// OK stores the server address and port and returns to the multi-game menu.
		fire(GameLogic.getDisplay().getCurrent(), "okCommand");
		atMenu();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (bob != null) bob.close();
		server.stop();
	}

	@Test
	public void a_registerWithNickCheckThenLogIn() throws Exception {
		BluetoothPeer.choose(menu, "new");
		BluetoothPeer.choose(menu, "classic");
		// Starting a classic game shows prompt 20, and its left soft key leads to a menu with the
		// register row; prompts 21 and 22 are passed with the right soft key before the login form
		// opens.
		prompt(20, Harness.LEFT_SOFT);
		BluetoothPeer.choose(menu, "register");
		prompt(21, Harness.RIGHT_SOFT);
		prompt(22, Harness.RIGHT_SOFT);
		waitDisplay(LoginForm.class);
		LoginForm form = (LoginForm) GameLogic.getDisplay().getCurrent();
		LoginForm.nameField.setString("alice");
		// checkNickCommand must lead to prompt 19 carrying the nick_free text, after which the
		// form returns.
		fire(form, "checkNickCommand");
		assertEquals(Strings.get("nick_free"), prompt(19, Harness.RIGHT_SOFT));
		waitDisplay(LoginForm.class);
		LoginForm.passField.setString("SEA123");
		fire(form, "okCommand");
		// registered and logged in: the waiting list is empty, so a game is created
		waitFor("created game", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.running && ServerConnection.mode == 1 && GameLogic.mainCanvas.current == GameLogic.gameScreen;
			}
		});
		// The name typed in lower case comes back as ALICE.
		assertEquals("ALICE", GameConnection.userName);
		// Postponing from the in-game menu and confirming prompt 2 ends the game and returns to
		// the multi-game menu.
		inGameMenu("postpone");
		prompt(2, Harness.LEFT_SOFT);
		atMenu();
		// a new connection logs in with the stored account
		GameLogic.connection.flush();
		// After flush, the statistics request must log in again with the stored account; one
		// online game counted and a non-zero session id show that the login succeeded.
		assertEquals("ROWS", "GAMES|0 WON|0 LOST|0 GAVE UP|0 ONLINE|1", statistics());
		assertTrue(GameConnection.sessionId != 0);
	}

	@Test
	public void b_wrongPasswordRefused() throws Exception {
		OnlinePeer peer = new OnlinePeer(server.getPort());
		// A peer logging in with the wrong password gets command 401, whose first chunk is the
		// code 413.
		peer.login(6, "ALICE", "WRONG1");
		assertEquals(new Integer(413), peer.expect(401, 2)[0].value);
		peer.close();
		// With the same wrong password saved in the MIDlet, asking for statistics must end at
		// prompt 20 instead of showing them.
		GameLogic.connection.flush();
		LoginForm.passField.setString("WRONG1");
		LoginForm.saveAccount();
		BluetoothPeer.choose(menu, "stat");
		prompt(20, Harness.RIGHT_SOFT);
		// the error alert shown over it is dismissed
		GameLogic.getDisplay().setCurrent(GameLogic.mainCanvas);
		// The right password is stored back so that later connections can log in.
		LoginForm.passField.setString("SEA123");
		LoginForm.saveAccount();
		atMenu();
	}

	@Test
	public void c_classicGameCreatedJoinedAndPlayedToAWin() throws Exception {
		// BOB logs in here and stays connected for all later tests; stop closes him.
		bob = new OnlinePeer(server.getPort());
		bob.login(7, "BOB", "NAVY42");
		bob.expect(14, 2);
		BluetoothPeer.choose(menu, "new");
		BluetoothPeer.choose(menu, "classic");
		waitFor("created game", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.running && ServerConnection.mode == 1;
			}
		});
		DataInputStream list;
		// BOB asks for the waiting list (command 26) until the count after the leading type byte
		// 26 is non-zero; the first entry must read ALICE 0:0.
		do {
			// the game reaches the server a little after the screen
			bob.send(26, new Chunk[] {new Chunk(812, 0)});
			list = new DataInputStream(new ByteArrayInputStream((byte[]) bob.expect(20, 1)[0].value));
			assertEquals(26, list.readByte());
		} while (list.readInt() == 0);
		assertEquals("ALICE 0:0", TextUtil.readString(list));
		// BOB's notice 822 shows ALICE prompt 14; accepting it with the left soft key makes BOB
		// receive 822 with ALICE's name and 824.
		bob.notice("ALICE", 822);
		prompt(14, Harness.LEFT_SOFT);
		Chunk[] answer = bob.expect(822, 2);
		assertEquals("ALICE", answer[0].value);
		assertEquals(new Integer(824), answer[1].value);
		// BOB then sends command 10 naming ALICE and waits for data that begins with byte 10.
		bob.send(10, new Chunk[] {new Chunk(8, "ALICE"), new Chunk(813, 2)});
		assertEquals(10, ((byte[]) bob.expect(20, 1)[0].value)[0]);
		// With turn 5 ALICE shoots first, in state 4, so shoot can hit every marked cell of BOB's
		// copy of the fleet; the win prompt 3 and command 815 at BOB follow.
		place(5);
		shoot();
		assertEquals(Strings.get("win") + "\n\n" + Strings.get("more_game"), prompt(3, Harness.RIGHT_SOFT));
		bob.expect(815, 1);
		atMenu();
	}

	@Test
	public void d_invitationDeclined() throws Exception {
		// BOB opens his own waiting game (command 9) and sends 23, answered with 23, before ALICE
		// looks at the list.
		bob.send(9, new Chunk[] {new Chunk(812, 0), new Chunk(8, "")});
		bob.send(23, new Chunk[0]);
		bob.expect(23, 1);
		toWaitingList();
		// Notice 823 refuses ALICE's request: prompt 15 names BOB with join_decl, and the waiting
		// list returns.
		bob.notice("ALICE", 823);
		assertEquals("BOB " + Strings.get("join_decl"), prompt(15, Harness.RIGHT_SOFT));
		waitFor("waiting list again", new Harness.Condition() {
			public boolean holds() {
				return MenuScreen.currentView == 11 && GameLogic.mainCanvas.current == menu;
			}
		});
		Harness.key(Harness.RIGHT_SOFT);
		atMenu();
	}

	@Test
	public void e_giveUp() throws Exception {
		toWaitingList();
		// Notice 824 accepts, so ALICE joins BOB's game and BOB receives 818 with ALICE's name.
		bob.notice("ALICE", 824);
		waitFor("joined game", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.running && GameLogic.mainCanvas.current == GameLogic.gameScreen;
			}
		});
		assertEquals("ALICE", bob.expect(818, 1)[0].value);
		// Turn 6 gives BOB the first move, so ALICE waits in state 8 and then gives up from the
		// act submenu.
		place(6);
		inGameMenu("act");
		BluetoothPeer.choose(menu, "give_up");
		prompt(4, Harness.LEFT_SOFT);
		// Confirming prompt 4 relays data of type 22 to BOB, and ALICE then sees the lose text.
		bob.expectData(22);
		assertEquals(Strings.get("loose") + "\n\n" + Strings.get("more_game"), prompt(3, Harness.RIGHT_SOFT));
		atMenu();
	}

	@Test
	public void f_trafficCounterCountsAndClears() throws Exception {
		// bytesRead counts this session and bytesTotal at least as much; the first traffic row
		// must contain the session figure with a space on each side.
		final int session = GameConnection.bytesRead;
		assertTrue(session > 1000 && GameConnection.bytesTotal >= session);
		BluetoothPeer.choose(menu, "traffic");
		ScrollableList traffic = GameLogic.instance.trafficScreen;
		assertTrue(((String) traffic.elements.elementAt(0)).indexOf(" " + session + " ") > 0);
		// The left soft key and prompt 7 clear the total: bytesTotal becomes 0, and the second row
		// shows 0.
		Harness.key(Harness.LEFT_SOFT);
		prompt(7, Harness.LEFT_SOFT);
		assertEquals(0, GameConnection.bytesTotal);
		assertTrue(((String) traffic.elements.elementAt(1)).indexOf(" 0 ") > 0);
		Harness.key(Harness.RIGHT_SOFT);
		atMenu();
		// One more statistics request must add traffic to both counters again.
		statistics();
		assertTrue(GameConnection.bytesTotal > 0 && GameConnection.bytesRead > session);
	}

	@Test
	public void g_onlineStatisticsShown() throws Exception {
		// Expected totals after c_ won and e_ gave up.
		assertEquals("GAMES|2 WON|1 LOST|1 GAVE UP|1 ONLINE|2", statistics());
	}

	@Test
	public void h_boardTapIgnoredOnceLost() throws Exception {
		// BOB opens a waiting game again; ALICE chooses it and BOB accepts, and place with turn 6
		// hands the first move to BOB.
		bob.send(9, new Chunk[] {new Chunk(812, 0), new Chunk(8, "")});
		BluetoothPeer.choose(menu, "new");
		BluetoothPeer.choose(menu, "classic");
		waitFor("waiting list", new Harness.Condition() {
			public boolean holds() {
				return MenuScreen.currentView == 11 && GameLogic.mainCanvas.current == menu;
			}
		});
		menu.setSelection(0, true);
		Harness.key(Harness.SELECT);
		bob.expect(822, 2);
		bob.notice("ALICE", 824);
		place(6);
		// BOB sinks the whole fleet
		for (int i = 0; i < 100; i++) {
			// Each cell of ALICE's grid with any 0xE bit set is shot by BOB as relayed type 13
			// with x then y, where x is i % 10 and y is i / 10; i = 47 gives x 7, y 4.
			if ((GameLogic.userField.grid[i / 10][i % 10] & 0xE) != 0) bob.relay(new byte[] {13, (byte) (i % 10), (byte) (i / 10)});
		}
		waitFor("lost", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.getState() == 15 && GameLogic.getSubState() == 4 && Transition.getPhase() == 4
						&& GameLogic.mainCanvas.current == GameLogic.gameScreen;
			}
		});
		int x = Cursor.gridX, y = Cursor.gridY;
		// Adding 5 modulo 10 to each coordinate taps a different cell (cursor 2,8 gives 7,3), and
		// the cursor must not move once the game is lost.
		Harness.pointer(GameField.pixelX((x + 5) % 10) + 4, GameField.pixelY((y + 5) % 10) + 4);
		assertEquals(x + "," + y, Cursor.gridX + "," + Cursor.gridY);
		// After a 210 ms pause, the 5 key moves on to the lose prompt.
		Harness.sleep(210);
		Harness.key('5');
		assertEquals(Strings.get("loose") + "\n\n" + Strings.get("more_game"), prompt(3, Harness.RIGHT_SOFT));
		atMenu();
	}

	/** New classic game: the waiting list shows BOB's game; choosing it asks BOB. */
	private static void toWaitingList() {
		BluetoothPeer.choose(menu, "new");
		BluetoothPeer.choose(menu, "classic");
		waitFor("waiting list", new Harness.Condition() {
			public boolean holds() {
				return MenuScreen.currentView == 11 && GameLogic.mainCanvas.current == menu;
			}
		});
		assertEquals("BOB 0:1", menu.getItemText(0));
		menu.setSelection(0, true);
		Harness.key(Harness.SELECT);
		// BOB receives ALICE's request as 822, with ALICE 1:0 and the type 822.
		Chunk[] request = bob.expect(822, 2);
		assertEquals("ALICE 1:0", request[0].value);
		assertEquals(new Integer(822), request[1].value);
	}

	/** Both place (BOB the same fleet as ALICE) until the turn is given; turn is ALICE's answer. */
	private static void place(int turn) throws Exception {
		// The opponent is known once the connection reaches state 3 with BOB as player; only then
		// is the left soft key pressed on the board.
		waitFor("peer", new Harness.Condition() {
			public boolean holds() {
				return GameConnection.state == 3 && "BOB".equals(GameConnection.playerName);
			}
		});
		BluetoothPeer.softKey(true);
		// BOB sends ALICE's type-1 data back as his own, so both fleets match; he then expects
		// type 6 when turn is 5, otherwise type 5, and ALICE must reach state 4 or 8 to match.
		bob.relay(bob.expectData(1));
		bob.expectData(turn == 5 ? 6 : 5);
		final int state = turn == 5 ? 4 : 8;
		waitFor("turn", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.getState() == state;
			}
		});
	}

	/** Taps every ship cell of BOB's fleet, waiting for each result. */
	private static void shoot() {
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 10; x++) {
				final int cellX = x, cellY = y;
				// Cells without any 0xE bit are skipped; each tapped cell waits for bit 0x80 while
				// ALICE still has the turn (state 4, substate 3), or for substate 5.
				if ((GameLogic.enemyField.grid[y][x] & 0xE) == 0) continue;
				Harness.pointer(GameField.pixelX(x) + 4, GameField.pixelY(y) + 4);
				waitFor("shot result", new Harness.Condition() {
					public boolean holds() {
						return GameLogic.getSubState() == 5 || (GameLogic.enemyField.grid[cellY][cellX] & 0x80) != 0
								&& GameLogic.getState() == 4 && GameLogic.getSubState() == 3;
					}
				});
			}
		}
	}

	private static void inGameMenu(String item) {
		BluetoothPeer.softKey(false);
		waitFor("in-game menu", new Harness.Condition() {
			public boolean holds() {
				return MenuScreen.currentView == 6 && GameLogic.mainCanvas.current == menu;
			}
		});
		BluetoothPeer.choose(menu, item);
	}

	/** Online statistics from the multi-game menu, as "label|value" rows; back to the menu. */
	private static String statistics() {
		// Clearing statScreen first keeps the wait from matching a screen left by an earlier call.
		GameLogic.instance.statScreen = null;
		BluetoothPeer.choose(menu, "stat");
		waitFor("statistics", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.instance.statScreen != null && GameLogic.mainCanvas.current == GameLogic.instance.statScreen;
			}
		});
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < GameLogic.instance.statScreen.elements.size(); i++) {
			rows.append(i > 0 ? " " : "").append(GameLogic.instance.statScreen.elements.elementAt(i));
		}
		Harness.key(Harness.RIGHT_SOFT);
		atMenu();
		return rows.toString();
	}

	/** Waits for prompt type, presses key on it and returns its text. */
	private static String prompt(final int type, int key) {
		waitFor("prompt " + type, new Harness.Condition() {
			public boolean holds() {
				return GameLogic.mainCanvas.current instanceof PromptScreen
						&& ((PromptScreen) GameLogic.mainCanvas.current).dlgType == type;
			}
		});
		// The text is read before the key press, because the key may replace the current screen.
		String text = (String) ((PromptScreen) GameLogic.mainCanvas.current).elements.elementAt(0);
		Harness.key(key);
		return text;
	}

	private static void atMenu() {
		waitFor("multi-game menu", new Harness.Condition() {
			public boolean holds() {
				// Holds only with no game running, view 5 shown and the canvas on the display, so
				// an alert over the menu keeps the wait going.
				return !GameLogic.running && MenuScreen.currentView == 5 && GameLogic.mainCanvas.current == menu
						&& GameLogic.getDisplay().getCurrent() == GameLogic.mainCanvas;
			}
		});
	}

	private static void waitDisplay(final Class type) {
		waitFor(type.getName(), new Harness.Condition() {
			public boolean holds() {
				return type.isInstance(GameLogic.getDisplay().getCurrent());
			}
		});
	}

	private static void waitFor(String what, Harness.Condition condition) {
		BluetoothPeer.waitLong(what, condition);
	}

	/** Fires a form's command as its soft key or link would. */
	private static void fire(Object form, String command) throws Exception {
		Field field = LoginForm.class.getDeclaredField(command);
		field.setAccessible(true);
		Command c = (Command) field.get(form);
		// okCommand is a screen command and goes to CommandListener; the others are item commands
		// and go to ItemCommandListener with a null item.
		if (command.equals("okCommand")) ((CommandListener) form).commandAction(c, null);
		else ((ItemCommandListener) form).commandAction(c, (Item) null);
	}
}
