package com.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: either a grid of equal frames, or frames listed in a frame-data record. That
 * record is a short count, then per frame the shorts srcX, srcY, w, h, dx, dy; the frame is drawn
 * with its top-left at (x + dx, y + dy).
 */
final class Track {
   public int width;
   public int height;
   public short[][] frameData;
   private Image image;
   private int cols = 1;

   Track(int resId, int fileIdx, int cols, int rows) {
      this(GameUtil.loadImage(resId, fileIdx), cols, rows);
   }

   Track(Image image, int cols, int rows) {
      this.image = image;
      this.cols = cols;
      width = GameUtil.imageWidth(image) / cols;
      height = GameUtil.imageHeight(image) / rows;
   }

   /** width and height are frame 0's size. */
   Track(int imageResId, int frameDataResId, int fileIdx) {
      image = GameUtil.loadImage(imageResId, fileIdx);
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceReader.readRecordBytes(frameDataResId, fileIdx)));
         short[][] frames = new short[in.readShort()][6];
         for (int f = 0; f < frames.length; f++) {
            for (int i = 0; i < 6; i++) {
               frames[f][i] = in.readShort();
            }
         }
         frameData = frames;
         width = frames[0][2];
         height = frames[0][3];
      } catch (Exception e) {
      }
   }

   int pieceWidth(int frame) {
      return frameData == null ? width : frameData[frame][2];
   }

   int pieceHeight(int frame) {
      return frameData == null ? height : frameData[frame][3];
   }

   void drawFrame(Graphics g, int frame, int x, int y) {
      drawFrameTransformed(g, frame, x, y, Graphics.TOP | Graphics.LEFT, 0);
   }

   void drawFrameTransformed(Graphics g, int frame, int x, int y, int anchor, int transform) {
      if (frameData != null) {
         short[] f = frameData[frame];
         GameUtil.drawRegion(g, image, x + f[4], y + f[5], f[0], f[1], f[2], f[3], anchor, transform);
      } else {
         GameUtil.drawRegion(g, image, x, y, frame % cols * width, frame / cols * height, width, height, anchor, transform);
      }
   }
}
