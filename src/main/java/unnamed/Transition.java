/*
 * Runs an animation driven by update and draw. start renders the text, with a fill and a 2-pixel
 * border, into an offscreen image centred on the 128 by 128 area. Phase 1 widens a square clip
 * over the image, phase 2 shows it whole, phase 3 narrows the clip while queueing the board cells
 * underneath for repaint, and phase 4 is idle. beginClose moves phase 2 to phase 3; with repeat
 * set, update does this itself after a delay.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Message box that opens and closes with a growing and shrinking clip over the board.
 */

public final class Transition
    implements Layout
{

    private static boolean repeat;
    private static int phase = 4;
    private static int delay;

    // Clip animation state
    private static int radius;
    private static int originX, originY;
    private static int width, height;
    private static Image snapshot = null;

    private Transition() {}

    public static void start(String text, boolean repeat) {
        GameFont font = Resources.getFont(1);

        Transition.repeat = repeat;

        // Init pause
        delay = 10;

        phase = 0;

        // Adds room for the border and a margin around the text, which is drawn at 3,3.
        width = font.stringWidth(text) + 4 + 2;
        height = font.stringHeight(text) + 4 + 2 + 1;
        originX = TextUtil.centerOffset(128, width);
        originY = TextUtil.centerOffset(128, height);

        snapshot = Image.createImage(width, height);
        Graphics g = snapshot.getGraphics();
        g.setColor(0xEDBA65);
        g.fillRect(0, 0, width, height);
        g.setClip(0, 0, width, height);
        font.drawString(g, 3, 3, text);
        g.setClip(0, 0, width, height);

        g.setColor(0xDE3C39);
        for (int i = 0; i < 2; i++) {
            g.drawRect(i, i, width - i * 2 - 1, height - i * 2 - 1);
        }
        radius = 0;

        phase = 1;
    }

    public static void beginClose() {
        if (phase == 2) {
            radius = ((width > height ? width : height) / 2);
            phase = 3;
        }
    }

    public static void update() {
        switch (phase) {
            case 1:
                // The clip grows 8 pixels per update until it reaches half the larger side; for
                // example, a box 56 wide opens after 4 updates, at radius 32.
                radius += 8;
                if (width > height) {
                    if (radius >= width / 2) {
                        phase = 2;
                    }
                } else if (radius >= height / 2) {
                    phase = 2;
                }
                break;

            case 2:
                if (repeat) {
                    // delay starts at 10 and is tested before it is decremented, so the box stays
                    // open for 11 updates before closing.
                    if (delay-- <= 0) {
                        beginClose();
                    }
                }
                break;

            case 3:
                radius -= 8;
                // Steps in 9-pixel cells and runs one cell past each edge, so partly covered cells
                // are repainted too.
                for (int x = originX; x < originX + width + 9; x += 9) {
                    for (int y = originY; y < originY + height + 9; y += 9) {
                        GameLogic.activeField.queueCell(GameField.cellX(x), GameField.cellY(y));
                    }
                }
                if (radius <= 0) {
                    phase = 4;
                    snapshot = null;
                    GameScreen.clearAndRedraw();
                }
                break;
        }
    }

    public static int getPhase() {
        return phase;
    }

    public static void draw(Graphics g) {
        switch (phase) {
            case 2:
                g.setClip(0, 0, 128, 128);
                g.drawImage(snapshot, originX, originY, Graphics.TOP | Graphics.LEFT);
                break;

            case 1:
            case 3:
                // Square clip of side 2*radius centred on the box; the full-screen clip is
                // restored afterwards.
                g.setClip(originX + width / 2 - radius, originY + height / 2 - radius, 2 * radius, 2 * radius);

                g.drawImage(snapshot, originX, originY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 128, 128);
                break;
        }
    }
}; /* class Transition */
