/*
 * Builds and switches the messaging screens: per-contact chat history, an inbox used when
 * connection.available() returns 7, a compose box, a new-message form, an add-contact form and a
 * template list. scr records which of these is shown (1 chat or inbox, 2 compose, 3 new message, 4
 * add contact, 5 templates), and retScr records the screen the template list was opened from. The
 * single instance is registered as listener on every screen and uses both values to decide what
 * Back and Send do. init must run first, since it creates the commands that commandAction compares
 * by identity. Text to send comes from currentText and goes to MessageScreen or GameConnection; a
 * chosen template travels as a short code, which decodeTemplate turns back into text for display.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MessageScreens
    implements Layout, CommandListener
{
    /**
     * True when contCmd saves the contact and false when it deletes it; it is toggled after each
     * use.
     */
    private static boolean contSaving;

    private static Command writeCmd = null;
    private static Command sendCmd = null;
    private static Command backCmd = null;
    private static Command contCmd = null;
    private static Command templateCmd = null;
    private static Command addContCmd = null;
    private static Command clearCmd = null;

    public static int scr = -1;
    public static int retScr = -1;
    private static GameLogic app;
    public static String companionName;
    private static MessageScreens instance;

    private static TextBox sendBox = null;
    /**
     * Set while the template list is open, so currentText reads the list selection instead of a
     * text field.
     */
    public static boolean templateList = false;

    /**
     * Shared by the new-message and add-contact forms; each open replaces it, so it refers to the
     * latest one.
     */
    private static TextField fieldTo;
    private static TextField fieldtext;

    public static Form chatForm;
    public static Form incForm;
    private static List list;

    private MessageScreens() {}

    public static void init(GameLogic _app) {
        app = _app;
        createCommands();
        instance = new MessageScreens();
    }

    public static void createCommands() {
        writeCmd = new Command(Strings.get("write"), Command.OK, 1);
        sendCmd = new Command(Strings.get("send"), Command.OK, 1);
        addContCmd = new Command(Strings.get("save"), Command.SCREEN, 1);
        backCmd = new Command(Strings.get("back"), Command.BACK, 2);
        templateCmd = new Command(Strings.get("template"), Command.SCREEN, 1);
        clearCmd = new Command(Strings.get("clear"), Command.SCREEN, 2); // command "clear"
    }

    /**
     * Rebuilds the chat form from stored messages on every call, so it reflects the current
     * history; cont, when given, is used instead of the lookup by index.
     */
    public static void openChat(int index, MessageScreen.Contact cont) {
        scr = 1;
        String user = new String();
        MessageScreen.Contact contact = null;
        if (cont != null) {
            contact = cont;
        } else {
            contact = MessageScreen.getContact(index);
        }
        companionName = contact.name;
        // Messages are stored oldest first, so the loop walks backwards to list them newest first,
        // as a message that comes while the chat is open is inserted at the top.
        Vector messages = MessageScreen.getMessages(index);
        chatForm = new Form(companionName);
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageScreen.ChatMessage msg = (MessageScreen.ChatMessage) messages.elementAt(i);
            if (msg.outgoing) {
                user = GameConnection.userName;
            } else {
                user = contact.name;
            }
            chatForm.append(user + " " + msg.time + ": " + msg.text + "\n");
        }

        chatForm.addCommand(backCmd);
        chatForm.addCommand(writeCmd);
        addContCommand(chatForm, contact);
        chatForm.addCommand(clearCmd);

        chatForm.setCommandListener(instance);
        GameLogic.setScreen(chatForm);
    }

    public static void openInbox() {
        scr = 1;
        companionName = GameConnection.playerName;
        // On the first opening, or when the inbox is empty, the compose box is shown at once.
        if (incForm == null) {
            incForm = new Form(companionName);
            incForm.addCommand(backCmd);
            incForm.addCommand(writeCmd);
            incForm.addCommand(clearCmd);
            incForm.setCommandListener(instance);

            openCompose();
        } else if (incForm.size() == 0) {
            openCompose();
        } else {
            GameLogic.setScreen(incForm);
        }
    }

    public static void addInboxMessage(String text, String sender) {
        // Messages can arrive before the inbox was opened, so the form is created here too, with
        // the same commands; each new line goes on top, newest first.
        if (incForm == null) {
            incForm = new Form(GameConnection.playerName);
            incForm.addCommand(backCmd);
            incForm.addCommand(writeCmd);
            incForm.addCommand(clearCmd);

            incForm.setCommandListener(instance);
        }
        incForm.insert(0, new StringItem(null, GameConnection.playerName + " " +
                                        sender + ": " + text + "\n"));
    }

    public static void openCompose() {
        scr = 2;
        // A new TextBox is made on every call, so earlier text is lost unless the caller restores
        // it, as the template Back path does.
        sendBox = new TextBox(companionName, "", 255, TextField.ANY);
        sendBox.addCommand(sendCmd);
        sendBox.addCommand(templateCmd);
        // Outside mode 7 the compose box also offers saving or deleting the contact named by
        // companionName, found through indexOf.
        if (GameLogic.connection.available() != 7) {
            addContCommand(sendBox, MessageScreen.getContact(MessageScreen.indexOf(companionName)));
        }
        sendBox.addCommand(backCmd);

        sendBox.setCommandListener(instance);
        GameLogic.setScreen(sendBox);
    }

    public static void openNewMessage(String to) {
        scr = 3;
        companionName = to;
        Form sendForm = new Form(Strings.get("new_msg"));
        // The recipient field holds up to 8 characters with the URL constraint; it is read
        // uppercased when sending.
        fieldTo = new TextField(Strings.get("to"), companionName, 8, TextField.URL);
        sendForm.append(fieldTo);
        fieldtext = new TextField(Strings.get("text"), "", 255, TextField.ANY);
        sendForm.append(fieldtext);

        sendForm.addCommand(sendCmd);
        sendForm.addCommand(templateCmd);
        sendForm.addCommand(backCmd);

        sendForm.setCommandListener(instance);
        GameLogic.setScreen(sendForm);
    }

    public static void openAddContact() {
        scr = 4;
        Form inF = new Form(Strings.get("add_cont"));
        fieldTo = new TextField(Strings.get("u_name"), "", 8, TextField.URL);
        inF.append(fieldTo);

        inF.addCommand(addContCmd);
        inF.addCommand(backCmd);

        inF.setCommandListener(instance);
        GameLogic.setScreen(inF);
    }

    private static void openTemplates() {
        // Remembers the screen to return to, 2 or 3, since Back from the list rebuilds that
        // screen.
        retScr = scr;
        scr = 5;
        templateList = true;
        list = new List(Strings.get("template"), List.IMPLICIT);
        // Entries come from the string keys templ0 to templ7; the selected position is the index
        // that buildTemplateCode encodes.
        for (int i = 0; i < 8; i++) {
            list.append(Strings.get("templ" + i), null);
        }
        list.addCommand(sendCmd);
        list.addCommand(backCmd);

        list.setCommandListener(instance);
        GameLogic.setScreen(list);
    }

    /**
     * contSaving records whether the contact command saves (status 0) or deletes (status 1); any
     * other status leaves the previous command in place.
     */
    private static void addContCommand(Screen s, MessageScreen.Contact c) {
        switch (c.status) {
            case 0:
                contSaving = true;
                contCmd = new Command(
                    Strings.get("save_con"),
                    Command.SCREEN, 3);
                break;

            case 1:
                contSaving = false;
                contCmd = new Command(
                    Strings.get("del_con"),
                    Command.SCREEN, 3);
                break;
        }
        s.addCommand(contCmd);
    }

    private static String currentText() {
        // An open template list takes priority over typed text; with no selection,
        // getSelectedIndex returns -1 and the code is empty, which the send path rejects.
        if (templateList) {
            return buildTemplateCode('S', list.getSelectedIndex());
        }
        switch (scr) {
            case 3:
                return fieldtext.getString();

            default:
                return sendBox.getString();
        }
    }

    /**
     * Encodes a template as four characters: the '\251' marker, the type character and the index
     * padded to three digits. For example, index 7 gives "0007", which is cut to "007". Indexes
     * outside 0..999 give an empty string.
     */
    private static String buildTemplateCode(int type, int index) {
        if (index < 0 || index > 999) {
            return "";
        }

        String digits = "000" + String.valueOf(index);
        digits = digits.substring(digits.length() - 3, digits.length());

        return "\251" + (char) type + digits;
    }

    public static String decodeTemplate(String templCode) {
        String s = "";

        // Reads the layout that buildTemplateCode writes: the type at position 1 and three digits
        // at positions 2 to 4, so type 'S' with "007" yields Strings.get("templ7"). Any type other
        // than 'S' yields an empty string, and a string shorter than five characters throws.
        byte type = (byte) templCode.charAt(1);
        int index = Integer.valueOf(templCode.substring(2, 5)).intValue();

        switch (type) {
            case 'S':
                s = Strings.get("templ" + index);
                break;
        }
        return s;
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands are told apart by identity with the objects made in createCommands;
        // List.SELECT_COMMAND is the implicit list's selection, so choosing a template sends it
        // just like the Send command.
        if (c != sendCmd && c != List.SELECT_COMMAND) {
            if (c == writeCmd) {
                openCompose();
                return;
            }
            if (c == templateCmd) {
                openTemplates();
                return;
            }
            if (c == backCmd) {
                switch (scr) {
                    case 4:
                    case 3:
                        MessageScreen.showContacts();
                        return;

                    case 2:
                        // In mode 7, Back from compose returns to the inbox if it has lines and
                        // otherwise leaves messaging.
                        if (GameLogic.connection.available() == 7) {
                            if (incForm.size() > 0) {
                                scr = 1;
                                GameLogic.setScreen(incForm);
                            } else {
                                app.goBack();
                            }
                        } else {
                            // The chat form is reused only if it belongs to the current companion;
                            // its title is the name that openChat set.
                            if ((chatForm == null) ||
                                !(chatForm.getTitle().equals(companionName))) {
                                MessageScreen.showContacts();
                            } else {
                                scr = 1;
                                GameLogic.setScreen(chatForm);
                            }
                        }
                        return;

                    case 1:
                        if (GameLogic.connection.available() == 7) {
                            // Leaving the inbox in mode 7 also stops GameScreen's blinking and
                            // redraws the game before going back.
                            GameScreen.endBlink();
                            GameScreen.clearAndRedraw();
                            app.goBack();
                        } else {
                            MessageScreen.showContacts();
                        }
                        return;

                    case 5:
                        templateList = false;
                        // The earlier screen is rebuilt with an empty field, so its text is read
                        // first and put back afterwards; for the new-message form, the recipient
                        // is read before fieldTo is replaced and is passed in.
                        switch (retScr) {
                            case 2:
                                String text = sendBox.getString();
                                openCompose();
                                sendBox.setString(text);
                                break;

                            case 3:
                                text = fieldtext.getString();
                                openNewMessage(fieldTo.getString());
                                fieldtext.setString(text);
                                break;

                            default:
                                ErrorAlert.show("Wrong back from Template screen!");
                                MessageScreen.showContacts();
                                break;
                        }
                        return;
                }
            } else {
                if (c == contCmd) {
                    // The contact command sits on the chat form or, in compose, on the send box.
                    // It is swapped for a new Command with the opposite label, and contSaving
                    // flips, so the next press undoes this one.
                    Displayable screen = chatForm;
                    if (scr == 2) {
                        screen = sendBox;
                    }
                    screen.removeCommand(contCmd);
                    if (contSaving) {
                        MessageScreen.saveContact();
                        contCmd = new Command(Strings.get("del_con"), Command.SCREEN, 3);
                    } else {
                        MessageScreen.deleteContact();
                        contCmd = new Command(Strings.get("save_con"), Command.SCREEN, 3);
                    }
                    contSaving = !contSaving;
                    screen.addCommand(contCmd);
                    return;
                } else {
                    if (c == addContCmd) {
                        // An empty or invalid name raises an error alert from a new thread and
                        // keeps the form open.
                        if (fieldTo.size() == 0 ||
                            !TextUtil.isValid(fieldTo.getString())) {
                            (new Thread() {

                                public final void run() {
                                    new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"),
                                                   Strings.get("badname"));
                                }
                            }).start();
                            return;
                        }

                        // Names are stored uppercased with status 1, the status for which
                        // addContCommand offers deletion.
                        MessageScreen.addContact(fieldTo.getString().toUpperCase(),
                                        (byte) 1);
                        MessageScreen.showContacts();
                        return;
                    } else {
                        if (c == clearCmd) {
                            Form chatF = null;
                            // In mode 7 only the inbox form is emptied; otherwise the stored
                            // history for companionName is cleared as well as the chat form.
                            if (GameLogic.connection.available() == 7) {
                                chatF = incForm;
                                if (chatF == null) {
                                    return;
                                }
                            } else {
                                chatF = chatForm;
                                if (chatF == null) {
                                    return;
                                }
                                MessageScreen.clearHistory(companionName);
                            }
                            chatF.deleteAll();
                        }
                    }
                }
            }
        } else {
            // Sending from the new-message form, directly or through its template list, needs both
            // a recipient and text. The contact is added before the lookup so that indexOf finds
            // it, and then the chat opens showing the new message.
            if (scr == 3 || (scr == 5 && retScr == 3)) {
                // The text reaches MessageScreen through pendingText, since sendMessage is given
                // only the name.
                MessageScreen.pendingText = currentText();
                if (fieldTo.size() == 0 || MessageScreen.pendingText.length() == 0) {
                    (new Thread() {
                        public final void run() {
                            new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badmsg"));
                        }
                    }).start();
                    return;
                }
                MessageScreen.addContact(fieldTo.getString().toUpperCase(),
                                              (byte) 1);
                int ind = MessageScreen.indexOf(fieldTo.getString().toUpperCase());
                MessageScreen.sendMessage(fieldTo.getString().toUpperCase());
                openChat(ind, null);
                return;
            }

            String str = currentText();
            if (str.length() == 0) {
                (new Thread() {
                    public final void run() {
                        new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badmsg"));
                    }
                }).start();
                return;
            }
            scr = 1;
            Form form = null;
            String shown = str;
            // The displayed copy shows a template code decoded, while the raw code is what gets
            // sent.
            if (str.charAt(0) == '\251') {
                shown = decodeTemplate(str);
            }
            // In mode 7 the line is added on top of the inbox with the local time and sent through
            // the connection; otherwise the message is stored through MessageScreen and the chat
            // is rebuilt to include it.
            if (GameLogic.connection.available() == 7) {
                form = incForm;
                form.insert(0, new StringItem(null, GameConnection.userName + " " +
                                              TextUtil.formatTime(System.currentTimeMillis()) + ": " + shown + "\n"));
                GameLogic.connection.sendChatMessage(companionName,
                    System.currentTimeMillis(), str);
                templateList = false;
            } else {
                MessageScreen.pendingText = str;
                MessageScreen.sendMessage(companionName);
                int ind = MessageScreen.indexOf(companionName);
                openChat(ind, null);
                form = chatForm;
            }
            GameLogic.setScreen(form);
        }
    }
}
