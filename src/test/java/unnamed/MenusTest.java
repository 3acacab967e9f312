/*
 * Drives the running MIDlet through the sound question, each main-menu item and the settings
 * record store. The test methods run in name order, so each one starts on the screen the previous
 * one left behind. Navigation goes through Harness key and pointer calls and through the choose
 * and pick helpers, which move the selection of whatever CustomList is current. Waits poll static
 * game state until it matches. Platform requests are observed through a MicroEmulator message
 * listener that appends every message text to one shared string; requested polls that string and
 * then resets it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The sound question and the main menu's items, in order on one MIDlet, and the settings store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
	/** What the headless platform was last asked to open (it reports platformRequest as a message). */
	private static volatile String request = "";

	static {
		// Registered in the static initializer so it is active before any test runs; texts are
		// concatenated, so several requests can pile up until requested clears them.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				request = request + text;
			}
		});
	}

	@Test
	public void a_settingsStoreGetsDefaultsAndIsRebuiltOnAWrongVersion() throws Exception {
		// Harness.start returns at once if the MIDlet already runs, so this first test brings it
		// up and leaves it at the sound question for b_.
		Harness.start();
		// With the store deleted, the getters must recreate it with defaults: volume 3, vibration
		// on, and mode plus difficulty summing to 0.
		RecordStore.deleteRecordStore("ab2_sett");
		assertEquals(3, SettingsStore.getVolume());
		assertTrue(SettingsStore.isVibraEnabled());
		assertEquals(0, SettingsStore.getMode() + SettingsStore.getDifficulty());
		RecordStore store = RecordStore.openRecordStore("ab2_sett", false);
		// After records 1 and 3 are overwritten with a single byte each, getVolume must still
		// return the default 3 rather than anything read from them.
		store.setRecord(1, new byte[] {1}, 0, 1);
		store.setRecord(3, new byte[] {1}, 0, 1);
		store.closeRecordStore();
		assertEquals(3, SettingsStore.getVolume());
	}

	@Test
	public void b_soundQuestionNoMutesAndYesKeepsTheVolume() {
		// The right soft key answers the sound question with no: the volume drops to 0 and the
		// main menu appears.
		Harness.key(Harness.RIGHT_SOFT);
		shown(menu());
		assertEquals(0, SettingsStore.getVolume());
		// The prompt is reopened by hand with volume 2, so that the left soft key (yes) can be
		// checked to leave the volume alone and move GameLoop.state to 3.
		SettingsStore.setVolume(2);
		PromptScreen.showPrompt(0, null);
		Harness.key(Harness.LEFT_SOFT);
		assertEquals(2, SettingsStore.getVolume());
		assertEquals(3, GameLoop.state);
		// Forcing state 6 and calling showMainMenu puts the main menu back on screen as the
		// starting point for c_.
		GameLoop.state = 6;
		GameLogic.instance.showMainMenu();
	}

	@Test
	public void c_settingsCycleVolumeVibrationRulesAndLanguage() {
		choose("settings");
		CustomList form = (CustomList) GameLogic.mainCanvas.current;
		String[] levels = {"off", "min", "mid", "max"};
		// Each SELECT on row 0 advances the volume modulo 4, so four presses visit every level and
		// end where they began; from 2 the values go 3, 0, 1, 2, and the row label follows
		// levels[v].
		for (int i = 0, v = SettingsStore.getVolume(); i < 4; i++) {
			Harness.key(Harness.SELECT);
			v = (v + 1) % 4;
			assertEquals(v, SettingsStore.getVolume());
			assertEquals(Strings.get("sound") + ": " + Strings.get(levels[v]), form.getItemText(0));
		}
		boolean vibra = SettingsStore.isVibraEnabled();
		// Row 1 toggles vibration, and its label shows the new state, so a true value before the
		// press reads off afterwards.
		pick(1);
		assertEquals(!vibra, SettingsStore.isVibraEnabled());
		assertEquals(Strings.get("vibra") + ": " + Strings.get(vibra ? "off" : "on"), form.getItemText(1));
		pick(2);
		assertEquals(1, SettingsStore.getMode());
		assertEquals(Strings.get("free"), form.getItemText(2));
		String locale = SettingsStore.getLocale(), game = Strings.get("game");
		// Row 3 switches the locale: both the locale name and the translated game string must
		// differ afterwards, and the settings list and the main menu rows are rebuilt in the new
		// language.
		pick(3);
		String other = SettingsStore.getLocale();
		assertFalse(locale.equals(other) || game.equals(Strings.get("game")));
		assertEquals(Strings.get("lang") + ": " + Strings.get(other), list().getItemText(3));
		assertEquals(Strings.get("game"), menu().getItemText(0));
		// A second pick on row 3 switches back; after leaving, the menu's first row must again
		// show the game text saved before the first switch.
		pick(3);
		Harness.key(Harness.RIGHT_SOFT);
		shown(menu());
		assertEquals(game, menu().getItemText(0));
	}

	@Test
	public void d_instructionsAndAboutWithTheWapLink() {
		choose("instructions");
		choose("conventions");
		MessageForm form = (MessageForm) GameLogic.mainCanvas.current;
		assertTrue(text0().startsWith(Strings.get("control")));
		// A freshly opened message form draws its text just below its title, at posY plus
		// titleHeight.
		assertEquals(form.posY + form.titleHeight, form.drawY);
		// Painting into an off-screen image checks that the screen draws without throwing.
		Harness.paint();
		Harness.key(Harness.RIGHT_SOFT);
		choose("net_help");
		assertTrue(text0().startsWith(Strings.get("instr_net")));
		Harness.key(Harness.RIGHT_SOFT);
		Harness.key(Harness.RIGHT_SOFT);
		assertEquals(1, MenuScreen.currentView);
		choose("about");
		// The about text must contain the version with a space before it, at a position after the
		// start.
		assertTrue(text0().indexOf(" 1.0.0") > 0);
		// On the about screen the left soft key issues a platform request; requested waits for the
		// listener to see the address and then clears the buffer.
		Harness.key(Harness.LEFT_SOFT);
		requested("http://localhost/wap/");
		Harness.key(Harness.RIGHT_SOFT);
		shown(menu());
	}

	@Test
	public void e_moreGamesShowsSevenAdsWithLinksThenTheMenu() {
		choose("more_g");
		GameAd ad = (GameAd) GameLogic.mainCanvas.current;
		// The right soft key steps through seven ads; ad i takes its title and text from game_i
		// and adv_g_i, and after the seventh the main menu returns.
		for (int i = 0; i < 7; i++) {
			assertEquals(Strings.get("game_" + i), ad.title);
			assertTrue(text0().startsWith(Strings.get("adv_g_" + i)));
			Harness.paint();
			// On the fourth ad only, the left soft key is pressed as well, and its link must be
			// requested before the ad is left.
			if (i == 3) {
				Harness.key(Harness.LEFT_SOFT);
				requested("http://localhost/games/");
			}
			Harness.key(Harness.RIGHT_SOFT);
		}
		shown(menu());
	}

	@Test
	public void f_languageSwitchDuringAGameRebuildsTheGameMenu() {
		choose("game");
		choose("single_game");
		choose("new");
		// The condition itself presses the right soft key whenever the game screen shows, after a
		// 250 ms pause, and repeats this on each poll until the in-game menu (view 6) is up.
		Harness.waitFor("game menu", new Harness.Condition() {
			public boolean holds() {
				if (GameLogic.mainCanvas.current == GameLogic.gameScreen) {
					Harness.sleep(250);
					Harness.key(Harness.RIGHT_SOFT);
				}
				return GameLogic.mainCanvas.current == menu() && MenuScreen.currentView == 6;
			}
		});
		String finish = Strings.get("finish");
		// Settings opened from the in-game menu switch the language; the in-game menu's first row
		// and the user field title must both be rebuilt in the new locale.
		choose("settings");
		pick(3);
		assertFalse(finish.equals(Strings.get("finish")));
		assertEquals(Strings.get("finish"), menu().getItemText(0));
		assertEquals(Strings.get("user_field"), GameLogic.userField.title);
		pick(3);
		Harness.key(Harness.RIGHT_SOFT);
		choose("finish");
		// The left soft key confirms finishing, which stops the game and brings back the
		// single-game menu, view 3.
		Harness.key(Harness.LEFT_SOFT);
		Harness.waitFor("single game menu", new Harness.Condition() {
			public boolean holds() {
				return !GameLogic.running && GameLogic.mainCanvas.current == menu() && MenuScreen.currentView == 3;
			}
		});
		Harness.key(Harness.RIGHT_SOFT);
		Harness.key(Harness.RIGHT_SOFT);
		assertEquals(1, MenuScreen.currentView);
	}

	@Test
	public void fa_loadListSkipsEmptySlotsAndTapsBelowTheRowsDoNothing() throws Exception {
		// slot 2 saved, slot 1 and the autosave empty: the load list opens on a marked row
		RecordStore store = RecordStore.openRecordStore("ab2_sg_s.db", false);
		// Record 6 is emptied, and record 2 holds an int 4 followed by the four characters of
		// SLOT, which the load list must show as that row's text.
		store.setRecord(6, new byte[0], 0, 0);
		store.setRecord(2, new byte[] {0, 0, 0, 4, 'S', 'L', 'O', 'T'}, 0, 8);
		store.closeRecordStore();
		choose("game");
		choose("single_game");
		CustomList list = list();
		// The tap lands just past the last row, at topOffset + topPad + itemCount × rowHeight;
		// with 3 rows of 20 pixels that is 60 below the first row's top, and the selection must
		// stay at 0.
		Harness.pointer(64, list.topOffset + list.topPad + list.getItemCount() * list.rowHeight);
		assertEquals(0, list.selected);
		choose("load_game");
		list = list();
		// Left must not move the selection on the load list; down must skip the empty rows and
		// land on SLOT.
		Harness.key(GameLogic.mainCanvas.getKeyCode(Canvas.LEFT));
		assertEquals(0, list.selected);
		Harness.key(GameLogic.mainCanvas.getKeyCode(Canvas.DOWN));
		assertEquals("SLOT", list.getItemText(list.selected));
		Harness.key(Harness.RIGHT_SOFT);
		// Once the list is closed, slot 2 is emptied too; reopening with SELECT and pressing up
		// must leave row 0 selected.
		store = RecordStore.openRecordStore("ab2_sg_s.db", false);
		store.setRecord(2, new byte[0], 0, 0);
		store.closeRecordStore();
		Harness.key(Harness.SELECT);
		Harness.key(GameLogic.mainCanvas.getKeyCode(Canvas.UP));
		assertEquals(0, list().selected);
		Harness.key(Harness.RIGHT_SOFT);
		Harness.key(Harness.RIGHT_SOFT);
		Harness.key(Harness.RIGHT_SOFT);
		assertEquals(1, MenuScreen.currentView);
	}

	@Test
	public void g_minimizeThenResumeBringsTheMenuBack() {
		// Minimize sets MainCanvas.minimized; calling startApp directly, as a resume would, must
		// clear it and put the canvas back on the display with the main menu.
		choose("minimize");
		assertTrue(MainCanvas.minimized);
		GameLogic.instance.midlet.startApp();
		assertFalse(MainCanvas.minimized);
		Harness.waitFor("canvas", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.getDisplay().getCurrent() == GameLogic.mainCanvas;
			}
		});
		assertEquals(menu(), GameLogic.mainCanvas.current);
	}

	@Test
	public void h_exitAsksThenSavesOptionsAndDestroysTheMidlet() {
		// The first right soft key on the main menu opens the exit prompt (type 1), and a second
		// one cancels it.
		Harness.key(Harness.RIGHT_SOFT);
		assertEquals(1, ((PromptScreen) GameLogic.mainCanvas.current).dlgType);
		Harness.key(Harness.RIGHT_SOFT);
		shown(menu());
		// bytesTotal is set before the exit is confirmed; once the MIDlet context is gone the
		// counter is zeroed, and loadOptionsFlag must still read back 4321.
		GameConnection.bytesTotal = 4321;
		Harness.key(Harness.RIGHT_SOFT);
		Harness.key(Harness.LEFT_SOFT);
		assertNull(MIDletBridge.getMIDletContext(GameLogic.instance.midlet));
		GameConnection.bytesTotal = 0;
		assertEquals(4321, LoginForm.loadOptionsFlag());
	}

	private static MenuScreen menu() {
		return GameLogic.instance.menuScreen;
	}

	private static CustomList list() {
		return (CustomList) GameLogic.mainCanvas.current;
	}

	private static String text0() {
		return (String) ((BaseScreen) GameLogic.mainCanvas.current).elements.elementAt(0);
	}

	/** Moves down to the row labelled with key's text and selects it. */
	private static void choose(String key) {
		CustomList list = list();
		// Stops as soon as the selected row's text matches; after 20 down presses without a match
		// the assertion fails instead of looping forever.
		for (int i = 0; !list.getItemText(list.selected).equals(Strings.get(key)); i++) {
			assertTrue("no row " + key, i < 20);
			Harness.key(GameLogic.mainCanvas.getKeyCode(Canvas.DOWN));
		}
		Harness.key(Harness.SELECT);
	}

	/** Moves to row (the settings rows carry values, so they are found by position) and selects it. */
	private static void pick(int row) {
		CustomList list = list();
		// There is no bound here, so row must be reachable by down presses.
		while (list.selected != row) {
			Harness.key(GameLogic.mainCanvas.getKeyCode(Canvas.DOWN));
		}
		Harness.key(Harness.SELECT);
	}

	private static void shown(final Object screen) {
		Harness.waitFor("screen " + screen, new Harness.Condition() {
			public boolean holds() {
				return GameLogic.mainCanvas.current == screen;
			}
		});
	}

	private static void requested(final String url) {
		Harness.waitFor("request of " + url, new Harness.Condition() {
			public boolean holds() {
				return request.indexOf(url) >= 0;
			}
		});
		// Clearing after a match keeps an earlier request from satisfying a later wait.
		request = "";
	}
}
