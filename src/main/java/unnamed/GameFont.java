/*
 * Draws text from up to four bitmap fonts, where each font covers its own range of characters. For
 * each character it uses the first added range that contains it, and falls back to the first range
 * when none does. drawString walks the string and turns a highlight state on or off at marker
 * characters. While highlight is on, it paints a background rectangle behind each glyph, then
 * passes the character to drawChar. drawChar skips glyphs lying wholly outside the clip and
 * restores the clip after drawing. addRange must be called at least once before any measuring or
 * drawing, because every lookup can fall back to ranges[0].
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameFont {
    /**
     * Static and shared by every instance. A '$' run left open at the end of one drawString call
     * stays highlighted in later calls, on any font, until a '^' is drawn.
     */
    public static boolean highlight = false;
    private BitmapFont[] ranges;
    private int rangeCount;
    /**
     * Range used for the last drawn character. drawChar keeps using it while consecutive
     * characters belong to it, so the range search is skipped.
     */
    private BitmapFont current;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;

    public GameFont() {
        this.rangeCount = 0;
        this.current = null;
        this.ranges = new BitmapFont[4];
    }

    /**
     * Only the first four ranges are kept; later calls are ignored. Each accepted call resets
     * current to the first range.
     */
    public final void addRange(BitmapFont range) {
        if (this.rangeCount < 4) {
            this.ranges[this.rangeCount++] = range;
            this.current = this.ranges[0];
        }
    }

    public final int charWidth(char c) {
        return this.ranges[findRange(c)].charWidth(c);
    }

    private int charHeight(char c) {
        return this.ranges[findRange(c)].cellHeight;
    }

    public final int fontHeight() {
        return this.ranges[0].cellHeight;
    }

    /**
     * Sums the per-character widths. The '$' and '^' markers are measured like any other
     * character, although drawString does not advance x for them.
     */
    public final int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width = width + charWidth(s.charAt(i));
        }
        return width;
    }

    /**
     * Uses only the first character's range height, so an empty string makes charAt(0) throw
     * StringIndexOutOfBoundsException.
     */
    public final int stringHeight(String s) {
        return charHeight(s.charAt(0));
    }

    /**
     * Returns the index of the first range whose contains accepts c, or 0 when none does.
     * Characters outside every range are therefore measured with the first range.
     */
    private int findRange(char c) {
        for (int i = 0; i < this.rangeCount; i++) {
            if (this.ranges[i].contains(c)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same search as findRange, but it stores the matching range in current instead of returning
     * an index.
     */
    private void selectRange(char c) {
        for (int i = 0; i < this.rangeCount; i++) {
            if (this.ranges[i].contains(c)) {
                this.current = this.ranges[i];
                return;
            }
        }
        this.current = this.ranges[0];
    }

    /**
     * The clip is read on every call and written back after the glyph is drawn, so the Graphics
     * object leaves with the clip it had on entry.
     */
    private void drawChar(Graphics g, int x, int y, char c) {
        this.clipX = g.getClipX();
        this.clipY = g.getClipY();
        this.clipW = g.getClipWidth();
        this.clipH = g.getClipHeight();
        if (!this.current.contains(c)) {
            selectRange(c);
        }
        // The glyph is drawn unless it lies fully outside the clip. With clipX 0, clipW 100 and a
        // glyph width of 8, x = -8 is drawn but x = -9 is skipped, and x = 100 is drawn but x =
        // 101 is skipped.
        if (x <= this.clipX + this.clipW && y <= this.clipY + this.clipH && x >= this.clipX - this.current.charWidth(c) && y >= this.clipY - this.current.cellHeight) {
            this.current.drawChar(g, x, y, c);
            g.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        }
    }

    // '$' starts and '^' ends a highlighted run of text
    public final void drawString(Graphics g, int x, int y, String s) {
        int j = s.length();
        for (int i = 0; i < j; i++) {
            char c = s.charAt(i);
            if (c == '$') {
                highlight = true;
            } else if (c == '^') {
                highlight = false;
            } else {
                // The background is one pixel taller than the character's cell. The colour set
                // here stays on g after the call.
                if (highlight) {
                    g.setColor(2189231);
                    g.fillRect(x, y, charWidth(c), charHeight(c) + 1);
                }
                drawChar(g, x, y, c);
                x += charWidth(c);
            }
        }
    }
}
