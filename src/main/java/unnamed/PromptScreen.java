/*
 * Builds and handles dialogs whose wording, soft-key commands and outcomes are chosen by an
 * integer dialog type. showPrompt creates one and makes it the current screen. The constructor
 * picks the text from the type and, for some types, from the game protocol's state, then adds
 * commands. onCommand later dispatches on the same type to switch screens, send data over the game
 * connection or advance the startup loop. Most handlers dereference the static gameCanvas, so it
 * must be set through setCanvas before they run.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * A form with a question. Shows confirmation alerts
 */
public final class PromptScreen extends ScrollableList implements Layout {
	/**
	 * Shared by every dialog; handlers use it to switch screens, feed events to the game or exit.
	 */
	public static GameLogic gameCanvas;
	public int dlgType;    // Dialog type

	public static void setCanvas(GameLogic gameCanvas) {
		PromptScreen.gameCanvas = gameCanvas;
	}

	/**
	 * Builds the dialog and makes it the current screen at once; it doesn't wait for an answer.
	 */
	public static void showPrompt(int type, String text) {
		PromptScreen promptForm = new PromptScreen(type, text);
		GameLogic.setScreen(promptForm);
	}

	/**
	 * A type 16 dialog has no commands, so any key acts as a selection, which leads to the main
	 * menu.
	 */
	public final void onKey(int key) {
		super.onKey(key);
		if (dlgType == 16) selectCommand(null);
	}

	/**
	 * Only type 14 sets it; that dialog's accept and decline notices are sent to this name.
	 */
	private String opponent = new String();

	// Constructor
	public PromptScreen(int type, String text) {
		// No title; the intro image becomes the painted background, and the box starts at y 60
		// with 15-pixel side margins.
		super(null);
		Painter.setBackground(GameScreen.buildIntroImage());
		setPosition(15, 60, 15);
		indented = true;
		dlgType = type;

		switch (type) {
			case 0:
				addItem(Strings.get("enable_sound"));
				break;
			case 1:
				addItem(Strings.get("exit_conf"));
				break;
			case 2:
				// The protocol's available() value picks between the adjourn and finish wordings.
				if (GameLogic.protocol.available() == 4) {
					addItem(Strings.get("adjourn_conf"));
				} else {
					addItem(Strings.get("finish_conf"));
				}
				break;
			case 3:
				// Unless available() is 7, the caller's text gets the more_game question appended.
				if (GameLogic.protocol.available() != 7) {
					text += "\n\n" + Strings.get("more_game");
				}
				addItem(text);
				break;
			case 4:
				addItem(Strings.get("give_up") + "?");
				break;
			case 7:
			case 11:
			case 19:
				addItem(text);
				break;
			case 12:
				addItem(Strings.get("reg_update_t"));
				break;
			case 13:
				addItem(Strings.get("crit_update_t"));
				break;

			case 14:
				addItem(Strings.get("join") + "\n" + text + "?");
				// Takes the text before the first space, e.g. "p1 x" gives "p1"; with no space the
				// whole text is used.
				int spacePos = text.indexOf(" ");
				if (spacePos != -1) {
					opponent = text.substring(0, spacePos);
				} else {
					opponent = text;
				}
				break;
			case 15:
				addItem(text + " " + Strings.get("join_decl"));
				break;
			case 16:
				addItem(Strings.get("req_sent2"));
				break;
			case 17:
				addItem(Strings.get("wait_ans1") + "\n" + GameConnection.playerName);
				break;

			case 18:
				addItem(GameConnection.playerName + "\n" + Strings.get("left"));
				break;

			case 20:
				// Types 20 to 23 move the box up to y 40.
				setPosition(15, 40, 15);
				addItem(text);
				break;
			case 21:
			case 22:
			case 23:
				setPosition(15, 40, 15);
				addItem(text);
				break;

		}

		// Type 3 with available() of 7 gets a single OK, and onCommand then stops the game for any
		// command.
		if ((3 == type) && (GameLogic.protocol.available() == 7)) {
			addCommand(new Command("OK", Command.OK, 1), 2);
		} else if (type == 16) {
			// Types 16 and 17 get no commands: 16 closes on any key, and onCommand does nothing
			// for 17.
			return;
		} else if (type == 17) {
			return;
		} else if ((type != 15) && (type != 18) &&
				(type != 19) && (type != 21) &&
				(type != 22) && (type != 23)) {
			// The remaining question types get no and yes; types 15, 18, 19 and 21 to 23 fall
			// through to a single OK below.
			addCommand(new Command(Strings.get("no"), Command.BACK, 2), 3);
			addCommand(new Command(Strings.get("yes"), Command.OK, 1), 2);
		} else {
			addCommand(new Command("OK", Command.OK, 1), 2);
		}
	}

	// Handles the dialog's commands
	public final void onCommand(Command command) {
		// Each case tests which command arrived; a command matching neither branch does nothing,
		// except for types 7 and 11, which always move on to their screen.
		switch (dlgType) {
			// OK: enable sound // NO: mute
			case 0: {
				if (command == List.SELECT_COMMAND || command == leftCommand) {
					SoundManager.setVolumeForAll(SettingsStore.getVolume());
					// Writing 3 releases GameLoop from its wait in state 2.
					GameLoop.state = 3;
				} else if (command == rightCommand) {
					SettingsStore.setVolume(0);
					SoundManager.setVolumeForAll(0);
					GameLoop.state = 3;
				}
				break;
			}
			// OK: exit // NO: back
			case 1: {
				if (command == List.SELECT_COMMAND || command == leftCommand) {
					gameCanvas.midlet.exit();
				} else if (command == rightCommand) {
					gameCanvas.setScreen(gameCanvas.menuScreen);
				}
				break;
			}
			// OK: end the game // NO: back
			case 2: {
				if (command == List.SELECT_COMMAND || command == leftCommand) {
					// Confirming feeds a one-byte event with value 19 to the game's data handler;
					// the NO branch of type 3 sends the same event.
					byte[] b = new byte[1];
					b[0] = 19;
					if (gameCanvas != null) {
						gameCanvas.onDataEvent(b);
					}
				} else if (command == rightCommand) {
					gameCanvas.menuScreen.showInGameMenu();
					gameCanvas.showMainMenu();
				}
				break;
			}
			// OK: stop the game // NO: end the game
			case 3: {
				if (GameLogic.protocol.available() == 7) {
					gameCanvas.stopGame(false);
				} else {
					if (command == List.SELECT_COMMAND || command == leftCommand) {
						// The stop runs on its own thread so the UI thread is not blocked; the
						// wait prompt comes first, so the peer's quick answer can replace it.
						new Thread() {
							public final void run() {
								if (GameLogic.protocol.available() == 4) {
									showPrompt(17, null);
								}
								gameCanvas.stopGame(true);
							}
						}.start();
					} else if (command == rightCommand) {
						byte[] b = new byte[1];
						b[0] = 19;
						if (gameCanvas != null) {
							gameCanvas.onDataEvent(b);
						}
					}
				}
				break;
			}
			// NO: login menu
			case 23: {
				if (command == rightCommand) {
					gameCanvas.menuScreen.showLoginMenu();
					gameCanvas.showMainMenu();
				}
				break;
			}
			// OK: login // NO: main menu
			case 20: {
				if (command == List.SELECT_COMMAND || command == leftCommand) {
					// When the Restore application property is present, the login screen opens
					// directly; otherwise the login menu is shown first.
					if (null != gameCanvas.midlet.getAppProperty("Restore")) {
						gameCanvas.showLogin();
					} else {
						gameCanvas.menuScreen.showLoginMenu();
						gameCanvas.showMainMenu();
					}
				} else if (command == rightCommand) {
					gameCanvas.showMainMenu();
				}
				break;
			}
			// OK: give up // NO: back to the game menu
			case 4: {
				if (command == List.SELECT_COMMAND || command == leftCommand) {
					// Sends byte 22 over the connection, then replaces this dialog with a type 3
					// prompt carrying the loose string.
					GameConnection.sendByte((byte) 22);
					showPrompt(3, Strings.get("loose"));
				} else if (command == rightCommand) {
					gameCanvas.menuScreen.showActMenu();
					gameCanvas.showMainMenu();
				}
				break;
			}
			// OK: reset the traffic counter; then the traffic screen is shown
			case 7: {
				if (command == List.SELECT_COMMAND || command == leftCommand) {
					// The counter is zeroed, row 1 of the traffic screen is rewritten, and the
					// zero is saved; a save failure only shows an alert.
					GameConnection.bytesTotal = 0;
					gameCanvas.trafficScreen.addItem(1, Strings.get("total") + "        " + GameConnection.bytesTotal + " " + Strings.get("byte") + "\n", null);
					GameLogic.mainCanvas.repaint();
					try {
						// saving traffic
						LoginForm.saveOptions();
					} catch (Exception e) {
						ErrorAlert.show("Can't save traffic! :(");
						e.printStackTrace();
					}
				}
				GameLogic.setScreen(gameCanvas.trafficScreen);
				GameLogic.mainCanvas.repaint();
				break;
			}
			case 12: {
				if (command == List.SELECT_COMMAND || command == leftCommand) {
					gameCanvas.openStore();
				} else if (command == rightCommand) {
					GameLogic.connection.startWatchdog();
				}
				break;
			}
			case 13: {
				if (command == List.SELECT_COMMAND || command == leftCommand) {
					gameCanvas.openStore();
				} else if (command == rightCommand) {
					GameLogic.connection.flush();
					gameCanvas.showMainMenu();
				}
				break;
			}
			case 14: {
				if (command == leftCommand) {
					// Accepting sets pendingFlag and sends notice 824 to the opponent, declining
					// sends 823, and both return to the previous screen.
					GameLogic.pendingFlag = true;
					GameConnection.sendNotice(opponent, 824);
					gameCanvas.goBack();
				} else if (command == rightCommand) {
					GameConnection.sendNotice(opponent, 823);
					gameCanvas.goBack();
				}
				break;
			}
			case 16: {
				gameCanvas.showMainMenu();
				break;
			}
			case 15: {
				if (command == rightCommand) {
					// Sets ServerConnection.state to 0 and connectTarget to 1, then connects to
					// that target.
					ServerConnection.state = 0;
					GameLogic.connectTarget = 1;
					gameCanvas.connectToTarget();
				}
				break;
			}
			case 18: {
				if (command == rightCommand) {
					gameCanvas.showMenu();
				}
				break;
			}
			case 19: {
				if (command == rightCommand) {
					GameLogic.setScreen(gameCanvas.formScreen);
				}
				break;
			}
			case 11: {
				if (command == List.SELECT_COMMAND || command == leftCommand) {
					// Each stored statistics entry becomes the row with the same index on the
					// statistics screen.
					Statistics.load();
					String[] peerNames = Statistics.getEntries();
					for (int i = 0; i < peerNames.length; i++) {
						gameCanvas.statScreen.addItem(i, peerNames[i], null);
					}
					GameLogic.mainCanvas.repaint();
				}
				GameLogic.setScreen(gameCanvas.statScreen);
				GameLogic.mainCanvas.repaint();
				break;
			}
			case 17: {
				break;
			}
			case 21: {
				if (command == rightCommand) {
					String url = "socket://" +
							LoginForm.loadStringRecord(4) +
							":" +
							LoginForm.loadStringRecord(5);
					((ServerConnection) GameLogic.connection).connect(url);
				}
				break;
			}
			case 22: {
				if (command == rightCommand) {
					gameCanvas.showRegister();
				}
				break;
			}
		}
	}
}
