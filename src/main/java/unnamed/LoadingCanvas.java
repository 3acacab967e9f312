/*
 * Splash canvas that shows up to two intro images, one per advance() step. A background thread
 * keeps repainting while GameLoop.state is 1, so the progress bar tracks Resources.stage, and
 * stops once the state reaches 6. A key press moves the state to 5 only after both images have
 * been shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingCanvas extends Painter implements Runnable, Layout
{
  private int step = 0;
    
  public LoadingCanvas()
  {
    Resources.loadIntros();
  }

  public final void advance()
  {
    if (step < 2) {
      step++;
      GameLogic.mainCanvas.repaint();
      GameLogic.mainCanvas.serviceRepaints();
    }
  }
    
  public final void start()
  {
    advance();
        
    new Thread(this).start();
  }
    
  public final void run()
  {
    // In state 1 the loop repaints without yielding; in any other state it only yields until the
    // state becomes 6.
    while (GameLoop.state != 6) {
      if (GameLoop.state == 1) {
        GameLogic.mainCanvas.repaint();
        GameLogic.mainCanvas.serviceRepaints();
        continue;
      }
      Thread.yield();
    }
  }

  public static void loadImages()
  {
    Resources.clearIntro(0);
    Resources.clearIntro(1);
  }

  public final void paint(Graphics g)
  {
    if (step > 0) {
      // Step 1 shows intro image 0 and step 2 shows intro image 1.
      Image image = Resources.getIntro(step - 1);
      int width = image.getWidth();
      int height = image.getHeight();
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      
      g.drawImage(image, 
	     TextUtil.centerOffset(128, width),
	     TextUtil.centerOffset(128, height), 
		  Graphics.TOP|Graphics.LEFT);
      
      // progress bar
      if (GameLoop.state == 1) {
	// Stage is read as a percentage of the 128-pixel width; for example, stage 50 gives a bar 64
	// pixels wide.
	int w = 128 * Resources.stage / 100;
	g.setColor(0xFFFFFF);
	g.fillRect(0, 124,
		   w, 4);
      }
      g.drawLine(-1, -1, -1, -1);
    }
  }
    
  public final void onSelect(int key)
  {
    if (step >= 2) // 2 steps
      GameLoop.state = 5;
  }
}
