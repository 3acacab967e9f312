package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen drawn inside the main canvas (MainCanvas). All painters share one background image: the
 * board, the intro picture or a snapshot of the board behind menus and prompts.
 */
public abstract class Painter {
	/**
	 * Static: one background serves all painters, so setting it changes what every screen draws
	 * behind itself.
	 */
	public static Image background = null;

	public static void setBackground(Image image) {
		background = image;
	}

	/**
	 * Draws the background under the current clip; without a background the clip is filled with
	 * the menu colour.
	 */
	public static void paintBackground(Graphics g) {
		if (background != null) {
			// Drawn whole at 0,0. The current clip limits what actually changes.
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0xEDBA65);
			g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		}
	}

	public abstract void paint(Graphics g);
}
