package com.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the screens: images, clipping and drawing, screen size, soft-key
 * labels, random numbers, text pieces, settings and saving.
 */
final class GameUtil {
   /** Soft-key label ids the engine draws, -1 for none. */
   static int leftSoftKey = -1;
   static int rightSoftKey = -1;
   private static BitmapFont font;
   private static int screenWidth;
   private static int screenHeight;
   private static int savedMode;
   private static int renderMode;
   private static int clipX, clipY, clipWidth, clipHeight;
   private static final Random random = new Random();
   private static int language;

   static int imageWidth(Image image) {
      return image.getWidth();
   }

   static int imageHeight(Image image) {
      return image.getHeight();
   }

   static Image loadImage(int resId, int fileIdx) {
      return ResourceReader.loadImage(resId, fileIdx);
   }

   static BitmapFont createFont() {
      if (font == null) {
         font = new BitmapFont("/res/font.bin");
      }
      return font;
   }

   static void setMode(int mode) {
      GameController.fontMode = mode;
   }

   static void setRenderMode(int mode) {
      renderMode = mode;
   }

   static void begin() {
      savedMode = GameController.fontMode;
   }

   static void end() {
      GameController.fontMode = savedMode;
   }

   static void beginPaint(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   static void setClip(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
   }

   static void clipRect(Graphics g, int x, int y, int w, int h) {
      g.clipRect(x, y, w, h);
   }

   static void pushClip(Graphics g) {
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipWidth = g.getClipWidth();
      clipHeight = g.getClipHeight();
   }

   static void popClip(Graphics g) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   static void drawImage(Graphics g, Image image, int x, int y) {
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
   }

   static void drawImageAnchored(Graphics g, Image image, int x, int y, int anchor, int transform) {
      drawRegion(g, image, x, y, 0, 0, imageWidth(image), imageHeight(image), anchor, transform);
   }

   static void drawRegion(Graphics g, Image image, int dx, int dy, int sx, int sy, int w, int h) {
      drawRegion(g, image, dx, dy, sx, sy, w, h, Graphics.TOP | Graphics.LEFT, 0);
   }

   static void drawRegion(Graphics g, Image image, int dx, int dy, int sx, int sy, int w, int h, int transform) {
      drawRegion(g, image, dx, dy, sx, sy, w, h, Graphics.TOP | Graphics.LEFT, transform);
   }

   /** The source rectangle is cut to the image, and the destination moves with a cut top or left. */
   static void drawRegion(Graphics g, Image image, int dx, int dy, int sx, int sy, int w, int h, int anchor, int transform) {
      if (sx < 0) {
         w += sx;
         dx -= sx;
         sx = 0;
      }
      if (sy < 0) {
         h += sy;
         dy -= sy;
         sy = 0;
      }
      w = Math.min(w, image.getWidth() - sx);
      h = Math.min(h, image.getHeight() - sy);
      if (w > 0 && h > 0) {
         g.drawRegion(image, sx, sy, w, h, transform, dx, dy, anchor);
      }
   }

   static void setColor(Graphics g, int rgb) {
      g.setColor(rgb);
   }

   static void drawRect(Graphics g, int x, int y, int w, int h) {
      g.drawRect(x, y, w, h);
   }

   static void fillRect(Graphics g, int x, int y, int w, int h) {
      g.fillRect(x, y, w, h);
   }

   static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
      g.setColor(rgb);
      g.fillRect(x, y, w, h);
   }

   /** Outlines the area fillRect(x, y, w, h) covers. */
   static void strokeRect(Graphics g, int x, int y, int w, int h, int rgb) {
      g.setColor(rgb);
      g.drawRect(x, y, w - 1, h - 1);
   }

   static boolean hitTest(int px, int py, int x, int y, int w, int h) {
      return px >= x && px < x + w && py >= y && py < y + h;
   }

   static int layoutWidth() {
      return screenWidth;
   }

   static int layoutHeight() {
      return screenHeight;
   }

   static int layoutExtra() {
      return 0;
   }

   static void setScreenSize(int w, int h) {
      screenWidth = w;
      screenHeight = h;
   }

   /** Horizontal inset of the menus and text boxes. */
   static int borderWidth() {
      return 8;
   }

   static void setSoftKeys(int left, int right) {
      leftSoftKey = left;
      rightSoftKey = right;
   }

   static int randomInt(int min, int max) {
      return min + random.nextInt(max - min + 1);
   }

   /**
    * pairs holds (weight, value) pairs, each weight out of total on its own; the value of the pair
    * the roll falls in is returned, 0 when it falls in none.
    */
   static int pickWeighted(int total, int[] pairs) {
      int roll = randomInt(0, total - 1);
      for (int i = 0; i < pairs.length; i += 2) {
         if (roll < pairs[i]) {
            return pairs[i + 1];
         }
         roll -= pairs[i];
      }
      return 0;
   }

   /** The in-game clock as "HH:MM"; it counts 1/14 seconds, so 1209600 is one day. */
   static String formatTime(int time) {
      int hours = time / 50400 % 24;
      int minutes = time / 840 % 60;
      return (hours < 10 ? "0" : "") + hours + (minutes < 10 ? ":0" : ":") + minutes;
   }

   static char[] concat(char[] a, char[] b) {
      char[] result = new char[a.length + b.length];
      System.arraycopy(a, 0, result, 0, a.length);
      System.arraycopy(b, 0, result, a.length, b.length);
      return result;
   }

   /** Replaces the two-character "[x" token at index with text. */
   static StringBuffer replaceToken(StringBuffer buffer, int index, String text) {
      return buffer.delete(index, index + 2).insert(index, text);
   }

   static String replaceCharAt(String text, int index, char c) {
      StringBuffer buffer = new StringBuffer(text);
      buffer.setCharAt(index, c);
      return buffer.toString();
   }

   /** The version line shown above the About text. */
   static String versionText() {
      return "v1.0";
   }

   static boolean isSoundOn() {
      return GameController.soundOn;
   }

   static void setSoundOn(boolean on) {
      GameController.soundOn = on;
   }

   /** The language chosen in the options, 0 to 4 (texts 0 to 4 name them). */
   static int getLanguage() {
      return language;
   }

   static void setLanguage(int value) {
      language = value;
   }

   /**
    * Writes GameState section n to record 1 of its own record store. Any other section also
    * writes section 0, so the current slot, the names and the top ten stay saved.
    */
   static void saveSlot(int section) {
      if (section != 0) {
         saveSlot(0);
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      GameState.save(new DataOutputStream(bytes), section);
      byte[] data = bytes.toByteArray();
      Actor.createRecord("ncm" + section, data.length);
      Actor.writeRecord("ncm" + section, data);
   }

   static boolean loadSlot(int section) {
      byte[] data = Actor.readRecord("ncm" + section);
      return data != null && GameState.load(new DataInputStream(new ByteArrayInputStream(data)), section);
   }

   // A plain integer mix; ScreenRouter.init discards the result.
   static int mix(int a, int b) {
      return a * 31 + b;
   }
}
