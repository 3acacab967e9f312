package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * "Connecting" screen: the text over a torpedo that runs across the screen. When the timeout
 * passes and the listener is still set (nothing has connected), the listener shows the error.
 */
public final class ConnectDialog extends Painter {
	public static String text = "";
	private static int width;
	private static int height;
	private static int textY;
	private static GameFont font;
	private static SpriteSheet sprite;
	private static int sequence;
	private static int startX;
	private static int step;
	private static int interval;

	public GameLogic listener;
	private int x;

	public static void setup(int width, int height, int textY, GameFont font, SpriteSheet sprite,
			int sequence, int startX, int step, int interval) {
		ConnectDialog.width = width;
		ConnectDialog.height = height;
		ConnectDialog.textY = textY;
		ConnectDialog.font = font;
		ConnectDialog.sprite = sprite;
		ConnectDialog.sequence = sequence;
		ConnectDialog.startX = startX;
		ConnectDialog.step = step;
		ConnectDialog.interval = interval;
	}

	public ConnectDialog(String text) {
		// text is static, so a new dialog replaces the text that every dialog paints.
		ConnectDialog.text = text;
		// Captured now; clearing listener later keeps the timeout from reporting an error.
		listener = GameLogic.instance;
		x = startX;
	}

	/** Animates every interval * 20 ms until ms have passed, then reports a failed connect. */
	public final void setTimeout(final long ms) {
		final long end = System.currentTimeMillis() + ms;
		// Runs every interval * 20 ms, e.g. interval 5 gives 100 ms; each call starts its own
		// Timer.
		new Timer().schedule(new TimerTask() {
			public final void run() {
				x += step;
				// Past the right edge the torpedo restarts one sprite width left of startX, so it
				// slides in again.
				if (x > width) x = startX - sprite.width;
				if (GameLogic.mainCanvas.isShowing(ConnectDialog.this)) {
					GameLogic.mainCanvas.repaint();
				}
				if (System.currentTimeMillis() >= end) {
					// Cancelled before reporting, so the error is shown once.
					cancel();
					if (listener != null) {
						listener.showConnectError();
					}
				}
			}
		}, 0, interval * 20);
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		paintBackground(g);
		font.drawString(g, TextUtil.centerOffset(width, font.stringWidth(text)), textY, text);
		sprite.setSequence(sequence);
		sprite.setFrame(0);
		sprite.paint(g, x, textY + font.fontHeight() + 10);
	}
}
