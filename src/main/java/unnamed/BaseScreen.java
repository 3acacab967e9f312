package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Base of the canvas drawn screens: a title, raw elements (String or Image), two soft commands
 * and the screen metrics, fonts and soft key sprite shared by every screen (set once by init).
 */
public abstract class BaseScreen extends Painter {
	public static SpriteSheet softKeys = null;
	public static GameFont titleFont = null;
	public static GameFont textFont = null;
	public static GameFont smallFont = null;
	public static GameFont selectedFont = null;
	public static int titleFontHeight;
	public static int lineHeight;
	public static int iconGap;
	public static int screenWidth;
	public static int screenHeight;
	public static int leftSoftKeyX;
	public static int rightSoftKeyX;
	public static int softKeyY;
	public static int leftKey;
	public static int rightKey;
	public static int selectKey;
	public static boolean showHelp = false;
	public static int helpLabel;
	public static int helpX;
	public static int helpY;
	/** Off-screen buffer, made only when the canvas is not double buffered. */
	public static Image backBuffer = null;

	public String title;
	public int titleX;
	public int titleHeight;
	public int captionIndex;
	public int rowHeight;
	public int softKeyBarHeight;
	public int visibleRows;
	public int maxVisible;
	public int scrollOffset;
	public int topPad;
	public int bottomPad;
	/** Raw elements: Strings and Images. */
	public Vector elements = new Vector();
	/** The ListItem rows of a CustomList. */
	public Vector items = new Vector();
	public Command leftCommand = null;
	public Command rightCommand = null;
	/** Frames of the soft key sprite drawn for the two commands. */
	public int leftLabel;
	public int rightLabel;

	public BaseScreen(String title) {
		this.title = title;
	}

	public static void init(Display display, SpriteSheet softKeys, GameFont titleFont, GameFont textFont,
			GameFont smallFont, GameFont selectedFont, int screenWidth, int screenHeight,
			int leftSoftKeyX, int rightSoftKeyX, int softKeyY, int leftKey, int rightKey, int selectKey) {
		BaseScreen.softKeys = softKeys;
		BaseScreen.titleFont = titleFont;
		BaseScreen.textFont = textFont;
		BaseScreen.smallFont = smallFont;
		BaseScreen.selectedFont = selectedFont;
		BaseScreen.screenWidth = screenWidth;
		BaseScreen.screenHeight = screenHeight;
		BaseScreen.leftSoftKeyX = leftSoftKeyX;
		BaseScreen.rightSoftKeyX = rightSoftKeyX;
		BaseScreen.softKeyY = softKeyY;
		BaseScreen.leftKey = leftKey;
		BaseScreen.rightKey = rightKey;
		BaseScreen.selectKey = selectKey;
		// Derived from the fonts just stored; the icon gap is simply the title font height.
		titleFontHeight = titleFont.fontHeight();
		lineHeight = textFont.fontHeight();
		iconGap = titleFontHeight;
		// GameLogic.mainCanvas must already exist when init runs; the back buffer covers the full
		// screen size passed in.
		if (!GameLogic.mainCanvas.isDoubleBuffered()) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
		}
	}

	/** Lays the screen out again after its content changed. */
	public void layout() {
	}

	public abstract void onCommand(Command command);

	/** Receives the game action of a key that is not a soft key. */
	public void handleKey(int action) {
	}

	/** Soft keys fire their commands, the select key the list's select command. */
	public void onKey(int keyCode) {
		// A soft key with no command attached does nothing; it is not passed on to handleKey.
		if (keyCode == leftKey) {
			if (leftCommand != null) onCommand(leftCommand);
		} else if (keyCode == rightKey) {
			if (rightCommand != null) onCommand(rightCommand);
		} else if (keyCode == selectKey) {
			// The select key always sends List.SELECT_COMMAND, whether or not the screen has soft
			// commands.
			onCommand(List.SELECT_COMMAND);
		} else {
			// Only keys that are none of the three reach handleKey, as a game action rather than a
			// key code.
			handleKey(GameLogic.mainCanvas.gameAction(keyCode));
		}
	}

	public void addItem(Object element) {
		elements.addElement(element);
		layout();
	}

	/** Replaces the element at index, or appends when index is past the end. */
	public void addItem(int index, String text, Image image) {
		// Text wins when both are given; with both null a null element is stored, which
		// getItemType reports as 0.
		Object element = (text != null) ? text : image;
		if (index < elements.size()) {
			elements.setElementAt(element, index);
		} else {
			elements.addElement(element);
		}
		layout();
	}

	public final int getItemType(int index) {
		// 1 for an Image, 0 for anything else, Strings included.
		return (elements.elementAt(index) instanceof Image) ? 1 : 0;
	}

	/**
	 * Only the raw elements are cleared: items stay, and layout is not run.
	 */
	public final void clear() {
		elements.removeAllElements();
		scrollOffset = 0;
	}

	public final void setTitle(String title) {
		this.title = title;
		layout();
	}

	/**
	 * The first command goes to the right soft key; once it is taken, commands go to the left.
	 */
	public final void addCommand(Command command, int frame) {
		// A third call overwrites the left command; the right one is kept until removed.
		if (rightCommand == null) {
			rightCommand = command;
			rightLabel = frame;
		} else {
			leftCommand = command;
			leftLabel = frame;
		}
		GameLogic.mainCanvas.repaint();
	}

	public final void removeSoftCommand(Command command) {
		if (command == null) return;
		// Labels and the screen are not touched; a command held on both keys is cleared from both.
		if (leftCommand == command) leftCommand = null;
		if (rightCommand == command) rightCommand = null;
	}
}
