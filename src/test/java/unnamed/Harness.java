package unnamed;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator (headless, system class loader, memory RMS) once per
 * JVM, and drives it as a player would: keys and pointer through the main canvas.
 */
public final class Harness {
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int SELECT = -5;
	/**
	 * The MIDlet starts once per JVM; later calls return at once.
	 */
	private static boolean started = false;

	public interface Condition {
		boolean holds();
	}

	/** Starts the MIDlet and waits for its sound question. */
	public static synchronized void start() {
		if (started) return;
		started = true;
		// Memory RMS, so every JVM starts with empty stores; the JAD is read from the working
		// directory.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
				"--propertiesjad", System.getProperty("user.dir") + "/ZaldaLia.jad", "zaldaLia.ZaldaLia"});
		waitFor("sound question", new Condition() {
			public boolean holds() {
				return GameLoop.state == 2 && GameLogic.mainCanvas.current instanceof PromptScreen;
			}
		});
	}

	/** Answers the sound question and waits for the main menu. */
	public static MenuScreen startToMenu() {
		start();
		key(SELECT);
		waitFor("main menu", new Condition() {
			public boolean holds() {
				return GameLogic.instance.menuScreen != null
						&& GameLogic.mainCanvas.current == GameLogic.instance.menuScreen;
			}
		});
		return GameLogic.instance.menuScreen;
	}

	public static void waitFor(String what, Condition condition) {
		// After 20 s the assertion fails, naming what was awaited.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	public static void key(int keyCode) {
		MainCanvas canvas = GameLogic.mainCanvas;
		// Press and release, as a real key gives both.
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	public static void pointer(int x, int y) {
		// Only a press; no release or drag follows.
		GameLogic.mainCanvas.pointerPressed(x, y);
	}

	/** Paints the current screen into an off-screen image, as the display would. */
	public static void paint() {
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 128);
		// Runs the screen's drawing code without a real display.
		GameLogic.mainCanvas.current.paint(image.getGraphics());
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	private Harness() {
	}
}
