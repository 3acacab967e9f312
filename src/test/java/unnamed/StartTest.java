/*
 * Checks the start-up path into an eight-item main menu, and that the CRC-16 helper reads bytes as
 * unsigned.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: loading screen, sound question, main menu. */
public class StartTest {
	@Test
	public void startReachesMainMenuWithEightItems() {
		Harness.start();
		// Right after start the current screen is a prompt of dialog type 0, and startToMenu
		// answers it.
		assertEquals(0, ((PromptScreen) GameLogic.mainCanvas.current).dlgType);
		MenuScreen menu = Harness.startToMenu();
		assertEquals(8, menu.getItemCount());
		assertEquals(Strings.get("game"), menu.getItemText(0));
		assertEquals(Strings.get("about"), menu.getItemText(7));
		assertTrue(menu.rightCommand != null && menu.leftCommand != null);
		Harness.paint();
	}

	@Test
	public void crc16TakesBytesUnsigned() {
		assertEquals(0x4B37, Crc16Util.crc16("123456789".getBytes()));
		// Bytes 0x80 and 0xFF give this value only if each byte is masked to 0-255 rather than
		// sign-extended.
		assertEquals(0x18F0, Crc16Util.crc16(new byte[] {(byte) 0x80, (byte) 0xFF, 1}));
	}
}
