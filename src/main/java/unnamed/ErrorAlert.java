package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Error reporting. show prints one diagnostic line; constructing an ErrorAlert shows an LCDUI
 * alert that returns to the screen shown before it.
 */
public final class ErrorAlert {

    /**
     * Shows an alert with a title that stays until the user dismisses it.
     */
    public ErrorAlert(Display display, String title, String text) {
        open(display, title, text, false);
    }

    /**
     * Shows an alert without a title. With timed set, it closes by itself after the device's
     * default timeout; otherwise it stays until the user dismisses it.
     */
    public ErrorAlert(Display display, String text, boolean timed) {
        open(display, null, text, timed);
    }

    private static void open(Display display, String title, String text, boolean timed) {
        Alert alert = new Alert(title, text, null, AlertType.ERROR);
        // FOREVER keeps the alert until the user dismisses it.
        alert.setTimeout(timed ? alert.getDefaultTimeout() : Alert.FOREVER);
        Displayable previous = display.getCurrent();
        // An alert may not be followed by another alert; the display then picks the next screen.
        if (previous == null || previous instanceof Alert) {
            display.setCurrent(alert);
        } else {
            // The display returns to previous once the alert closes.
            display.setCurrent(alert, previous);
        }
    }

    public static void show(String message) {
        // Only prints to the console; nothing is shown on screen.
        System.out.println("ERROR: " + message);
    }
}
