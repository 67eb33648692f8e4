package com.game;

import javax.microedition.lcdui.Font;

public final class FontSizeSelector {
   private Font font;

   public FontSizeSelector(Font font) {
      this.font = font;
      if (this.font != null) {
         // Sizes 8, 0 and 16 are small, medium and large. Results are dropped; the calls only load
         // the word table.
         if (this.font.getSize() == 8) {
            ScreenManager.getWord(1);
         } else if (this.font.getSize() == 0) {
            ScreenManager.getWord(2);
         } else if (this.font.getSize() == 16) {
            ScreenManager.getWord(3);
         }

      }
   }
}
