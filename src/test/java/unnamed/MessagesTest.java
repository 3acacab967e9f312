/*
 * Exercises the messages screen against a local GameServer, with BOB as a protocol-level
 * OnlinePeer and the tests in name order on one MIDlet. Setup logs both accounts in through peers,
 * points the MIDlet's login form at the server and opens the contacts screen. Each test ends back
 * on that screen, so the next one can start there. ALICE's messages are checked at BOB with expect
 * on command 300, and BOB's messages are sent with say. After each step, helpers poll the MIDlet's
 * display and chat form until they reach the expected state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gameserver.GameServer;

/**
 * The MIDlet (ALICE) chats through the game-server stand-in with BOB, an OnlinePeer.
 * The tests run in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest {
	private static GameServer server;
	private static MenuScreen menu;
	private static OnlinePeer bob;

	@BeforeClass
	public static void loginAndOpenMessages() throws Exception {
		// Port 0 makes the server take a free port, which getPort reads back for every connection.
		server = new GameServer(0).start();
		// ALICE's credentials are logged in once through a peer that is then closed, before the
		// MIDlet uses them; each login waits for command 14 with two chunks.
		OnlinePeer alice = new OnlinePeer(server.getPort());
		alice.login(7, "ALICE", "SEA123");
		alice.expect(14, 2);
		alice.close();
		// BOB stays connected for the whole class and is closed in stop.
		bob = new OnlinePeer(server.getPort());
		bob.login(7, "BOB", "NAVY42");
		bob.expect(14, 2);
		menu = Harness.startToMenu();
		BluetoothPeer.choose(menu, "game");
		BluetoothPeer.choose(menu, "mult_game");
		BluetoothPeer.choose(menu, "settings");
		waitShown(LoginForm.class);
		LoginForm.serverField.setString("localhost");
		LoginForm.portField.setString("" + server.getPort());
		// New TextFields replace the static name and password fields before saveAccount stores
		// them.
		LoginForm.nameField = new TextField(null, "ALICE", 8, 0);
		LoginForm.passField = new TextField(null, "SEA123", 8, 0);
		LoginForm.saveAccount();
		// The form's okCommand is read by reflection and passed to commandAction, as pressing OK
		// would do.
		Field ok = LoginForm.class.getDeclaredField("okCommand");
		ok.setAccessible(true);
		Object form = GameLogic.getDisplay().getCurrent();
		((CommandListener) form).commandAction((Command) ok.get(form), null);
		BluetoothPeer.choose(menu, "msgs");
		contacts();
	}

	@AfterClass
	public static void stop() throws Exception {
		bob.close();
		server.stop();
	}

	@Test
	public void a_chatBothWaysWithSenderAndTimeTemplatesDecoded() throws Exception {
		// SELECT on the first contacts row opens a form whose field 0 takes the recipient and
		// field 1 the text.
		Harness.key(Harness.SELECT);
		waitShown(Form.class);
		field(0).setString("bob");
		field(1).setString("Hello Bob");
		BluetoothPeer.fire("sendCmd");
		// BOB receives command 300 with sender, time and text chunks; the chat line must join the
		// sender, the formatted time and the text, and the chat title becomes the recipient in
		// upper case.
		Chunk[] got = bob.expect(300, 3);
		assertEquals("ALICE", got[0].value);
		assertEquals("Hello Bob", got[2].value);
		assertEquals("ALICE " + TextUtil.formatTime(((Long) got[1].value).longValue()) + ": Hello Bob", line(0));
		assertEquals("BOB", MessageScreens.chatForm.getTitle());
		// An hour-old timestamp checks that the line shows the time BOB sent, not the time the
		// message arrived.
		long time = System.currentTimeMillis() - 3600000L;
		// The incoming text is a template code and must be shown in the chat as the templ3 string.
		say("\u00a9S003", time);
		chatLines(2);
		assertEquals("BOB " + TextUtil.formatTime(time) + ": " + Strings.get("templ3"), line(0));
		// the chat opened again lists the history in the same order
		BluetoothPeer.fire("backCmd");
		contacts();
		assertEquals("BOB", MessageScreen.screen.getItemText(2));
		MessageScreen.screen.setSelection(2, true);
		Harness.key(Harness.SELECT);
		chatLines(2);
		assertEquals("BOB " + TextUtil.formatTime(time) + ": " + Strings.get("templ3"), line(0));
		// a template is sent as its code and shown decoded
		BluetoothPeer.fire("writeCmd");
		waitShown(TextBox.class);
		BluetoothPeer.fire("templateCmd");
		waitShown(List.class);
		((List) GameLogic.getDisplay().getCurrent()).setSelectedIndex(1, true);
		BluetoothPeer.fire("sendCmd");
		assertEquals("\u00a9S001", bob.expect(300, 3)[2].value);
		chatLines(3);
		assertTrue(line(0).endsWith(": " + Strings.get("templ1")));
		// Clearing empties both the chat form and the stored messages of contact 0.
		BluetoothPeer.fire("clearCmd");
		assertEquals(0, MessageScreens.chatForm.size());
		assertEquals(0, MessageScreen.getMessages(0).size());
		BluetoothPeer.fire("backCmd");
		contacts();
	}

	@Test
	public void b_savedContactSurvivesARestartAndIsDeleted() throws Exception {
		// Row 1 opens a form for adding a contact; a name typed in lower case is listed in upper
		// case.
		MessageScreen.screen.setSelection(1, true);
		Harness.key(Harness.SELECT);
		waitShown(Form.class);
		field(0).setString("carol");
		BluetoothPeer.fire("addContCmd");
		contacts();
		assertEquals("CAROL", MessageScreen.screen.getItemText(3));
		// reload rebuilds the contacts from storage, so this proves CAROL was saved after BOB.
		assertEquals("BOB CAROL", reload());
		MessageScreen.screen.setSelection(3, true);
		Harness.key(Harness.SELECT);
		waitShown(Form.class);
		assertEquals("CAROL", MessageScreens.chatForm.getTitle());
		// contCmd on CAROL's chat deletes her, and the reload then finds only BOB saved.
		BluetoothPeer.fire("contCmd");
		assertEquals("BOB", reload());
		BluetoothPeer.fire("backCmd");
		contacts();
	}

	@Test
	public void c_invalidNameOrEmptyMessageRefused() throws Exception {
		MessageScreen.screen.setSelection(1, true);
		Harness.key(Harness.SELECT);
		waitShown(Form.class);
		// The hyphen makes the name invalid: addContCmd shows the badname alert, and no contact
		// A-B appears.
		field(0).setString("a-b");
		refused("addContCmd", "badname");
		BluetoothPeer.fire("backCmd");
		contacts();
		MessageScreen.screen.setSelection(0, true);
		Harness.key(Harness.SELECT);
		waitShown(Form.class);
		field(0).setString("bob");
		// With no text typed, sendCmd shows the badmsg alert instead of sending.
		refused("sendCmd", "badmsg");
		assertEquals(-1, MessageScreen.indexOf("A-B"));
		// the typed text is kept over a look at the templates
		field(1).setString("Draft");
		BluetoothPeer.fire("templateCmd");
		waitShown(List.class);
		BluetoothPeer.fire("backCmd");
		waitShown(Form.class);
		assertEquals("Draft", field(1).getString());
		BluetoothPeer.fire("backCmd");
		contacts();
	}

	@Test
	public void d_messageWhilePlayingBlinksAndIsKept() throws Exception {
		// The right soft key leaves the contacts screen so that a new classic game can be started
		// from the menu.
		Harness.key(Harness.RIGHT_SOFT);
		BluetoothPeer.choose(menu, "new");
		BluetoothPeer.choose(menu, "classic");
		BluetoothPeer.waitLong("created game", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.running && GameLogic.mainCanvas.isShowing(GameLogic.gameScreen);
			}
		});
		// placed: waiting for an opponent, the left soft key opens the messages
		BluetoothPeer.softKey(true);
		assertEquals(3, GameLogic.getState());
		// The static blinking flag is read by reflection to watch the message notifier.
		Field blinking = GameScreen.class.getDeclaredField("blinking");
		blinking.setAccessible(true);
		say("Ready?", System.currentTimeMillis());
		// A message arriving during the game must raise contact 0's unread count to 1, set
		// blinking, and be kept at the end of the chat history.
		BluetoothPeer.waitLong("blink", new Harness.Condition() {
			public boolean holds() {
				return MessageScreen.getContact(0).unread == 1;
			}
		});
		assertEquals(Boolean.TRUE, blinking.get(null));
		Vector chat = MessageScreen.getMessages(0);
		assertEquals("Ready?", ((MessageScreen.ChatMessage) chat.lastElement()).text);
		// The left soft key opens the contacts, where BOB's row shows the unread count in
		// brackets; the right soft key returns to the board with blinking cleared.
		BluetoothPeer.softKey(true);
		contacts();
		assertEquals("BOB (1)", MessageScreen.screen.getItemText(2));
		Harness.key(Harness.RIGHT_SOFT);
		BluetoothPeer.waitLong("board", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.mainCanvas.isShowing(GameLogic.gameScreen);
			}
		});
		assertEquals(Boolean.FALSE, blinking.get(null));
	}

	/** The saved contacts read back by the loading code, as a fresh start reads them. */
	private static String reload() throws Exception {
		// Emptying the contacts vector first means only what loadContacts reads from storage ends
		// up in it.
		Field contacts = MessageScreen.class.getDeclaredField("contacts");
		contacts.setAccessible(true);
		contacts.set(null, new Vector());
		Method load = MessageScreen.class.getDeclaredMethod("loadContacts");
		load.setAccessible(true);
		load.invoke(null);
		// Names are joined by single spaces, so two contacts give BOB CAROL.
		String names = "";
		for (int i = 0; i < ((Vector) contacts.get(null)).size(); i++) {
			names += (i > 0 ? " " : "") + MessageScreen.getContact(i).name;
		}
		return names;
	}

	/** Fires command, which refuses with the error alert of key; back to the form. */
	private static void refused(String command, String key) {
		final Displayable form = GameLogic.getDisplay().getCurrent();
		BluetoothPeer.fire(command);
		waitShown(Alert.class);
		assertEquals(Strings.get(key), ((Alert) GameLogic.getDisplay().getCurrent()).getString());
		// The alert is dismissed by putting the saved form back on the display, and the wait
		// confirms the switch.
		GameLogic.getDisplay().setCurrent(form);
		BluetoothPeer.waitLong("form", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.getDisplay().getCurrent() == form;
			}
		});
	}

	private static void chatLines(final int n) {
		BluetoothPeer.waitLong("chat", new Harness.Condition() {
			public boolean holds() {
				// Holds only while the chat form is displayed and has exactly n items.
				return GameLogic.getDisplay().getCurrent() == MessageScreens.chatForm && MessageScreens.chatForm.size() == n;
			}
		});
	}

	private static void say(String text, long time) throws Exception {
		// BOB's message to ALICE goes out as command 300 with chunks 302 (ALICE), 303 (time) and
		// 304 (text).
		bob.send(300, new Chunk[] {new Chunk(302, "ALICE"), new Chunk(303, time), new Chunk(304, text)});
	}

	private static String line(int i) {
		return ((StringItem) MessageScreens.chatForm.get(i)).getText().trim();
	}

	private static TextField field(int i) {
		return (TextField) ((Form) GameLogic.getDisplay().getCurrent()).get(i);
	}

	private static void contacts() {
		BluetoothPeer.waitLong("contacts", new Harness.Condition() {
			public boolean holds() {
				// The contacts count as shown only when they are the canvas's current screen and
				// the canvas itself is on the display, not covered by a form or alert.
				return GameLogic.mainCanvas.current == MessageScreen.screen
						&& GameLogic.getDisplay().getCurrent() == GameLogic.mainCanvas;
			}
		});
	}

	private static void waitShown(final Class type) {
		BluetoothPeer.waitLong(type.getName(), new Harness.Condition() {
			public boolean holds() {
				return type.isInstance(GameLogic.getDisplay().getCurrent());
			}
		});
	}
}
