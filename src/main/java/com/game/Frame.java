package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Frame {
   private int x;
   private int y;
   private int width;
   private int height;
   private int innerX;
   private int innerY;
   private int innerWidth;
   private int innerHeight;
   public int fillMode;
   public int tileWidth;
   public int tileHeight;
   public Image backgroundImage;
   private Track border;
   private int fillColor;
   private boolean hidden;
   private ScrollText textBox;
   private boolean hasBackgroundColor;
   private int backgroundColor;
   private boolean enabled;

   public Frame() {
      this.x = this.y = this.width = this.height = 0;
      this.border = null;
      this.fillColor = 16711935;
      this.fillMode = 1;
      this.hidden = false;
      this.tileWidth = 0;
      this.tileHeight = 0;
      this.backgroundImage = null;
      this.hasBackgroundColor = false;
      this.backgroundColor = 16711680;
      this.enabled = true;
   }

   public final void setBounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      if(this.border == null) {
         this.innerX = x + 1;
         this.innerY = y + 1;
         this.innerWidth = width - 2;
         this.innerHeight = height - 2;
      } else {
         this.innerX = x + this.border.pieceWidth(7);
         this.innerY = y + this.border.pieceHeight(4);
         this.innerWidth = width - this.border.pieceWidth(7) - this.border.pieceWidth(6);
         this.innerHeight = height - this.border.pieceHeight(4) - this.border.pieceHeight(5);
      }

      this.setText(this.textBox);
   }

   public final void setColor(int color) {
      this.hasBackgroundColor = color != 6710886;
      this.backgroundColor = color;
   }

   public final void setBorder(Track border) {
      this.border = border;
      this.setBounds(this.x, this.y, this.width, this.height);
   }

   public final void setText(ScrollText textBox) {
      this.textBox = textBox;
      if(this.textBox != null) {
         this.textBox.setBounds(this.innerX, this.innerY, this.innerWidth, this.innerHeight);
      }

   }

   public final void updateScroll(int key) {
      if(this.enabled && this.textBox != null) {
         ScrollText box = this.textBox;
         int direction = 0;
         ++box.holdTicks;
         if(key != 0) {
            if(key == box.lastKey && box.holdTicks < 20) {
               ++box.repeatCount;
               direction = key;
            } else {
               box.holdTicks = 0;
               box.repeatCount = 1;
            }

            box.lastKey = key;
         }

         // a key held down keeps scrolling for a while
         if(box.repeatCount != 0 && box.holdTicks < 20 && box.holdTicks / box.repeatCount < 7) {
            direction = box.lastKey;
         }

         int range;
         if((range = box.contentHeight - box.viewHeight) > 0) {
            if(direction == -2) {
               if(box.velocity < 0) {
                  box.velocity = 0;
               }

               if(box.velocity < 120) {
                  box.velocity += 64;
               }
            } else if(direction == -1) {
               if(box.velocity > 0) {
                  box.velocity = 0;
               }

               if(box.velocity > -120) {
                  box.velocity -= 64;
               }
            }
         } else {
            box.velocity = 0;
            box.scrollOffset = 0;
         }

         if(range > 0) {
            box.scrollOffset += box.velocity >> 4;
            if(box.velocity > 0) {
               box.velocity -= 16;
            } else if(box.velocity < 0) {
               box.velocity += 16;
            } else {
               box.velocity = 0;
            }

            if(box.scrollOffset < 0) {
               box.scrollOffset = 0;
               box.velocity = 0;
            } else if(box.scrollOffset > range) {
               box.scrollOffset = range;
               box.velocity = 0;
            }
         }

         int state;
         if(box.scrollOffset == 0) {
            state = 2;
         } else if(box.scrollOffset > 0 && box.scrollOffset < range) {
            state = 3;
         } else {
            state = 1;
         }

         if(box.contentHeight - box.viewHeight <= 0) {
            state = 0;
         }

         box.scrollState = state;
      }
   }

   public final void paint(Graphics g) {
      if(this.enabled) {
         if(this.backgroundImage != null) {
            GameUtil.pushClip(g);
            GameUtil.clipRect(g, this.innerX, this.innerY, this.innerWidth, this.innerHeight);
            switch(this.fillMode) {
            case 0:
               int columns = this.width / this.tileWidth + 1;
               int rows = this.height / this.tileHeight + 1;

               for(int row = 0; row < rows; ++row) {
                  for(int column = 0; column < columns; ++column) {
                     GameUtil.drawImage(g, this.backgroundImage, this.x + column * this.tileWidth, this.y + row * this.tileHeight);
                  }
               }
               break;
            case 1:
               int offsetX = this.width - this.tileWidth >> 1;
               int offsetY = this.height - this.tileHeight >> 1;
               GameUtil.drawImage(g, this.backgroundImage, this.x + offsetX, this.y + offsetY);
            case 2:
            default:
               break;
            }

            GameUtil.popClip(g);
         } else if(this.hasBackgroundColor) {
            GameUtil.fillRect(g, this.innerX, this.innerY, this.innerWidth, this.innerHeight, this.backgroundColor);
         }

         if(this.border != null) {
            GameUtil.pushClip(g);
            int spanX = this.width - (this.border.pieceWidth(0) << 1);
            GameUtil.clipRect(g, this.x + this.border.pieceWidth(0), this.y, spanX, this.height);

            // top and bottom edges
            for(int offset = this.border.pieceWidth(0); offset <= spanX + this.border.pieceWidth(0); offset += this.border.pieceWidth(4)) {
               this.border.drawFrame(g, 4, this.x + offset, this.y);
               this.border.drawFrame(g, 5, this.x + offset, this.y + this.height - this.border.pieceHeight(5));
            }

            int spanY = this.height - (this.border.pieceHeight(0) << 1);
            GameUtil.clipRect(g, this.x, this.y + this.border.pieceHeight(0), this.width, spanY);

            // left and right edges
            for(int offset = this.border.pieceHeight(0); offset <= spanY + this.border.pieceHeight(0); offset += this.border.pieceHeight(7)) {
               this.border.drawFrame(g, 6, this.x, this.y + offset);
               this.border.drawFrame(g, 7, this.x + this.width - this.border.pieceWidth(7), this.y + offset);
            }

            GameUtil.clipRect(g, this.x, this.y, this.width, this.height);
            int right = this.x + this.width - this.border.pieceWidth(1);
            int bottom = this.y + this.height - this.border.pieceHeight(2);
            this.border.drawFrame(g, 1, right, this.y);
            this.border.drawFrame(g, 0, this.x, this.y);
            this.border.drawFrame(g, 3, right, bottom);
            this.border.drawFrame(g, 2, this.x, bottom);
            GameUtil.popClip(g);
         }

         if(this.textBox != null) {
            ScrollText box = this.textBox;
            if(box.lines != null) {
               int top = box.viewY;
               if(box.contentHeight - box.viewHeight < 0) {
                  top += (box.viewHeight - box.contentHeight) / 2;
               }

               GameUtil.pushClip(g);
               GameUtil.clipRect(g, box.viewX, top, box.viewWidth, box.viewHeight);

               for(int line = 0; line < box.lines.size(); ++line) {
                  int lineY = line * box.font.getLineHeight() - box.scrollOffset;
                  if(-box.font.getLineHeight() < lineY && lineY < box.viewHeight) {
                     // start index in the high 16 bits, length in the low 16 bits
                     int packed = ((Integer)box.lines.elementAt(line)).intValue();
                     int start = packed >> 16;
                     int length;
                     if((length = packed & 0xffff) > 0 && box.text[start] != -1 && box.text[start] != '\u0001') {
                        char[] chars = new char[length];
                        System.arraycopy(box.text, start, chars, 0, length);
                        box.font.drawChars(g, chars, box.viewX, top + lineY, box.viewWidth, box.viewHeight, box.align, false);
                     }
                  }
               }

               GameUtil.popClip(g);
               if(box.showScrollBar && box.scrollState != 0) {
                  int ratio = (box.viewHeight << 16) / box.contentHeight;
                  int barHeight = box.viewHeight * ratio >> 16;
                  int barY = (box.scrollOffset * ratio >> 16) + box.viewY;
                  GameUtil.fillRect(g, box.viewX + box.scrollBarGap + box.viewWidth, barY, box.scrollBarWidth, barHeight, box.scrollBarColor);
                  GameUtil.strokeRect(g, box.viewX + box.scrollBarGap + box.viewWidth, barY, box.scrollBarWidth, barHeight, box.scrollBarBorderColor);
               }

               if(box.showArrows && box.arrowImage != null) {
                  int centerX = box.viewX + (box.viewWidth >> 1);
                  int arrowTop = box.viewY;
                  int arrowBottom = box.viewY + box.viewHeight;
                  if((box.scrollState & 1) == 1) {
                     GameUtil.drawImageAnchored(g, box.arrowImage, centerX + box.upArrowX, arrowTop + box.upArrowY, Graphics.BOTTOM | Graphics.HCENTER, Sprite.TRANS_NONE);
                  }

                  if((box.scrollState & 2) == 2) {
                     GameUtil.drawImageAnchored(g, box.arrowImage, centerX + box.downArrowX, arrowBottom + box.downArrowY, Graphics.TOP | Graphics.HCENTER, Sprite.TRANS_ROT180);
                  }
               }
            }
         }

      }
   }
}
