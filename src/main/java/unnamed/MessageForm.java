/*
 * A scrollable text screen that shows one message with a back-type command, and optionally a
 * second screen command. onCommand opens WAP through the owner for the extra command and returns
 * to the owner's menu for every other command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class MessageForm extends ScrollableList implements Layout {
    private Command extraCommand;
    private GameLogic owner;

    public MessageForm(GameLogic owner, String title, String text, String okLabel) {
        super(title);
        this.extraCommand = null;
        this.owner = owner;
        this.setPosition(5, 10, 6);
        this.addItem(text);
        this.addCommand(new Command(okLabel, Command.BACK, 1), 1);
    }

    public MessageForm(GameLogic owner, String title, String text, String extraLabel, String okLabel) {
        super(title);
        this.extraCommand = null;
        this.owner = owner;
        this.setPosition(5, 10, 6);
        this.addItem(text);
        this.extraCommand = new Command(extraLabel, Command.SCREEN, 2);
        this.addCommand(new Command(okLabel, Command.BACK, 1), 1);
        this.addCommand(this.extraCommand, 5);
    }

    public final void onCommand(Command cmd) {
        // With the three-argument constructor extraCommand stays null, so every command, including
        // the back one, returns to the menu.
        if (cmd == this.extraCommand && this.extraCommand != null) {
            this.owner.openWap();
        } else {
            this.owner.setScreen(this.owner.menuScreen);
        }
    }
}
