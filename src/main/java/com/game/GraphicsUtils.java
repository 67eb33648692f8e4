/*
 * Draws clipped image regions and sets RGB colours on an LCDUI Graphics; the static initializer
 * builds a FontSizeSelector from the default font when the class loads and keeps no reference to
 * it.
 */
package com.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtils {
   static {
      new FontSizeSelector(Font.getDefaultFont());
   }

   /**
    * Clips the source rectangle to the image before calling drawRegion, which rejects regions
    * outside the image. For example, srcX -3 shrinks width by 3 and moves x right by 3, so the
    * visible pixels keep their screen position.
    */
   public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      if (srcX < 0) {
         width += srcX;
         x -= srcX;
         srcX = 0;
      }

      if (srcY < 0) {
         height += srcY;
         y -= srcY;
         srcY = 0;
      }

      if (srcX + width > image.getWidth()) {
         width = image.getWidth() - srcX;
      }

      if (srcY + height > image.getHeight()) {
         height = image.getHeight() - srcY;
      }

      g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
   }

   public static void setRgbColor(Graphics g, int red, int green, int blue) {
      g.setColor(red, green, blue);
   }
}
