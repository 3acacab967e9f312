package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// A scrollable list
public abstract class ScrollableList extends BaseScreen {
	private Vector items = null;    // Items vector
	public int loadedCount;        // Count of items, loaded so far
	public int textWidth;          // Maximum width of the text

	public int drawY;              // Starting drawing position
	public int viewHeight;         // Visible viewport height (in pixels)
	public int imageHeight = 0;    // Height of the top image (in pixels)
	public int thumbY;
	public int posX;                // X position of the component
	public int posY;                // Y position on the screen
	public int rightMargin;        // Margin on the right

	public Image icon = null;      // Icon
	public boolean highlighted = false;
	public boolean indented;

	// Constructor
	public ScrollableList(String title) {
		super(title);
		highlighted = false;
		setPosition(5, 10, 5);

		thumbY = posY;
		drawY = posY + titleHeight;

		loadedCount = 0;
		indented = false;
	}

	// Appends item to a list
	public final void addItem(int index, String text, Image image) {
		// Dropping the vector and zeroing loadedCount makes the next buildItems start over,
		// because an insert at an arbitrary index would shift every later wrapped line.
		items = null;    // Force to reload items next time we need them
		loadedCount = 0;
		super.addItem(index, text, image);  // Invoke 'parent'
	}

	// Handles clicks
	public final void handleClick(int x, int y) {
		// Only taps on the soft key bar count; anything above the bar is ignored.
		if (y < screenHeight - softKeyBarHeight) return;
		// Taps between the two soft key areas hit no key and do nothing.
		if (x > softKeys.width && x < screenWidth - softKeys.width) return;
		// The right area is the last softKeys.width pixels; a tap exactly on a boundary falls to
		// the left command.
		if (x > screenWidth - softKeys.width) {
			if (rightCommand == null) return;
			onCommand(rightCommand);
		} else {
			onCommand(leftCommand);
		}
	}

	// Sets the position of the list
	public final void setPosition(int x, int y, int sideMargin) {
		this.posX = x;
		this.posY = y;

		this.drawY = posY + titleHeight;
		this.rightMargin = sideMargin;
	}

	// Sets icon for the list
	public final void setIcon(Image icon) {
		this.icon = icon;
		layout();
	}

	// Produces list items for the elements added since the last build,
	// texts are split over several items
	private void buildItems() {
		if (elements == null) return;
		ListItem testItem = null;

		// loadedCount of zero means a full rebuild, so stale rows must be removed before
		// appending.
		if (items == null) {
			items = new Vector();
		} else if (loadedCount == 0) {
			items.removeAllElements();
		}

		// Append only if new items have appeared
		for (int i = loadedCount; i < elements.size(); i++) {
			int indentX = posX;

			if (getItemType(i) == 1) { // If this is an image
				testItem = new ListItem(this, (Image) elements.elementAt(i), "");
				items.addElement(testItem);
			} else {
				if (items.size() > 0) {
					testItem = (ListItem) items.lastElement();
					if (testItem.icon != null && testItem.text == "") {
						// Previous item was an image only
					}
					wrapText(i, indentX, null);
				} else {
					wrapText(i, indentX, null);
				}
			}
		}

		// Must follow the loop: it marks every element as wrapped, even those that produced no
		// rows.
		loadedCount = elements.size();
	}

	public void handleKey(int action) {
		switch (action) {
			case Canvas.UP:    // UP
			{
				if (--scrollOffset < 0) scrollOffset = 0;
				break;
			}
			case Canvas.DOWN: // DOWN
			{
				// Clamps so the last page stays full; with fewer items than visibleRows the offset
				// stays 0.
				if (++scrollOffset + visibleRows > items.size())
					scrollOffset = (items.size() > visibleRows ? items.size() - visibleRows : 0);
				break;
			}
		}
		GameLogic.mainCanvas.repaint();
	}

	// Does the layout, and builds items
	public void layout() {
		if (title != null) {
			titleX = posX + 1 + TextUtil.centerOffset(BaseScreen.titleFont.stringWidth(title), screenWidth - posX - rightMargin);
			titleHeight = titleFontHeight + 4;
		} else {
			titleHeight = 0;
		}
		// The icon and the rows start below the title.
		drawY = posY + titleHeight;
		imageHeight = (icon != null) ? icon.getHeight() + 2 : 0;

		rowHeight = lineHeight + 2;
		softKeyBarHeight = softKeys.height + 1;

		textWidth = screenWidth - posX - rightMargin;
		viewHeight = screenHeight - posY - softKeyBarHeight - titleHeight - imageHeight;

		// Must run after textWidth is set, since wrapping reads it.
		buildItems();    // Re-build items...
		// One row is held back; for example a viewHeight of 100 and rowHeight of 14 gives (100 -
		// 14) / 14 = 6 rows.
		visibleRows = (viewHeight - rowHeight) / rowHeight;
		GameLogic.mainCanvas.repaint();
	}

	// Rolls through texts making _multi-line_ items
	private void wrapText(int i, int indentX, ListItem item) {
		// oi is the start of the pending text, j the scan position and oldj where this line began.
		int oi = 0, n = 0, j = 0;
		int w = textWidth - indentX, oldj = 0;
		ListItem testItem = item;

		while (j < ((String) elements.elementAt(i)).length()) {
			oldj = j;
			String testString = ((String) elements.elementAt(i)).substring(oi, j);
			n = 0;
			// Adds character widths until w is passed, so a line may end one character past the
			// width before the cut below.
			while (j < ((String) elements.elementAt(i)).length() && n <= w) {
				n += textFont.charWidth(((String) elements.elementAt(i)).charAt(j++));
			}
			testString = ((String) elements.elementAt(i)).substring(oi, j);

			int k = testString.indexOf("\n");

			// An explicit newline ends the line early; oi steps past it so the next line starts
			// after it.
			if (k > -1) {
				oi += k;
				testString = ((String) elements.elementAt(i)).substring(oldj, oi);

				if (testItem == null) {
					testItem = new ListItem(this, null, testString);
				} else {
					testItem.text = testString;
				}
				// The contains check keeps a reused item from being added twice.
				if (!items.contains(testItem))
					items.addElement(testItem);
				testItem = null;
				oi++;
				j = oi;
			} else {    // Cut, until space is met
				int end = j;
				// Walks back to the last space; it stops at the string end so the final line is
				// never shortened.
				while (true) {
					testString = ((String) elements.elementAt(i)).substring(j - 1, j);
					if (j <= 1 || j >= ((String) elements.elementAt(i)).length() || testString.equals(" ")) break;
					j--;
				}
				// No space after the line start: cut at the width instead
				if (j <= oldj) j = end;

				testString = ((String) elements.elementAt(i)).substring(oldj, j);

				if (testItem == null) {
					testItem = new ListItem(this, null, testString);
				} else {
					testItem.text = testString;
				}

				if (!items.contains(testItem))
					items.addElement(testItem);

				// The next line starts right after the cut, so the space stays at the start of the
				// following line.
				oi = j;
				testItem = null;
			}
		}
	}

	// Paints the list
	public void paint(Graphics g) {
		int itemY = drawY;    // Starting-drawing Y
		int itemHeight = 0;   // Height of the list box
		int itemWidth = 0;    // Width of the list box
		int rowCount;         // Count of rows to draw
		ListItem item;        // Temporary item...
		Graphics target = null;

		// With a back buffer everything is drawn off screen first, then copied in one step at the
		// end to avoid flicker.
		if (backBuffer != null) {
			target = g;
			g = backBuffer.getGraphics();
		}

		if (Painter.background != null) {
			g.drawImage(Painter.background, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0xEDBA65);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		// Never draw more rows than exist, so elementAt below stays within range when scrollOffset
		// is 0.
		rowCount = visibleRows < items.size() ? visibleRows : items.size();

		itemHeight = rowCount * rowHeight + 6 + titleHeight + imageHeight; // Plus inner boundaries
		itemWidth = screenWidth - posX - rightMargin;

		g.setColor(0xEDBA65);
		g.fillRect(posX, posY - 3, itemWidth, itemHeight);

		g.setColor(0xDE3C39);
		g.drawRect(posX, posY - 3, itemWidth, itemHeight);


		if (this.highlighted) {
			g.setColor(0xADC9F3);
			g.fillRect(posX + 1, posY - 3 + 1, itemWidth - 1, itemHeight - 1);
		}
		if (this instanceof PromptScreen) {
			g.drawRect(posX + 1, posY - 3 + 1, itemWidth - 2, itemHeight - 2);
		}

		if (title != null) {
			titleFont.drawString(g, titleX, posY, title);
		}

		GameFont.highlight = false;

		if (icon != null) {
			int imageX = posX + TextUtil.centerOffset(icon.getWidth(), screenWidth - posX - rightMargin);
			g.drawImage(icon, imageX, drawY, Graphics.TOP | Graphics.LEFT);
			itemY += imageHeight;
		}
		int indentX;
		int textX;

		for (int i = 0; i < rowCount; i++) {
			item = (ListItem) items.elementAt(i + scrollOffset);

			// When indented, each line is centred on its own width; otherwise it sits 4 pixels
			// from the box edge.
			indentX = indented ? TextUtil.centerOffset(textFont.stringWidth(item.text), screenWidth - posX - rightMargin + 4) : 4;
			textX = posX + indentX;

			if (item.text != null) {
				textFont.drawString(g, textX, itemY, item.text);
			}
			itemY += item.height;
		}
		GameFont.highlight = false;

		// The scroll bar appears only when some items cannot be seen.
		if (items.size() - visibleRows > 0) {
			int topOffset = 0;
			if (imageHeight > 0) topOffset = imageHeight + titleHeight + 3;
			// The 15 pixel thumb moves over the track length minus its own height in proportion to
			// scrollOffset over the largest offset.
			thumbY = posY - 3 + topOffset + scrollOffset * (itemHeight - topOffset - 15) / (items.size() - visibleRows);
			g.setColor(0xDD7700);
			g.fillRect(screenWidth - 3, posY - 3 + topOffset, 3, itemHeight - topOffset);
			g.setColor(0x2167AF);
			g.fillRect(screenWidth - 3, thumbY, 3, 15);
		}

		if (leftCommand != null) {
			softKeys.setFrame(leftLabel);
			softKeys.paint(g, BaseScreen.leftSoftKeyX, BaseScreen.softKeyY);
		}
		if (rightCommand != null) {
			softKeys.setFrame(rightLabel);
			softKeys.paint(g, BaseScreen.rightSoftKeyX, BaseScreen.softKeyY);
		}

		if (target != null) {
			target.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Item selection command
	public final void selectCommand(Command c) {
		// A null command stands for the list's implicit select action.
		if (c == null) c = List.SELECT_COMMAND;
		onCommand(c);
	}


}
