/*
 * A form that works in several modes, chosen in the constructor: name and password entry (1), the
 * same plus check-nick and generate-password links (5), opponent entry (2 and 3), and server and
 * port entry (4). OK starts a worker thread that branches on the static mode, validates the
 * fields, saves them, and then starts a connection or a game mode. The fields and mode are static,
 * so submit and the save methods read whichever form or prompt created them last. Settings persist
 * in an RMS record store using fixed record ids. Each save or load opens the store, rebuilds it if
 * it is empty or has a different version, then reads or writes, and closes it again.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LoginForm extends Form implements CommandListener, ItemCommandListener {
    /**
     * Set by every constructor and read by the OK thread and by submit, so the most recently built
     * form decides what OK does.
     */
    public static int mode = 1;
    // The load and save methods hold the class lock, so one thread's close can't pull the store
    // from under another's read, which would wipe the store as if its version were wrong.
    private static RecordStore store = null;
    /**
     * Static fields shared by all instances. submit and the save methods use them, so they must
     * have been created by a constructor or showNickPrompt before those run.
     */
    public static GameLogic game;
    public static TextField nameField;
    public static TextField passField;
    public static TextField serverField;
    /**
     * In modes 1 and 5, the server and port fields are created but not shown, so submit and
     * saveAccount can still read the stored values through them.
     */
    public static TextField portField;
    public static TextField opponentField;
    private Command okCommand;
    private Command backCommand;
    private Command genPassCommand;
    private Command checkNickCommand;

    /**
     * Replaces the shared nameField with a field on a standalone prompt. On OK, validation and
     * saving run on a new thread. The uppercased name becomes GameConnection.userName, while
     * saveNickname stores the field text as typed.
     */
    public static void showNickPrompt() {
        Form form = new Form(Strings.get("enter_nick"));
        nameField = new TextField(Strings.get("u_name"), "", 8, TextField.URL);
        form.append(nameField);
        final Command cancelCmd = new Command(Strings.get("cancel"), Command.CANCEL, 1);
        final Command okCmd = new Command("OK", Command.OK, 1);
        form.addCommand(okCmd);
        form.addCommand(cancelCmd);
        form.setCommandListener(new CommandListener() {
            public final void commandAction(Command c, Displayable d) {
                if (c == cancelCmd) {
                    GameLogic.getInstance().setScreen(GameLogic.getInstance().menuScreen);
                } else if (c == okCmd) {
                    (new Thread() {
                        public final void run() {
                            // Checks run in order: empty, then TextUtil.isValid. Only a name that
                            // passes both is used and saved.
                            if (nameField.size() == 0) {
                                new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badlogin"));
                            } else if (!TextUtil.isValid(nameField.getString())) {
                                new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badname"));
                            } else {
                                GameConnection.userName = nameField.getString().toUpperCase();
                                try {
                                    LoginForm.saveNickname();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                GameLogic.getInstance().selectMode(7);
                            }
                        }
                    }).start();
                }
            }
        });
        GameLogic.getDisplay().setCurrent(form);
    }

    /**
     * Prefills the server from record 4 and the port from record 5. The port field accepts at most
     * five digits.
     */
    private void addServerFields(boolean includeInForm) {
        serverField = new TextField(Strings.get("serverA"), loadStringRecord(4), 64, TextField.URL);
        portField = new TextField(Strings.get("port"), loadStringRecord(5), 5, TextField.NUMERIC);
        if (includeInForm) {
            append(serverField);
            append(portField);
        }
    }

    /**
     * The statics game and mode are overwritten here, so building any form changes what commands
     * on earlier forms do.
     */
    public LoginForm(GameLogic game, int mode, String title) {
        super(title);
        LoginForm.game = game;
        LoginForm.mode = mode;
        // Any other mode builds no fields but still gets OK and Back.
        switch (mode) {
            case 1:
                buildLoginForm();
                break;
            case 5:
                buildRegisterForm();
                break;
            case 2:
            case 3:
                buildOpponentForm();
                break;
            case 4:
                addServerFields(true);
                break;
        }
        okCommand = new Command("OK", Command.OK, 1);
        backCommand = new Command(Strings.get("back"), Command.BACK, 2);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // The OK work runs off the command callback thread because it does record-store I/O
            // and may open a connection.
            Thread t = new Thread() {
                public final void run() {
                    try {
                        switch (LoginForm.mode) {
                            default:
                                return;
                            case 1:
                            case 5:
                                LoginForm.submit();
                                return;
                            case 2:
                                // Mode 2: the opponent name is optional. An empty field skips
                                // saving and goes straight to startMode(4). A non-empty invalid
                                // name shows an alert and stops. Save errors are ignored.
                                if (LoginForm.opponentField.size() > 0) {
                                    if (TextUtil.isValid(LoginForm.opponentField.getString())) {
                                        try {
                                            LoginForm.saveOpponent();
                                        } catch (RecordStoreException e) {
                                        } catch (IOException e) {
                                        }
                                    } else {
                                        new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badname"));
                                        return;
                                    }
                                }
                                LoginForm.game.startMode(4);
                                return;
                            case 3:
                                // Mode 3 saves the opponent field before checking it.
                                try {
                                    LoginForm.saveOpponent();
                                } catch (RecordStoreException e) {
                                } catch (IOException e) {
                                }
                                // With inviteType 1 no name is needed and startMode(5) runs. With
                                // inviteType 2 a non-empty valid name is required before
                                // startMode(6). Any other value does nothing.
                                switch (ServerConnection.inviteType) {
                                    case 1:
                                        LoginForm.game.startMode(5);
                                        return;
                                    case 2:
                                        if (LoginForm.opponentField.size() == 0) {
                                            new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badopp"));
                                            return;
                                        } else if (TextUtil.isValid(LoginForm.opponentField.getString())) {
                                            LoginForm.game.startMode(6);
                                            return;
                                        } else {
                                            new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badname"));
                                            return;
                                        }
                                    default:
                                        return;
                                }
                            case 4:
                                // If either field is empty, both are replaced by the defaults, so
                                // a server entered without a port is discarded.
                                if (LoginForm.serverField.size() == 0 || LoginForm.portField.size() == 0) {
                                    LoginForm.serverField.setString("game.server.example");
                                    LoginForm.portField.setString("6077");
                                }
                                try {
                                    LoginForm.saveServerSettings();
                                } catch (RecordStoreException e) {
                                } catch (IOException e) {
                                }
                                // The menu is refreshed before it is shown.
                                LoginForm.game.menuScreen.refresh();
                                LoginForm.game.showMainMenu();
                                return;
                        }
                    } catch (Exception e) {
                    }
                }
            };
            t.start();
        } else if (c == backCommand) {
            // When a GameScreen is on the main canvas, Back goes back into the game. Otherwise it
            // returns to the menu.
            if (GameLogic.running && (GameLogic.mainCanvas.current instanceof GameScreen)) {
                game.goBack();
                return;
            }
            game.setScreen(game.menuScreen);
        }
    }

    /**
     * Handles the two link items added by the register form; their commands stay null in other
     * modes.
     */
    public final void commandAction(Command c, Item item) {
        // The nickname check uses the server and port stored in records 4 and 5, not the values
        // currently in the hidden fields.
        if (c == checkNickCommand) {
            // The alert for an invalid nickname is shown from a new thread; the method then
            // returns without checking.
            if (nameField.size() == 0 || !TextUtil.isValid(nameField.getString())) {
                new Thread() {
                    public final void run() {
                        new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badname"));
                    }
                }.start();
                return;
            }
            ((ServerConnection) GameLogic.connection).checkNick(nameField.getString(), "socket://" + loadStringRecord(4) + ":" + loadStringRecord(5));
        } else if (c == genPassCommand) {
            // Overwrites whatever the user typed in the password field.
            passField.setString(TextUtil.generatePassword());
        }
    }

    /**
     * The password field here uses PASSWORD, so its input is masked. Both fields are prefilled
     * from records 2 and 3, and any exception is only reported.
     */
    private void buildLoginForm() {
        try {
            append(Strings.get("login_text"));
            nameField = new TextField(Strings.get("u_name"), loadStringRecord(2), 8, TextField.URL);
            passField = new TextField(Strings.get("pswd"), loadStringRecord(3), 10, TextField.PASSWORD);
            append(nameField);
            append(passField);
            addServerFields(false);
        } catch (Exception e) {
            ErrorAlert.show("CreateLoginForm failed - " + e.toString());
        }
    }

    /**
     * Unlike the login form, the password field here uses the URL constraint, so a generated
     * password stays readable. Items are appended in display order: name, hint, check link,
     * generate link, password.
     */
    private void buildRegisterForm() {
        append(Strings.get("reg_text"));
        nameField = new TextField(Strings.get("u_name"), loadStringRecord(2), 8, TextField.URL);
        StringItem checkNickItem = new StringItem(null, Strings.get("check_nick_t"), Item.HYPERLINK);
        checkNickCommand = new Command(Strings.get("check_nick_t"), Command.ITEM, 1);
        checkNickItem.setDefaultCommand(checkNickCommand);
        checkNickItem.setItemCommandListener(this);
        StringItem genPassItem = new StringItem(null, Strings.get("gen_pass"), Item.HYPERLINK);
        genPassCommand = new Command(Strings.get("gen_pass"), Command.ITEM, 1);
        genPassItem.setDefaultCommand(genPassCommand);
        genPassItem.setItemCommandListener(this);
        passField = new TextField(Strings.get("pswd"), loadStringRecord(3), 10, TextField.URL);
        append(nameField);
        append(Strings.get("check_nick_l"));
        append(checkNickItem);
        append(genPassItem);
        append(passField);
        addServerFields(false);
    }

    private void buildOpponentForm() {
        append(Strings.get("opp_desc"));
        opponentField = new TextField(Strings.get("opponent"), "", 8, TextField.URL);
        append(opponentField);
    }

    public static void submit() {
        if (nameField.size() == 0 || passField.size() == 0) {
            new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badlogin"));
            return;
        }
        if (serverField.size() == 0 || portField.size() == 0) {
            serverField.setString("game.server.example");
            portField.setString("6077");
        }
        if (!TextUtil.isValid(nameField.getString())) {
            new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badname"));
            return;
        }
        if (mode != 1) {
            if (!TextUtil.isValid(passField.getString())) {
                new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badpswd"));
                return;
            }
            if (TextUtil.isUnsafePassword(passField.getString(), nameField.getString())) {
                new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("unsafepswd"));
                return;
            }
        }
        String serverAddress = "socket://" + serverField.getString() + ":" + portField.getString();
        if (mode == 5) {
            // loginMode is false for registration and true for login, and the same value is passed to
            // setLoginMode. The account is saved before connecting, and a save failure is
            // only logged, so the connect still happens.
            GameLogic.loginMode = false;
            try {
                SettingsStore.setLoginMode(GameLogic.loginMode);
                saveAccount();
            } catch (RecordStoreException e) {
                ErrorAlert.show("Can't save user data to RMS while registration" + e.toString());
            } catch (Exception e) {
                ErrorAlert.show("Error saving data to RMS while registration" + e.toString());
            }
            ((ServerConnection) GameLogic.connection).startConnect(7, serverAddress, nameField.getString(), passField.getString(), true);
            return;
        }
        // The login path matches the registration path except for the flag value and the first
        // argument, 6 instead of 7, passed to startConnect.
        GameLogic.loginMode = true;
        try {
            SettingsStore.setLoginMode(GameLogic.loginMode);
            saveAccount();
        } catch (RecordStoreException e) {
            ErrorAlert.show("Can't save user data to RMS while login" + e.toString());
        } catch (Exception e) {
            ErrorAlert.show("Error saving data to RMS while login" + e.toString());
        }
        ((ServerConnection) GameLogic.connection).startConnect(6, serverAddress, nameField.getString(), passField.getString(), true);
    }

    /**
     * Returns an empty string both when no opponent field was ever created and when it is empty.
     */
    public static String getOpponent() {
        if (opponentField == null) {
            return "";
        }
        return opponentField.size() > 0 ? opponentField.getString() : "";
    }

    /**
     * When no form has created the field, a detached one is made so getOpponent and saveOpponent
     * have something to read.
     */
    public static void setOpponent(String opponent) {
        if (opponentField == null) {
            opponentField = new TextField(Strings.get("opponent"), opponent, 8, TextField.URL);
        } else {
            opponentField.setString(opponent);
        }
    }

    /**
     * Writes records 2 to 5 from the shared fields. The getNumRecords guard normally passes,
     * because openStore fills an empty store first.
     */
    public static synchronized void saveAccount() throws RecordStoreException, Exception {
        openStore();
        if (store.getNumRecords() > 0) {
            byte[] data = TextUtil.stringToBytes(nameField.getString());
            store.setRecord(2, data, 0, data.length);
            data = TextUtil.stringToBytes(passField.getString());
            store.setRecord(3, data, 0, data.length);
            data = TextUtil.stringToBytes(serverField.getString());
            store.setRecord(4, data, 0, data.length);
            data = TextUtil.stringToBytes(portField.getString());
            store.setRecord(5, data, 0, data.length);
        }
        closeStore();
    }

    /**
     * Writes only records 4 and 5 and leaves the name and password untouched.
     */
    public static synchronized void saveServerSettings() throws RecordStoreException, Exception {
        openStore();
        if (store.getNumRecords() > 0) {
            byte[] data = TextUtil.stringToBytes(serverField.getString());
            store.setRecord(4, data, 0, data.length);
            data = TextUtil.stringToBytes(portField.getString());
            store.setRecord(5, data, 0, data.length);
        }
        closeStore();
    }

    /**
     * Stores nameField as typed into record 2.
     */
    public static synchronized void saveNickname() throws RecordStoreException, Exception {
        openStore();
        if (store.getNumRecords() > 0) {
            byte[] data = TextUtil.stringToBytes(nameField.getString());
            store.setRecord(2, data, 0, data.length);
        }
        closeStore();
    }

    /**
     * Needs opponentField to exist; it writes record 6.
     */
    public static synchronized void saveOpponent() throws RecordStoreException, Exception {
        openStore();
        if (store.getNumRecords() > 0) {
            byte[] data = TextUtil.stringToBytes(opponentField.getString());
            store.setRecord(6, data, 0, data.length);
        }
        closeStore();
    }

    /**
     * Record 7 holds GameConnection.bytesTotal encoded with TextUtil.intToBytes.
     */
    public static synchronized void saveOptions() throws RecordStoreException, Exception {
        openStore();
        if (store.getNumRecords() > 0) {
            byte[] data = TextUtil.intToBytes(GameConnection.bytesTotal);
            store.setRecord(7, data, 0, data.length);
        }
        closeStore();
    }

    /**
     * Decodes record 7 as an int. It returns 0 for an empty store or any exception.
     */
    public static synchronized int loadOptionsFlag() {
        int value = 0;
        try {
            openStore();
            if (store.getNumRecords() != 0) {
                value = TextUtil.bytesToInt(store.getRecord(7));
            }
            closeStore();
            return value;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the decoded record, or an empty string for an empty store or any failure, so callers
     * can use the result directly as a field's initial text.
     */
    public static synchronized String loadStringRecord(int recordId) {
        String output = "";
        try {
            openStore();
            if (store.getNumRecords() != 0) {
                output = TextUtil.bytesToString(store.getRecord(recordId));
            }
            closeStore();
            return output;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Opens the store lazily and keeps it in the static field until closeStore.
     */
    private static void openStore() throws RecordStoreException, Exception {
        if (store == null) {
            store = RecordStore.openRecordStore("ab2_user.db", true);
        }
        // A brand-new store is filled before the version check, so the check has records to read.
        if (store.getNumRecords() == 0) {
            createStore();
        }
        try {
            // Any version other than 1, or any error while reading it, deletes the whole store and
            // recreates the default records, which loses the saved name, password, server and
            // opponent.
            if (SettingsStore.readVersion(store) != 1) {
                closeStore();
                RecordStore.deleteRecordStore("ab2_user.db");
                store = RecordStore.openRecordStore("ab2_user.db", true);
                createStore();
            }
        } catch (Exception e) {
            ErrorAlert.show("Can't retrieve user data RMS version!");
            closeStore();
            RecordStore.deleteRecordStore("ab2_user.db");
            store = RecordStore.openRecordStore("ab2_user.db", true);
            createStore();
        }
    }

    // Record layout: 1 version, 2 name, 3 password, 4 server, 5 port, 6 opponent, 7 options
    private static void createStore() throws Exception {
        SettingsStore.writeFlag(store, 1, false);
        byte[] possibleRecord = TextUtil.stringToBytes("");
        store.addRecord(possibleRecord, 0, possibleRecord.length);
        store.addRecord(possibleRecord, 0, possibleRecord.length);
        // If stringToBytes throws here, possibleRecord still holds the previous empty-string
        // bytes, and those are stored instead.
        try {
            possibleRecord = TextUtil.stringToBytes("game.server.example");
        } catch (NullPointerException e) {
        }
        store.addRecord(possibleRecord, 0, possibleRecord.length);
        try {
            possibleRecord = TextUtil.stringToBytes("6077");
        } catch (NullPointerException e) {
        }
        store.addRecord(possibleRecord, 0, possibleRecord.length);
        possibleRecord = TextUtil.stringToBytes("");
        store.addRecord(possibleRecord, 0, possibleRecord.length);
        // The options record starts with the current GameConnection.bytesTotal.
        possibleRecord = TextUtil.intToBytes(GameConnection.bytesTotal);
        store.addRecord(possibleRecord, 0, possibleRecord.length);
    }

    /**
     * Clearing the field makes the next openStore reopen the store and recheck it.
     */
    private static void closeStore() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }
}
