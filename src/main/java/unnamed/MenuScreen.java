/*
 * Drives the game's menus through one reused list. Each show method clears the items, sets a
 * title, adds new entries, resets the selection and soft commands, and records which menu is up in
 * the static currentView. onCommand mostly dispatches a selection by comparing the chosen item's
 * text with localized strings, so labels must differ within a menu; the invitation and name lists
 * are read by position instead. Back calls returnToPreviousView, which rebuilds the parent menu
 * from currentView; the login menu keeps previousView so that Back returns to where login was
 * opened.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class MenuScreen extends CustomList implements Layout {
   public GameLogic game;
   private Command exitCommand;
   private Command menuSelectCommand;
   private Command backCommand;
   /**
    * Code for the menu on show: 1 main, 2 game, 3 single game, 4 Bluetooth, 5 multiplayer, 6
    * in-game, 7 invitations, 8 names, 10 actions, 11 join list, 12 instructions, 13 game type, 14
    * login.
    */
   public static int currentView = 1;
   /**
    * View that was showing when the login menu opened. It is kept apart so that opening login
    * again from login does not overwrite it.
    */
   public static int previousView = 1;

   public MenuScreen(GameLogic game) {
      super(null);
      this.game = game;
      this.buildMainMenu();
   }

   /**
    * Only the main menu gets Exit in place of Back. prepareList runs before the new commands are
    * created, so it removes the commands of whichever menu was showing.
    */
   public final void buildMainMenu() {
      currentView = 1;
      this.clearItems();
      this.setTitle(Strings.get("menu"));
      this.setCaptionIndex(-1);
      this.addItemWithImage(Strings.get("game"), null);
      this.addItemWithImage(Strings.get("msgs"), null);
      this.addItemWithImage(Strings.get("settings"), null);
      this.addItemWithImage(Strings.get("instructions"), null);
      this.addItemWithImage(Strings.get("recommend"), null);
      this.addItemWithImage(Strings.get("minimize"), null);
      this.addItemWithImage(Strings.get("more_g"), null);
      this.addItemWithImage(Strings.get("about"), null);
      this.prepareList(20);
      this.exitCommand = new Command(Strings.get("exit"), Command.EXIT, 1);
      this.menuSelectCommand = new Command(Strings.get("select"), Command.SCREEN, 2);
      this.addCommand(this.exitCommand, 4);
      this.addCommand(this.menuSelectCommand, 2);
   }

   /**
    * Creates fresh Back and Select commands on each call. prepareList must run first, because it
    * removes the previous commands through these same fields.
    */
   private void setBackCommands() {
      this.backCommand = new Command(Strings.get("back"), Command.BACK, 1);
      this.menuSelectCommand = new Command(Strings.get("select"), Command.SCREEN, 2);
      this.addCommand(this.backCommand, 1);
      this.addCommand(this.menuSelectCommand, 2);
   }

   private void showGameMenu() {
      currentView = 2;
      this.clearItems();
      this.setTitle(Strings.get("game"));
      this.setCaptionIndex(-1);
      this.addItemWithImage(Strings.get("mult_game"), null);
      this.addItemWithImage(Strings.get("bt"), null);
      // Without Bluetooth support the entry stays in the list but is marked.
      if(!GameLogic.bluetoothSupported) {
         this.markItem(this.findItem(Strings.get("bt")));
      }

      this.addItemWithImage(Strings.get("single_game"), null);
      this.prepareList(35);
      this.setBackCommands();
   }

   public final void showSingleGameMenu() {
      currentView = 3;
      this.clearItems();
      this.setTitle(Strings.get("single_game"));
      this.setCaptionIndex(-1);
      this.addItemWithImage(Strings.get("new"), null);
      // The label of this entry is the current difficulty name, and onCommand matches that label
      // to call toggleDifficulty.
      this.addItemWithValue(difficultyName(SettingsStore.getDifficulty()), 2);
      this.addItemWithImage(Strings.get("load_game"), null);
      this.addItemWithImage(Strings.get("stat"), null);
      // Load is marked when the single-game save store does not exist.
      if(!SaveSlotList.storeExists("ab2_sg_s.db")) {
         this.markItem(this.findItem(Strings.get("load_game")));
      }

      this.prepareList(35);
      this.setBackCommands();
   }

   public final void showBluetoothMenu() {
      currentView = 4;

      try {
         // An open link (state 2) is flushed before the old connection object is dropped.
         // Afterwards protocol and connection refer to the same new BluetoothConnection.
         if(GameLogic.connection != null && GameLogic.connection.connectionState == 2) {
            GameLogic.connection.flush();
         }

         GameLogic.connection = null;
         GameLogic.connection = new BluetoothConnection(this.game);
         GameLogic.protocol = GameLogic.connection;
      } catch (Exception ex) {
         // If the Bluetooth connection cannot be created, protocol is cleared and the main menu is
         // rebuilt and shown, so currentView ends as 1 rather than 4.
         new ErrorAlert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("bt_err"));
         GameLogic.protocol = null;
         this.buildMainMenu();
         this.game.showMainMenu();
         return;
      }

      this.clearItems();
      this.setTitle(Strings.get("bt"));
      this.setCaptionIndex(-1);
      this.addItemWithImage(Strings.get("create_game"), null);
      this.addItemWithImage(Strings.get("join_game"), null);
      this.addItemWithImage(Strings.get("load_game"), null);
      // Load is marked when the Bluetooth save store does not exist.
      if(!SaveSlotList.storeExists("ab2_sg_bt.db")) {
         this.markItem(this.findItem(Strings.get("load_game")));
      }

      this.prepareList(35);
      this.setBackCommands();
   }

   public final void showMultiGameMenu() {
      currentView = 5;
      this.clearItems();
      this.setTitle(Strings.get("mult_game"));
      this.setCaptionIndex(-1);
      this.addItemWithImage(Strings.get("new"), null);
      this.addItemWithImage(Strings.get("invited_game"), null);
      this.addItemWithImage(Strings.get("saved_game"), null);
      this.addItemWithImage(Strings.get("msgs"), null);
      this.addItemWithImage(Strings.get("settings"), null);
      this.addItemWithImage(Strings.get("traffic"), null);
      this.addItemWithImage(Strings.get("stat"), null);
      this.prepareList(20);
      this.setBackCommands();
   }

   private void showGameTypeMenu() {
      currentView = 13;
      this.clearItems();
      this.setTitle(Strings.get("game_type"));
      this.setCaptionIndex(-1);
      this.addItem(Strings.get("classic"));
      this.addItem(Strings.get("free"));
      this.prepareList(50);
      this.setBackCommands();
   }

   public final void showActMenu() {
      currentView = 10;
      this.clearItems();
      this.setTitle(Strings.get("act"));
      this.setCaptionIndex(-1);
      this.addItemWithImage(Strings.get("give_up"), null);
      this.addItemWithImage(Strings.get("recommend"), null);
      this.prepareList(45);
      // Unless GameConnection.state is 3, give up is marked and the selection moves to the next
      // entry. With give_up at 0 and recommend at 1, index 1 ends up selected. This runs after
      // prepareList, which selects item 0, so the move is not undone.
      int giveUpIndex = this.findItem(Strings.get("give_up"));
      if(GameConnection.state != 3) {
         this.markItem(giveUpIndex);
         this.setSelection(giveUpIndex + 1, true);
      } else {
         this.unmarkItem(giveUpIndex);
      }

      this.setBackCommands();
   }

   public final void showInGameMenu() {
      currentView = 6;
      this.setTitle("");
      this.clearItems();
      int topOffset = 5;
      // When protocol.available() is 4, the menu offers postpone. Otherwise it offers finish, plus
      // save unless available() is 7 while connectedFlag is 2; the top offset then grows from 5 to
      // 10.
      if(GameLogic.protocol.available() == 4) {
         this.addItemWithImage(Strings.get("postpone"), null);
      } else {
         this.addItemWithImage(Strings.get("finish"), null);
         topOffset = 10;
         if(GameLogic.protocol.available() != 7 || GameLogic.connectedFlag != 2) {
            this.addItemWithImage(Strings.get("save_game"), null);
            topOffset = 10;
            // In sub-state 2, finish and save are marked, and the selection later jumps to
            // messages.
            if(GameLogic.getSubState() == 2) {
               this.markItem(this.findItem(Strings.get("finish")));
               this.markItem(this.findItem(Strings.get("save_game")));
            }
         }
      }

      this.addItemWithImage(Strings.get("msgs"), null);
      this.addItemWithImage(Strings.get("minimize"), null);
      this.addItemWithImage(Strings.get("settings"), null);
      this.addItemWithImage(Strings.get("instructions"), null);
      // Statistics are left out when available() is 7. The actions entry appears only in mode 4,
      // and traffic is added when available() is also 4.
      if(GameLogic.protocol.available() != 7) {
         this.addItemWithImage(Strings.get("stat"), null);
      }

      if(GameLogic.mode == 4) {
         this.addItemWithImage(Strings.get("act"), null);
         if(GameLogic.protocol.available() == 4) {
            this.addItemWithImage(Strings.get("traffic"), null);
         }
      }

      this.prepareList(topOffset);
      // Must come after prepareList, which resets the selection to item 0.
      if(GameLogic.getSubState() == 2) {
         this.setSelection(this.findItem(Strings.get("msgs")), true);
      }

      this.setBackCommands();
   }

   private void showInstructionsMenu() {
      currentView = 12;
      this.clearItems();
      this.setTitle(Strings.get("instructions"));
      this.setCaptionIndex(-1);
      this.addItemWithImage(Strings.get("conventions"), null);
      this.addItemWithImage(Strings.get("net_help"), null);
      this.prepareList(50);
      this.setBackCommands();
   }

   public final void showJoinGameList(String[] games) {
      currentView = 11;
      this.clearItems();
      this.setTitle(Strings.get("join_game"));
      this.setCaptionIndex(-1);

      for(int i = 0; i < games.length; ++i) {
         this.addItem(games[i]);
      }

      // Create game is added only when fewer than ten games are listed.
      if(games.length < 10) {
         this.addItemWithImage(Strings.get("create_game"), null);
      }

      // The offset is chosen after all items are added. For example, three games plus create game
      // make four items, which gives 35.
      this.prepareList(this.computeTopOffset());
      this.setBackCommands();
   }

   public final void showInvitationList(String[] invitations) {
      currentView = 7;
      this.clearItems();
      this.setTitle("");
      if(invitations != null) {
         for(int i = 0; i < invitations.length; ++i) {
            this.addItem(invitations[i]);
         }
      }

      // These two fixed entries stay last, and onCommand finds them by position: inv_create is at
      // count-2 and inv_join at count-1.
      this.addItemWithImage(Strings.get("inv_create"), null);
      this.addItemWithImage(Strings.get("inv_join"), null);
      this.prepareList(this.computeTopOffset());
      this.setBackCommands();
   }

   public final void showNameEntryMenu(String[] names) {
      currentView = 8;
      this.clearItems();
      this.setTitle("");
      if(names != null) {
         for(int i = 0; i < names.length; ++i) {
            this.addItem(names[i]);
         }
      }

      // Enter name is the last entry, and onCommand sends the last index of this view to
      // showJoinGame.
      this.addItemWithImage(Strings.get("enter_name"), null);
      this.prepareList(this.computeTopOffset());
      this.setBackCommands();
   }

   private static String difficultyName(int difficulty) {
      // 0 maps to easy; any other value maps to hard.
      return difficulty == 0?Strings.get("easy"):Strings.get("hard");
   }

   /**
    * Flips between 0 and 1 with (old+1)%2 and stores the result. It then finds the entry by its
    * old label and relabels it, so 0 becomes 1 and the easy entry turns into hard.
    */
   private void toggleDifficulty() {
      int oldDifficulty = SettingsStore.getDifficulty();
      int newDifficulty = (oldDifficulty + 1) % 2;
      SettingsStore.setDifficulty(newDifficulty);
      this.setItemText(this.findItem(difficultyName(oldDifficulty)), difficultyName(newDifficulty), null);
   }

   public final void showLoginMenu() {
      if(currentView != 14) {
         previousView = currentView;
      }

      currentView = 14;
      this.clearItems();
      this.setTitle(Strings.get("login"));
      this.setCaptionIndex(-1);
      this.addItemWithImage(Strings.get("enter"), null);
      this.addItemWithImage(Strings.get("register"), null);
      this.prepareList(50);
      this.setBackCommands();
   }

   /**
    * Sets the vertical offset, selects the first entry and removes the previous menu's soft
    * commands. Callers add their own commands afterwards, and any selection change must come after
    * this call.
    */
   private void prepareList(int topOffset) {
      this.setTopOffset(topOffset);
      this.setSelection(0, true);
      this.removeSoftCommand(this.backCommand);
      this.removeSoftCommand(this.exitCommand);
      this.removeSoftCommand(this.menuSelectCommand);
   }

   // Rebuilds the menu that leads to the current view.
   private void returnToPreviousView() {
      // View 6, and login with an unmatched previousView while a game runs, go back through
      // game.goBack and skip showMainMenu. Every other case, including unknown views, ends with
      // game.showMainMenu.
      switch(currentView) {
      case 2:
         this.buildMainMenu();
         break;
      case 3:
      case 4:
      case 5:
      case 9:
         this.showGameMenu();
         break;
      case 6:
         this.game.goBack();
         return;
      case 7:
      case 8:
      case 11:
         this.showMultiGameMenu();
         break;
      case 10:
         this.showInGameMenu();
         break;
      case 12:
         // Instructions are reached from the main menu or the in-game menu, so the running flag
         // picks which one to rebuild.
         if(GameLogic.running) {
            this.showInGameMenu();
         } else {
            this.buildMainMenu();
         }
         break;
      case 13:
         this.showMultiGameMenu();
         break;
      case 14:
         // Login returns to the view recorded in previousView: the main menu for 1, or the
         // multiplayer menu for 5 and 13.
         switch(previousView) {
         case 1:
            this.buildMainMenu();
            break;
         case 5:
         case 13:
            this.showMultiGameMenu();
            break;
         default:
            if(GameLogic.running) {
               this.game.goBack();
               return;
            }

            System.err.println("previousView not initialized!!! value = " + previousView);
         }
         break;
      default:
         System.err.println("Unknown currentView of MenuScreen: " + currentView);
      }

      this.game.showMainMenu();
   }

   private int computeTopOffset() {
      int offset;
      // Fewer rows get a larger offset: 2 items give 50, 3 give 45, 4 give 35, 5 give 25, and 6 or
      // more, as well as 0 or 1, give 20.
      switch(this.getItemCount()) {
      case 2:
         offset = 50;
         break;
      case 3:
         offset = 45;
         break;
      case 4:
         offset = 35;
         break;
      case 5:
         offset = 25;
         break;
      case 6:
         offset = 20;
         break;
      default:
         offset = 20;
      }

      return offset;
   }

   public final void onCommand(Command command) {
      // Both the list's select action and the left soft command act on the highlighted entry.
      if(command == List.SELECT_COMMAND || command == this.leftCommand) {
         String text = this.getItemText(this.selected);
         // Invitation and name lists are checked by position before any label matching, because
         // their entries are outside texts and not fixed labels.
         if(currentView == 7 || currentView == 8) {
            int index = this.selected;
            int count = this.getItemCount();
            // In both lists, the last entry leads to showJoinGame.
            if(index == count - 1) {
               this.game.showJoinGame();
               return;
            }

            switch(currentView) {
            case 7:
               if(index == count - 2) {
                  this.game.showCreateGame();
                  return;
               }

               // Any other invitation entry is used whole as the opponent name and starts mode 5.
               LoginForm.setOpponent(text);
               this.game.startMode(5);
               return;
            case 8:
               // Name entries drop their first character, so an entry "xABC" sets the opponent to
               // "ABC"; then mode 6 starts.
               LoginForm.setOpponent(text.substring(1, text.length()));
               this.game.startMode(6);
               return;
            }
         }

         // Checked before the general create_game branch, which would start mode 7; in the join
         // list create_game starts mode 4 instead. Other entries send notice 822 to the player
         // named by the text before the first space, then show prompt 16.
         if(currentView == 11) {
            if(text.equals(Strings.get("create_game"))) {
               this.game.startMode(4);
               return;
            }

            String playerName = text.substring(0, text.indexOf(" "));
            GameConnection.sendNotice(playerName, 822);
            PromptScreen.showPrompt(16, null);
         }

         // The remaining entries are matched by label whatever the view, so a label shared by
         // several menus acts the same in each, except where currentView is tested below.
         if(text.equals(Strings.get("mult_game"))) {
            GameLogic.mode = 4;
            this.game.selectMode(4);
         } else if(text.equals(Strings.get("game"))) {
            this.showGameMenu();
            this.game.showMainMenu();
         } else if(text.equals(Strings.get("create_game"))) {
            this.game.startMode(7);
         } else {
            if(text.equals(Strings.get("join_game"))) {
               // Join game writes the single byte 10 to protocol and returns.
               byte[] request = new byte[]{10};
               GameLogic.protocol.write(request);
               return;
            }

            // Invited and saved games both open a socket; they differ in listMode (1 or 2) and
            // connectTarget (2 or 3).
            if(text.equals(Strings.get("invited_game"))) {
               ServerConnection.listMode = 1;
               GameLogic.connectTarget = 2;
               this.game.connectSocket();
            } else if(text.equals(Strings.get("saved_game"))) {
               ServerConnection.listMode = 2;
               GameLogic.connectTarget = 3;
               this.game.connectSocket();
            } else if(text.equals(Strings.get("msgs"))) {
               MessageScreen.show();
            } else if(!text.equals(Strings.get("finish")) && !text.equals(Strings.get("postpone"))) {
               if(text.equals(Strings.get("single_game"))) {
                  GameLogic.mode = 0;
                  this.showSingleGameMenu();
                  this.game.showMainMenu();
               } else if(text.equals(Strings.get("bt"))) {
                  // Bluetooth needs a nickname, read from login record 2 and upper-cased. An empty
                  // one opens the nickname prompt instead of selecting the mode.
                  GameLogic.mode = 7;
                  GameConnection.userName = LoginForm.loadStringRecord(2).toUpperCase();
                  if(GameConnection.userName.length() == 0) {
                     LoginForm.showNickPrompt();
                  } else {
                     this.game.selectMode(7);
                  }
               } else if(text.equals(Strings.get("free"))) {
                  // Free and classic differ only in firstPlayer and the stored mode (1 or 0). Both
                  // clear pendingFlag and connect with listMode 0 and connectTarget 1.
                  GameLogic.firstPlayer = 1;
                  SettingsStore.setMode(1);
                  GameLogic.pendingFlag = false;
                  ServerConnection.listMode = 0;
                  GameLogic.connectTarget = 1;
                  this.game.connectSocket();
               } else if(text.equals(Strings.get("classic"))) {
                  GameLogic.firstPlayer = 0;
                  SettingsStore.setMode(0);
                  GameLogic.pendingFlag = false;
                  ServerConnection.listMode = 0;
                  GameLogic.connectTarget = 1;
                  this.game.connectSocket();
               } else if(text.equals(Strings.get("enter"))) {
                  this.game.showLogin();
               } else if(text.equals(Strings.get("register"))) {
                  // Registering needs an open connection (state 2); otherwise prompt 21 shows the
                  // check-connection text.
                  if(GameLogic.connection.connectionState == 2) {
                     this.game.showRegister();
                  } else {
                     PromptScreen.showPrompt(21, Strings.get("check_con_not"));
                  }
               } else if(text.equals(Strings.get("new"))) {
                  // New starts a single game in mode 0 and opens the game-type menu in mode 4; in
                  // other modes it does nothing.
                  switch(GameLogic.mode) {
                  case 0:
                     this.game.startMode(0);
                     return;
                  case 4:
                     this.showGameTypeMenu();
                     return;
                  default:
                     return;
                  }
               } else if(text.equals(Strings.get("load_game"))) {
                  this.game.showMatch(2);
               } else if(text.equals(Strings.get("save_game"))) {
                  this.game.showMatch(1);
               } else if(text.equals(Strings.get("settings"))) {
                  // The multiplayer menu opens network settings; any other view opens the
                  // vibration options.
                  switch(currentView) {
                  case 5:
                     this.game.showNetSettings();
                     return;
                  default:
                     this.game.showVibraOptions();
                     return;
                  }
               } else if(text.equals(Strings.get("instructions"))) {
                  this.showInstructionsMenu();
               } else if(text.equals(Strings.get("net_help"))) {
                  this.game.showInstructions(2);
               } else if(text.equals(Strings.get("conventions"))) {
                  this.game.showInstructions(1);
               } else if(text.equals(Strings.get("about"))) {
                  this.game.showAbout();
               } else if(text.equals(Strings.get("act"))) {
                  this.showActMenu();
               } else if(text.equals(Strings.get("give_up"))) {
                  PromptScreen.showPrompt(4, null);
               } else if(text.equals(Strings.get("traffic"))) {
                  this.game.showTraffic();
               } else {
                  if(text.equals(Strings.get("stat"))) {
                     // Statistics are shown locally in the single-game menu and fetched through a
                     // socket (connectTarget 5) in the multiplayer menu. In-game they are fetched
                     // only when available() is 4; other views ignore the entry.
                     switch(currentView) {
                     case 3:
                        this.game.showStats(null);
                        return;
                     case 5:
                        GameLogic.connectTarget = 5;
                        this.game.connectSocket();
                        return;
                     case 6:
                        if(GameLogic.protocol.available() == 4) {
                           GameLogic.connectTarget = 5;
                           this.game.connectSocket();
                        } else {
                           this.game.showStats(null);
                        }

                        return;
                     default:
                        return;
                     }
                  }

                  if(text.equals(Strings.get("recommend"))) {
                     // Runs on a new thread so this handler returns without waiting for showInfo.
                     Thread recommendThread = new Thread() {
                        public final void run() {
                           MenuScreen.this.game.showInfo(2, null);
                        }
                     };
                     recommendThread.start();
                  } else if(text.equals(Strings.get("minimize"))) {
                     // The minimized flag is set before restoreScreen is called with true.
                     MainCanvas.minimized = true;
                     GameLogic.restoreScreen(true);
                  } else if(text.equals(Strings.get("more_g"))) {
                     GameAd gameAd = new GameAd(this.game);
                     GameLogic.setScreen(gameAd);
                  } else if(text.equals(difficultyName(SettingsStore.getDifficulty()))) {
                     this.toggleDifficulty();
                  }
               }
            } else {
               PromptScreen.showPrompt(2, null);
            }
         }
      } else if(command == this.exitCommand) {
         // Exit opens prompt 1 instead of closing at once.
         PromptScreen.showPrompt(1, null);
      } else if(command == this.backCommand) {
         this.returnToPreviousView();
      }

   }
}
