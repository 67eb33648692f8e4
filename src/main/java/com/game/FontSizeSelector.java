/*
 * Picks word 1, 2 or 3 from ScreenManager by whether the given font is small, medium or large,
 * doing so once when the selector is built.
 */
package com.game;

import javax.microedition.lcdui.Font;

public final class FontSizeSelector {
   private Font font;

   public FontSizeSelector(Font font) {
      this.font = font;
      // A null font, or any other size, makes no call at all.
      if (this.font != null) {
         // Results are dropped; the calls only load the word table.
         if (this.font.getSize() == Font.SIZE_SMALL) {
            ScreenManager.getWord(1);
         } else if (this.font.getSize() == Font.SIZE_MEDIUM) {
            ScreenManager.getWord(2);
         } else if (this.font.getSize() == Font.SIZE_LARGE) {
            ScreenManager.getWord(3);
         }

      }
   }
}
