package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The second phone of BluetoothTest, run in its own JVM on the emulated radio: it joins the first
 * device found, places, answers the first chat message and reports on stdout (SESSION with the
 * state, both boards and the opponent; PLACED; CHAT text; MENU once the game is over). Also the
 * tests' UI helpers.
 */
public final class BluetoothPeer {

	public static void main(String[] args) {
		MenuScreen menu = Harness.startToMenu();
		toBluetoothMenu(menu, "JOINER");
		choose(menu, "join_game");
		waitLong("device list", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.mainCanvas.current instanceof DeviceListScreen;
			}
		});
		// SELECT takes the highlighted first row, the first device found.
		Harness.key(Harness.SELECT);
		waitLong("session", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.running && GameConnection.state == 3 && GameLogic.connection.status.listener == null
						&& GameLogic.mainCanvas.current == GameLogic.gameScreen;
			}
		});
		// BluetoothTest splits this line on spaces: [1] state, [2] own board, [3] enemy board, [4]
		// opponent's nick, so nicks must hold no spaces.
		System.out.println("SESSION " + GameLogic.getState() + " " + board(GameLogic.userField) + " "
				+ board(GameLogic.enemyField) + " " + GameConnection.playerName);
		// Only state 2 gets the left soft key; BluetoothTest's loaded game arrives in state 8 and
		// skips it.
		if (GameLogic.getState() == 2) {
			softKey(true);
			System.out.println("PLACED " + GameLogic.getState());
		}
		boolean answered = false;
		while (GameLogic.running || GameLogic.mainCanvas.current != menu) {
			// Answers once, and only while the board is shown, so chat's soft-key tap lands on the
			// game screen.
			if (!answered && MessageScreens.incForm != null && MessageScreens.incForm.size() > 0
					&& GameLogic.mainCanvas.current == GameLogic.gameScreen) {
				answered = true;
				System.out.println("CHAT " + ((StringItem) MessageScreens.incForm.get(0)).getText().trim());
				chat("HI HOST");
			}
			// a player acknowledges the notice that the host has left
			if (GameLogic.getState() == 13 && Transition.getPhase() == 2) Harness.key(Harness.SELECT);
			Harness.sleep(300);
		}
		System.out.println("MENU");
		// System.exit ends the JVM even while emulator threads still run.
		System.exit(0);
	}

	/** Stores the nick and opens the Bluetooth menu from the main menu. */
	public static void toBluetoothMenu(MenuScreen menu, String nick) {
		try {
			// TextField throws when the text exceeds its maximum size, so nicks are limited to 8
			// characters.
			LoginForm.nameField = new TextField(null, nick, 8, 0);
			LoginForm.saveNickname();
		} catch (Exception e) {
			// Wrapped so callers need no throws clause.
			throw new RuntimeException(e);
		}
		choose(menu, "game");
		choose(menu, "bt");
	}

	/** Selects the menu row with the text of key and fires it. */
	public static void choose(CustomList list, String key) {
		// Rows are found by their shown text, so this follows the current language.
		int row = list.findItem(Strings.get(key));
		if (row < 0) throw new IllegalStateException("no row " + key);
		list.setSelection(row, true);
		Harness.key(Harness.SELECT);
	}

	/** Taps the game screen's left (true) or right soft key. */
	public static void softKey(boolean left) {
		Harness.pointer(left ? 2 : 112, 120);
	}

	/** Writes text in the in-game inbox, sends it and goes back to the board. */
	public static void chat(String text) {
		softKey(true);
		waitLong("inbox", new Harness.Condition() {
			public boolean holds() {
				// Either screen counts, since the inbox may already be composing.
				return GameLogic.getDisplay().getCurrent() == MessageScreens.incForm || composing();
			}
		});
		if (!composing()) fire("writeCmd");
		waitLong("compose box", new Harness.Condition() {
			public boolean holds() {
				return composing();
			}
		});
		((TextBox) GameLogic.getDisplay().getCurrent()).setString(text);
		fire("sendCmd");
		// Back after sending returns to the board.
		fire("backCmd");
	}

	private static boolean composing() {
		return GameLogic.getDisplay().getCurrent() instanceof TextBox;
	}

	/** Fires one of MessageScreens' commands on the shown screen, as its soft key would. */
	public static void fire(String command) {
		try {
			// Looked up with setAccessible, so non-public fields work too.
			Field field = MessageScreens.class.getDeclaredField(command);
			field.setAccessible(true);
			Field instance = MessageScreens.class.getDeclaredField("instance");
			instance.setAccessible(true);
			((CommandListener) instance.get(null)).commandAction((Command) field.get(null),
					GameLogic.getDisplay().getCurrent());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Ship length and hit per cell, one hex digit each. */
	public static String board(GameField board) {
		StringBuffer text = new StringBuffer();
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 10; x++) {
				int cell = board.grid[y][x];
				// Bits 1 to 3 give the ship length, bit 7 (0x80, the hit mark) becomes 8: cell
				// 0x86 prints "b". One digit per cell, 100 in row order.
				text.append(Integer.toHexString(((cell >> 1) & 7) | ((cell >> 4) & 8)));
			}
		}
		return text.toString();
	}

	public static void waitLong(String what, Harness.Condition condition) {
		// 90 s, longer than Harness.waitFor's 20 s, for steps that cross the radio.
		long end = System.currentTimeMillis() + 90000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Harness.sleep(50);
		}
	}

	private BluetoothPeer() {
	}
}
