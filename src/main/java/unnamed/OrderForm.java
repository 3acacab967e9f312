/*
 * Builds a form that offers a purchase by SMS or sending the game to a friend, and runs the steps
 * that follow: a warning, a progress screen while SmsSender runs, and a result screen. The Buy or
 * Send command appears only when SMS is allowed and the messaging API is present; Back always
 * appears and returns to the menu. code and shortNumber are shared statics: the buy text reads
 * them from the application properties, and the friend path overwrites them before startOrder
 * passes them to SmsSender.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Form offering to buy the game by SMS (mode 1) or to send it to a friend (mode 2).
 */

public final class OrderForm
    extends Form
    implements CommandListener
{

    private final String backLabel = Strings.get("back");
    private final String buyLabel = Strings.get("buy");
    private final String sendLabel = Strings.get("send");

    public static String code = "xxx";
    public static String shortNumber = "yyy";
    public static String paymentText = "...";
    public static boolean smsEnabled = true;

    private int mode;

    public GameLogic app;

    private static TextField friendField;

    private void buildBuyText(boolean full, String text) {
        MIDlet midlet = GameLogic.getInstance().midlet;
        // Every build rereads the properties, so the friend path's overwrite of code and
        // shortNumber does not reach a later buy form; a missing property becomes an empty string.
        shortNumber = midlet.getAppProperty("Short-Number");
        if (null == shortNumber) {
            shortNumber = "";
        }
        code = midlet.getAppProperty("Code");
        if (null == code) {
            code = "";
        }
        paymentText = midlet.getAppProperty("Payment-Text");
        if (null == paymentText) {
            paymentText = "";
        }

        String nosms1 = (midlet.getAppProperty("noSMS"));
        // Only the presence of noSMS matters; once it is seen, SMS stays off for every form whose
        // full flag is computed afterwards, since smsEnabled is static.
        if (null != nosms1) {
            smsEnabled = false;
        }

        StringBuffer sb = new StringBuffer();
        if (null != text && text.length() > 0) {
            sb.append((text) + "\n");
        }
        sb.append(Strings.get("game_buy_1"));
        if (full) {
            sb.append(' ');
            sb.append(Strings.get("game_buy_press"));
        }
        sb.append(' ');
        // With the games store enabled, the text leaves out the code and number; otherwise it
        // names both and adds paymentText as a separate item.
        if (GameLogic.gamesStoreEnabled) {
            sb.append(Strings.get("game_buy_2_our"));
            super.append(sb.toString());
        } else {
            sb.append(Strings.get("game_buy_2"));
            sb.append(' ');
            sb.append(code);
            sb.append(' ');
            sb.append(Strings.get("game_buy_3"));
            sb.append(' ');
            sb.append(shortNumber);
            sb.append(".\n");
            super.append(sb.toString());

            super.append(paymentText);
        }

        if (full) {
            addCommand(new Command(buyLabel, Command.OK, 1));
        }
        addCommand(new Command(backLabel, Command.BACK, 1));
    }

    private void buildFriendForm(boolean full) {
        // Phone number field of up to 12 characters; its trimmed value becomes shortNumber when
        // Send is pressed.
        friendField = new TextField(Strings.get("friend_label"), "", 12, TextField.PHONENUMBER);
        super.append(Strings.get("friend_text"));
        super.append(friendField);
        if (full) {
            addCommand(new Command(sendLabel, Command.OK, 1));
        }
        addCommand(new Command(backLabel, Command.BACK, 1));
    }

    public OrderForm(GameLogic app, int mode, String title, String text) {
        super(title);
        this.app = app;
        this.mode = mode;
        // Without SMS the form still shows its text and Back, but no Buy or Send command.
        boolean full = smsEnabled && canSendSms();
        switch (this.mode) {
            case 1:
                buildBuyText(full, text);
                break;

            case 2:
                buildFriendForm(full);
                break;
        }
        setCommandListener(this);
    }

    private void showOrderWarning() {
        Form form = new Form(Strings.get("order_warn_title"));

        form.append(Strings.get("order_warn"));

        form.addCommand(new Command("OK", Command.OK, 1));
        form.addCommand(new Command(backLabel, Command.BACK, 2));
        form.setCommandListener(this);

        GameLogic.setScreen(form);
    }

    public final void showOrderSent() {
        String msg = "";

        switch (mode) {
            case 1:
                msg = Strings.get("order_sended");
                break;

            case 2:
                msg = Strings.get("order_sended1");
                break;
        }

        Form form = new Form(Strings.get("order_sended_title"));

        form.append(msg);

        form.addCommand(new Command(backLabel, Command.BACK, 1));
        form.setCommandListener(this);

        GameLogic.setScreen(form);
    }

    public final void showOrderFailed() {
        Form form = new Form(Strings.get("order_failed_title"));

        form.append(Strings.get("order_failed"));

        form.addCommand(new Command(backLabel, Command.BACK, 1));
        form.setCommandListener(this);

        GameLogic.setScreen(form);
    }

    private void startOrder() {
        (new Thread() {
            public final void run() {
                Form form = new Form(Strings.get("order_progress"));
                Gauge pg = new Gauge("", false, 60, 0);
                form.append(pg);
                GameLogic.setScreen(form);

                SmsSender sender = new SmsSender(shortNumber, code);
                sender.send();

                int ii = 0;
                // Polls once a second for at most 60 seconds, the gauge's range; it stops early on
                // interrupt, or once the sender thread has ended and reports done.
                while (true) {
                    if (ii++ >= 60) {
                        break;
                    }
                    try {
                        synchronized (this) {
                            wait(1000);
                        }
                    } catch (InterruptedException ex) {
                        break;
                    }
                    pg.setValue(ii);
                    if ((!sender.isAlive()) && sender.done) {
                        break;
                    }
                }
                // The result screen depends on success alone, however the loop ended.
                if (sender.success) {
                    showOrderSent();
                } else {
                    showOrderFailed();
                }
            }
        }).start();
    }

    private static boolean canSendSms() {
        try {
            // The presence of the Wireless Messaging API class is taken as SMS support; any
            // exception, such as ClassNotFoundException, means no support.
            Class.forName("javax.wireless.messaging.Message");
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        // Labels are compared by reference: the commands were made from these same String fields,
        // and "OK" is a literal, so identity matches.
        if (label == backLabel) {
            GameLogic.setScreen(app.menuScreen);
            return;
        }

        if (label == buyLabel) {
            showOrderWarning();
            return;
        }

        // OK comes from the warning form and starts the purchase with the stored code and number.
        // Send first replaces code with the Friend-Text property, or the sms_text string, and
        // takes the number from the friend field.
        if (label != "OK") {
            if (label != sendLabel) {
                return;
            }
            code = ((MIDlet) GameLogic.getInstance().midlet).getAppProperty("Friend-Text");

            if (code == null) {
                code = Strings.get("sms_text");
            }
            OrderForm.shortNumber = friendField.getString().trim();
        }
        startOrder();
    }
}
