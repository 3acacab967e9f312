/*
 * MIDlet entry point that creates the game once and restores its screen on later starts.
 */
package zaldaLia;

import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.GameLogic;
import unnamed.LoginForm;

public class ZaldaLia extends MIDlet
{
  private GameLogic game = null;

  public void startApp()
  {
    // Later calls to startApp, such as a resume after a pause, reuse the existing game and mark
    // the canvas as minimized.
    if (game == null) {
      game = new GameLogic(this);
    } else {
      MainCanvas.minimized = true;
      GameLogic.restoreScreen(false);
    }
  }
  public void pauseApp() {}

  public void destroyApp(boolean unconditional)
  {
    if (game != null) {
      GameLogic.cleanup();
    }
  }

  public final void exit()
  {
    // Options are saved first; a failure there is ignored so that shutdown still runs.
    try {
      LoginForm.saveOptions();
    } catch (Exception e) {
    }
    try
    {
      destroyApp(true);
      notifyDestroyed();
    }
    catch (Exception e) {}
  }
}
