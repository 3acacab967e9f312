/*
 * Pages through seven ads, each with an icon, a title and a text found by its index. Images sit in
 * a static array shared by all instances; the JAD link is stored in a static field. The next
 * command moves from ad 0 to ad 6. After the last ad it hands control to the menu screen. The link
 * command asks the platform to open either the JAD-configured link or a per-index string link.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class GameAd extends ScrollableList
{
  private static boolean loaded = false;

  private static Image[] images = new Image[7];
  
  private Command nextCommand = null;
  private Command linkCommand = null;

  private int index;

  private static String wapLink = null;
  
  private GameLogic core;

  public GameAd(GameLogic core)
  {
    super(Strings.get("game_0"));

    this.core = core;

    index = 0;
    highlighted = true;

    // Images and the link are fetched whenever the static flag is false; buildItems empties the
    // image array and resets that flag.
    if (!loaded) {
      loadImages();
      loadWapLink();
    }
    
    setPosition(5, 5, 5);
    Painter.setBackground(null);
    
    indented = true;
    showAd();

    nextCommand = new Command("", Command.SCREEN, 1);
    linkCommand = new Command("", Command.SCREEN, 2);

    addCommand(nextCommand, 8);
    addCommand(linkCommand, 5);
  }
  
  private void loadWapLink()
  {
    try
    {
      // check for wap-link to another MIDlet in JAD
      String wapLinkName = core.midlet.getAppProperty("WapLinkName");
        
      // WapLinkName does not hold the link itself but the name of a second JAD property that does;
      // when it is absent, wapLink keeps its earlier value.
      if (wapLinkName != null)
      {
	wapLink = core.midlet.getAppProperty(wapLinkName);
	 
	if (wapLink == null)
	  ErrorAlert.show("Can't retrieve mmska wap-link!");
      }
    }
    catch (Exception e)
    {
      ErrorAlert.show("checkAnotherLink():\n" + e.toString());
      System.err.println("checkAnotherLink():\n");
      e.printStackTrace();
    }
  }

  private static void loadImages()
  {
    try
    {
      for (int i = 0; i < 7; i++)
	images[i] = Resources.loadSprite("game_" + i);
    }
    catch (IOException e)
    {
      ErrorAlert.show("Can\'t load games advertising images!");
      e.printStackTrace();
    }
  }

  private void showAd()
  {
    setTitle(Strings.get("game_" + index));
    clear();
    
    // Resetting the offset makes each new ad start at its top rather than where the previous text
    // was scrolled.
    scrollOffset = 0;
    setIcon(images[index]);

    addItem(0, Strings.get("adv_g_" + index) + Strings.get("add_t"), null);
  }

  public static void buildItems()
  {
    for (int i = 0; i < 7; i++)
      images[i] = null;

    loaded = false;
  }

  public final void onCommand(Command c)
  {
    if (c == nextCommand)
    {
      // Indices stop at 6 to match the seven loaded images; on the last ad the icon is dropped and
      // the intro background restored before switching to the menu.
      if (index < 6)
      {
	index++;
	showAd();
      }
      else
      {
	icon = null;
	Painter.setBackground(GameScreen.buildIntroImage());
	core.setScreen(core.menuScreen);
      }
    }
    else if (c == linkCommand)
    {
      try
      {
	if (wapLink != null)
	{
	  // platformRequest returns true when the MIDlet must end before the request can be served, so
	  // exit is called only in that case.
	  if (core.midlet.platformRequest(wapLink))
	    core.midlet.exit();
	}
	else
	{
	  if (core.midlet.platformRequest(Strings.get("w_link_" + index)))
	    core.midlet.exit();
	}
      }
      catch (Exception e) {}
    }
  }
}
