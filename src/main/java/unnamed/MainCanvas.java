package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's one full screen canvas. It paints the current Painter and hands keys and pointer
 * presses to that painter's own handlers.
 */
public final class MainCanvas extends Canvas {
	/** Set when the MIDlet was sent to the background; restoreScreen brings the last screen back. */
	public static boolean minimized = false;
	public Painter current = null;

	public MainCanvas() {
		setFullScreenMode(true);
	}

	/** Is the canvas on the display with painter as its current painter? */
	public final boolean isShowing(Object painter) {
		return painter != null && current == painter && isShown();
	}

	protected final void paint(Graphics g) {
		// The screens are 128x128; a larger host screen stays black around them.
		g.setColor(0);
		// On a 176x208 screen this fills a 48x208 strip on the right and a 128x80 strip below.
		g.fillRect(128, 0, getWidth() - 128, getHeight());
		g.fillRect(0, 128, 128, getHeight() - 128);
		// Read once, so the null test and the call act on the same painter even if current changes
		// meanwhile.
		Painter painter = current;
		if (painter != null) {
			painter.paint(g);
		}
	}

	/** Back from another displayable (an alert, a form): the board is drawn whole again. */
	protected final void showNotify() {
		GameScreen.clearAndRedraw();
	}

	protected final void keyPressed(int keyCode) {
		// Same local copy as in paint, so each instanceof test and its cast see one painter.
		Painter painter = current;
		// GameScreen and CustomList are tested first, so they get their own handlers whatever else
		// they extend.
		if (painter instanceof GameScreen) {
			((GameScreen) painter).handleKey(keyCode);
		} else if (painter instanceof CustomList) {
			CustomList list = (CustomList) painter;
			if (keyCode == BaseScreen.leftKey) {
				if (list.leftCommand != null) list.fireCommand(list.leftCommand);
			} else if (keyCode == BaseScreen.rightKey) {
				if (list.rightCommand != null) list.fireCommand(list.rightCommand);
			} else if (keyCode == BaseScreen.selectKey || gameAction(keyCode) == FIRE) {
				// A null command means the selected row itself is activated.
				list.fireCommand(null);
			} else {
				// Any other key is passed on as a game action, and a key without one arrives as 0.
				list.moveSelection(gameAction(keyCode));
			}
		} else if (painter instanceof BaseScreen) {
			((BaseScreen) painter).onKey(keyCode);
		} else if (painter instanceof LoadingCanvas) {
			((LoadingCanvas) painter).onSelect(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		if (current instanceof GameScreen) {
			((GameScreen) current).releaseAction();
		}
	}

	protected final void pointerPressed(int x, int y) {
		Painter painter = current;
		if (painter instanceof GameScreen) {
			((GameScreen) painter).handlePointer(x, y);
		} else if (painter instanceof CustomList) {
			((CustomList) painter).handlePointer(x, y);
		} else if (painter instanceof ScrollableList) {
			((ScrollableList) painter).handleClick(x, y);
		}
	}

	/** The game action of a key, 0 for a key that has none. */
	public final int gameAction(int keyCode) {
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}
}
