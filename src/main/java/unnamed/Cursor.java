/*
 * Keeps a single cursor on the 10 by 10 board, with static state shared by all callers:
 * gridX/gridY is the cell it is heading to, curX/curY is the cell it is drawn from, and
 * offsetX/offsetY is the pixel slide between them. step(dir) starts a move and step(-1) advances
 * it. Each call queues the cells around the old and new positions through refreshArea, so
 * GameField repaints them. paint draws either the cursor sprite or, in sub-state 2, a ship preview
 * at the derived pixel position. init must run before paint, since it loads the sprite and the
 * board origin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Cursor
    implements Layout {

    private static boolean paused = false;
    private static SpriteSheet sprite = null;
    public static boolean moved;
    public static int  gridX;
    public static int  gridY;
    public static int  curX;
    public static int  curY;

    public static int lastDir;

    private static int originX  ;
    private static int originY  ;

    private static int offsetX  ;
    private static int offsetY  ;

    /**
     * Half-size of the repaint block around the cursor, in cells; 1 gives a 3 by 3 block.
     */
    private static int rangeX   = 1;
    private static int rangeY   = 1;

    private static int frame = 2;

    private Cursor() {}

    /** Puts variables into startup state. */
    public static void init(int _x, int _y) {
        sprite = Resources.getSprite(0);
        originX = GameField.pixelX(0);
        originY = GameField.pixelY(0);
        gridX = _x;
        gridY = _y;
        curX = curY = offsetX = offsetY = 0;
        // -1 stands for "no new direction", as step treats it.
        lastDir = -1;
        moved = false;
        paused = false;
    }

    public static void setRange(int x, int y) {
        // The old area is queued with the old range first, so cells that only the old block
        // covered are repainted too.
        refreshArea(gridX, gridY);
        rangeX = x;
        rangeY = y;
    }

    public static void resetRange() {
        refreshArea(gridX, gridY);
        rangeX = 1;
        rangeY = 1;
    }

    public static void restart(int _x, int _y) {
        lastDir = -1;
        moved = false;
        refreshArea(gridX, gridY);
        gridX = _x;
        gridY = _y;
        // Sets the drawn cell to the target at once, so the cursor jumps without sliding; step(-1)
        // then only queues the new area.
        curX = gridX;
        curY = gridY;
        offsetX = offsetY = 0;
        step(-1);
    }

    /** Moves the cursor a step in the given direction: */
    public static void step(int dir) {
        if (dir != -1)   // -1 continues the current animation without changing the position.
        {
            lastDir = dir;
            moved = true;
        }
        switch (dir) {
            // Leaving the board wraps to the far edge: gridX becomes 9 while curX stays 0, and the
            // switch below ends the move at once instead of sliding across.
            case 3: /* left */     if (gridX > 0) { curX = gridX--; } else { curX = gridX; gridX = 10 - 1; }   break;
            case 1: /* right */    if (gridX < 10 - 1) { curX = gridX++; } else { curX = gridX; gridX = 0; }  break;
            case 0: /* up */       if (gridY > 0) { curY = gridY--; } else { curY = gridY; gridY = 10 - 1; }   break;
            case 2: /* down */     if (gridY < 10 - 1) { curY = gridY++; } else { curY = gridY; gridY = 0; }  break;
        }
        if (moved) {
            switch (lastDir) {
                case 2: /* down */
                    if (curY < 10 - 1) {
                        // A slide takes two calls: the offset goes to 5, then to 10, which passes
                        // the threshold of 8 and snaps curY to gridY, one 9-pixel cell further.
                        offsetY += 5;
                    } else {
                        // In the wrap case the edge cell is queued and the drawn cell jumps to the
                        // opposite edge with moved cleared, so the threshold check below is
                        // skipped.
                        refreshArea(curX, 10 - 1);
                        offsetX = offsetY = 0;
                        curY = 0;
                        moved = false;
                    }
                    break;
                case 1: /* right */
                    if (curX < 10 - 1) {
                        offsetX += 5;
                    } else {
                        refreshArea(10 - 1, curY);
                        offsetX = offsetY = 0;
                        curX = 0;
                        moved = false;
                    }
                    break;
                case 3: /* left */
                    if (curX > 0) {
                        offsetX -= 5;
                    } else {
                        refreshArea(0, curY);
                        offsetX = offsetY = 0;
                        curX = 10 - 1;
                        moved = false;
                    }
                    break;
                case 0: /* up */
                    if (curY > 0) {
                        offsetY -= 5;
                    } else {
                        refreshArea(curX, 0);
                        offsetX = offsetY = 0;
                        curY = 10 - 1;
                        moved = false;
                    }

                    break;
            }
            // Once the slide passes 8 pixels, close to the 9-pixel cell size, the cursor settles
            // on its target and pending key input is dropped.
            if (Math.abs(offsetX) >= 8 || Math.abs(offsetY) >= 8) {
                offsetX = offsetY = 0;
                curX = gridX;
                curY = gridY;

                moved = false;
                GameScreen.flushInput();
            }
        }
        refreshArea(curX, curY);
    }

    public static void refreshArea(int _x, int _y) {
        // Queues every cell of the (2*rangeX+1) by (2*rangeY+1) block around the point and skips
        // those outside 0..9; for example, a corner cell with range 1 queues only 4 cells.
        for (int y = _y + rangeY; y >= _y - rangeY; y--) {
            for (int x = _x + rangeX; x >= _x - rangeX; x--) {
                if (x >= 0 && x < 10 && y >= 0 && y < 10) {
                    GameLogic.activeField.queueCell(x, y);
                }
            }
        }
    }

    public static void pause() {
        paused = true;
        refreshArea(gridX, gridY);
    }

    public static void resume() {
        paused = false;
        refreshArea(gridX, gridY);
    }

    /**
     * Paints the cursor.
     */
    public static void paint(Graphics g) {
        if (paused) {
            return;
        }

        switch (GameLogic.getSubState())
        {
            case 2:
                // Sub-state 2 previews a ship at the cursor instead, white where isAreaFree allows
                // it and red where it does not.
                if (GameLogic.activeField.isAreaFree(curX, curY)) {
                    GameLogic.activeField.fgColor = 0xFFFFFF;
                } else {
                    GameLogic.activeField.fgColor = 0xFF0000;
                }
                GameLogic.activeField.paintShip(g, curX * 9 + offsetX + originX, curY * 9 + offsetY + originY);
                break;
            default:
                sprite.setFrame(frame);
                // The clip limits drawing to one sprite frame; the position is the cell times the
                // 9-pixel pitch, plus the slide offset and the board origin.
                g.setClip(curX * 9 + offsetX + originX, curY * 9 + offsetY + originY, sprite.width, sprite.height);
                sprite.paint(g, curX * 9 + offsetX + originX, curY * 9 + offsetY + originY);
                break;
        }
    }
}
