/*
 * Checks two SMS paths end to end: the recommend form sends a friend text to a typed number, and
 * the trial-over buy form sends a code to a short number. The sms.log property points sending at a
 * temporary file, and the tests read its last line, number then tab then text, or its line count.
 * The helpers drive the screens: waitDisplay polls the display title, press fires a command by
 * reflection, result waits out the progress screen and returns to the menu, and jad reads a
 * descriptor property.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tell a friend and the buy form send their SMS through the SMS-network stand-in. */
public class SmsTest {
	/**
	 * The main menu: recommend selects in it, and result waits to be back on it.
	 */
	private static MenuScreen menu;
	private static File log;

	@BeforeClass
	public static void start() throws Exception {
		log = File.createTempFile("sms", ".txt");
		log.deleteOnExit();
		// Set before any SMS is sent. One test redirects it for a while and then restores it.
		System.setProperty("sms.log", log.getPath());
		menu = Harness.startToMenu();
	}

	@Test
	public void recommendSendsFriendTextToTypedNumber() throws Exception {
		assertEquals(Strings.get("order_sended_title"), recommend("+79001234567"));
		// The typed number leads the line, and the Friend-Text descriptor property follows the
		// tab.
		assertEquals("+79001234567\t" + jad("Friend-Text"), lastSms());
	}

	@Test
	public void emptyNumberOrFailingConnectionShowsFailed() throws Exception {
		// Counts the lines first, so the end can show that neither failure wrote a message.
		int sent = Files.readAllLines(log.toPath()).size();
		assertEquals(Strings.get("order_failed_title"), recommend(""));
		// The log is a regular file, so no path below it can be created and the send fails.
		System.setProperty("sms.log", log.getPath() + "/not-a-dir/sms.txt");
		try {
			assertEquals(Strings.get("order_failed_title"), recommend("5550001"));
		} finally {
			// Restored in finally, so later tests can log again even if the assertion fails.
			System.setProperty("sms.log", log.getPath());
		}
		assertEquals(sent, Files.readAllLines(log.toPath()).size());
	}

	@Test
	public void buyFormSendsCodeToShortNumber() throws Exception {
		// Type 1 leads to the order form. Its text must start with the given message and name Code
		// and Short-Number with the spacing and period checked.
		GameLogic.instance.showInfo(1, "TRIAL OVER");
		Form form = (Form) waitDisplay("order_title", Strings.get("game_order_title"));
		String text = ((StringItem) form.get(0)).getText();
		assertTrue(text, text.startsWith("TRIAL OVER\n") && text.contains(" " + jad("Code") + " ")
				&& text.contains(" " + jad("Short-Number") + "."));
		press(Strings.get("buy"));
		// Buying shows a warning first, and OK on it starts the send.
		waitDisplay("warning", Strings.get("order_warn_title"));
		press("OK");
		assertEquals(Strings.get("order_sended_title"), result());
		assertEquals(jad("Short-Number") + "\t" + jad("Code"), lastSms());
	}

	/** Main menu > Recommend, types the number, Send; returns the result screen's title. */
	private static String recommend(String number) throws Exception {
		// Selects the item by its found index, without key navigation, and SELECT opens it.
		menu.setSelection(menu.findItem(Strings.get("recommend")), true);
		Harness.key(Harness.SELECT);
		Form form = (Form) waitDisplay("friend form", Strings.get("sms_sending"));
		((TextField) form.get(1)).setString(number);
		press(Strings.get("send"));
		return result();
	}

	/** Waits for the sent or failed screen, goes back to the menu and returns its title. */
	private static String result() throws Exception {
		// The progress screen must appear before the title turns into one of the two results.
		waitDisplay("progress", Strings.get("order_progress"));
		final String sent = Strings.get("order_sended_title"), failed = Strings.get("order_failed_title");
		Harness.waitFor("sent or failed", new Harness.Condition() {
			public boolean holds() {
				String t = GameLogic.getDisplay().getCurrent().getTitle();
				return sent.equals(t) || failed.equals(t);
			}
		});
		String title = GameLogic.getDisplay().getCurrent().getTitle();
		// back returns to the main canvas with the main menu current, the state each test starts
		// from.
		press(Strings.get("back"));
		Harness.waitFor("menu", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.getDisplay().getCurrent() == GameLogic.mainCanvas && GameLogic.mainCanvas.current == menu;
			}
		});
		return title;
	}

	private static Displayable waitDisplay(String what, final String title) {
		Harness.waitFor(what, new Harness.Condition() {
			public boolean holds() {
				return title.equals(GameLogic.getDisplay().getCurrent().getTitle());
			}
		});
		return GameLogic.getDisplay().getCurrent();
	}

	/** Fires the current screen's command with this label, as its soft key would. */
	private static void press(String label) throws Exception {
		Displayable d = GameLogic.getDisplay().getCurrent();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		// setAccessible lets the test call both methods whatever their access.
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (Vector) commands.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
				return;
			}
		}
		// Reached only when no command label matches, and names the screen.
		fail("no command " + label + " on " + d.getTitle());
	}

	private static String jad(String key) {
		return GameLogic.instance.midlet.getAppProperty(key);
	}

	private static String lastSms() throws Exception {
		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		// The last line is the newest message.
		return lines.get(lines.size() - 1);
	}
}
