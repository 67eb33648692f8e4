package com.game;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A text box that Frame scrolls and draws: the text, word-wrapped to the view width, with an
 * optional scroll bar right of the view and arrow images above and below it.
 */
final class ScrollText {
   BitmapFont font;
   char[] text;
   int align;
   /** One entry per line: start index << 16 | length. */
   Vector lines;
   int viewX, viewY, viewWidth, viewHeight;
   int contentHeight;
   int scrollOffset;
   int scrollState;
   int velocity;
   int holdTicks;
   int lastKey;
   int repeatCount;
   boolean showScrollBar;
   int scrollBarWidth;
   int scrollBarGap;
   int scrollBarColor;
   int scrollBarBorderColor;
   boolean showArrows;
   Image arrowImage;
   int upArrowX, upArrowY, downArrowX, downArrowY;

   ScrollText(BitmapFont font, char[] text, int x, int y, int w, int h, int align) {
      this.font = font;
      this.text = text;
      this.align = align;
      setBounds(x, y, w, h);
   }

   void setup(boolean showScrollBar, int scrollBarWidth, int scrollBarGap, int scrollBarColor, int scrollBarBorderColor) {
      this.showScrollBar = showScrollBar;
      this.scrollBarWidth = scrollBarWidth;
      this.scrollBarGap = scrollBarGap;
      this.scrollBarColor = scrollBarColor;
      this.scrollBarBorderColor = scrollBarBorderColor;
   }

   /** The scroll bar, when shown, takes its gap and width from the right of the area. */
   void setBounds(int x, int y, int w, int h) {
      viewX = x;
      viewY = y;
      viewWidth = showScrollBar ? w - scrollBarGap - scrollBarWidth : w;
      viewHeight = h;
      char newline = font.encode("\n")[0];
      char space = font.encode(" ")[0];
      lines = new Vector();
      int start = 0;
      while (start < text.length) {
         // The line grows while it fits; a full line breaks after its last word if it has one.
         int end = start;
         int lastSpace = -1;
         while (end < text.length && text[end] != newline) {
            if (text[end] == space) {
               lastSpace = end;
            }
            if (end > start && width(start, end + 1) > viewWidth) {
               break;
            }
            end++;
         }
         if (end < text.length && text[end] != newline && lastSpace > start) {
            end = lastSpace;
         }
         lines.addElement(new Integer(start << 16 | end - start));
         start = end;
         if (start < text.length && (text[start] == newline || text[start] == space)) {
            start++;
         }
      }
      contentHeight = lines.size() * font.getLineHeight();
   }

   private int width(int start, int end) {
      char[] chars = new char[end - start];
      System.arraycopy(text, start, chars, 0, chars.length);
      return font.measureWidth(chars);
   }
}
