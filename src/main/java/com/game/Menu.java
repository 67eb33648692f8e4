package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of items, texts by id or plain strings, with one selected row. The selected row
 * is drawn on the font's framed background while markSelected is set, and an item may carry an
 * icon whose frame is its iconFrames entry.
 */
final class Menu {
   String[] items;
   boolean textMode;
   int selectedIndex;
   int[] iconFrames;
   boolean markSelected;
   private int[] textIds;
   private Track[] icons;
   private BitmapFont font;
   private int count;
   private int x, y, width, height;
   private int align;
   private int gap;
   private boolean wrap;
   private boolean framed;
   private int top;

   /** Items come from items when textMode is set, else from the text ids given to init. */
   void initItems(BitmapFont font, int count, int x, int y, int w, int h, int align, int gap, boolean wrap, boolean framed, int selected) {
      this.font = font;
      this.count = count;
      this.align = align;
      this.gap = gap;
      this.wrap = wrap;
      this.framed = framed;
      selectedIndex = selected;
      iconFrames = new int[count];
      icons = new Track[count];
      markSelected = true;
      top = 0;
      setRegion(x, y, w, h);
   }

   void init(BitmapFont font, int[] textIds, int x, int y, int w, int h, int align, int gap, boolean wrap, boolean framed) {
      this.textIds = textIds;
      textMode = false;
      initItems(font, textIds.length, x, y, w, h, align, gap, wrap, framed, 0);
   }

   void setRegion(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      width = w;
      height = h;
   }

   void setIcon(int item, Track icon) {
      icons[item] = icon;
   }

   /** Up and down move the selection, wrapping at the ends when wrap is set. */
   void handleKey(int key) {
      if (key == -1) {
         if (--selectedIndex < 0) {
            selectedIndex = wrap ? count - 1 : 0;
         }
      } else if (key == -2) {
         if (++selectedIndex >= count) {
            selectedIndex = wrap ? 0 : count - 1;
         }
      }
   }

   /** Rows run down from the top; the rows shown follow the selection when they do not all fit. */
   void paint(Graphics g) {
      int rowHeight = Math.max(font.getLineHeight(), font.getBackgroundHeight()) + gap;
      int shown = Math.max(1, height / rowHeight);
      if (selectedIndex < top) {
         top = selectedIndex;
      } else if (selectedIndex >= top + shown) {
         top = selectedIndex - shown + 1;
      }
      for (int i = top; i < count && i < top + shown; i++) {
         int rowY = y + (i - top) * rowHeight;
         char[] chars = textMode ? font.encode(items[i]) : BitmapFont.charsOf(textIds[i]);
         font.drawChars(g, chars, x, rowY, width, rowHeight, align, framed || markSelected && i == selectedIndex);
         if (icons[i] != null) {
            icons[i].drawFrame(g, iconFrames[i], x + width - icons[i].width, rowY + (rowHeight - icons[i].height) / 2);
         }
      }
   }
}
