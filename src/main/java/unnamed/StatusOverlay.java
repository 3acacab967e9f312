/*
 * Draws up to three text labels over the game screen, one at the top and two along the bottom.
 * Each setter stores its text and asks GameScreen for a full repaint. paint draws nothing until
 * loadFont has run, and it skips any label that is null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusOverlay implements Layout {
   private static String topText = null;
   private static String leftText = null;
   private static String rightText = null;
   private static GameFont font = null;

   private StatusOverlay() {
   }

   public static void loadFont() {
      font = Resources.getFont(2);
   }

   public static void setTopText(String text) {
      topText = text;
      GameScreen.requestFullRepaint();
   }

   public static void setLeftText(String text) {
      leftText = text;
      GameScreen.requestFullRepaint();
   }

   public static void setRightText(String text) {
      rightText = text;
      GameScreen.requestFullRepaint();
   }

   public static void unloadFont() {
      font = null;
   }

   public static void paint(Graphics graphics) {
      if(font != null) {
         if(topText != null) {
            // Each label clips to its own strip and repaints the background there first, which
            // erases the previous text. Its x position adds TextUtil.centerOffset of the text
            // width within the strip width.
            graphics.setClip(64, 2, 57, 8);
            Painter.paintBackground(graphics);
            font.drawString(graphics, 64 + TextUtil.centerOffset(font.stringWidth(topText), 57), 2, topText);
         }

         if(leftText != null) {
            graphics.setClip(7, 108, 54, 8);
            Painter.paintBackground(graphics);
            font.drawString(graphics, 7 + TextUtil.centerOffset(font.stringWidth(leftText), 54), 108, leftText);
         }

         if(rightText != null) {
            graphics.setClip(69, 108, 54, 8);
            Painter.paintBackground(graphics);
            font.drawString(graphics, 69 + TextUtil.centerOffset(font.stringWidth(rightText), 54), 108, rightText);
         }
      }

   }
}
