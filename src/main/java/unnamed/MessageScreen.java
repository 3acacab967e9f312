package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The contacts and chat message store of the server messages, and the canvas drawn contacts
 * screen: a new message row, a new contact row, then one row per contact. Saved contacts (status
 * 1) are kept in RMS; the chat history lives until the MIDlet ends.
 */
public final class MessageScreen extends CustomList {

    /** A chat companion; status 0 is listed for this session only, 1 is saved in RMS. */
    public static final class Contact {
        public String name;
        public byte status;
        /** Set from the server's answer to the presence request sent by show(). */
        public boolean online;
        /** Messages received since the chat with this contact was last opened. */
        public int unread;

        public Contact(String name, byte status) {
            this.name = name;
            this.status = status;
        }
    }

    /** One chat line; name is the companion, whichever way the message went. */
    public static final class ChatMessage {
        public String name;
        public String text;
        public String time;
        public boolean outgoing;

        public ChatMessage(String name, String text, String time, boolean outgoing) {
            this.name = name;
            this.text = text;
            this.time = time;
            this.outgoing = outgoing;
        }
    }

    /** The contacts screen; GameLogic.onMessage tests whether it is shown. */
    public static MessageScreen screen = null;
    /** Text handed by MessageScreens to sendMessage: typed text or a template code. */
    public static String pendingText = null;

    /**
     * Holds a single record, record 1, with every saved contact.
     */
    private static final String STORE_NAME = "ab2_cont.db";
    /** The oldest messages are dropped beyond this many. */
    private static final int MAX_MESSAGES = 100;
    /** Rows before the first contact: new message, new contact. */
    private static final int FIRST_CONTACT_ROW = 2;

    private static GameLogic game = null;
    private static RecordStore store = null;
    private static Vector contacts = new Vector();
    /** All chat messages, oldest first. */
    private static Vector messages = new Vector();

    private MessageScreen() {
        super(Strings.get("msgs"));
        this.addCommand(new Command(Strings.get("back"), Command.BACK, 2), 1);
        this.addCommand(new Command(Strings.get("select"), Command.SCREEN, 1), 2);
        updateRows(this);
        setTopOffset(20);
        setCaptionIndex(-1);
    }

    /**
     * Called once while loading: wires the LCDUI message screens, loads the saved contacts and
     * builds the contacts screen.
     */
    public static void setCanvas(GameLogic app) {
        game = app;
        MessageScreens.init(app);
        loadContacts();
        screen = new MessageScreen();
    }

    /**
     * Opens the messages: over Bluetooth the inbox; otherwise the contacts screen once the game
     * server session is up, after asking the server which contacts are online. Without a session
     * it connects first, and GameLogic.connectToTarget (target 4) calls this again.
     */
    public static void show() {
        GameConnection connection = GameLogic.connection;
        // Availability 7 is the Bluetooth link and 4 the game server. State 2 is an open socket.
        // Session 0 means nobody is logged in.
        if (connection != null && connection.available() == 7) {
            MessageScreens.openInbox();
            return;
        }
        if (connection == null || connection.available() != 4 || connection.connectionState != 2 ||
            GameConnection.sessionId == 0L) {
            // Records that the messages are wanted, so the connect code knows where to come back
            // to once logged in.
            GameLogic.connectTarget = 4;
            game.connectSocket();
            return;
        }
        showContacts();
        String[] names = new String[contacts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getContact(i).name;
        }
        // No request is sent for an empty list. The answer comes back through showList.
        if (names.length > 0) {
            GameConnection.sendList(names);
        }
    }

    /** Shows the contacts screen; no LCDUI message screen is open any more. */
    public static void showContacts() {
        MessageScreens.scr = -1;
        updateRows(screen);
        GameLogic.setScreen(screen);
    }

    /** The server's answer to the presence request: the contacts now online. */
    public static void showList(String[] online) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = getContact(i);
            contact.online = false;
            for (int j = 0; j < online.length; j++) {
                // Contact names are stored upper-case, so the server's names are upper-cased
                // before comparing. A contact missing from online is marked offline, and online
                // names that are not contacts are ignored.
                if (contact.name.equals(online[j].toUpperCase())) {
                    contact.online = true;
                    break;
                }
            }
        }
        updateRows(screen);
    }

    /**
     * Stores a message of the chat with sender (the recipient when outgoing), adding an unsaved
     * contact for an unknown name; unread counts it on the contact's row.
     */
    public static void addMessage(String sender, String text, String time, boolean unread,
                                  boolean outgoing) {
        // Upper-casing makes "bob" and "BOB" one contact and one chat.
        String name = sender.toUpperCase();
        int index = indexOf(name);
        if (index < 0) {
            addContact(name, (byte) 0);
            // Status 0 is never written to RMS, so an unknown sender is listed for this session
            // only.
            index = indexOf(name);
        }
        messages.addElement(new ChatMessage(name, text, time, outgoing));
        // The cap covers all chats together: the 101st message drops the oldest one, whichever
        // chat it belongs to.
        if (messages.size() > MAX_MESSAGES) {
            messages.removeElementAt(0);
        }
        if (unread) {
            getContact(index).unread++;
        }
        updateRows(screen);
    }

    /**
     * Sends pendingText to the game server and stores it in the chat with to. A template code is
     * stored as its text. When the session is down, an alert says the connection was lost.
     */
    public static void sendMessage(String to) {
        String text = pendingText;
        // Cleared before any return, so a later call cannot send the same text twice.
        pendingText = null;
        MessageScreens.templateList = false;
        if (text == null || text.length() == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // Any nonzero result, including this preset used when there is no connection, brings up
        // the alert below.
        int result = 15;
        if (GameLogic.connection != null) {
            result = GameLogic.connection.sendChatMessage(to, now, text);
        }
        String shown = text;
        // A leading '\251' marks a template code, which is stored as its readable text.
        if (text.charAt(0) == '\251') {
            shown = MessageScreens.decodeTemplate(text);
        }
        // The message is stored even when sending failed. Its time is this device's send time.
        addMessage(to, shown, TextUtil.formatTime(now), false, true);
        if (result != 0) {
            // Started on its own thread, as in MessageScreens, so the alert comes over the chat
            // the caller opens next.
            (new Thread() {
                public final void run() {
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                    }
                    new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("conn_term"));
                }
            }).start();
        }
    }

    /**
     * Lists name unless it is listed already; status 1 also saves an unsaved contact. Saved
     * contacts are written to RMS.
     */
    public static void addContact(String name, byte status) {
        name = name.toUpperCase();
        int index = indexOf(name);
        // New name: listed with the given status.
        if (index < 0) {
            contacts.addElement(new Contact(name, status));
        } else if (status == 1 && getContact(index).status != 1) {
            getContact(index).status = 1;
        } else {
            // Anything else changes nothing, so there is no save and no redraw.
            return;
        }
        // Only status 1 is written. Adding an unsaved contact leaves RMS as it was.
        if (status == 1) {
            saveContacts();
        }
        updateRows(screen);
    }

    /** Saves the contact of the open chat in RMS. */
    public static void saveContact() {
        // A companion that is not in the contacts is ignored by setStatus.
        setStatus(MessageScreens.companionName, (byte) 1);
    }

    /** Removes the contact of the open chat from RMS; it stays listed until the MIDlet ends. */
    public static void deleteContact() {
        setStatus(MessageScreens.companionName, (byte) 0);
    }

    private static void setStatus(String name, byte status) {
        int index = indexOf(name);
        if (index < 0) {
            return;
        }
        getContact(index).status = status;
        saveContacts();
        updateRows(screen);
    }

    /** Drops every stored message of the chat with name. */
    public static void clearHistory(String name) {
        name = name.toUpperCase();
        // Walks backwards so that removing an element does not skip the one after it.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (((ChatMessage) messages.elementAt(i)).name.equals(name)) {
                messages.removeElementAt(i);
            }
        }
        int index = indexOf(name);
        if (index >= 0) {
            getContact(index).unread = 0;
        }
        updateRows(screen);
    }

    /** Index of the contact called name, or -1. */
    public static int indexOf(String name) {
        if (name == null) {
            return -1;
        }
        name = name.toUpperCase();
        for (int i = 0; i < contacts.size(); i++) {
            if (getContact(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public static Contact getContact(int index) {
        return (Contact) contacts.elementAt(index);
    }

    /** The messages of the chat with the contact at index, oldest first. */
    public static Vector getMessages(int index) {
        String name = getContact(index).name;
        Vector result = new Vector();
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage msg = (ChatMessage) messages.elementAt(i);
            if (msg.name.equals(name)) {
                result.addElement(msg);
            }
        }
        return result;
    }

    /**
     * Brings the rows up to date: a + before an online contact, the unread count after it. Rows
     * are rewritten in place (the list never shrinks), so a screen being shown keeps its selection.
     */
    private static synchronized void updateRows(MessageScreen list) {
        if (list == null) {
            return;
        }
        // Read before any row is rewritten, because appending rows resets them.
        int selected = list.selected;
        int offset = list.scrollOffset;
        list.setTitle(Strings.get("msgs"));
        list.setCaptionIndex(-1);
        // With 3 contacts there are 5 rows: rows 2 to 4 show contacts 0 to 2.
        int count = FIRST_CONTACT_ROW + contacts.size();
        for (int row = 0; row < count; row++) {
            String text;
            if (row == 0) {
                text = Strings.get("cont_new");
            } else if (row == 1) {
                text = Strings.get("cont_add");
            } else {
                Contact contact = getContact(row - FIRST_CONTACT_ROW);
                text = contact.name;
                if (contact.online) {
                    text = "+" + text;
                }
                if (contact.unread > 0) {
                    text = text + " (" + contact.unread + ")";
                }
            }
            if (row < list.getItemCount()) {
                list.setItemText(row, text, null);
            } else {
                list.addItemWithValue(text, 1);
            }
        }
        // Appending a row moves the selection to the top; put it back.
        int last = list.getItemCount() - list.maxVisible;
        if (last < 0) {
            last = 0;
        }
        if (offset > last) {
            offset = last;
        }
        // The old selection is put back only if it still names a row.
        if (selected >= 0 && selected < list.getItemCount()) {
            list.selected = selected;
            list.scrollOffset = offset;
        }
        CustomList.refresh();
    }

    public final void onCommand(Command c) {
        // The Select command and the left soft key both act on the selected row.
        if (c == List.SELECT_COMMAND || c == leftCommand) {
            switch (selected) {
                case 0:
                    MessageScreens.openNewMessage("");
                    break;

                case 1:
                    MessageScreens.openAddContact();
                    break;

                default:
                    // Row 2 is contact 0.
                    int index = selected - FIRST_CONTACT_ROW;
                    // Unread is cleared before the rows are redrawn, so the count disappears from
                    // the row.
                    getContact(index).unread = 0;
                    updateRows(this);
                    MessageScreens.openChat(index, null);
                    break;
            }
        } else {
            if (GameLogic.running) {
                // Back on the board the messages have been seen: the left soft key stops blinking.
                GameScreen.endBlink();
                game.goBack();
            } else {
                game.showMainMenu();
            }
        }
    }

    /** Reads the saved contacts: record 1 holds their count, then each name. */
    private static void loadContacts() {
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // An empty store means no contact has been saved yet.
            if (store.getNumRecords() != 0) {
                byte[] data = store.getRecord(1);
                if (data != null && data.length > 0) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    int count = dis.readInt();
                    for (int i = 0; i < count; i++) {
                        String name = TextUtil.readString(dis);
                        // Names already listed are skipped, so a repeated name in the record adds
                        // nothing.
                        if (indexOf(name) < 0) {
                            contacts.addElement(new Contact(name, (byte) 1));
                        }
                    }
                    dis.close();
                }
            }
            // The store is opened and closed around each read or write, so store is non-null only
            // while open.
            closeStore();
        } catch (Exception ex) {
            // On any failure the contacts read so far are kept.
            ErrorAlert.show("MessageScreen.loadContacts(): " + ex.toString());
            try {
                closeStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    private static void saveContacts() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The count is written before the names, so it has to be counted first.
            int count = 0;
            for (int i = 0; i < contacts.size(); i++) {
                if (getContact(i).status == 1) {
                    count++;
                }
            }
            dos.writeInt(count);
            for (int i = 0; i < contacts.size(); i++) {
                if (getContact(i).status == 1) {
                    TextUtil.writeString(dos, getContact(i).name);
                }
            }
            byte[] data = bos.toByteArray();
            dos.close();
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // In a new store the first added record gets id 1. Every later save overwrites that
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            closeStore();
        } catch (Exception ex) {
            ErrorAlert.show("MessageScreen.saveContacts(): " + ex.toString());
            try {
                closeStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    private static void closeStore() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }
}
