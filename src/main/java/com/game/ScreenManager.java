/*
 * Base for the game's top-level screen logic. Constructing it stores the MIDlet, creates the
 * GameCanvas that calls back into it and makes that canvas current; subclasses implement the
 * abstract input, update, paint, visibility and size callbacks. It also loads a 16-entry int table
 * from a resource on first use.
 */
package com.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class ScreenManager {
   /**
    * Filled on the first getWord call and kept afterwards.
    */
   private static int[] wordTable = null;
   public static GameCanvas canvas;
   private static MIDlet midlet;

   /**
    * Reads 16 big-endian ints after a 4-byte skip: bytes 00 00 01 02 give 258. Any read failure
    * zeroes the whole table, including entries already read. An index outside 0..15 throws.
    */
   public static int getWord(int index) {
      if (wordTable == null) {
         DataInputStream in = null;
         wordTable = new int[16];

         try {
            (in = new DataInputStream(ResourceReader.openResource("/res/wrdat.res"))).skipBytes(4);
            byte[] bytes = new byte[4];

            int b;
            for(int i = 0; i < wordTable.length; ++i) {
               for(b = 0; b < 4; ++b) {
                  bytes[b] = in.readByte();
               }

               wordTable[i] = ((bytes[0] & 255) << 24) + ((bytes[1] & 255) << 16) + ((bytes[2] & 255) << 8) + (bytes[3] & 255);
            }
         } catch (Exception e) {
            for(int i = 0; i < wordTable.length; ++i) {
               wordTable[i] = 0;
            }
         } finally {
            if (in != null) {
               try {
                  in.close();
               } catch (Exception ignored) {
               }
            }

         }
      }

      return wordTable[index];
   }

   /**
    * The fields are static, so each new instance replaces the MIDlet and canvas stored by any
    * earlier one.
    */
   public ScreenManager(MIDlet owner) {
      midlet = owner;
      canvas = new GameCanvas(this);
      Display.getDisplay(midlet).setCurrent(canvas);
   }

   public abstract void onKeyPressed(int keyCode);

   public abstract void onKeyReleased(int keyCode);

   public abstract void update();

   public abstract void onPointerPressed(int x, int y);

   public abstract void onPointerDragged(int x, int y);

   public abstract void onPointerReleased(int x, int y);

   public abstract void onShow();

   public abstract void onHide();

   public abstract void reset();

   public abstract void paint(Graphics g);

   public abstract void onSizeChanged();
}
