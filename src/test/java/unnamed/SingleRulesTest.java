package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules single games rest on: ship spacing, sinking, and the AI's choice of cells. */
public class SingleRulesTest {
	@BeforeClass
	public static void start() {
		Harness.startToMenu();
	}

	/**
	 * Ship 6,6 touches the one-decker at 5,5 only by a corner. With firstPlayer 0 that placement
	 * is refused. With 1 only the occupied cell itself is refused.
	 */
	@Test
	public void classicRulesKeepShipsApartFreeRulesLetThemTouch() {
		GameField board = new GameField("T");
		board.grid[5][5] = 0x62; // one-deckers: length 1, segment state 6
		board.grid[0][0] = 0x62;
		// Lifts the one-decker at 0,0 so that placeHeld has a piece to put down.
		board.takePiece(0, 0);
		GameLogic.firstPlayer = 0;
		assertFalse(board.placeHeld(6, 6));
		GameLogic.firstPlayer = 1;
		assertFalse(board.placeHeld(5, 5));
		assertTrue(board.placeHeld(6, 6));
	}

	@Test
	public void sinkingRevealsTheShipAndClosesTheCellsAroundItInClassicRules() {
		GameField board = new GameField("T");
		board.grid[0][9] = 0x55; // a hidden (bit 0) vertical two-decker: segment states 5 and 3
		board.grid[1][9] = 0x35;
		assertEquals(1, board.applyShot(new byte[] {9, 1}));
		assertFalse(board.canPlace(9, 1, false));
		GameLogic.firstPlayer = 0;
		assertTrue(board.canPlace(8, 2, true));
		// The second hit sinks the ship (2) and clears bit 0 on both segments. With firstPlayer 0,
		// canPlace then refuses 8,2 with true, which it allowed before the sinking. With 1 it is
		// allowed again.
		assertEquals(2, board.applyShot(new byte[] {9, 0}));
		assertEquals(0, (board.grid[0][9] | board.grid[1][9]) & 1);
		assertFalse(board.canPlace(8, 2, true));
		assertTrue(board.canPlace(8, 2, false));
		assertTrue(board.canPlace(7, 2, true));
		GameLogic.firstPlayer = 1;
		assertTrue(board.canPlace(8, 2, true));
	}

	/** 400 games of the AI against a board, both levels and both rules; a hang fails on the timeout. */
	@Test(timeout = 20000)
	public void theAiNeverShootsACellTwice() {
		for (int game = 0; game < 400; game++) {
			GameLogic.firstPlayer = game % 2;
			// Together with the line above, every four games cover all four pairs of firstPlayer
			// and randomSeed: games 0, 1, 2, 3 give (0,0), (1,0), (0,1), (1,1).
			GameLogic.randomSeed = game / 2 % 2;
			GameLogic.protocol = new AiPlayer(GameLogic.instance);
			GameLogic.setState(1);
			GameLogic.userField = new GameField(0, "U");
			int shots = 0;
			byte outcome = 0;
			while (GameLogic.getState() != 14) {
				// what the game loop tells the AI after its shot, then its next turn
				if (GameLogic.getState() != 9) GameLogic.protocol.write(new byte[] {3, outcome});
				GameLogic.setState(8);
				GameLogic.protocol.write(new byte[] {3, outcome});
				// Each turn must add exactly one shot cell, so a cell shot twice leaves the count
				// one short.
				assertEquals(++shots, hits(GameLogic.userField));
				outcome = (byte) (GameLogic.getState() - 9);
			}
			assertEquals(0, GameLogic.userField.countdown);
		}
	}

	private static int hits(GameField board) {
		int n = 0;
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				n += board.grid[y][x] >> 7 & 1;
		return n;
	}
}
