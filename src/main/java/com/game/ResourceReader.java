/*
 * Reads numbered records out of packed "/res/data*.res" files on the classpath. Each reader opens
 * one file, either streamed from the resource (the default) or from an in-memory copy after
 * enableCache, and leaves its stream at the record's int length prefix. loadImage and
 * readRecordBytes then read that length and the bytes, returning null on any failure.
 */
package com.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceReader {
   /**
    * 1 streams the file on every read; 0, set by enableCache, keeps whole file bodies in
    * resourceCache by file index.
    */
   private static int cacheMode = 1;
   private DataInputStream stream = null;
   private static byte[][] resourceCache = null;
   private static boolean cacheReady = false;

   /**
    * fileIndex 0 opens "/res/data.res" and 3 opens "/res/data3.res". Both modes pass a 35-byte
    * header, then read the file's first record index; a lower resourceIndex returns early.
    * Exceptions are swallowed and can leave stream null, which the callers' catch turns into null.
    */
   private ResourceReader(int resourceIndex, int fileIndex) {
      try {
         int skipCount;
         if (cacheMode == 0) {
            if (resourceCache != null && resourceCache[fileIndex] == null) {
               DataInputStream in = new DataInputStream(openResource(new StringBuffer().append("/res/data").append(fileIndex == 0 ? "" : new StringBuffer().append(fileIndex).append("").toString()).append(".res").toString()));
               int size = in.readInt();
               resourceCache[fileIndex] = new byte[size];
               in.readByte();
               in.skipBytes(30);
               in.readFully(resourceCache[fileIndex]);
               in.close();
            }

            if (this.stream != null) {
               this.stream.close();
            }

            this.stream = new DataInputStream(new ByteArrayInputStream(resourceCache[fileIndex]));
         } else if (cacheMode == 1) {
            if (this.stream != null) {
               this.stream.close();
            }

            this.stream = new DataInputStream(openResource(new StringBuffer().append("/res/data").append(fileIndex == 0 ? "" : new StringBuffer().append(fileIndex).append("").toString()).append(".res").toString()));
            this.stream.readInt();
            this.stream.skipBytes(31);
         }

         if ((skipCount = resourceIndex - this.stream.readInt()) < 0) {
            return;
         }

         // Skip the offset table up to the entry, then jump to the record data
         this.stream.skipBytes(skipCount << 2);
         // The stored offset counts from the file start, so the bytes already consumed are
         // subtracted: the 35-byte header plus (skipCount + 2) * 4. With skipCount 3 and offset
         // 100 this skips 100 - 20 - 35 = 45 bytes.
         int offset = this.stream.readInt() - (skipCount + 2 << 2) - 4 - 1 - 2 - 4 - 4 - 20;
         this.stream.skipBytes(offset);
      } catch (Exception e) {
      }

   }

   /**
    * Allocates 50 empty slots once, so fileIndex must stay below 50 in cache mode; the argument is
    * not read.
    */
   public static void enableCache(int unused) {
      cacheMode = 0;
      if (!cacheReady) {
         resourceCache = new byte[50][];

         for(int i = 0; i < 50; ++i) {
            resourceCache[i] = null;
         }

         cacheReady = true;
      }

   }

   /**
    * Decodes the record bytes with Image.createImage; any failure returns null.
    */
   public static Image loadImage(int resourceIndex, int fileIndex) {
      try {
         ResourceReader reader = new ResourceReader(resourceIndex, fileIndex);
         byte[] data;
         int length = (data = new byte[reader.stream.readInt()]).length;
         reader.stream.readFully(data);
         reader.stream.close();
         return Image.createImage(data, 0, length);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * An absolute path resolves from the jar root; getResourceAsStream returns null when the
    * resource is absent.
    */
   public static InputStream openResource(String path) {
      return (new Object()).getClass().getResourceAsStream(path);
   }

   /**
    * Reads from file index 0.
    */
   public static byte[] readRecord(int resourceIndex) {
      return readRecordBytes(resourceIndex, 0);
   }

   public static byte[] readRecordBytes(int resourceIndex, int fileIndex) {
      try {
         ResourceReader reader = new ResourceReader(resourceIndex, fileIndex);
         byte[] data = new byte[reader.stream.readInt()];
         reader.stream.readFully(data);
         reader.stream.close();
         return data;
      } catch (Exception e) {
         return null;
      }
   }
}
