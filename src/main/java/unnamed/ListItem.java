package unnamed;

import javax.microedition.lcdui.Image;

// Class representing one item in the list.
// Items are created in buildItems() and wrapText()...
public class ListItem {
	public Image icon = null;  // Image
	public String text = null; // Text
	public int height = 0;     // Height ofthe item, in pixels
	public boolean marked = false; // Shown but not selectable
	public int baseX;          // X of the row
	public int textX;          // X of the text, relative to baseX

	public ListItem() {
	}

	// Constructor
	public ListItem(ScrollableList list, Image icon, String text) {
		this.icon = icon;
		this.text = text;

		// Image items are 2 pixels taller than the image; text items take at least lineHeight + 2.
		if (icon != null) this.height = icon.getHeight() + 2;
		if (text != null) {
			if (BaseScreen.lineHeight + 2 > height)
				this.height = BaseScreen.lineHeight + 2;
		}
	}
}
