/*
 * Loads a bitmap font from a resource and draws text given as arrays of glyph indices, cutting
 * each glyph's rectangle out of one font image. Strings become indices into the font's charset
 * through encode and turn back through decode, while charsOf takes game texts that are already
 * stored as indices. drawChars and measureWidth walk the text the same way, so measured widths
 * match drawn widths. When setCharMap has supplied a map image, an escape character followed by a
 * listed two-character pair is drawn as one fixed-size tile from that image. setBackgroundImage
 * decides whether framed text sits on an image or on a drawn rectangle.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   private boolean loaded;
   private String charset;
   /**
    * One row per glyph index, holding source x, y, width and height in glyphImage, in the order
    * loadFont reads them.
    */
   private short[][] glyphRects;
   private int cursorX;
   private int lineHeight;
   private int spacing;
   private Image glyphImage;
   private Image mapImage;
   /**
    * Charset index of the first character of the map string, or -1 when there is no map image,
    * which no char can equal.
    */
   private int escapeChar;
   /**
    * Charset indices of the map string after its first character; pair n occupies slots 2n and
    * 2n+1.
    */
   private int[] charMap;
   private int mapLength;
   private int glyphWidth;
   private int glyphHeight;
   private int padding;
   private int backgroundWidth;
   private int backgroundHeight;
   private Image backgroundImage;
   private int shadowColor;
   private int highlightColor;
   private int textWidth;

   public BitmapFont(String path) {
      this.loadFont(path);
   }

   /**
    * Bit 4 centres horizontally, bit 8 centres vertically and bit 2 right-aligns, all against the
    * measured width; for example width 100 and measured 60 with bit 4 moves x by 20.
    */
   public final void drawChars(Graphics g, char[] chars, int x, int y, int width, int height, int align, boolean framed) {
      int measured = this.measureWidth(chars);
      if((align & 4) == 4) {
         x += width - measured >> 1;
      }

      if((align & 8) == 8) {
         y += height - this.lineHeight >> 1;
      }

      if((align & 2) == 2) {
         x += width - measured;
      }

      boolean escaped = false;
      int length = chars.length;
      // cursorX and textWidth record the padded start and width of the text last drawn.
      this.cursorX = x - this.padding;
      this.textWidth = this.measureWidth(chars);
      if(framed) {
         int boxWidth = this.measureWidth(chars);
         if(this.backgroundImage != null) {
            // The image is split so that its left edge and right edge frame the text: with
            // boxWidth 60 and padding 4, half is 34, and the two pieces cover 68 pixels, which is
            // boxWidth plus both paddings.
            int half = boxWidth / 2 + this.padding;
            GameUtil.drawRegion(g, this.backgroundImage, x - this.padding, y, 0, 0, half, this.backgroundHeight);
            GameUtil.drawRegion(g, this.backgroundImage, x + half - this.padding, y, this.backgroundWidth - half, 0, half, this.backgroundHeight);
         } else {
            GameUtil.setColor(g, this.shadowColor);
            GameUtil.drawRect(g, x - this.padding, y, boxWidth + this.padding + this.padding, this.lineHeight);
            GameUtil.setColor(g, this.highlightColor);
            GameUtil.fillRect(g, x - this.padding, y, boxWidth + this.padding + this.padding, this.lineHeight);
         }

         this.cursorX -= this.padding;
         this.textWidth += this.padding + this.padding;
      }

      // Bottom-aligns map tiles in the line: lineHeight 16 and glyphHeight 12 give 4.
      int offsetY = this.lineHeight - this.glyphHeight;

      for(int pos = 0; pos < length; ++pos) {
         char ch = chars[pos];
         int advance = this.getGlyphAdvance(ch);
         // The escape character itself is neither drawn nor advanced over.
         if(ch == this.escapeChar) {
            escaped = true;
         } else if(escaped) {
            escaped = false;
            int pair;
            // A pair found after an escape draws the tile in column pair of the map image and
            // skips the pair's second character; any other char is drawn as a normal glyph.
            if((pair = this.findPair(pos, chars)) != -1) {
               GameUtil.drawRegion(g, this.mapImage, x, y + offsetY, this.glyphWidth * pair, 0, this.glyphWidth, this.glyphHeight);
               x += this.glyphWidth + this.spacing;
               ++pos;
            } else {
               this.drawGlyph(g, ch, x, y);
               x += advance;
            }
         } else {
            this.drawGlyph(g, ch, x, y);
            x += advance;
         }
      }

   }

   public final void drawString(Graphics g, String text, int x, int y, int width, int height, int align, boolean framed) {
      this.drawChars(g, this.encode(text), x, y, width, height, align, framed);
   }

   public final void drawStringById(Graphics g, int textId, int x, int y, int width, int height, int align, boolean framed) {
      this.drawChars(g, charsOf(textId), x, y, width, height, align, framed);
   }

   /**
    * Draws the chars left to right without alignment; for the selected index it adds arrows above
    * and below that glyph, and side arrows outside the [x, x + width] span only when a neighbour
    * exists on that side.
    */
   public final void drawHighlight(Graphics g, Image arrows, char[] chars, int x, int y, int width, int selected) {
      int lineHeight = this.lineHeight;
      int length = chars.length;
      int startX = x;
      int endX = x + width;
      // The arrow image holds four equal frames side by side.
      int arrowWidth = GameUtil.imageWidth(arrows) / 4;
      int arrowHeight = GameUtil.imageHeight(arrows);
      int sideOffsetY = (lineHeight >> 1) - (arrowHeight >> 1);

      for(int pos = 0; pos < length; ++pos) {
         char ch = chars[pos];
         int advance = this.getGlyphAdvance(ch);
         this.drawGlyph(g, ch, x, y);
         if(pos == selected) {
            // arrow strip frames: 0 left, 1 right, 2 above, 3 below
            int offsetX = (advance >> 1) - (arrowWidth >> 1);
            GameUtil.drawRegion(g, arrows, x + offsetX, y - arrowHeight, arrowWidth << 1, 0, arrowWidth, arrowHeight);
            GameUtil.drawRegion(g, arrows, x + offsetX, y + lineHeight, arrowWidth * 3, 0, arrowWidth, arrowHeight);
            if(pos != 0) {
               GameUtil.drawRegion(g, arrows, startX - arrowWidth, y + sideOffsetY, 0, 0, arrowWidth, arrowHeight);
            }

            if(pos < length - 1) {
               GameUtil.drawRegion(g, arrows, endX, y + sideOffsetY, arrowWidth, 0, arrowWidth, arrowHeight);
            }
         }

         x += advance + this.spacing;
      }

   }

   private void drawGlyph(Graphics g, int glyph, int x, int y) {
      // Masking reads each stored short as an unsigned value from 0 to 65535.
      int srcX = this.glyphRects[glyph][0] & 0xffff;
      int srcY = this.glyphRects[glyph][1] & 0xffff;
      int srcWidth = this.glyphRects[glyph][2] & 0xffff;
      int srcHeight = this.glyphRects[glyph][3] & 0xffff;
      GameUtil.drawRegion(g, this.glyphImage, x, y, srcX, srcY, srcWidth, srcHeight);
   }

   public static char[] charsOf(int textId) {
      // Game texts hold glyph indices directly, so they are not passed through encode.
      return GameController.texts[textId].toCharArray();
   }

   public final String getString(int textId) {
      return this.decode(charsOf(textId));
   }

   public final char[] encode(String text) {
      int length = text.length();
      char[] chars = new char[length];

      // stops at the first character missing from the charset
      int glyph;
      // The array keeps the full length, so positions after the stop stay as char 0.
      for(int pos = 0; pos < length && (glyph = this.charset.indexOf(text.charAt(pos))) != -1; ++pos) {
         chars[pos] = (char)glyph;
      }

      return chars;
   }

   public final String decode(char[] chars) {
      int length = chars.length;
      StringBuffer buffer = new StringBuffer(length);

      for(int pos = 0; pos < length; ++pos) {
         // Each char is used as an index into the charset.
         buffer.append(this.charset.charAt(chars[pos]));
      }

      return new String(buffer);
   }

   public final void setBackgroundImage(Image image) {
      // Padding is 4 with or without an image; a null image selects the outline-and-fill rectangle
      // in drawChars using the colours set below.
      this.padding = 4;
      if(image != null) {
         this.backgroundImage = image;
         this.backgroundWidth = GameUtil.imageWidth(image);
         this.backgroundHeight = GameUtil.imageHeight(image);
      } else {
         this.padding = 4;
         this.shadowColor = 0;
         this.highlightColor = 65280;
         this.backgroundImage = null;
      }

   }

   public final Image getBackgroundImage() {
      return this.backgroundImage;
   }

   public final int getBackgroundWidth() {
      return this.backgroundWidth;
   }

   public final int getBackgroundHeight() {
      return this.backgroundHeight;
   }

   /**
    * As in drawChars, only the two characters after an escape character are tried as a pair.
    * Escape characters add no width. The final spacing is removed, so an empty array gives
    * -spacing.
    */
   public final int measureWidth(char[] chars) {
      int width = 0;
      int length = chars.length;
      boolean escaped = false;

      for(int pos = 0; pos < length; ++pos) {
         char ch;
         if((ch = chars[pos]) == this.escapeChar) {
            escaped = true;
         } else if(escaped) {
            escaped = false;
            if(this.findPair(pos, chars) != -1) {
               width += this.glyphWidth + this.spacing;
               ++pos;
            } else {
               width += this.getGlyphAdvance(ch);
            }
         } else {
            width += this.getGlyphAdvance(ch);
         }
      }

      // Each advance includes spacing, so the last one is taken back: two glyphs of width 5 with
      // spacing 1 give 6 + 6 - 1 = 11.
      return width - this.spacing;
   }

   public final int measureId(int textId) {
      return this.measureWidth(charsOf(textId));
   }

   public final int getGlyphAdvance(int glyph) {
      // Uses the stored signed width, unlike drawGlyph, plus the current spacing.
      return this.glyphRects[glyph][2] + this.spacing;
   }

   public final int getLineHeight() {
      return this.lineHeight;
   }

   public final void clearSpacing(int value) {
      // The argument is not used; spacing becomes -1, making every advance one pixel less than its
      // glyph width.
      this.spacing = -1;
   }

   /**
    * Returns the index of the first pair matching chars[pos] and chars[pos + 1], or -1 when pos is
    * the last position or nothing matches.
    */
   private int findPair(int pos, char[] chars) {
      char first = chars[pos];
      if(pos + 1 < chars.length) {
         char second = chars[pos + 1];

         // Stopping before mapLength - 1 keeps entry + 1 inside the filled part of charMap.
         for(int entry = 0; entry < this.mapLength - 1; entry += 2) {
            if(this.charMap[entry] == first && this.charMap[entry + 1] == second) {
               return entry / 2;
            }
         }
      }

      return -1;
   }

   /**
    * Reads, in order, a UTF charset, a short line height, a short glyph count, four shorts per
    * glyph, a short image length and that many image bytes; any exception is swallowed, leaving
    * later fields unset.
    */
   private void loadFont(String path) {
      try {
         InputStream stream = ResourceReader.openResource(path);
         DataInputStream input = new DataInputStream(stream);
         this.charset = input.readUTF();
         this.lineHeight = input.readShort();
         short glyphCount = input.readShort();
         this.glyphRects = new short[glyphCount][4];

         for(int glyph = 0; glyph < glyphCount; ++glyph) {
            this.glyphRects[glyph][0] = input.readShort();
            this.glyphRects[glyph][1] = input.readShort();
            this.glyphRects[glyph][2] = input.readShort();
            this.glyphRects[glyph][3] = input.readShort();
         }

         short imageLength = input.readShort();
         byte[] data = new byte[imageLength];
         input.readFully(data, 0, imageLength);
         this.glyphImage = Image.createImage(data, 0, data.length);
         input.close();
         this.loaded = false;
      } catch (Exception e) {
         ;
      }
   }

   /**
    * The map string's first character is the escape character and the rest form pairs; tile width
    * is image width divided by the pair count, so a map of length 7 over an image 36 wide gives 3
    * pairs of width 12.
    */
   public final void setCharMap(Image image, String map) {
      this.mapImage = image;
      if(this.mapImage != null) {
         this.mapLength = map.length();
         this.escapeChar = this.charset.indexOf(map.charAt(0));
         this.charMap = new int[this.mapLength];
         this.glyphWidth = GameUtil.imageWidth(this.mapImage) / ((this.mapLength - 1) / 2);
         this.glyphHeight = GameUtil.imageHeight(this.mapImage);

         for(int pos = 0; pos < this.mapLength - 1; ++pos) {
            // Characters missing from the charset are stored as -1, which no char in the text can
            // match.
            this.charMap[pos] = this.charset.indexOf(map.charAt(pos + 1));
         }
      } else {
         // With no map image, mapLength 1 makes findPair's loop run zero times.
         this.mapLength = 1;
         this.escapeChar = -1;
      }

   }
}
