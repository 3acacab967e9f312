/*
 * Cuts one image into a grid of equal cells, with frames as columns and sequences as rows, and
 * draws a single cell at a given position. The constructor derives the cell size from the image
 * size, while copy shares the image and cell size but starts again at frame 0 and sequence 0, so
 * several copies can show different cells.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite sheet of /sprite/NAME.png: frames side by side, sequences (row states) one under the
 * other. Paints the chosen frame of the chosen sequence.
 */
public final class SpriteSheet {
	private Image image;
	public int width;
	public int height;
	public int frameCount;
	private int frame = 0;
	private int sequence = 0;

	public SpriteSheet(String name, int frames, int sequences) {
		try {
			image = Resources.loadSprite(name);
		} catch (IOException e) {
			ErrorAlert.show("Sprite " + name + ": " + e.toString());
			// A failed load falls back to a frames by sequences placeholder image, so each cell
			// becomes 1 by 1 and painting still works.
			image = Image.createImage(frames, sequences);
		}
		frameCount = frames;
		// Integer division: a 100-pixel-wide sheet of 3 frames gives cells 33 wide, and the last
		// pixel column is never drawn.
		width = image.getWidth() / frames;
		height = image.getHeight() / sequences;
	}

	private SpriteSheet(SpriteSheet other) {
		image = other.image;
		width = other.width;
		height = other.height;
		frameCount = other.frameCount;
	}

	public final SpriteSheet copy() {
		return new SpriteSheet(this);
	}

	public final void setFrame(int frame) {
		this.frame = frame;
	}

	public final void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * The source cell starts at frame times width and sequence times height; with 16 by 16 cells,
	 * frame 2 of sequence 1 is read from (32, 16).
	 */
	public final void paint(Graphics g, int x, int y) {
		g.drawRegion(image, frame * width, sequence * height, width, height, Sprite.TRANS_NONE, x, y,
				Graphics.TOP | Graphics.LEFT);
	}
}
