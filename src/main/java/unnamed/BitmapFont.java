package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed-grid glyph atlas: each character from firstChar to lastChar fills one cell, row by row.
 */
public final class BitmapFont {

    private Image image;
    private int[] charWidths;
    private int firstChar, lastChar;
    private int columns;
    /**
     * Width of a single cell (character) in the glyph map.
     */
    private int cellWidth;
    /**
     * Height of a single cell (character) in the glyph map.
     */
    public int cellHeight;

    public BitmapFont(Image image, int[] charWidths, int firstChar, int lastChar, int rows, int columns) {
        this.image = image;

        this.firstChar = firstChar;
        this.lastChar = lastChar;
        this.columns = columns;
        this.charWidths = charWidths;

        // The image size must divide by columns and rows, or the remaining pixels are ignored.
        cellWidth = image.getWidth() / columns;
        this.cellHeight = image.getHeight() / rows;
    }

    /**
     * Checks whether given character is included in this font.
     */
    public final boolean contains(char ch) {
        return ch >= firstChar && ch <= lastChar;
    }

    /**
     * Returns width of the glyph for the given character.
     *
     * If this font does not include a glyph for this character half the width
     * of a single cell is returned.
     */
    public final int charWidth(char ch) {
        // charWidths is indexed from firstChar, so it needs lastChar - firstChar + 1 entries.
        return (ch >= firstChar && ch <= lastChar) ? charWidths[ch -
            firstChar] : cellWidth >>> 1;
    }
    public int charIndex, row, column;

    /**
      * Renders a single character on the given graphics canvas.
      */
    public final void drawChar(Graphics g, int x, int y, char ch) {
        if (ch >= firstChar && ch <= lastChar) {
            charIndex = ch - firstChar;
            // e.g. with 16 columns, index 18 sits at row 1, column 2.
            row = charIndex / columns;
            column = charIndex % columns;

            // clipRect narrows the current clip and never widens it; the caller has to reset the
            // clip afterwards.
            g.clipRect(x, y, charWidth(ch), cellHeight);
            // The whole atlas is shifted so that only the wanted cell falls inside the clip.
            g.drawImage(image, x - column * cellWidth, y - row * cellHeight,
                        Graphics.TOP | Graphics.LEFT);
        }
    }

}; /* class BitmapFont */
