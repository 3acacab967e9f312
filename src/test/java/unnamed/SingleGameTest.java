/*
 * Drives whole single games against the AI through key and pointer input from a harness, and
 * checks boards, screens and statistics between steps. The tests run in name order and share one
 * application that is started once. Each test starts in the single-game menu and returns to it,
 * and later tests depend on earlier ones: the results from a and b are what e clears. The helpers
 * wrap the screens: choose walks a menu, gameKey paces keys for the game screen, shoot waits for
 * the player's turn and taps an enemy cell, find and count scan a board with a cell predicate, and
 * snapshot turns a position into a string that can be compared.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.function.IntPredicate;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Single games against the AI, from the single-game menu. Cells: bits 1-3 length, 7 hit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SingleGameTest {
	/**
	 * SHIP matches any cell with a nonzero length in bits 1-3. WATER also needs hit bit 7 clear,
	 * so it matches only unshot empty cells: 0x62 is a ship, and 0x80 is shot water that WATER
	 * rejects.
	 */
	private static final IntPredicate SHIP = c -> (c & 0xE) != 0, WATER = c -> (c & 0x8E) == 0;

	@BeforeClass
	public static void toSingleGameMenu() {
		Harness.startToMenu();
		choose("game");
		choose("single_game");
	}

	@Test
	public void a_placeThenWinCountsInStatistics() {
		// Reads the win count first, so that after one won game the test only has to check won +
		// 1.
		setDifficulty(0);
		int won = stats()[0];
		newGame();
		// take a two-decker, rotate it with 0 and back, drop it, then re-deal with 1
		int[] cell = find(GameLogic.userField, c -> (c & 0xE) == 4);
		// The cursor is expected at the origin after the deal: cell[0] presses of '6' and cell[1]
		// presses of '8' reach column x and row y, which the wait below confirms.
		for (int i = 0; i < cell[0]; i++) gameKey('6');
		for (int i = 0; i < cell[1]; i++) gameKey('8');
		// !Cursor.moved waits until the cursor has settled, so the take key lands on that cell.
		Harness.waitFor("cursor", () -> Cursor.gridX == cell[0] && Cursor.gridY == cell[1] && !Cursor.moved);
		gameKey('5');
		Harness.waitFor("ship taken", () -> GameLogic.getSubState() == 2);
		// Records bits 4-6 of the held segment, which change when the ship turns. This shows that
		// the first '0' rotates it and the second turns it back before the drop.
		int axis = GameLogic.userField.held[0] & 0x70;
		gameKey('0');
		assertNotEquals(axis, GameLogic.userField.held[0] & 0x70);
		gameKey('0');
		gameKey(Harness.SELECT);
		Harness.waitFor("ship dropped", () -> GameLogic.getSubState() == 1);
		// The fleet keeps 20 ship cells after the drop and after re-dealing with '1', while the
		// changed snapshot shows the layout itself moved.
		assertEquals(20, count(GameLogic.userField, SHIP));
		String before = snapshot();
		gameKey('1');
		assertEquals(20, count(GameLogic.userField, SHIP));
		assertNotEquals(before, snapshot());
		// On level 0 the AI has not fired when placement is confirmed, so the player opens.
		assertEquals(0, confirm());
		// Targets only unhit enemy ship cells, so every shot hits, until the win prompt replaces
		// the game screen.
		while (GameLogic.mainCanvas.current == GameLogic.gameScreen)
			shoot(find(GameLogic.enemyField, c -> SHIP.test(c) && (c & 0x80) == 0));
		assertPrompt("win");
		Harness.key(Harness.LEFT_SOFT);
		// Left soft on the win prompt starts a new round, marked by the enemy countdown being back
		// at 10. finish then leaves it so the win count can be read again.
		Harness.waitFor("new game", () -> GameLogic.running && GameLogic.enemyField.countdown == 10);
		finish();
		assertEquals(won + 1, stats()[0]);
	}

	@Test
	public void b_loseToTheHardAiWhichShootsFirst() {
		// At level 1 the AI shoots before the player, so confirm must find exactly one hit on the
		// user board.
		setDifficulty(1);
		int lost = stats()[1];
		newGame();
		assertEquals(1, confirm());
		// Every player shot goes to the first unshot water cell and misses, until the sub-state
		// reaches 4 at the end of the lost game.
		while (GameLogic.getSubState() != 4) {
			Harness.waitFor("turn", () -> GameLogic.getState() == 4 && GameLogic.getSubState() == 3
					|| GameLogic.getSubState() == 4);
			if (GameLogic.getSubState() == 3) shoot(find(GameLogic.enemyField, WATER));
		}
		// After the loss the enemy fleet is shown: no enemy cell still carries bit 0.
		Harness.waitFor("enemy fleet shown", () -> GameLogic.getState() == 15 && Transition.getPhase() == 4);
		assertEquals(0, count(GameLogic.enemyField, c -> (c & 1) != 0));
		gameKey('5');
		assertPrompt("loose");
		// Right soft declines another game and goes back to the single-game menu, where the loss
		// count is read again.
		Harness.key(Harness.RIGHT_SOFT);
		waitMenu();
		assertEquals(lost + 1, stats()[1]);
	}

	@Test
	public void c_saveToASlotThenLoadIt() {
		setDifficulty(0);
		newGame();
		confirm();
		// One hit, then one miss, which hands the turn to the AI. waitTurn returns once the player
		// may act again.
		shoot(find(GameLogic.enemyField, SHIP));
		shoot(find(GameLogic.enemyField, WATER));
		waitTurn();
		// The first right soft opens the in-game menu, and the second must lead straight back to
		// the game screen.
		gameKey(Harness.RIGHT_SOFT);
		Harness.key(Harness.RIGHT_SOFT);
		assertEquals(GameLogic.gameScreen, GameLogic.mainCanvas.current);
		gameKey(Harness.RIGHT_SOFT);
		choose("save_game");
		Harness.key(Harness.SELECT);
		assertEquals(GameLogic.gameScreen, GameLogic.mainCanvas.current);
		// Taken after saving. The extra miss that follows changes the boards, so a load that
		// restored any later point would not match.
		String saved = snapshot();
		shoot(find(GameLogic.enemyField, WATER));
		waitTurn();
		finish();
		choose("load_game");
		Harness.key(Harness.SELECT);
		Harness.waitFor("loaded game", () -> GameLogic.running);
		assertEquals(saved, snapshot());
		finish();
	}

	@Test
	public void d_finishAutosavesTheGame() {
		// No difficulty is set here, so the game runs at level 0, which test c left.
		newGame();
		confirm();
		shoot(find(GameLogic.enemyField, WATER));
		waitTurn();
		// finish autosaves, and loading the autosave entry must bring back exactly this position.
		String finished = snapshot();
		finish();
		choose("load_game");
		choose("autosave");
		Harness.waitFor("loaded game", () -> GameLogic.running);
		assertEquals(finished, snapshot());
		finish();
	}

	@Test
	public void e_clearStatistics() {
		choose("stat");
		// Tests a and b each recorded one result, so the two rows cannot both be zero.
		assertTrue(rows()[0] + rows()[1] > 0);
		Harness.key(Harness.LEFT_SOFT);
		// The first left soft asks a question of dialog type 11, and the second left soft agrees
		// to it.
		assertEquals(11, ((PromptScreen) GameLogic.mainCanvas.current).dlgType);
		Harness.key(Harness.LEFT_SOFT);
		assertEquals(GameLogic.instance.statScreen, GameLogic.mainCanvas.current);
		assertArrayEquals(new int[] {0, 0}, rows());
		Harness.key(Harness.RIGHT_SOFT);
		// Reopening the statistics through stats still shows zeros.
		assertArrayEquals(new int[] {0, 0}, stats());
	}

	/** The state, the sub-state and both boards without their animation bits. */
	private static String snapshot() {
		// Masking with ~0x3E00 keeps every other bit, so two snapshots of one position match even
		// while cells animate. Each cell adds " user,enemy".
		StringBuffer text = new StringBuffer(GameLogic.getState() + "/" + GameLogic.getSubState());
		for (int i = 0; i < 100; i++)
			text.append(' ').append(GameLogic.userField.grid[i / 10][i % 10] & ~0x3E00).append(',')
					.append(GameLogic.enemyField.grid[i / 10][i % 10] & ~0x3E00);
		return text.toString();
	}

	private static void setDifficulty(int level) {
		// Menu item 1 shows the current level, and selecting it switches. To reach level 0 the
		// item must read "hard" first, and afterwards it reads "easy".
		if (SettingsStore.getDifficulty() != level) choose(level == 0 ? "hard" : "easy");
		assertEquals(level, SettingsStore.getDifficulty());
		assertEquals(Strings.get(level == 0 ? "easy" : "hard"), GameLogic.instance.menuScreen.getItemText(1));
	}

	/** Opens the statistics, returns won and lost, and goes back with OK. */
	private static int[] stats() {
		choose("stat");
		int[] result = rows();
		Harness.key(Harness.RIGHT_SOFT);
		return result;
	}

	/** Won and lost as the statistics screen lists them. */
	private static int[] rows() {
		int[] result = new int[2];
		for (int i = 0; i < 2; i++) {
			String row = (String) GameLogic.instance.statScreen.elements.elementAt(i);
			// Each row is a label, a '|' and a number. Parsing starts after the first '|', so a
			// row "x|3" gives 3.
			result[i] = Integer.parseInt(row.substring(row.indexOf('|') + 1));
		}
		return result;
	}

	private static void assertPrompt(String key) {
		PromptScreen prompt = (PromptScreen) GameLogic.mainCanvas.current;
		// Dialog type 3 shows the result text, a blank line, then the question about another game.
		assertEquals(3, prompt.dlgType);
		assertEquals(Strings.get(key) + "\n\n" + Strings.get("more_game"), prompt.elements.elementAt(0));
	}

	private static void newGame() {
		choose("new");
		// Placement begins at state 2 with sub-state 1, the sub-state test a returns to after
		// dropping a ship.
		Harness.waitFor("placement", () -> GameLogic.mainCanvas.current == GameLogic.gameScreen
				&& GameLogic.getState() == 2 && GameLogic.getSubState() == 1);
	}

	/** Confirms the placement with the left soft key; returns the AI's shots on the user board. */
	private static int confirm() {
		gameKey(Harness.LEFT_SOFT);
		// A state above 3 means the battle has begun, so the hit cells on the user board are the
		// AI's opening shots.
		assertTrue(GameLogic.getState() > 3);
		return count(GameLogic.userField, c -> (c & 0x80) != 0);
	}

	/** In-game menu, Finish, yes: back in the single-game menu. */
	private static void finish() {
		gameKey(Harness.RIGHT_SOFT);
		choose("finish");
		Harness.key(Harness.LEFT_SOFT);
		waitMenu();
	}

	private static void waitMenu() {
		// The single-game menu is current on the main canvas, with view 3 and no game running.
		Harness.waitFor("single-game menu", () -> !GameLogic.running && MenuScreen.currentView == 3
				&& GameLogic.mainCanvas.current == GameLogic.instance.menuScreen);
	}

	private static void waitTurn() {
		Harness.waitFor("turn", () -> GameLogic.getState() == 4 && GameLogic.getSubState() == 3);
	}

	/** Taps a cell of the enemy board on the player's turn, turning to that board first. */
	private static void shoot(int[] cell) {
		waitTurn();
		// '0' switches the board shown, and shots go only to the enemy board.
		if (GameLogic.activeField != GameLogic.enemyField) gameKey('0');
		assertEquals(GameLogic.enemyField, GameLogic.activeField);
		// Cells are 9 pixels apart from 23,18, so cell {2, 3} is tapped at 41, 45.
		Harness.pointer(23 + 9 * cell[0], 18 + 9 * cell[1]);
		// The tap must act at once: it leaves the turn state or changes the screen.
		assertTrue(GameLogic.getState() != 4 || GameLogic.mainCanvas.current != GameLogic.gameScreen);
		// Returns when the player's turn comes back, when the sub-state passes 3 as the game ends,
		// or when another screen shows.
		Harness.waitFor("turn", () -> GameLogic.getState() == 4 && GameLogic.getSubState() == 3
				|| GameLogic.getSubState() > 3 || GameLogic.mainCanvas.current != GameLogic.gameScreen);
	}

	private static int[] find(GameField board, IntPredicate test) {
		for (int i = 0; i < 100; i++)
			if (test.test(board.grid[i / 10][i % 10])) return new int[] {i % 10, i / 10};
		return null;
	}

	private static int count(GameField board, IntPredicate test) {
		int n = 0;
		for (int i = 0; i < 100; i++)
			if (test.test(board.grid[i / 10][i % 10])) n++;
		return n;
	}

	/** A key on the game screen, which ignores keys less than 200 ms apart or during a message. */
	private static void gameKey(int code) {
		// Phase 4 counts as no message showing. 210 ms clears the 200 ms gap the screen needs
		// between keys.
		Harness.waitFor("message closed", () -> Transition.getPhase() == 4);
		Harness.sleep(210);
		Harness.key(code);
	}

	/** Moves the menu selection down to the row with the text of key, then selects it. */
	private static void choose(String key) {
		CustomList list = (CustomList) GameLogic.mainCanvas.current;
		int down = GameLogic.mainCanvas.getKeyCode(Canvas.DOWN);
		// Presses down at most 12 times looking for the text, and the SELECT that follows fires on
		// whatever row is then selected. The down code comes from the canvas's own mapping.
		for (int i = 0; i < 12 && !list.getItemText(list.selected).equals(Strings.get(key)); i++) Harness.key(down);
		Harness.key(Harness.SELECT);
	}
}
