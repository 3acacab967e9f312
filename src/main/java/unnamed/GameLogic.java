/*
 * Runs the game's controller: it owns the display, switches screens, drives a 50 ms tick loop on
 * its own thread, and reacts to messages coming back from the active ByteChannel. Most state is
 * static and shared with the other classes: the channel in protocol, the two boards, the game
 * state and sub-state, and the connection flags. A game usually goes startMode (pick a channel and
 * send an opening byte), then startSession (build the boards, create the GameScreen, start the
 * loop), then onDataEvent, onMoveEvent and onMessage as the channel answers, while tick turns
 * timed states into turn-handoff messages. stopGame clears running, and the loop thread frees the
 * session's resources as it exits. The value of protocol.available() (0, 4 or 7) selects the
 * branch in most methods.
 */
package unnamed;

import zaldaLia.ZaldaLia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

/**
 * Implements Runnable so that the instance itself is the body of the loop thread; Layout supplies
 * the offsets that showStats passes to its list.
 */
public final class GameLogic implements Runnable, Layout { 
    
    /**
     * Used for application properties, platform requests and exiting.
     */
    public ZaldaLia midlet;   
    /**
     * Set in the constructor before anything else runs, so that the static code and the other
     * classes can reach this object through it.
     */
    public static GameLogic instance;
    /**
     * Created anew by each startSession and set to null by shutdownResources when the loop ends.
     */
    public static GameScreen gameScreen = null;
    private static Display display = null;
    /**
     * The screen most recently set through setScreen; for Painter screens it is mainCanvas.
     * restoreScreen(false) shows it again after the application was minimized.
     */
    public static Displayable lastScreen;
    public static MainCanvas mainCanvas = null;
    /**
     * The loop thread. stopGame, startSession and connectToTarget join it so that its shutdown
     * finishes before a new session reuses the static state.
     */
    private Thread clock;
    public static GameConnection connection = null;
    /**
     * The active channel. Its available() value is read as a channel kind throughout this class,
     * and it must be set before startMode is called with targets 4 to 8.
     */
    public static ByteChannel protocol = null;    
    /**
     * Condition of the loop in run. showMenu also reads it to choose between the in-game menu and
     * the menu for the channel.
     */
    public static boolean running;
    /**
     * Read by tick to choose the per-pass action and written only through setState: 2, 3, 4, 8, 12
     * and 15 only animate; 5, 6, 7, 9, 10 and 11 are timed handoffs; 13 waits for a transition; 14
     * sends one byte.
     */
    private static int gameState;
    /**
     * Read by handleTouch: 0 and 3 toggle which board is shown, and 2 drops a held item on the
     * user's board.
     */
    private static int gameSubState;
    /**
     * Set to 0 or 4 by startMode. It selects the label format and whether statistics are recorded.
     */
    public static int mode = 0;
    /**
     * Set to 1 by startMode for targets 7 and 8. It gates autosaves and sub-state resets when a
     * game is restored or ends.
     */
    public static int connectedFlag;
    /**
     * Selects the branch of connectToTarget.
     */
    public static int connectTarget;
    public static int randomSeed;
    public MenuScreen menuScreen = null;
    private SettingsForm vibraSettings = null;
    private OrderForm orderScreen = null;
    public ScrollableList trafficScreen = null;
    public ScrollList statScreen = null;
    public static GameField userField = null;
    public static GameField enemyField = null;
    public static GameField activeField = null; 
    /**
     * Counts passes in the timed states. With the post-increment test, the values 0 to 11 fail and
     * 12 passes, so each handoff fires on the 13th pass, about 650 ms at 50 ms per pass, and the
     * count is then reset to 0.
     */
    private static int turnTimer = 0;
    /**
     * Cleared by the constructor when the Bluetooth class cannot be loaded.
     */
    public static boolean bluetoothSupported = true;    
    public LoginForm formScreen;
    /**
     * Taken from settings by setupBoard, or from byte 1 of message 10.
     */
    public static int firstPlayer;
    public static String version;   
    /**
     * True for the whole session when startSession received a saved dump. onDataEvent case 11
     * reads it.
     */
    public static boolean restoringState;
    public static boolean pendingFlag = false;
    /**
     * Set when the opponent's board arrives (message 1) and cleared by stopGame. confirmPlacement
     * reads it to continue at once.
     */
    public static boolean opponentReady = false;
    public static boolean gamesStoreEnabled;
    /**
     * openStore does nothing while this is null.
     */
    public static String storeUrl = null;    
    /**
     * Chooses the connect kind (6 when true, 7 when false) and which error text a failed login
     * shows.
     */
    public static boolean loginMode;

    /**
     * The display is obtained and the canvas made current before sound and locale setup, because
     * those receive the display or this object. gamesStoreEnabled is read through instance, which
     * is already assigned at that point.
     */
    public GameLogic(ZaldaLia app) {
        midlet = app;
        instance = this;
        try {
            // The class lookup is only a probe: any exception it throws marks Bluetooth as
            // unsupported and nothing else.
            Class.forName("javax.bluetooth.LocalDevice");
        } catch (Exception e) {
            bluetoothSupported = false;
        }
        try {
            // Any exception from the lookup is swallowed, so version can stay null; showAbout then
            // joins null into its text.
            version = app.getAppProperty("MIDlet-Version");

        } catch (Exception ex) {}
        PromptScreen.setCanvas(this);
        display = Display.getDisplay(app);
        mainCanvas = new MainCanvas();
        display.setCurrent(mainCanvas);
        SoundManager.setDisplay(display);
        Strings.applyLocale(this, SettingsStore.getLocale());
        // loginMode is restored from the persisted flag. Case 18 of onDataEvent writes it back
        // through the same setting.
        loginMode = SettingsStore.isLoginMode();        
        new GameLoop(this);                
        gamesStoreEnabled = GameLogic.instance.midlet.getAppProperty("GamesStore") != null;
    }

    /**
     * Each pass runs tick and then the screen's tick while holding this object's lock, so the game
     * state and the drawing advance together. If run throws, the loop stops, an alert is shown,
     * and shutdownResources is not reached.
     */
    public final void run() {
        try {
            // The game's main loop
            while (running) {
                long tickStart = System.currentTimeMillis();
                // Advance the game state and the game screen
                synchronized (this) {
                    tick();
                    GameLogic.gameScreen.tick();
                }
                // Wait out the rest of a 50 millisecond pass
                long delay = 50L - (System.currentTimeMillis() - tickStart);
                if (delay > 0L) {
                    synchronized (this) {
                        // wait releases this object's monitor during the pause, so other threads
                        // that synchronize on this object can run between passes.
                        wait(delay);
                    }
                } else {
                    Thread.yield();
                }
            }
            System.out.println("Game's loop completed!");
            // Remove references to game resources so garbage collection can take over
            shutdownResources();
        }
        catch (Exception e) {
            ErrorAlert.show("GameLogic.run() loop: " + e.toString());
            System.err.println("GameLogic.run() loop: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Each call makes a new thread. running is set before start so that the new thread's first
     * loop test passes.
     */
    private synchronized void startLoop() {
        clock = new Thread(this);
        running = true;
        clock.start();
    }

    /**
     * Clears running and both boards. With returnToMenu true, it waits for the loop thread to end
     * and then starts the next game; with false it goes to the menu. tick calls it with false from
     * the loop thread itself.
     */
    public final void stopGame(boolean returnToMenu) {
        running = false;
        opponentReady = false;
        enemyField = null;
        userField = null;
        if (returnToMenu) {
            try {
                // notifyAll on the thread object followed by join: the caller blocks until run has
                // returned and shutdownResources has freed the old session.
                synchronized (clock) {
                    clock.notifyAll();
                }
                clock.join();
            } catch (InterruptedException ex) {}
            // On channel 4 the next game is requested by sending byte 36 through GameConnection.
            // Other channels restart at once through startMode with the current mode, 0 or 4.
            if (GameLogic.protocol.available() == 4) {
                GameConnection.sendByte((byte) 36);
            } else {
                startMode(GameLogic.mode);
            }
        } else {
            showMenu();
        }
    }

    /**
     * Resumes sound, rebuilds the ad items, releases loaded resources, and then requests garbage
     * collection.
     */
    public static void cleanup() {
        SoundManager.resumeAll();
        GameAd.buildItems();
        Resources.releaseAll();
        System.gc();        
    }

    /**
     * A running Transition is advanced first. Only once it reaches phase 4 does state 12, which
     * gameOver sets, stop the game and return to the menu.
     */
    private void tick() {
        if (Transition.getPhase() != 4) {
            Transition.update();
        } else if (GameLogic.gameState == 12) {
            stopGame(false);
        }
        switch (gameState) {
            // These states only animate the visible board.
            case 2:
            case 3:
            case 4:
            case 8:
            case 12:
            case 15:
                activeField.advance();
                return;
            // States 5, 6 and 7 follow the user's own shot, with miss, hit and sink results 0, 1
            // and 2 from onMoveEvent. The second byte of message 3 repeats that result. A miss
            // hands the move to the opponent; a hit or a sink gives the move back to the user.
            case 5:
                activeField.advance();
                if (turnTimer++ >= 12) {
                    // Example: after a miss (result 0), once 13 passes have run, state 8 is set,
                    // {3, 0} is written, and the user's board becomes the one shown.
                    setState(8);
                    turnTimer = 0;
                    byte[] msg = {3, 0};
                    StatusOverlay.setTopText(Strings.get("enemy_move"));
                    protocol.write(msg);
                    setActiveField(userField);
                    return;
                }
                break;
            case 6:
                activeField.advance();
                if (turnTimer++ >= 12) {
                    setState(4);
                    setSubState(3);
                    turnTimer = 0;
                    byte[] msg = {3, 1};
                    StatusOverlay.setTopText(Strings.get("your_move"));
                    protocol.write(msg);
                    Cursor.resume();
                    return;
                }
                break;
            case 7:
                activeField.advance();
                if (turnTimer++ >= 12) {
                    setState(4);
                    setSubState(3);
                    turnTimer = 0;
                    byte[] msg = {3, 2};
                    StatusOverlay.setTopText(Strings.get("your_move"));
                    protocol.write(msg);
                    Cursor.resume();
                    return;
                }
                break;
            // States 9, 10 and 11 follow the opponent's shot on the user's board. A miss (9) gives
            // the move to the user; a hit (10) or a sink (11) keeps state 8, the opponent's move.
            case 9:
                activeField.advance();
                if (turnTimer++ >= 12) {
                    setState(4);
                    setSubState(3);
                    StatusOverlay.setTopText(Strings.get("your_move"));
                    turnTimer = 0;
                    byte[] msg = {3, 0};
                    protocol.write(msg);
                    return;
                }
                break;
            case 10:
                activeField.advance();
                if (turnTimer++ >= 12) {
                    byte[] msg = {3, 1};
                    protocol.write(msg);
                    setState(8);
                    StatusOverlay.setTopText(Strings.get("enemy_move"));
                    protocol.write(msg);
                    turnTimer = 0;
                    return;
                }
                break;
            case 11:
                activeField.advance();
                if (turnTimer++ >= 12) {
                    turnTimer = 0;
                    byte[] msg = {3, 2};
                    protocol.write(msg);
                    setState(8);
                    StatusOverlay.setTopText(Strings.get("enemy_move"));
                    protocol.write(msg);
                    return;
                }
                break;
            // Waits for the running transition to reach phase 4. gameOver then sets state 12, and
            // the next pass stops the game.
            case 13:
                activeField.advance();
                if (Transition.getPhase() == 4) {
                    gameOver();
                }
                break;
            // Entered when the user's last item is sunk. Moving straight to state 15 makes sure
            // byte 14 is written only once.
            case 14: {
                protocol.write(new byte[]{14});
                activeField.advance();
                setState(15);
                return;
            }
            default:
                break;
        }
    }

    public static GameLogic getInstance() {
        return instance;
    }

    public static Display getDisplay() {
        return display;
    }

    /**
     * These setters lock the class, not the instance that run holds, and the getters read without
     * locking.
     */
    public static final synchronized void setState(int state) {
        gameState = state;
    }

    public static final synchronized void setSubState(int state) {
        gameSubState = state;
    }

    public static final int getState() {
        return gameState;
    }

    public static final int getSubState() {
        return gameSubState;
    }

    /**
     * Painter screens are drawn inside mainCanvas, so only mainCanvas's painter changes. The
     * canvas is brought forward only when something else is displayed. Any other object must be a
     * Displayable, or the cast throws.
     */
    public static void setScreen(Object screen) {
        if (screen instanceof Painter) {
            GameLogic.lastScreen = GameLogic.mainCanvas;
            GameLogic.mainCanvas.current = (Painter)screen;
            GameLogic.mainCanvas.repaint();
            if (GameLogic.display.getCurrent() == GameLogic.mainCanvas) {                
                return;                
            }            
            showAfterAlert(GameLogic.mainCanvas);
        } else {
            GameLogic.lastScreen = (Displayable)screen;            
            showAfterAlert((Displayable)screen);
        }
    }

    /** An alert that is being shown stays up, and next follows it. */
    private static void showAfterAlert(Displayable next) {
        Displayable shown = GameLogic.display.getCurrent();
        if (shown instanceof Alert) {
            GameLogic.display.setCurrent((Alert)shown, next);
        } else {
            GameLogic.display.setCurrent(next);
        }
    }

    /**
     * Every board switch also asks the game screen to repaint.
     */
    public static void setActiveField(GameField field) {
        activeField = field;
        GameScreen.requestPaint();
    }
    
    /**
     * The score is 10 minus the enemy board's countdown, so a countdown of 7 gives "3", and it is
     * "0" before the boards exist. Modes other than 0 and 4 give "!!!".
     */
    public static String getPlayerLabel() {
        String score = "0";
        if (enemyField != null) {
            score =  (10 - enemyField.countdown) + "";
        } 
        switch (mode) {
            case 0:
                return Strings.get("player") + ": " + score;
            case 4:
                return GameConnection.userName + ": " + score;
            default:
                return "!!!";
        }
    }
    
    /**
     * Same format, scored from the user's board. In mode 4 the name gets a prefix from
     * GameConnection.state: "+" for 2, "*" for 3, and nothing for 1 or any other value, so state 2
     * with countdown 8 gives "+" then the name and ": 2".
     */
    public static String getEnemyLabel() {
        String score = "0";
        if (userField != null) {
            score =  (10 - userField.countdown) + "";
        } 
        switch (mode) {
            case 0:
                return Strings.get("enemy") + ": " + score;
            case 4:
                String prefix = "";
                switch (GameConnection.state) {
                    case 1:
                        prefix = (prefix.length() == 0) ? "" : "-";
                        break;
                    case 2:
                        prefix = "+";
                        break;
                    case 3:
                        prefix = "*";
                        break;
                }
                return prefix + GameConnection.playerName + ": " + score;
            default:
                return "!!!";
        }
    }

    /**
     * The first switch sets mode: targets 0 and 1 give 0, and targets 4 to 8 give 4 and reset the
     * opponent name and connection state to 1. Any other target leaves mode as it is and returns
     * in the second switch.
     */
    public final void startMode(int target) {
        switch (target) {
            case 0:
            case 1:
                GameLogic.mode = 0;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                GameConnection.playerName = ""; 
                GameConnection.state = 1; 
                GameLogic.mode = 4;
                break;
        }
        // Target 0 begins a local session at once. Targets 1 and 8 write byte 8, 5 and 6 write
        // byte 10, and 4 and 7 write byte 9. Targets 4 to 8 write to the existing protocol, so a
        // missing channel ends in the failure alert.
        byte[] msg;
        try {
            switch (target) {
                case 0:
                    protocol = new AiPlayer(this);
                    startSession(null);
                    break;
                case 1:
                    protocol = new AiPlayer(this);
                    msg = new byte[1];
                    msg[0] = 8;
                    protocol.write(msg);
                    break;
                case 4:
                case 7:
                    if (target == 7) {
                        GameLogic.connectedFlag = 1;
                    }
                    msg = new byte[1];
                    msg[0] = 9;
                    // For targets 4 and 7 the session starts only when write returns 0; any other
                    // result returns without a session.
                    if (protocol.write(msg) == 0) {
                        startSession(null);
                        Transition.start(Strings.get("game_created"), true);
                        break;
                    }
                    return;
                case 5:
                case 6:
                    msg = new byte[1];
                    msg[0] = 10;
                    protocol.write(msg);
                    return;
                case 8:
                    GameLogic.connectedFlag = 1;
                    msg = new byte[1];
                    msg[0] = 8;
                    protocol.write(msg);
                    break;
                default:
                    return;
            }
        } catch (Exception ex) {            
            ErrorAlert.show("Menu new game failure!\n" + ex.toString());
            System.err.println("Menu new game failure!\n");
            ex.printStackTrace();
        }
    }
    
    /**
     * Creates both boards and enters placement (state 2, sub-state 1) with the user's board
     * active. States 1 and then 2 are set in that order, so state 1 holds while the boards are
     * built. firstPlayer is taken from settings unless ServerConnection.mode is 2, in which case the
     * value already set is kept.
     */
    private static void setupBoard(int base) {
        if (ServerConnection.mode != 2) {
            GameLogic.firstPlayer = SettingsStore.getMode();
        }
        setState(1);
        userField = new GameField(0, Strings.get("user_field"));
        // The user's board is always built with 0; the enemy board receives the base passed in by
        // startSession, which is 1 for channels 0 and 4 and 0 for channel 7.
        enemyField = new GameField(base, Strings.get("enemy_field"));        
        GameLogic.setActiveField(userField);
        setState(2);
        setSubState(1);
        StatusOverlay.setTopText(Strings.get("collocation"));
    }

    public final void startSession(byte[] dump) {
        // A loop stopped by its own tick (game over) may still be ending; its shutdown must not
        // free the boards and the screen made here.
        if (!running && clock != null) {
            try {
                clock.join();
            } catch (InterruptedException ex) {}
        }
        // Set before any loading so that the SaveSlotList and onDataEvent code sees whether this
        // session came from a dump.
        GameLogic.restoringState = dump != null;
        StatusOverlay.loadFont();
        // Channel 0 loads statistics and either restores the dump or seeds from the difficulty
        // setting and builds fresh boards. Channel 4 follows ServerConnection.mode, and any mode
        // other than 1 to 4 builds no boards. Channel 7 restores, or builds boards with base 0.
        // Other values build nothing.
        switch (protocol.available()) {
            case 0:
                Statistics.load(null);
                if (GameLogic.restoringState) {
                    SaveSlotList.loadGame(dump);
                } else {
                    GameLogic.randomSeed = SettingsStore.getDifficulty();
                    setupBoard(1);
                }
                break;
            case 4:
                switch (ServerConnection.mode) {
                    case 1:
                    case 2:
                        setupBoard(1);
                        break;
                    case 3:
                        SaveSlotList.loadGame(dump);
                        break;
                    case 4:
                        ServerConnection.mode = 0;
                        SoundManager.vibrate();
                        SoundManager.playLongSound();
                        setupBoard(1);                        
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                if (GameLogic.restoringState) {
                    SaveSlotList.loadGame(dump);
                    // After a Bluetooth restore past placement (any state other than 2), a
                    // connected game starts with sub-state 0.
                    if (gameState != 2) {
                        if (connectedFlag == 1) {
                            setSubState(0);
                        }
                    }
                } else {
                    setupBoard(0);
                }
                break;
        }
        // The labels are refreshed after the boards exist so that the scores come from their
        // countdowns.
        StatusOverlay.setRightText(getEnemyLabel());
        StatusOverlay.setLeftText(getPlayerLabel());
        Cursor.init(0, 0);
        gameScreen = new GameScreen(this);        
        setScreen(gameScreen);                            
        GameScreen.clearAndRedraw();        
        // The loop starts only after gameScreen is assigned, because its first pass calls
        // gameScreen.tick.
        startLoop();
        if (GameLogic.restoringState) {
            Transition.start(Strings.get("loaded"), true);
        }
    }

    /**
     * With no game running, resets to state 0, clears the opponent and online flags, and shows the
     * menu for the channel, or the main menu for an unknown channel. While a game runs, shows the
     * in-game menu over an image built from the game screen. A failed background load is only
     * printed.
     */
    public final void showMenu() {
        if (!running) {
            setState(0);
            SoundManager.stopAll();            
            ServerConnection.mode = 0;            
            GameConnection.playerName = "";
            GameConnection.firstOnline = true;
            LoginForm.setOpponent("");
            try {
                Painter.setBackground(Resources.loadSprite("intro_2"));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            switch (protocol.available()) {
                case 0:
                    menuScreen.showSingleGameMenu();
                    break;
                case 4:
                    menuScreen.showMultiGameMenu();
                    break;
                case 7:
                    menuScreen.showBluetoothMenu();
                    break;
                default:
                    menuScreen.buildMainMenu();
                    break;
            }
        } else {
            menuScreen.showInGameMenu();
            Painter.setBackground(GameScreen.buildIntroImage());
        }
        showMainMenu();
    }

    /**
     * Sub-states 0 and 3 toggle the shown board, and going back to the user's board pauses the
     * cursor. Sub-state 2 drops a held item at the cursor cell. Other sub-states ignore the touch.
     */
    public static void handleTouch() {
        Point p;
        switch (gameSubState) {
            case 0:
            case 3:
                if (GameLogic.activeField == enemyField) {                    
                    Cursor.pause();
                    setActiveField(userField);
                } else {
                    setActiveField(enemyField);
                }
                return;
            case 2:
                if ((p = userField.dropHeld(Cursor.gridX, Cursor.gridY)) != null) {
                    // The cursor restarts where dropHeld reports and is limited to the board span,
                    // with the Y span passed first, and an input is queued for the game screen.
                    Cursor.restart(p.col, p.row);
                    Cursor.setRange(userField.getSpanY(), userField.getSpanX());
                    GameScreen.inputQueued = true;
                }
                return;
        }
    }
    
    /**
     * On channel 7 the placement is accepted only once GameConnection.state is 3; until then a
     * "wait for opponent" transition shows. Otherwise it sets state 3, sub-state 0, shows the
     * matching text, and sends the serialized board.
     */
    public final void confirmPlacement() {
        if ((protocol.available() != 7) || (GameConnection.state == 3)) {
            setSubState(0);
            setState(3);
            switch (mode) {
                case 0:
                    StatusOverlay.setTopText(Strings.get("enemy_col"));
                    break;
                case 4:
                    if (GameConnection.state == 3) {
                        StatusOverlay.setTopText(Strings.get("enemy_col"));
                    } else {
                        StatusOverlay.setTopText(Strings.get("wait"));
                    }
                    break;
            }
            protocol.write(userField.serialize());
            // Whichever arrives second continues the game: this local confirmation when
            // opponentReady is already set, or the opponent's board in onDataEvent case 1 while
            // state is 3. Either way the step 2 handling runs.
            if (protocol.available() == 7 && opponentReady) {                
                this.onDataEvent(new byte[]{2});
            }            
        } else {
            Transition.start(Strings.get("wait_opp"), true);
        }        
    }
    
    public final void selectMode(int type) {
        switch (type) {
            case 4:
                // A new ServerConnection is made only when there is none or the current one does not
                // report channel 4. This keeps an existing live connection.
                if ((connection == null) || (connection.available() != 4)) {
                    connection = new ServerConnection(this);
                }
                protocol = connection;
                menuScreen.showMultiGameMenu();
                break;
            // Bluetooth only shows its menu here; protocol is left unchanged.
            case 7:
                menuScreen.showBluetoothMenu();
                break;
            // Any other type returns without changing the screen.
            default:
                return;
        }
        showMainMenu();
    }

    /**
     * Detaches the listener of the current status dialog, so a late answer does not reach a dialog
     * that was replaced. connection must be non-null.
     */
    public static void clearConnection() {
        if (GameLogic.connection.status != null) {
            GameLogic.connection.status.listener = null;
        }
    }

    /**
     * A connection already in state 2 with a session id skips login and goes straight to
     * connectToTarget.
     */
    public final void connectSocket() {
        if (((connection != null) && (connection.connectionState == 2)) && (GameConnection.sessionId != 0L)) {
            connectToTarget();
            return;
        }
        
        if ((connection == null) || (connection.available() != 4)) {
            connection = new ServerConnection(this);
        }
        // Credentials come from stored records 2 and 3, with the name upper-cased. If either is
        // empty, the agreement prompt is shown instead of connecting.
        GameConnection.userName = LoginForm.loadStringRecord(2).toUpperCase();
        GameConnection.password = LoginForm.loadStringRecord(3);
        
        if (GameConnection.userName.length() == 0 || GameConnection.password.length() == 0) {
            showAgreement();
            return;
        }
        // The connect runs on a separate thread, so this method returns at once. Host and port
        // come from records 4 and 5.
        Thread t = new Thread() {
            public final void run() {
                String url = "socket://" +  LoginForm.loadStringRecord(4) + ":" + LoginForm.loadStringRecord(5);
                if (loginMode) {
                    ((ServerConnection)connection).startConnect(6, url, GameConnection.userName, GameConnection.password, false);
                } else {
                    ((ServerConnection)connection).startConnect(7, url, GameConnection.userName, GameConnection.password, false);
                }                
            }
        };        
        t.start();
    }

    /**
     * Acts on the connectTarget value. Targets 4 (messages) and 6 (reconnect or menu) show no
     * connect dialog. All others first show a dialog with a 40000 ms timeout, then ask.
     */
    public final void connectToTarget() {
        // Detaches any previous dialog's listener before a new dialog is made. The dialog is up
        // before the request goes out, so a quick answer can take it down.
        clearConnection();
        if (GameLogic.connectTarget != 4 && GameLogic.connectTarget != 6) {
            GameLogic.connection.status = new ConnectDialog(Strings.get("connect"));
            GameLogic.setScreen(GameLogic.connection.status);
            GameLogic.connection.status.setTimeout(40000);
        }
        // Target 1 hosts, 2 joins, 3 relays, 4 opens messages, 5 sends a reset, and 6 reconnects
        // or returns to the menu. Any other value only prints an error.
        switch (GameLogic.connectTarget) {
            case 1:
                ServerConnection.startHost();
                break;
            case 2:
                ServerConnection.startJoin();
                break;
            case 3:
                ServerConnection.startRelay();
                break;
            case 4:
                MessageScreen.show();
                break;
            case 5:
                GameConnection.sendReset();
                break;
            case 6:
                // A resume needs a channel-4 game that is still running and a known opponent.
                // Otherwise the loop is told to stop and the menu is shown.
                if (protocol.available() == 4 && running && !GameConnection.playerName.equals("")) {
                    GameLogic.running = false;
                    try {
                        // the old loop frees its boards when it ends: let it end before the resume
                        clock.join();
                    } catch (InterruptedException ex) {}
                    LoginForm.setOpponent(GameConnection.playerName);
                    System.out.println("RECONNECT: opponentName = " + LoginForm.getOpponent());
                    ServerConnection.resumeMode = 2;
                    GameLogic.connection.connect();                    
                } else {
                    GameLogic.running = false;
                    showMenu();                    
                }                
                break;
            default:
                System.err.println("Invalid connection target!");
        }
    }    

    /**
     * The names and addresses vectors are handed unchanged to the device list, which becomes the
     * current screen.
     */
    public final void showResults(Vector names, Vector addresses) {
        DeviceListScreen list = new DeviceListScreen(this, names, addresses);
        CustomList.refresh();
        setScreen(list);
    }
    
    private static void showAgreement() {
        PromptScreen.showPrompt(20, Strings.get("agree_txt"));
    }    
    
    public final void showLogin() {
        LoginForm loginScreen = new LoginForm(this, 1, Strings.get("login"));
        setScreen(loginScreen);
    }
    
    public final void showRegister() {
        this.formScreen = new LoginForm(this, 5, Strings.get("register"));
        setScreen(this.formScreen);
    }

    /**
     * Acts only when name equals the localized "vibra" label. vibraSettings must already exist, so
     * showVibraOptions has to run first.
     */
    public final void setVibra(String name, boolean vibra) {
        if (name.equals(Strings.get("vibra"))) {
            SettingsStore.setVibraEnabled(vibra);
            vibraSettings.updateVibraItem(vibra);
        }
    }    
    
    /**
     * Shows the session and total byte counts. Clear asks for confirmation through prompt 7, and
     * any other command returns to the main menu. owner keeps the outer instance for the menu
     * call.
     */
    public final void showTraffic() {
        trafficScreen = new ScrollableList(Strings.get("traffic")) {
            public Command okCommand;
            public Command clearCommand;
            private final GameLogic owner;

            {
                owner = GameLogic.this;
                okCommand = new Command("OK", Command.OK, 1);
                clearCommand = new Command(Strings.get("clear"), Command.OK, 2);
                addItem(Strings.get("session") + "  " + GameConnection.bytesRead + " " + Strings.get("byte") + "\n");
                addItem(Strings.get("total") + "        " + GameConnection.bytesTotal + " " + Strings.get("byte") + "\n");
                addCommand(okCommand, 1);
                addCommand(clearCommand, 3);
            }

            public final void onCommand(Command cmd) {
                if (cmd == clearCommand) {                    
                    GameLogic.setScreen(new PromptScreen(7, Strings.get("clear_conf")));
                } else {              
                    owner.showMainMenu();
                }
            }
        };
        setScreen(trafficScreen);        
    }

    /**
     * Statistics for the slot are loaded before the entries are read, and null entries are
     * skipped.
     */
    public final void showStats(byte[] slot) {        
        Statistics.load(slot);
        final String[] names = Statistics.getEntries();
        int[] layout = {1, 0};
        statScreen = new ScrollList(Strings.get("stat"), Resources.getSprite(4), Layout.offsets, layout) {
            public Command okCommand;
            public Command wapCommand;
            public Command clearCommand;
            private final String[] items;
            private final GameLogic owner;

            {
                owner = GameLogic.this;                
                items = names;
                okCommand = new Command("OK", Command.OK, 1);
                wapCommand = new Command(Strings.get("wap"), Command.SCREEN, 1);
                clearCommand = new Command(Strings.get("clear"), Command.OK, 2);
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) {
                        addItem(items[i]);
                    }
                }
                addCommand(okCommand, 1);
                // Mode 0 offers Clear. Mode 4 offers the wap command only when the connection
                // reports channel 4, and otherwise falls back to Clear.
                if (GameLogic.mode != 4) {
                    addCommand(clearCommand, 3);
                } else if (GameLogic.connection != null && GameLogic.connection.available() == 4) {
                    addCommand(wapCommand, 5);
                } else {
                    addCommand(clearCommand, 3);
                }
            }

            public final void onCommand(Command cmd) {
                if (cmd == clearCommand) {                    
                    GameLogic.setScreen(new PromptScreen(11, Strings.get("clear_stat")));
                } else if (cmd == wapCommand) {
                    owner.openWap();
                } else {                    
                    owner.showMainMenu();
                }
            }            
        };
        setScreen(statScreen);
    }
    
    /**
     * Formats other than 1 and 2 give an empty title.
     */
    public final void showInfo(int format, String number) {
        String title = "";
        switch (format) {
            case 1:
                title = Strings.get("game_order_title");
                break;
            case 2:
                title = Strings.get("sms_sending");
                break;
        }
        orderScreen = new OrderForm(this, format, title, number);
        setScreen(orderScreen);        
    }

    public final void showMainMenu() {
        CustomList.refresh();
        GameLogic.setScreen(menuScreen);
    }

    public final void showCreateGame() {
        formScreen = new LoginForm(this, 2, Strings.get("create_game_label"));
        setScreen(formScreen);
    }
    
    public final void showJoinGame() {
        formScreen = new LoginForm(this, 3, Strings.get("join_game"));
        setScreen(formScreen);
    }
    
    public final void showNetSettings() {
        formScreen = new LoginForm(this, 4, Strings.get("net_settings"));
        setScreen(formScreen);
    }
    
    /**
     * Stops all sound, sets the "back" background, and returns to the game screen with a full
     * redraw.
     */
    public final void goBack() {
        SoundManager.stopAll();
        try {
            Painter.setBackground(Resources.loadSprite("back"));
        } catch (IOException e) {            
            e.printStackTrace();
        }
        GameLogic.setScreen(gameScreen);        
        GameScreen.clearAndRedraw();
    }

    public final void showVibraOptions() {
        vibraSettings = new SettingsForm(this);
        CustomList.refresh();
        setScreen(vibraSettings);
    }

    /**
     * Types other than 1 and 2 give an empty body. The buffer grows past its initial 500
     * characters when needed.
     */
    public final void showInstructions(int type) {
        StringBuffer buffer = new StringBuffer(500);
        switch (type) {
            case 1:
                buffer.append(Strings.get("control"));
                buffer.append(Strings.get("instr_conv"));
                buffer.append(Strings.get("instr_conv1"));
                break;
            case 2:
                buffer.append(Strings.get("instr_net"));
                buffer.append(Strings.get("instr_net1"));
                buffer.append(Strings.get("instr_net2"));
                break;
        }
        MessageForm form = new MessageForm(this, Strings.get("instructions"), buffer.toString(), Strings.get("back"));
        GameLogic.setScreen(form);
    }
    
    public final void showAbout() {
        String about = Strings.get("about_text1") + " " + version + Strings.get("about_text2");
        MessageForm form = new MessageForm(this, Strings.get("about"), about, Strings.get("wap"), Strings.get("back"));
        GameLogic.setScreen(form);
    }

    /**
     * The title follows mode. Modes other than 0, 4 and 7 give an empty title.
     */
    public final void showMatch(int saveMode) {
        String title = "";
        switch (mode) {
            case 0:
                title = Strings.get("single_game");
                break;
            case 4:
            case 7:
                title = Strings.get("bt");
                break;
        }
        SaveSlotList menu = new SaveSlotList(this, title, saveMode);
        CustomList.refresh();
        GameLogic.setScreen(menu);
    }
    
    public final void showDialog(CustomList list) {
        list.scrollToTop();
        GameLogic.setScreen(list);
    }

    /**
     * Sets state 12 while the transition runs. tick stops the game once the transition reaches
     * phase 4, and the opponent data is cleared so the next menu starts fresh.
     */
    private static void gameOver() {
        GameScreen.clearAndRedraw();
        String message;
        switch (protocol.available()) {
            case 4:
                message = "net_game_over";
                break;
            default:
                message = "game_over";
                break;
        }
        Transition.start(Strings.get(message), true);
        setSubState(0);
        setState(12);
        GameConnection.playerName = "";
        GameConnection.firstOnline = true;
        LoginForm.setOpponent("");
    }

    /**
     * When show is true, the display is cleared by passing null. When show is false, lastScreen is
     * restored only if MainCanvas.minimized was set, and the flag is cleared first so this happens
     * once.
     */
    public static void restoreScreen(boolean show) {
        if (show) {
            GameLogic.display.setCurrent(null);
            return;
        } else {
            if (MainCanvas.minimized) {                
                MainCanvas.minimized = false;
                GameLogic.display.setCurrent(GameLogic.lastScreen);
            }
        }
    }
    
    /**
     * The URL comes from the "wap" application property, with a fixed fallback. The MIDlet exits
     * only when platformRequest returns true, meaning it must close before the request is served.
     * A ConnectionNotFoundException is ignored.
     */
    public final void openWap() {
        try {
            String url = midlet.getAppProperty("wap");
            if (url == null) {
                url = "http://wap.example";
            }
            if (midlet.platformRequest(url)) {
                midlet.exit();
            }
        } catch (ConnectionNotFoundException ex) {
        }
    }

    /**
     * Unlike openWap, it exits after any request that does not throw, and it ignores every
     * exception.
     */
    public final void openStore() {
        try {
            if (storeUrl != null) {
                midlet.platformRequest(storeUrl);
                midlet.exit();
            }
        } catch (Exception ex) {            
        }
    }
    
    /**
     * Reads a resource named by a Crc16Util.shiftText result one line at a time and returns true
     * when a line, with characters at or below space removed, begins with a second shiftText
     * result. A missing resource or a read failure also gives true.
     */
    public final boolean isBuildFlagSet() {
        InputStream is = midlet.getClass().getResourceAsStream(Crc16Util.shiftText("^|t%p\\x}u^|p}xut$%]|u"));
        if (is == null) {
            return true;
        }
        StringBuffer buffer = new StringBuffer();
        String hash = Crc16Util.shiftText("|xs=6E\\y2C\\&#{");
        try {
            for (;;) {
                int ch = is.read();
                if (ch < 0) {
                    break;
                }
                if (ch != '\n' && ch != '\r') {
                    if (ch > ' ') {
                        buffer.append((char) ch);
                    }
                    continue;
                }
                // A line is checked at each CR or LF and the buffer is then emptied, so the lines
                // are tested one at a time.
                if (buffer.toString().startsWith(hash)) {
                    return true;
                }
                buffer.setLength(0);
            }
            // The last line can end without a terminator, so the buffer is checked once more after
            // the end of the stream.
            if (buffer.length() > 0 && buffer.toString().startsWith(hash)) {
                return true;
            }
            return false;
        } catch (IOException ex) {
            return true;
        }
    }
    
    /**
     * Called only from run after a normal loop exit. The boards are disposed but not set to null
     * here; stopGame already clears those references.
     */
    private static void shutdownResources() {
        if (GameLogic.gameScreen != null) {
            GameScreen.releaseResources();
            GameLogic.gameScreen = null;
        }
        StatusOverlay.unloadFont();
        if (GameLogic.userField != null) {
            userField.dispose();            
        }
        if (GameLogic.enemyField != null) {
            enemyField.dispose();            
        }
    }

    /**
     * Shows the alert, flushes the channel, and clears running. showMenu then builds the menu,
     * since it sees that no game is running.
     */
    public final void showConnectError() {
        new ErrorAlert(GameLogic.display, Strings.get("error"), Strings.get("con_err"));
        protocol.flush();
        GameLogic.running = false;                        
        showMenu();        
    }

    /**
     * Dispatches on the first byte of the message. Each event first restores lastScreen if the
     * application was minimized.
     */
    public final void onDataEvent(byte[] message) {
        restoreScreen(false);                
        switch (message[0]) {
            case 1:
                opponentReady = true;
                // Stores the opponent's board, with true as the third argument, and marks the
                // opponent ready. If the local placement is already confirmed (state 3), it
                // continues through case 2.
                if (GameLogic.enemyField != null) {
                    GameLogic.enemyField.deserialize(message, 1, true);
                }
                if (GameLogic.gameState == 3) {
                    onDataEvent(new byte[]{2});
                    return;
                }
                break;
            case 2: {
                StatusOverlay.setLeftText(getPlayerLabel());
                StatusOverlay.setRightText(getEnemyLabel());
                // Labels are refreshed, then byte 4 is written back.
                protocol.write(new byte[]{4});                
                return;
            }
            // Case 5 gives the move to the user on the enemy board; case 6 gives it to the
            // opponent with the cursor paused.
            case 5:
                setState(4);
                setSubState(3);
                setActiveField(enemyField);
                StatusOverlay.setTopText(Strings.get("your_move"));
                return;
            case 6:
                setState(8);
                setSubState(0);
                setActiveField(userField);
                StatusOverlay.setTopText(Strings.get("enemy_move"));
                Cursor.pause();
                return;
            case 10:
                clearConnection();
                // The first player comes from byte 1, so a message of one byte throws here.
                GameLogic.firstPlayer = message[1];
                startSession(null);
                return;
            case 11:
                SoundManager.vibrate();
                SoundManager.playLongSound();
                // For a fresh game that is connected or in ServerConnection mode 1, the server
                // mode is reset. For a restored, connected game in state 4, the user's move
                // resumes with sub-state 3.
                if (!restoringState) {
                    if ((connectedFlag == 1) || (ServerConnection.mode == 1)) {
                        ServerConnection.mode = 0;                        
                        if (gameState == 3) {
                            StatusOverlay.setTopText(Strings.get("enemy_col"));
                        }
                    }
                } else if (connectedFlag == 1) {
                    if (gameState == 4) {
                        setSubState(3);
                        StatusOverlay.setTopText(Strings.get("your_move"));
                    }
                }                                                                
                if (running) {
                    StatusOverlay.setLeftText(getPlayerLabel());
                    StatusOverlay.setRightText(getEnemyLabel());
                    return;
                }
                break;
            case 12:
                // Channel 4 only refreshes the opponent label, whose prefix follows the connection
                // state. Channel 7 brings back the game screen, announces that the opponent went
                // offline, and flushes the channel. Other channels ignore the message.
                switch (protocol.available()) {
                    case 4:
                        StatusOverlay.setRightText(getEnemyLabel());
                        return;
                    case 7:
                        if (mainCanvas.current != GameLogic.gameScreen) {                            
                            setScreen(GameLogic.gameScreen);
                        }
                        Transition.start(GameConnection.playerName + " " + Strings.get("offline"), false);
                        protocol.flush();
                        break;
                    default:
                        return;
                }
                break;
            case 14:
                // A partial update of the enemy board (false as the third argument), which is then
                // shown.
                enemyField.deserialize(message, 1, false);
                setActiveField(enemyField);
                return;
            case 16:
                // In mode 4, the game screen shows "connection terminated", a connected Bluetooth
                // game is autosaved, and state 13 lets tick run gameOver after the transition. The
                // connection is flushed in every mode.
                if (mode == 4) {                    
                    if (!mainCanvas.isShowing(gameScreen)) {                    
                        setScreen(gameScreen);
                    }
                    Transition.start(Strings.get("conn_term"), false);
                    if (GameLogic.connection.available() == 7 && GameLogic.connectedFlag == 1) {
                        SaveSlotList.saveAutoSlot(this);
                    }
                    setSubState(0);
                    setState(13);
                }
                connection.flush();                
                return;
            case 17: {
                // error code, little-endian in bytes 1..4
                int errcode = (message[1] & 0xff) | ((message[2] & 0xff) << 8) | ((message[3] & 0xff) << 16) | ((message[4] & 0xff) << 24);
                // For example, bytes 0x9C, 0x01, 0, 0 decode to 412. Code 412 retries the connect
                // as kind 6. Code 413 shows a login or register error depending on loginMode.
                switch (errcode) {
                    // Bytes 1 to 4 must be present, or decoding the code throws. Code 414 ends a
                    // mode-4 game through state 13; 419, 421 and 422 return to the multiplayer
                    // menu; 427 to 430 show the agreement prompt; other codes are ignored.
                    case 412: {
                        ErrorAlert.show("ER_USER_EXISTS");
                        String url = "socket://" +  LoginForm.loadStringRecord(4) + ":" + LoginForm.loadStringRecord(5);
                        ((ServerConnection)connection).startConnect(6, url, GameConnection.userName, GameConnection.password, false);
                        return;
                    }
                    case 413:
                        ErrorAlert.show("ER_LOGIN_FAILED");
                        if (loginMode) {
                            new ErrorAlert(display, Strings.get("error"), Strings.get("log_err"));
                        } else {
                            new ErrorAlert(display, Strings.get("error"), Strings.get("reg_err"));
                        }
                        showAgreement();
                        return;
                    case 414:
                        setScreen(gameScreen);
                        connection.flush();
                        if (mode == 4) {
                            setSubState(0);
                            setState(13);
                        }
                        return;
                    case 419:
                    case 421:
                    case 422:
                        GameConnection.playerName = "";
                        LoginForm.setOpponent("");                            
                        menuScreen.showMultiGameMenu();                            
                        showMainMenu();
                        return;
                    case 427:
                    case 428:
                    case 429:
                    case 430:
                        showAgreement();
                        return;
                    default:
                        return;
                }
            }
            case 18: {
                clearConnection();
                // A successful login fixes loginMode to true and persists it. The account is saved if
                // it is new or if it differs from what the form fields hold.
                GameLogic.loginMode = true;
                SettingsStore.setLoginMode(loginMode);
                String name = LoginForm.loadStringRecord(2);
                String token = LoginForm.loadStringRecord(3);
                // If no account is stored, the account from the form is saved and device info is
                // sent. Otherwise it is saved only when the form fields differ. The flow then
                // continues with connectToTarget.
                if (name.length() == 0 || token.length() == 0) {
                    try {
                        LoginForm.saveAccount();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } 
                    GameConnection.sendDeviceInfo();
                } else if (LoginForm.nameField != null && LoginForm.passField != null) {
                    if (!name.equals(LoginForm.nameField.getString()) || !token.equals(LoginForm.passField.getString())) {
                        try {
                            LoginForm.saveAccount();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                connectToTarget();
                return;
            }
            case 19:
                // Channel 0 autosaves and ends through gameOver at once. Channel 4 echoes byte 19
                // and resets the server mode. Channel 7 flushes and autosaves a connected game.
                // The last two end through state 13. The canvas painter is set directly, without
                // switching the display.
                switch (protocol.available()) {
                    case 0:
                        mainCanvas.current = gameScreen;                        
                        SaveSlotList.saveAutoSlot(this);
                        gameOver();
                        break;
                    case 4: {
                        protocol.write(new byte[]{19});                        
                        mainCanvas.current = gameScreen;                        
                        setSubState(0);
                        setState(13);
                        ServerConnection.mode = 0;
                        break;
                    }
                    case 7:
                        mainCanvas.current = gameScreen;                        
                        protocol.flush();
                        if (connectedFlag == 1) {
                            SaveSlotList.saveAutoSlot(this);
                        }                        
                        setSubState(0);
                        setState(13);                        
                        break;
                    default:
                        break;
                }
                return;
            case 20: {
                clearConnection();
                // A single byte starts a fresh session. Otherwise the rest of the message is the
                // saved dump: a 5-byte message gives a 4-byte dump, and the opponent name is
                // restored from the stored value first.
                if (message.length == 1) {
                    startSession(null);
                    return;
                }
                byte[] saved = new byte[message.length - 1];
                System.arraycopy(message, 1, saved, 0, message.length - 1);
                GameConnection.playerName = LoginForm.getOpponent();
                startSession(saved);
                return;
            }
            case 21:
                // A positive byte 1 joins through startMode(5), which writes byte 10; otherwise
                // startMode(4) creates a game by writing byte 9.
                if (message[1] > 0) {
                    startMode(5);
                    return;
                }
                startMode(4);
                return;
            case 22:
                SoundManager.vibrate();
                SoundManager.playLongSound();
                // Tells the user the opponent gave up, through prompt type 3.
                PromptScreen.showPrompt(3, GameConnection.playerName + " " + Strings.get("enemy_give_up"));
                return;
            case 26: {
                clearConnection();
                ByteArrayInputStream source = new ByteArrayInputStream(message);
                DataInputStream input = new DataInputStream(source); 
                try {
                    // Skips the type byte. readInt reads the count as a big-endian int, and a
                    // negative count or one larger than the remaining bytes is rejected before the
                    // array is allocated.
                    input.readByte();
                    int length = input.readInt();
                    if (length < 0 || length > source.available()) {
                        throw new IOException("Invalid waiting list size: " + length);
                    }
                    // An empty waiting list creates a game instead of showing an empty join list.
                    if (length == 0) {
                        startMode(4);
                    } else {
                        String[] list = new String[length];
                        for (int i = 0; i < length; i++) {
                            list[i] = TextUtil.readString(input);
                        }
                        menuScreen.showJoinGameList(list);
                        showMainMenu();
                    }
                    input.close();
                    source.close();
                } catch (IOException ex) {
                    ErrorAlert.show("Error obtaining waiting info: " + ex.toString());
                    ex.printStackTrace();
                }                
                return;
            }
            case 36:
                // ServerConnection mode 4 makes startSession's channel-4 branch reset the mode,
                // vibrate, play a sound, and build fresh boards.
                ServerConnection.mode = 4;
                startSession(null);
                return;
            default:
                System.out.println("dataEvent(): Unhandled DC_ case: " + message[0]);
                break;
        }
    }
    
    /**
     * data[0] and data[1] are the column and row of the shot. A cell that canPlace rejects with
     * false ends the event with no change.
     */
    public final void onMoveEvent(byte[] data) {
        restoreScreen(false);        
        SoundManager.vibrate();
        switch (getState()) {
            // The user's shot on the enemy board. Results 0, 1 and 2 map to states 5, 6 and 7,
            // which tick turns into message 3 after its delay.
            case 4: {
                enemyField.selX = -1;
                enemyField.selY = -1;
                enemyField.selBlink = 0;
                byte x = data[0], y = data[1];
                if (!enemyField.canPlace(x, y, false)) {
                    return;
                }
                switch(enemyField.applyShot(data)) {
                    case 0:
                        setState(5);
                        setSubState(0);
                        StatusOverlay.setTopText(Strings.get("beside"));                        
                        break;
                    case 1:
                        SoundManager.playShortSound();
                        SoundManager.vibrate();
                        setState(6);
                        setSubState(0);
                        StatusOverlay.setTopText(Strings.get("pip"));
                        break;
                    case 2:
                        SoundManager.playShortSound();
                        SoundManager.vibrate();
                        StatusOverlay.setTopText(Strings.get("wreck"));
                        // When the sink ends the countdown, the state stays 4 and sub-state 5
                        // blocks further touches while the win prompt shows. Mode 0 records result
                        // 5.
                        if (enemyField.countdownDone()) {                            
                            if (mode == 0) {
                                Statistics.setResult(5);                                
                            }
                            setSubState(5);
                            PromptScreen.showPrompt(3, Strings.get("win"));                            
                        } else {
                            setState(7);
                            setSubState(0);
                        }
                        StatusOverlay.setLeftText(getPlayerLabel());
                        break;
                }
                break;
            }
            case 8:
            case 10:
            // The opponent's shot on the user's board, accepted in state 8 and in the hit and sink
            // states 10 and 11.
            case 11: {
                setActiveField(userField);
                byte x = data[0], y = data[1];
                if (!userField.canPlace(x, y, false)) {
                    return;
                }
                if (protocol.available() == 7) {
                    // report the hit cell to the peer: x, y and the cell value as four little-endian bytes
                    byte[] buffer = new byte[7];
                    buffer[0] = 13;                    
                    buffer[1] = x;
                    buffer[2] = y;
                    // The cell value with its lowest bit set, split low byte first: 0x00000103
                    // becomes 03, 01, 00, 00.
                    int v = (userField.grid[y][x] | 1);
                    buffer[3] = (byte) (v & 0xff);
                    buffer[4] = (byte) ((v & 0xff00) >>> 8);
                    buffer[5] = (byte) ((v & 0xff0000) >>> 16);
                    buffer[6] = (byte) ((v & 0xff000000) >>> 24);
                    protocol.read(buffer);
                }
                // Results 0, 1 and 2 map to states 9, 10 and 11. A miss plays the long sound
                // except in mode 0.
                switch (userField.applyShot(data)) {
                    case 0:
                        setState(9);
                        setSubState(0);
                        StatusOverlay.setTopText(Strings.get("beside"));
                        if (mode != 0) {
                            SoundManager.playLongSound();
                        }
                        break;
                    case 1:
                        SoundManager.playShortSound();
                        SoundManager.vibrate();
                        setState(10);
                        setSubState(0);
                        StatusOverlay.setTopText(Strings.get("pip"));
                        break;
                    case 2:
                        SoundManager.playShortSound();
                        SoundManager.vibrate();
                        StatusOverlay.setTopText(Strings.get("wreck"));
                        // A sink that ends the countdown records result 4 in mode 0 and moves to
                        // state 14, which makes tick send byte 14 once.
                        if (userField.countdownDone()) {
                            if (mode == 0) {
                                Statistics.setResult(4);                                
                            }
                            Transition.start(Strings.get("loose"), true);
                            setState(14);
                            setSubState(4);
                        } else {
                            setState(11);
                            setSubState(0);
                        }
                        StatusOverlay.setRightText(getEnemyLabel());
                        break;
                }
                break;
            }
        }
    }

    /**
     * text must be non-empty, because its first character is read. A leading © marks a template
     * that decodeTemplate expands.
     */
    public final void onMessage(String sender, String text, String time) {        
        restoreScreen(false);        
        SoundManager.vibrate();
        SoundManager.playLongSound();
        GameScreen.beginBlink();        
        GameScreen.clearAndRedraw();
        mainCanvas.repaint();                
        if (text.charAt(0) == '\u00a9') {            
            text = MessageScreens.decodeTemplate(text);
        }        
        // While the game screen shows, a transition names the sender. On a channel-7 connection
        // the text goes to the inbox; otherwise it falls through to the addMessage call at the
        // end.
        if (GameLogic.mainCanvas.isShowing(gameScreen)) {
            Transition.start(Strings.get("msg") + ": " + sender.toUpperCase(), true);
            if (GameLogic.connection.available() == 7) {
                MessageScreens.addInboxMessage(text, time);
                return;
            }
        } else {
            // On the menu or the vibration settings, a channel-7 connection stores the text in the
            // inbox; otherwise it goes to the message list.
            if (GameLogic.mainCanvas.isShowing(menuScreen) || GameLogic.mainCanvas.isShowing(vibraSettings)) {
                if (GameLogic.connection.available() == 7) {
                    MessageScreens.addInboxMessage(text, time);
                    return;
                } else {
                    MessageScreen.addMessage(sender, text, time, true, false);
                    return;
                }
            }
            // When the message screen is already open, it is shown again so the new entry appears.
            if (GameLogic.mainCanvas.isShowing(MessageScreen.screen)) {
                MessageScreen.addMessage(sender, text, time, true, false);
                MessageScreen.show();
                return;
            }
            // Chat screens 1 and 2: the fourth addMessage argument is false only when the sender
            // is the current chat companion.
            if (MessageScreens.scr == 1 || MessageScreens.scr == 2) {                
                if (GameLogic.connection.available() == 7) {
                    MessageScreens.addInboxMessage(text, time);
                    return;
                }
                MessageScreen.addMessage(sender, text, time, !sender.equals(MessageScreens.companionName), false);
                // When the open chat is with this sender, the line is also put at the top of the
                // chat form; the stored copy shows when the chat is opened again.
                if (sender.equals(MessageScreens.companionName)) {
                    MessageScreens.chatForm.insert(0, new StringItem(null, sender + " " + time + ": " + text + "\n"));
                }
                return;
            } else {
                // On any other screen, the same choice applies: the inbox on channel 7, the
                // message list otherwise.
                if (GameLogic.connection.available() == 7) {
                    MessageScreens.addInboxMessage(text, time);
                    return;
                }
                MessageScreen.addMessage(sender, text, time, true, false);                
                return;
            }
        }
        MessageScreen.addMessage(sender, text, time, true, false);        
    }
}
