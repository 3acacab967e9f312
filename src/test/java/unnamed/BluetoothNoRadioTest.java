/*
 * Checks that, without the emulator stack, opening the Bluetooth menu shows the bt_err text in an
 * alert, leaves no protocol set and keeps the main menu (view 1) on the canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Bluetooth without BlueCove's emulator properties: there is no radio, and the menu says so. */
public class BluetoothNoRadioTest {
	@Test
	public void bluetoothMenuShowsTheErrorAndStaysInTheMainMenu() {
		MenuScreen menu = Harness.startToMenu();
		// HOST is only the nick saved before the Bluetooth row is chosen.
		BluetoothPeer.toBluetoothMenu(menu, "HOST");
		Harness.waitFor("error alert", new Harness.Condition() {
			public boolean holds() {
				return GameLogic.getDisplay().getCurrent() instanceof Alert;
			}
		});
		assertEquals(Strings.get("bt_err"), ((Alert) GameLogic.getDisplay().getCurrent()).getString());
		assertNull(GameLogic.protocol);
		assertEquals(1, MenuScreen.currentView);
		assertEquals(menu, GameLogic.mainCanvas.current);
	}
}
