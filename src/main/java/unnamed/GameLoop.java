/*
 * Runs startup on its own thread, which the constructor starts, as a state machine over the shared
 * static state. State 0 shows a loading canvas, 1 loads resources and sets up the screens, 2 waits
 * for the sound prompt, 3 and 4 return to the loading canvas for over two seconds, 5 opens the
 * main menu, and 6 ends the loop. State 2 is left only when the sound prompt's command handler,
 * running on another thread, writes 3 into state.
 */
package unnamed;

import javax.microedition.lcdui.Display;

// Startup loop...
// Used to preload resources in a separate thread
public final class GameLoop implements Layout, Runnable {
	/**
	 * volatile so that the prompt handler's write is seen by this loop while it spins in state 2.
	 */
	public static volatile int state = 0;
	private GameLogic game = null;

	public GameLoop(GameLogic game) {
		this.game = game;
		new Thread(this).start();
	}

	public final void run() {
		long startTime = 0;
		LoadingCanvas loadingCanvas = null;
		Display display = GameLogic.getDisplay();
		try {
			while (state != 6) {
				switch (state) {
					case 0: {
						loadingCanvas = new LoadingCanvas();
						GameLogic.mainCanvas.current = loadingCanvas;
						loadingCanvas.start();
						state = 1;
						break;
					}
					case 1: {
						Resources.loadAll();
						BaseScreen.init(
								display,
								Resources.getSprite(3),
								Resources.getFont(0),
								Resources.getFont(1),
								Resources.getFont(2),
								Resources.getFont(3),
								128, 128,
								4, 109, 117, -6, -7, -5
						);
						Resources.stage = 30;
						CustomList.initResources(Resources.getIntro(1), Resources.getSprite(2));
						Resources.stage = 35;
						ConnectDialog.setup(
								128, 128,
								40,
								Resources.getFont(1),
								Resources.getSprite(2),
								3, 0, 7, 5
						);
						Resources.stage = 40;
						MessageScreen.setCanvas(game);
						Resources.stage = 80;
						game.menuScreen = new MenuScreen(game);
						Resources.stage = 95;

						// A nonzero stored volume asks the user first; a zero volume mutes all
						// sounds and skips the prompt.
						if (SettingsStore.getVolume() != 0) {
							PromptScreen promptScreen = new PromptScreen(0, null);
							Resources.stage = 100;
							GameLogic.mainCanvas.current = promptScreen;
							GameLogic.mainCanvas.serviceRepaints();
							state = 2;
						} else {
							SoundManager.setVolumeForAll(0);
							state = 3;
						}
						break;
					}
					case 2: {
						Thread.yield();
						break;
					}
					case 3: {
						GameLogic.mainCanvas.current = loadingCanvas;
						if (loadingCanvas != null) loadingCanvas.advance();
						startTime = System.currentTimeMillis();
						state = 4;
						break;
					}
					case 4: {
						// Keeps the loading canvas up for just over two seconds, yielding between
						// checks instead of sleeping.
						if (System.currentTimeMillis() - startTime > 2000) state = 5;
						Thread.yield();
						break;
					}
					case 5: {
						game.showMainMenu();
						if (loadingCanvas != null) {
							LoadingCanvas.loadImages();
						}
						loadingCanvas = null;
						state = 6;
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop, leaving state at the value it had.
			e.printStackTrace();
		}
	}
}
