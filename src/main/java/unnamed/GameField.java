/*
 * Keeps a 10×10 fleet board in which each cell is one int of packed bit fields, read and written
 * only through the private getters and setters near the end. Pieces are placed through the held
 * buffer: setPiece or takePiece fill it, dropHeld turns it, and isAreaFree and placeHeld check it
 * and write it back into the grid. applyShot records an incoming shot and reports whether it
 * missed, hit or sank a piece, and advance() then steps the cell animations once per tick. Changed
 * cells go onto the pending list through queueCell and are redrawn by paintPending; both are
 * synchronized on the instance, and paint redraws the whole board. serialize and deserialize carry
 * the grid as 400 bytes, low byte first.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameField
        implements Layout {

    /**
     * One flag shared by every animating cell and every tick of advance(). Each kind 2 or 3 cell
     * flips it and advances its frame only when it becomes true, so a lone animating cell steps
     * every second tick.
     */
    private boolean parity = false;

    /**
     * Indexed grid[row][col]. Each int packs: bit 0 hidden, bits 1–3 piece length, bits 4–6
     * segment state (also the ship sprite frame), bit 7 hit, bit 8 visited, bits 9–10 animation
     * kind, bits 11–13 animation frame, bit 14 marked and bit 15 flagged.
     */
    public int[][] grid;

    /**
     * Packed segments of the piece off the board, first segment first, in the grid layout. Only
     * held[0] decides length and orientation (state 0 means horizontal). placeHeld sets it to null
     * on success, and isAreaFree, getSpanX, getSpanY and paintShip read held[0] directly, so they
     * need it set.
     */
    public int[] held = null;

    /**
     * Set to 10 only by the fleet constructor and decremented by countdownDone().
     */
    public int countdown;

    /**
     * Cycles 0..9 in advance(). Below 5 the move marker shows frame 0, otherwise frame 1.
     */
    private int moveBlink = 0;

    /**
     * Outline colour used by paintShip().
     */
    public int fgColor = 0xFFFFFF;


    /**
     * Set by queueCell() and cleared by paintPending(), so it is true while cells wait to be
     * redrawn.
     */
    public boolean dirty = false;

    /**
     * These statics are shared by every GameField. Each constructor replaces them, and dispose() on
     * any instance clears them for all of them.
     */
    private static SpriteSheet markerSprites = null;

    /**
     * Frames are indexed by segment state: 0, 1, 2 for the first, middle and last horizontal
     * segment, 5, 4, 3 for the top, middle and bottom vertical segment, and 6 for a one-cell
     * piece.
     */
    private static SpriteSheet shipSprites = null;

    /**
     * Loaded only while null, so one font serves later constructions until dispose() clears it.
     */
    private static GameFont labelFont = null;

    /**
     * Points waiting for redraw. Duplicates are kept, and each one is drawn.
     */
    public Vector pending = null;

    public String title;


    /** Constructs a new field. */
    public GameField(int fleet, String title) {
        this.title = title;
        grid = new int[10][10];
        countdown = 10;
        pending = new Vector();
        selY = -1;
        selX = -1;
        selBlink = 0;

        // A failed background load is printed and shown in an alert, but construction goes on and
        // still loads the sprites and font below.
        try {
            Painter.setBackground(Resources.loadSprite("back"));
        } catch (IOException e) {
            System.err.println("Field(): Can't load back image! :(");
            ErrorAlert.show("Field(): Can't load back image! :(");
            e.printStackTrace();
        }

        // Sprites are fetched again on every construction, replacing the statics shared with other
        // instances.
        shipSprites = Resources.getSprite(1);
        markerSprites = Resources.getSprite(0);

        if (labelFont == null) {
            labelFont = Resources.getFont(2);
        }
        // Fills the new, empty grid with a random fleet; only id 0 places anything.
        placeFleet(fleet);
    }

    /** Constructs a new field without placing a fleet. */
    public GameField(String title) {
        this.title = title;
        // countdown keeps its default of 0 here, unlike the fleet constructor.
        grid = new int[10][10];
        pending = new Vector();
        selY = -1;
        selX = -1;
        selBlink = 0;

        try {
            Painter.setBackground(Resources.loadSprite("back"));
        } catch (IOException e) {
            System.err.println("Field(): Can't load back image! :(");
            ErrorAlert.show("Field(): Can't load back image! :(");
            e.printStackTrace();
        }

        shipSprites = Resources.getSprite(1);
        markerSprites = Resources.getSprite(0);

        if (labelFont == null) {
            labelFont = Resources.getFont(2);
        }
    }

    /**
     * selX of -1 means no selection; selY is read only when selX is above -1.
     */
    public int selX, selY;

    /**
     * Cycles 0..9 in advance(). Below 5 the selection shows marker frame 4, otherwise frame 0.
     */
    public int selBlink;


    /** Adds a cell to the pending stack.
     The paintPending() function will redraw all cells in the pending stack before it exits. */
    public final synchronized void queueCell(int x, int y) {
        // Each call queues a new Point. Sharing the instance lock with paintPending() means a cell
        // queued during a repaint waits, and is not lost when the list is emptied.
        Point p = Point.of(x, y);
        pending.addElement(p);
        dirty = true;
    }

    /**
     * Cell holding the blinking move marker. advance() moves it to each cell whose miss animation
     * ends, and commitMoving() clears it.
     */
    public Point moving;


    /** Updates the field (animations and movement). */
    public final void advance() {
        int v, n;

        // Nothing animates while the game screen is hidden, so frames resume where they stopped.
        if (!GameLogic.mainCanvas.isShowing(GameLogic.gameScreen))
            return;

        // The move marker and the selection blink by redrawing their cell on every tick.
        if (moving != null) {
            moveBlink = ++moveBlink % 10;
            queueCell(moving.col, moving.row);
        }

        if (selX > -1) {
            selBlink = ++selBlink % 10;
            queueCell(selX, selY);
        }

        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                // Kind 1 loops frames 0–5 without end. Kinds 2 and 3 play once, up to
                // markerSprites.frameCount.
                switch (getKind(x, y)) {
                    case 1:
                        setCount(x, y, (getCount(x, y) + 1) % 6);
                        queueCell(x, y);
                        break;
                    case 2:
                        v = getCount(x, y);
                        parity = !parity;
                        v = parity ? v + 1 : v;

                        // When the miss animation ends, the hit bit stays, the animation is
                        // dropped (kind 0) and the move marker jumps here. The previous marker
                        // cell is queued so its old marker is erased.
                        if (v == markerSprites.frameCount) {
                            setHit(x, y, 1);
                            setKind(x, y, 0);

                            if (moving == null) {
                                moving = Point.of(x, y);
                            } else {
                                n = moving.col;
                                int m = moving.row;
                                moving.col = x;
                                moving.row = y;
                                queueCell(n, m);
                            }

                            moveBlink = 0;
                        } else {
                            setCount(x, y, v);
                        }
                        queueCell(x, y);
                        break;
                    case 3:
                        v = getCount(x, y);
                        parity = !parity;
                        v = parity ? v + 1 : v;

                        // A hit animation ends by switching the cell to the looping kind 1
                        // animation, starting again at frame 0.
                        if (v == markerSprites.frameCount) {
                            setHit(x, y, 1);
                            setKind(x, y, 1);
                            setCount(x, y, 0);
                        } else {
                            setCount(x, y, v);
                        }
                        queueCell(x, y);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** Occupies the field randomly with a new fleet. */
    public final void placeFleet(int id) {
        try {

            int tmpx, tmpy;// --------------for random placement
            // Id 0 builds one four-cell, two three-cell, three two-cell and four one-cell pieces;
            // any other id leaves the grid as it is.
            switch (id) {
                case 0: {
                    // Axis 1 is vertical, so the top row can be at most 6 (rows 6..9). Axis 0 is
                    // horizontal and has the same bound on the column.
                    if (TextUtil.randomUpTo(1) == 1) {//four-decker
                        tmpx = TextUtil.randomUpTo(9);
                        tmpy = TextUtil.randomUpTo(6);
                        // Pieces get the hidden bit unless GameLogic.getState() is 1.
                        setPiece(GameLogic.getState()==1?0:1, 4, 1);
                    }
                    else {
                        tmpx = TextUtil.randomUpTo(6);
                        tmpy = TextUtil.randomUpTo(9);
                        setPiece(GameLogic.getState()==1?0:1, 4, 0);
                    }
                    placeHeld(tmpx, tmpy);

                    // Each try rebuilds held with setPiece, because placeHeld clears it on
                    // success. The loop retries at a new random spot until the area check passes.
                    for (int k = 1; k <= 2; k++) {//two three-deckers
                        if (TextUtil.randomUpTo(1) == 1) {
                            do {
                                tmpx = TextUtil.randomUpTo(9);
                                tmpy = TextUtil.randomUpTo(7);
                                setPiece(GameLogic.getState()==1?0:1, 3, 1);
                            } while (!placeHeld(tmpx, tmpy));
                        }
                        else {
                            do {
                                tmpx = TextUtil.randomUpTo(7);
                                tmpy = TextUtil.randomUpTo(9);
                                setPiece(GameLogic.getState()==1?0:1, 3, 0);
                            } while (!placeHeld(tmpx, tmpy));
                        }
                    }

                    for (int k = 1; k <= 3; k++) {//three two-deckers
                        if (TextUtil.randomUpTo(1) == 1) {
                            do {
                                tmpx = TextUtil.randomUpTo(8);
                                tmpy = TextUtil.randomUpTo(9);
                                setPiece(GameLogic.getState()==1?0:1, 2, 1);
                            } while (!placeHeld(tmpx, tmpy));
                        }
                        else {
                            do {
                                tmpx = TextUtil.randomUpTo(9);
                                tmpy = TextUtil.randomUpTo(8);
                                setPiece(GameLogic.getState()==1?0:1, 2, 0);
                            } while (!placeHeld(tmpx, tmpy));
                        }
                    }

                    for (int k = 1; k <= 4; k++) {//four one-deckers
                        do {
                            tmpx = TextUtil.randomUpTo(9);
                            tmpy = TextUtil.randomUpTo(9);
                            setPiece(GameLogic.getState()==1?0:1, 1, -1);
                        } while (!placeHeld(tmpx, tmpy));
                    }
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Removes fleet and deletes all field data, hits and marks. */
    public final void clearGrid() {
        // Zeroing clears every field, hidden, hit and animation included, but leaves held, moving
        // and pending as they are.
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                grid[y][x] = 0;
            }
        }
    }

    /** Creates out-of-field piece. */
    private void setPiece(int type, int length, int axis) {
        // Every segment gets the hidden bit from type and the length field, then a state. Length 4
        // gives states 0,1,1,2 on axis 0 and 5,4,4,3 on axis 1. Length 3 gives 0,1,2 or 5,4,3,
        // length 2 gives 0,2 or 5,3, and length 1 gets 6 whatever the axis. Unused entries stay 0.
        int n = 0;
        held = new int[4];
        for (int i = 0; i < length; i++) {
            held[i] |= type & 1;
            held[i] |= (length << 1) & 0x000E;
        }
        switch (length) {
            case 4:
                switch (axis) {
                    case 0:
                        for (int i = 0; i < length / 2; i++) {
                            held[n++] |= i << 4;
                        }
                        for (int i = length / 2; i < length; i++) {
                            held[n++] |= (i - 1) << 4;
                        }
                        break;
                    case 1:
                        for (int i = 0; i < length / 2; i++) {
                            held[n++] |= (5 - i) << 4;
                        }
                        for (int i = length / 2; i < length; i++) {
                            held[n++] |= (5 - i + 1) << 4;
                        }
                        break;
                }
                break;
            case 3:
                switch (axis) {
                    case 0:
                        for (int i = 0; i < length; i++) {
                            held[n++] |= i << 4;
                        }
                        break;
                    case 1:
                        for (int i = 0; i < length; i++) {
                            held[n++] |= (5 - i) << 4;
                        }
                        break;
                }
                break;
            case 2:
                held[n] |= (axis == 0) ? 0 : 0x50;
                held[n + 1] |= (axis == 0) ? 0x20 : 0x30;
                break;
            case 1:
                held[n] |= 0x60;
                break;
        }
    }


    /**
     * True when (x,y) is a hit piece cell and every cell of its piece is hit. A one-cell piece is
     * sunk as soon as it is hit. Longer pieces are walked back to their first segment (state 0
     * going left, state 5 going up), and then the next len cells are checked.
     */
    private boolean isSunk(int x, int y) {
        int len, dir;

        if ((len = getLength(x, y)) == 0) return false;

        if (isHit(x, y) != 1) return false;

        if (len == 1) return true;

        // Example: for a vertical three-cell piece in rows 2–4 of column 7, testing (7,4) steps y
        // from 4 to 3 to 2, where the state is 5, and then rows 2, 3 and 4 must all be hit.
        if ((dir = getState(x, y)) >= 0 && dir <= 2) {
            // walk back to the first segment of the horizontal piece
            while (getState(x, y) != 0 && x > 0) x--;
            for (int k = x; k < x + len && k < 10; k++) {
                if (isHit(k, y) != 1) {
                    return false;
                }
            }
        } else {
            // walk back to the first segment of the vertical piece
            while (getState(x, y) != 5 && y > 0) y--;
            for (int k = y; k < y + len && k < 10; k++) {
                if (isHit(x, k) != 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Validates a cell as a target; with diag set, cells next to a sunk ship are refused.
     */
    public final boolean canPlace(int x, int y, boolean diag) {
        boolean ret = true;
        // The range test comes before any grid access, because reading outside the 10×10 array
        // would throw.
        if (x < 0 || x > 9 || y < 0 || y > 9) return false;

        if (isHit(x, y) == 1 || isMarked(x, y) == 1) return false;

        // The neighbour test runs only when diag is set and GameLogic.firstPlayer is 0. It checks
        // all eight neighbours, skips those off the board, and one sunk neighbour is enough to
        // refuse the cell.
        if (diag && GameLogic.firstPlayer == 0) {
            if (x > 0 && isSunk(x - 1, y))
                ret = false;
            else if (x > 0 && y > 0 && isSunk(x - 1, y - 1))
                ret = false;
            else if (y > 0 && isSunk(x, y - 1))
                ret = false;
            else if (x < 9 && y > 0 && isSunk(x + 1, y - 1))
                ret = false;
            else if (x < 9 && isSunk(x + 1, y))
                ret = false;
            else if (x < 9 && y < 9 && isSunk(x + 1, y + 1))
                ret = false;
            else if (y < 9 && isSunk(x, y + 1))
                ret = false;
            else if (x > 0 && y < 9 && isSunk(x - 1, y + 1))
                ret = false;
        }
        return ret;
    }


    /**
     * Cleans after surface and frees memory.
     */
    public final void dispose() {
        // After this, any call that touches grid, pending or held throws NullPointerException, and
        // the shared statics are gone for every instance.
        markerSprites = null;
        shipSprites = null;
        grid = null;
        held = null;
        pending = null;
        moving = null;
        labelFont = null;
    }

    /** Clears the moving cell and queues it for repaint. */
    public final void commitMoving() {
        if (moving != null) {
            int n = moving.col;
            int m = moving.row;
            moving = null;
            queueCell(n, m);
        }
    }

    /**
     * Applies a shot at column msg[0] and row msg[1]. It returns 0 for a miss or an unusable
     * message, 1 for a hit that leaves the piece afloat, and 2 when the piece is sunk. Sunk cells
     * are unhidden and flagged so that clearFlagged() can reveal them.
     */
    public final int applyShot(byte[] msg) {
        int ret = 0;
        if (msg == null || msg.length < 2) return ret;
        int col = msg[0];
        int row = msg[1];
        if (col < 0 || col > 9 || row < 0 || row > 9) return ret;

        // With six or more bytes, bytes 2–5 replace the whole cell, low byte first, before the
        // shot is applied. A shorter message uses the cell as stored.
        if (msg.length > 5) {
            grid[row][col] = (msg[2] & 0x000000FF) |
                    ((msg[3] << 8) & 0x0000FF00) |
                    ((msg[4] << 16) & 0x00FF0000) |
                    ((msg[5] << 24) & 0xFF000000);
        }

        int len;
        int direction;

        // Kind 2 starts the miss animation and kind 3 the hit animation. Ship hits are also marked
        // visited, so markCell() leaves them alone.
        if ((len = getLength(col, row)) == 0) {
            setHit(col, row, 1);
            setKind(col, row, 2);
            setCount(col, row, 0);

        } else {
            setHit(col, row, 1);
            setKind(col, row, 3);
            setCount(col, row, 0);

            setVisited(col, row, 1);

            if (len == 1) {
                setHidden(col, row, 0);
                setFlagged(col, row, 1);
                ret = 2;

            } else if ((direction = getState(col, row)) >= 0 && direction <= 2) {
                while (getState(col, row) != 0 && col > 0) col--;
                // After stepping left to the state 0 segment, all len cells must be hit. Example:
                // for a three-cell piece in columns 4–6 of row 2, a shot at column 6 with columns
                // 4 and 5 already hit walks from 6 to 5 to 4 and returns 2.
                for (int k = col; k < col + len && k < 10; k++) {
                    if (isHit(k, row) != 1) {
                        return 1;
                    }
                }

                for (int k = col; k < col + len && k < 10; k++) {
                    setHidden(k, row, 0);
                    setFlagged(k, row, 1);
                }
                ret = 2;

            } else {
                // The upward walk stops at the state 5 segment, at row 0, or after len-1 steps,
                // whichever comes first.
                int n = 0;

                while (getState(col, row) != 5 && row > 0 && n < len - 1) {
                    row--;
                    n++;
                }

                for (int k = row; k < row + len && k < 10; k++) {
                    if (isHit(col, k) != 1) {
                        return 1;
                    }
                }
                for (int k = row; k < row + len && k < 10; k++) {
                    setHidden(col, k, 0);
                    setFlagged(col, k, 1);
                }
                ret = 2;
            }
        }
        return ret;
    }

    /** Lifts the piece at the given cell into the held buffer and returns its first cell. */
    public final Point takePiece(int col, int row) {
        int l;
        int n;

        Point p = null;

        try {
            // held is reused and zeroed, so any piece already held is discarded.
            if (held == null) held = new int[4];
            l = getLength(col, row);
            for (int i = 0; i < held.length; i++) {
                held[i] = 0;
            }
            // An empty cell returns null and leaves held all zeros.
            if (l == 0) {
                p = null;
            } else {
                switch (l) {
                    case 1:
                        held[0] = grid[row][col];
                        grid[row][col] = 0;
                        p = Point.of(col, row);
                        queueCell(col, row);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        int s;
                        // The piece must be intact, since each walk stops only at its first
                        // segment. The whole packed values, hit bits included, move into held in
                        // order, and their grid cells become 0.
                        if ((s = getState(col, row)) >= 0 && s <= 2) {
                            n = col;
                            while (getState(n, row) != 0) n--;
                            p = Point.of(n, row);
                            for (int k = 0; k < l; k++) {
                                held[k] = grid[row][n + k];
                                grid[row][n + k] = 0;
                                queueCell(n + k, row);
                            }
                        } else {
                            n = row;
                            while (getState(col, n) != 5) n--;
                            p = Point.of(col, n);
                            for (int k = 0; k < l; k++) {
                                held[k] = grid[n + k][col];
                                grid[n + k][col] = 0;
                                queueCell(col, n + k);
                            }
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return p;
    }

    /** Rotates the held piece and returns its new position. */
    public final Point dropHeld(int col, int row) {
        // Only held changes; the grid is untouched, and the caller places the piece at the
        // returned point. A horizontal piece (first state 0) has states 0, 1, 2 mapped to 5, 4, 3
        // and becomes vertical, and a vertical one (first state 5) maps back. A one-cell piece
        // (state 6) matches neither branch and keeps its position.
        Point p = null;
        if (held != null) {
            p = Point.of(col, row);

            if (((held[0] & 0x0070) >> 4) == 0) {
                int l = ((held[0] & 0x000E) >> 1);
                for (int i = 0; i < l; i++) {
                    switch ((held[i] & 0x0070) >> 4) {
                        case 2:
                            held[i] = held[i] & 0xFFFFFF8F;
                            held[i] |= 0x30;
                            break;
                        case 1:
                            held[i] = held[i] & 0xFFFFFF8F;
                            held[i] |= 0x40;
                            break;
                        case 0:
                            held[i] = held[i] & 0xFFFFFF8F;
                            held[i] |= 0x50;
                            break;
                    }
                }
                // Pieces longer than two turn about their second cell. A horizontal four-cell
                // piece at (3,5) covers columns 3–6; its vertical form starts at (4,4) and covers
                // rows 4–7 of column 4. Two-cell pieces turn about their first cell. The result is
                // clamped into 0..9.
                if (l > 2) {
                    p.row = row - 1;
                    p.col = col + 1;
                    if (p.col < 0) p.col = 0;
                    if (p.row < 0) p.row = 0;
                    if (p.col >= 10) p.col = 9;
                    if (p.row >= 10) p.row = 9;
                }
            } else if (((held[0] & 0x0070) >> 4) == 5) {
                int l = ((held[0] & 0x000E) >> 1);
                for (int i = 0; i < l; i++) {
                    switch ((held[i] & 0x0070) >> 4) {
                        case 5:
                            held[i] = held[i] & 0xFFFFFF8F;
                            held[i] |= 0x00;
                            break;
                        case 4:
                            held[i] = held[i] & 0xFFFFFF8F;
                            held[i] |= 0x10;
                            break;
                        case 3:
                            held[i] = held[i] & 0xFFFFFF8F;
                            held[i] |= 0x20;
                            break;
                    }
                }
                // The inverse shift, so a vertical piece at (4,4) turns back to (3,5).
                if (l > 2) {
                    p.row = row + 1;
                    p.col = col - 1;
                    if (p.col < 0) p.col = 0;
                    if (p.row < 0) p.row = 0;
                    if (p.col >= 10) p.col = 9;
                    if (p.row >= 10) p.row = 9;
                }
            }
        }
        return p;
    }


    /** Validates placement. */
    public final boolean isAreaFree(int col, int row) {
        int f, tox = 0, fromx = 0, toy = 0, fromy = 0;
        int x1, x2, y1, y2;

        // Length and orientation come from held[0] only. A piece that would run past column or row
        // 9 is refused at once.
        f = (held[0] & 0x000E) >> 1;

        if (((held[0] & 0x0070) >> 4) == 0) {
            if (col + f - 1 >= 10) return false;
            x1 = col;
            x2 = col + f - 1;
            y1 = row;
            y2 = row;
        } else {
            if (row + f - 1 >= 10) return false;
            x1 = col;
            x2 = col;
            y1 = row;
            y2 = row + f - 1;
        }
        // With firstPlayer 0 the scan covers the piece plus a one-cell border clamped to the
        // board, so pieces may not touch, even diagonally. With 1, only the piece's own cells must
        // be empty. Example: a horizontal three-cell piece at (0,0) with firstPlayer 0 scans
        // columns 0–3 of rows 0–1.
        switch (GameLogic.firstPlayer) {
            case 0:
                fromx = x1 - 1;
                fromy = y1 - 1;
                tox = x2 + 1;
                toy = y2 + 1;
                if (fromx < 0) fromx = 0;
                if (fromy < 0) fromy = 0;
                if (tox >= 10) tox = 9;
                if (toy >= 10) toy = 9;
                break;
            case 1:
                fromx = x1;
                fromy = y1;
                tox = x2;
                toy = y2;
                break;
        }

        for (int y = fromy; y <= toy; y++) {
            for (int x = fromx; x <= tox; x++) {
                if (getLength(x, y) != 0) return false;
            }
        }
        return true;
    }

    /**
     * Places the fleet piece out of field to the field.
     */
    public final boolean placeHeld(int col, int row) {
        int tox, fromx, toy, fromy;
        // held is written only after isAreaFree passes, segment by segment from left to right or
        // top to bottom, and each cell is queued. held then becomes null, so the same piece cannot
        // be placed twice.
        if (!isAreaFree(col, row)) return false;
        else
            try {

                int f = (held[0] & 0x000E) >> 1;

                if (((held[0] & 0x0070) >> 4) == 0) {
                    fromx = col;
                    tox = col + f - 1;
                    fromy = row;
                    toy = row;
                } else {
                    fromx = col;
                    tox = col;
                    fromy = row;
                    toy = row + f - 1;
                }
                int n = 0;
                for (int y = fromy; y <= toy; y++) {
                    for (int x = fromx; x <= tox; x++) {
                        grid[y][x] = held[n++];
                        queueCell(x, y);
                    }
                }
                held = null;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        return true;
    }

    /** Gets the serialized fleet data with initial 0x01 byte. */
    public final byte[] serialize() {
        // 401 bytes: 0x01 followed by the 100 cells row by row, each as four bytes low byte first,
        // matching deserialize(bytes, 1, …). Example: a cell value of 0x0000018B is written as 8B
        // 01 00 00.
        byte[] bytes = new byte[401];
        bytes[0]=(byte)0x01;
        int k=1;
        int n;
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                for(int i=0;i<=24;i+=8) {//0,8,16,24
                    n=grid[y][x] & (255<<i);
                    bytes[k++]=(byte)(n>>>i);
                }
            }
        }
        return bytes;
    }

    /** Loads serialized fleet data starting at the given offset. */
    public final void deserialize(byte[] fleet, int start, boolean check) {
        // Returns without change unless at least 400 bytes remain from start. With check set,
        // every cell gets its hidden bit after loading, empty cells included.
        if (fleet == null || start < 0 || fleet.length - start < 400) return;
        int k = start;
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                grid[y][x] = (fleet[k] & 0x000000FF) |
                        ((fleet[k + 1] << 8) & 0x0000FF00) |
                        ((fleet[k + 2] << 16) & 0x00FF0000) |
                        ((fleet[k + 3] << 24) & 0xFF000000);
                if (check) {
                    setHidden(x,y,1);//hide the ship cells
                }
                k += 4;
            }
        }

    }
    /** Indicates end of countdown. */
    public final boolean countdownDone() {
        // Decrements before testing, so from 10 the tenth call returns true; later calls return
        // false as the value goes negative.
        countdown--;
        return countdown==0;
    }

    /** Marks a cell by a manual user input. */
    public final void markCell(int col, int row) {
        // Toggles the marked bit, but cells already visited by a hit are left unchanged and are
        // not queued.
        int n = isMarked(col, row);
        n = (n == 0) ? 1 : 0;
        if (getVisited(col, row) == 0) {
            setMarked(col, row, n);
            queueCell(col, row);
        }
    }


    /** Reveals all ship cells. */
    public final void clearMarks() {
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                setHidden(x, y, 0);
            }
        }
    }


    /** Reveals the cells flagged as sunk. */
    public final void clearFlagged() {
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                if (isFlagged(x, y) == 1) {
                    setHidden(x, y, 0);
                }
            }
        }
    }

    // --------- packed cell bit field getters ------------
    private int getHidden(int col, int row) {
        return grid[row][col] & 0x00000001;
    }

    /**
     * Gets length.
     * When length equals 0, cell is empty.
     * When length is between 1 and 4, cell is fleet piece.
     * When length equals 1, ship contains only this cell.
     * When length is greater than 1, a state between 0 and 2 marks
     * a horizontal piece, else a vertical one.
     */
    private int getLength(int col, int row) {
        return (grid[row][col] & 0x0000000E) >> 1;
    }

    /**
     * Gets the piece segment state.
     */
    private int getState(int col, int row) {
        return (grid[row][col] & 0x00000070) >> 4;
    }

    private int isHit(int col, int row) {
        return (grid[row][col] & 0x00000080) >> 7;
    }

    private int getVisited(int col, int row) {
        return (grid[row][col] & 0x00000100) >> 8;
    }

    private int getKind(int col, int row) {
        return (grid[row][col] & 0x00000600) >> 9;
    }

    private int getCount(int col, int row) {
        return (grid[row][col] & 0x00003800) >> 11;
    }

    private int isMarked(int col, int row) {
        return (grid[row][col] & 0x00004000) >> 14;
    }

    private int isFlagged(int col, int row) {
        return (grid[row][col] & 0x00008000) >> 15;
    }

    /**
     * Returns the held length when its first segment has state 0 (horizontal), otherwise 1;
     * getSpanX below returns the reverse.
     */
    public final int getSpanY() {
        int f = (held[0] & 0x000E) >> 1;

        return (((held[0] & 0x0070) >> 4) == 0) ? f : 1;
    }

    public final int getSpanX() {
        int f = (held[0] & 0x000E) >> 1;

        return (((held[0] & 0x0070) >> 4) == 0) ? 1 : f;
    }
    // --------- packed cell bit field getters ------------


    // --------- packed cell bit field setters ------------
    private void setHidden(int col, int row, int val) {
        // Each setter clears its field with an inverse mask and then ORs in the value, shifted and
        // masked, so values too wide are cut to the field width. For example, setCount with 8
        // stores 0.
        grid[row][col] = grid[row][col] & 0xFFFFFFFE;
        grid[row][col] = grid[row][col] | (val & 0x00000001);
    }

    private void setHit(int col, int row, int val) {
        grid[row][col] = grid[row][col] & 0xFFFFFF7F;
        grid[row][col] = grid[row][col] | ((val << 7) & 0x00000080);
    }

    private void setVisited(int col, int row, int val) {
        grid[row][col] = grid[row][col] & 0xFFFFFEFF;
        grid[row][col] = grid[row][col] | ((val << 8) & 0x00000100);
    }

    private void setKind(int col, int row, int val) {
        grid[row][col] = grid[row][col] & 0xFFFFF9FF;
        grid[row][col] = grid[row][col] | ((val << 9) & 0x00000600);
    }

    private void setCount(int col, int row, int val) {
        grid[row][col] = grid[row][col] & 0xFFFFC7FF;
        grid[row][col] = grid[row][col] | ((val << 11) & 0x00003800);
    }

    private void setMarked(int col, int row, int val) {
        grid[row][col] = grid[row][col] & 0xFFFFBFFF;
        grid[row][col] = grid[row][col] | ((val << 14) & 0x00004000);
    }

    private void setFlagged(int col, int row, int val) {
        grid[row][col] = grid[row][col] & 0xFFFF7FFF;
        grid[row][col] = grid[row][col] | ((val << 15) & 0x00008000);
    }
    // --------- packed cell bit field setters ------------


    // --------- Field painters ----------


    /** Returns screen coordinate X for given column */
    public static int pixelX(int col) {
        // Column 0 starts at x 18 and cells are 9 pixels wide, so column 9 starts at 99.
        int x = 19 + col * 9;
        x = x - 1;
        return x;
    }

    /** Returns screen coordinate Y for given row */
    public static int pixelY(int row) {
        // Row 0 starts at y 13, so row 9 starts at 94.
        int y = 14 + row * 9;
        y = y - 1;
        return y;
    }

    /** Returns column which X screen coordinate belongs */
    public static int cellX(int x) {
        // Division truncates toward zero before the clamp. For example, x 46 gives (46-19)/9 = 3,
        // and any x past the board gives 9.
        int col = (x - 19) / 9;
        if (col < 0) col = 0;
        if (col >= 10) col = 9;
        return col;
    }

    /** Returns row which Y screen coordinate belongs */
    public static int cellY(int py) {
        int y = (py - 14) / 9;
        if (y < 0) y = 0;
        if (y >= 10) y = 9;
        return y;
    }


    /** Paints a cell from the field. */
    private void drawCell(Graphics g, int col, int row) {
        // The clip is the 9×9 cell, one pixel wider or taller in the last column or row. The
        // background is repainted there first, so old content is erased.
        if (g == null) return;
        int xSize = 0, ySize = 0;

        int px = pixelX(col);
        int py = pixelY(row);

        if (col == 9) xSize = 1;
        if (row == 9) ySize = 1;
        g.setClip(px, py, 9 + xSize, 9 + ySize);

        Painter.paintBackground(g);

        int n;
        // A visible segment uses its state as the sprite frame. Vertical states (above 2,
        // including the one-cell 6) are clipped one pixel to the right, and that narrower clip
        // stays in force for the markers drawn after it.
        if (getHidden(col, row) != 1 && getLength(col, row) != 0) {
            n = getState(col, row);
            if (n > 2) g.setClip(px + 1, py, 9, 9);
            else g.setClip(px, py, 9, 9);
            shipSprites.setFrame(n);
            shipSprites.paint(g, px, py);
        }

        // A miss or a manual mark shows frame 1 of sequence 0. && binds before ||, so a mark shows
        // on a ship cell as well.
        if (isHit(col, row) == 1 && getLength(col, row) == 0 || isMarked(col, row) == 1) {
            markerSprites.setSequence(0);
            markerSprites.setFrame(1);
            markerSprites.paint(g, px, py);
        }

        // The animation kind selects the marker sequence, and the count field selects its frame.
        switch (getKind(col, row)) {
            case 1:
                markerSprites.setSequence(1);
                n = getCount(col, row);
                markerSprites.setFrame(n);
                markerSprites.paint(g, px, py);
                break;
            case 2:
                markerSprites.setSequence(2);
                n = getCount(col, row);
                markerSprites.setFrame(n);
                markerSprites.paint(g, px, py);
                break;
            case 3:
                markerSprites.setSequence(3);
                n = getCount(col, row);
                markerSprites.setFrame(n);
                markerSprites.paint(g, px, py);
                break;
            default:
                break;
        }

        // The move marker is clipped to an 8×8 box set one pixel in from the cell's corner and
        // blinks between frames 0 and 1. The selection is drawn last, over everything else.
        if (moving != null && moving.col == col && moving.row == row) {
            g.setClip(px + 1, py + 1, 8, 8);
            markerSprites.setSequence(0);
            markerSprites.setFrame((moveBlink < 5) ? 0 : 1);
            markerSprites.paint(g, px, py);
        }

        if (selX > -1 && selX == col && selY == row) {
            markerSprites.setSequence(0);

            markerSprites.setFrame((selBlink < 5) ? 4 : 0);
            markerSprites.paint(g, px, py);
        }
    }

    /** Paints the board on Graphics object.
     If fill is <b>true</b>, the field will be cleared.
     */
    public final void paint(Graphics g, boolean fill) {
        // fill widens the clip to the 128×117 board area first; without it, the caller's clip is
        // kept. The title is centred in a 51-pixel strip at (6,2), and the clip is reset to
        // 128×128 before the status overlay is drawn.
        if (fill) g.setClip(0, 0, 128, 117);
        Painter.paintBackground(g);

        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                drawCell(g, x, y);
            }
        }

        if (labelFont != null) {
            g.setClip(6, 2, 51, 8);
            Painter.paintBackground(g);
            int px = 6 + TextUtil.centerOffset(labelFont.stringWidth(title), 51);
            labelFont.drawString(g, px, 2, title);
            g.setClip(0, 0, 128, 128);
        }

        StatusOverlay.paint(g);
    }

    /** Redraws all cells in the pending stack and empties it. */
    public final synchronized void paintPending(Graphics g) {
        if (!pending.isEmpty()) {
            Point p;
            for (int i = 0; i < pending.size(); i++) {
                p = (Point) pending.elementAt(i);
                // Coordinates are clamped to 0..9 inside the queued Points, so an out-of-range
                // queueCell redraws an edge cell instead of failing.
                p.col = (p.col < 0) ? 0 : p.col;
                p.row = (p.row < 0) ? 0 : p.row;
                p.col = (p.col >= 10) ? 9 : p.col;
                p.row = (p.row >= 10) ? 9 : p.row;
                drawCell(g, p.col, p.row);
            }
            pending.removeAllElements();
            dirty = false;
            g.setClip(0, 0, 54, 128);
        }
    }

    /** Paints the held piece at screen position (x, y). */
    public final void paintShip(Graphics g, int x, int y) {
        // Each segment is clipped to the 91×91 board area (ten 9-pixel cells plus one pixel)
        // intersected with its own 9×9 box, so any part off the board is not drawn. Vertical
        // segments take the same one-pixel shift as in drawCell, and the outline in fgColor is
        // drawn with the board clip still set.
        int f = (held[0] & 0x000E) >> 1;
        g.setColor(fgColor);
        if (((held[0] & 0x0070) >> 4) == 0) {
            for (int i = 0; i < f; i++) {
                shipSprites.setFrame((held[i] & 0x0070) >> 4);
                g.setClip(pixelX(0), pixelY(0), 91, 91);
                g.clipRect(x + 9 * i, y, 9, 9);
                shipSprites.paint(g, x + 9 * i, y);
                g.setClip(pixelX(0), pixelY(0), 91, 91);
            }
            g.drawRect(x + 1, y + 1, 9 * f - 2, 7);
        } else {
            for (int i = 0; i < f; i++) {
                shipSprites.setFrame((held[i] & 0x0070) >> 4);
                g.setClip(pixelX(0), pixelY(0), 91, 91);
                g.clipRect(x + 1, y + 9 * i, 9, 9);
                shipSprites.paint(g, x, y + 9 * i);
                g.setClip(pixelX(0), pixelY(0), 91, 91);
            }
            g.drawRect(x + 1, y + 1, 7, 9 * f - 2);
        }
        g.setClip(0, 0, 128, 128);
    }
    // ---------- painters ----------
}
