/*
 * Lists found devices by name, upper-cased, and connects to the one the user picks. The addresses
 * vector runs parallel to the list: entry i is a Vector of URL strings for device i. Picking an
 * entry starts two threads. One puts a ConnectDialog on screen; the other tries the URLs in order.
 * Success sets GameLogic.mode to 4, and failure clears the connection and returns to this list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class DeviceListScreen extends CustomList implements Layout {
   public GameLogic game;
   public Command deviceSelectCommand;
   public Vector addresses;

   public DeviceListScreen(GameLogic game, Vector names, Vector addresses) {
      super(Strings.get("dev_sel"));
      this.deviceSelectCommand = new Command(Strings.get("select"), Command.SCREEN, 1);
      this.game = game;
      this.addresses = addresses;
      this.clearItems();

      for(int i = 0; i < names.size(); ++i) {
         String name = ((String)names.elementAt(i)).toUpperCase();
         this.addItemWithImage(name, null);
      }

      this.setCaptionIndex(-1);
      this.setTopOffset(30);
      this.addCommand(new Command(Strings.get("back"), Command.BACK, 1), 1);
      this.addCommand(this.deviceSelectCommand, 2);
   }

   private void connectTo(int deviceIndex) {
      // Runs apart from the connect thread, so the dialog and the connect attempts go on at the
      // same time with no set order between them.
      Thread dialogThread = new Thread() {
         public final void run() {
            ConnectDialog dialog = GameLogic.connection.status = new ConnectDialog(Strings.get("connect"));
            GameLogic.setScreen(dialog);
            dialog.setTimeout(40000);
         }
      };
      dialogThread.start();
      // Copied into a final local so the anonymous thread below can read it.
      final int index = deviceIndex;
      Thread connectThread = new Thread() {
         public final void run() {
            Vector urls = (Vector)DeviceListScreen.this.addresses.elementAt(index);

            // Tries each url of the device until one connects.
            int attempt;
            for(attempt = 0; attempt < urls.size(); ++attempt) {
               try {
                  GameLogic.connection.openUrl((String)urls.elementAt(attempt));
                  break;
               } catch (Exception ex) {
                  ErrorAlert.show("Connect by url: " + (String)urls.elementAt(attempt) + " failed!\n" + ex.toString());
               }
            }

            // attempt reaches urls.size() only when no break happened, so this branch means every
            // URL failed; an empty URL vector lands here at once.
            if(attempt >= urls.size()) {
               GameLogic.clearConnection();
               new ErrorAlert(GameLogic.getDisplay(), Strings.get("err_conn") + "\n", false);
               DeviceListScreen.this.game.setScreen(DeviceListScreen.this);
            } else {
               GameLogic.mode = 4;
            }

         }
      };
      connectThread.start();
   }

   public final void onCommand(Command command) {
      // The list's own select action and the Select command both connect; any other command, such
      // as Back, returns to the menu screen.
      if(command != this.deviceSelectCommand && command != List.SELECT_COMMAND) {
         this.game.setScreen(this.game.menuScreen);
      } else {
         this.connectTo(this.selected);
      }

   }
}
