/*
 * Loads per-level data into static fields shared with GameScreen and other game classes.
 * loadLevelStats pulls a wave record from the packed resource files through ResourceReader and
 * derives a spawn limit from reputation and club cost. loadLevel parses a binary level file
 * section by section, in a fixed order, into item, staff, map, zone, marker, prop and decor
 * arrays, and remembers the stage and level so a repeat call reads nothing. The remaining helpers
 * clamp values into ranges and build signed number text through a BitmapFont created on first use.
 */
package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LevelLoader {
   /**
    * Per-stage base of the level index; loadLevel subtracts it to get the level's position within
    * its stage for the file name.
    */
   public static final int[] levelOffsets = new int[]{0, 4, 8, 12, 16};
   /**
    * Wave record id per level index, read from resource file stage + 15 by loadLevelStats.
    */
   private static int[] waveRecordIds = new int[]{40, 41, 42, 43, 50, 51, 52, 53, 60, 61, 62, 63, 70, 71, 72, 73, 81, 82, 83, 84, 85};
   public static final int[] sequenceRecordIds = new int[]{36, 37, 38, 39, 46, 47, 48, 49, 56, 57, 58, 59, 66, 67, 68, 69, 76, 77, 78, 79, 80};
   protected static byte[] waveData;
   /**
    * Stage and level of the last fully parsed file; -1 matches no stage, so the first loadLevel
    * call always reads.
    */
   private static int loadedStage = -1;
   private static int loadedLevel = -1;
   protected static byte[] itemTypes;
   protected static short[] itemPrices;
   protected static int extraIndex;
   protected static short extraPrice;
   protected static int[] extraValues;
   protected static short zoneCount;
   protected static byte[] staffCounts;
   protected static byte[][] staffPlacements;
   protected static int firstValue;
   protected static int lastWave;
   protected static int spawnLimit;
   private static char[] suffixChars;
   private static BitmapFont decoder;

   protected static void loadLevelStats(int stage, int level) {
      // level indexes waveRecordIds and must be 0..20.
      waveData = ResourceReader.readRecordBytes(waveRecordIds[level], stage + 15);
      // Unsigned first byte of the wave record.
      firstValue = waveData[0] & 255;
      // Treats the record as 2 bytes plus 5-byte entries and takes the index of the last entry: 27
      // bytes give (25 / 5) - 1 = 4.
      lastWave = (waveData.length - 2) / 5 - 1;
      // Integer percent of the cost: reputation 30 against cost 60 gives 50. A zero cost throws
      // ArithmeticException.
      int percent = (GameState.reputation * 100) / CostData.costs[GameState.selectedClub];
      // Scales the span from firstValue to lastWave by that percent with integer division:
      // firstValue 2, lastWave 12 and percent 50 give 10 * 50 / 100 = 5.
      spawnLimit = (lastWave - firstValue) * percent / 100;
   }

   protected static void loadLevel(int stage, int level) {
      // Reads the file only when stage or level changed; otherwise every field keeps the data
      // already loaded.
      if (loadedStage != stage || loadedLevel != level) {
         // The name uses the 1-based stage and the level's position within the stage: stage 1 with
         // level 6 and offset 4 gives "/Level_2_2-240x320-NORMAL.bin".
         InputStream resource = ResourceReader.openResource(new StringBuffer().append("/Level_").append(stage + 1).append("_").append(level - levelOffsets[stage]).append("-").append("240x320").append("-").append("NORMAL").append(".bin").toString());
         DataInputStream in = new DataInputStream(resource);

         try {
            // The leading int is read and discarded.
            in.readInt();
            int itemCount = in.readShort();
            // The stored count is one more than the number of item entries that follow, each a
            // type byte and a price short.
            --itemCount;
            itemTypes = new byte[itemCount];
            itemPrices = new short[itemCount];

            for(int i = 0; i < itemCount; ++i) {
               itemTypes[i] = in.readByte();
               itemPrices[i] = in.readShort();
            }

            // Read as a signed byte, unlike the unsigned extraValues below.
            extraIndex = in.readByte();
            // The stored index is 7 above the value kept.
            extraIndex -= 7;
            extraPrice = in.readShort();
            extraValues = new int[6];

            for(int i = 0; i < 6; ++i) {
               extraValues[i] = in.readByte() & 255;
            }

            // Five staff count bytes come first, then a short-prefixed list of fixed 5-byte staff
            // placement records.
            staffCounts = new byte[5];
            in.read(staffCounts, 0, 5);
            short recordCount = in.readShort();
            staffPlacements = new byte[recordCount][];

            for(int i = 0; i < recordCount; ++i) {
               byte[] record = new byte[5];
               in.read(record, 0, 5);
               staffPlacements[i] = record;
            }

            // Six unsigned dimension bytes go straight into GameScreen's static fields, replacing
            // the previous level's layout.
            GameScreen.columns = in.readByte() & 255;
            GameScreen.mapHeight = in.readByte() & 255;
            GameScreen.cellWidth = in.readByte() & 255;
            GameScreen.cellHeight = in.readByte() & 255;
            GameScreen.markerWidth = in.readByte() & 255;
            GameScreen.markerHeight = in.readByte() & 255;
            short blockLength = in.readShort();
            GameScreen.cellTiles = new byte[blockLength];
            // cellCodes below reuses this length; the file stores no length of its own for it.
            in.read(GameScreen.cellTiles, 0, blockLength);
            // The short between the tile block and the level number is skipped.
            in.readShort();
            GameScreen.levelNumber = in.readShort();
            GameScreen.cellCodes = new byte[blockLength];
            in.read(GameScreen.cellCodes, 0, blockLength);
            zoneCount = in.readShort();
            System.out.println(new StringBuffer().append("  => Number Screen [").append(zoneCount).append("]").toString());
            GameScreen.zoneBounds = new byte[zoneCount][6];

            int zone;
            for(zone = 0; zone < zoneCount; ++zone) {
               // Each zone record is a fixed 6 bytes.
               in.read(GameScreen.zoneBounds[zone], 0, 6);
            }

            // Each zone gets a short-prefixed category list and a boolean array of the same
            // length, which starts all false.
            GameScreen.zoneCategories = new byte[zoneCount][];
            GameScreen.categoryCounts = new int[zoneCount];
            GameScreen.categoryShown = new boolean[zoneCount][];

            short length;
            for(zone = 0; zone < zoneCount; ++zone) {
               length = in.readShort();
               GameScreen.zoneCategories[zone] = new byte[length];
               GameScreen.categoryShown[zone] = new boolean[length];
               in.read(GameScreen.zoneCategories[zone], 0, length);
               System.out.println("ZONEDATA:");

               for(int i = 0; i < length; ++i) {
                  System.out.print(new StringBuffer().append("").append(GameScreen.zoneCategories[zone][i]).append(".").toString());
               }

               System.out.println("");
            }

            // The remaining sections are each prefixed by a short length, with the single count
            // bytes propCount and decorCount between them.
            length = in.readShort();
            GameScreen.topMarkers = new byte[length];
            in.read(GameScreen.topMarkers, 0, length);
            short leftMarkerLength = in.readShort();
            GameScreen.leftMarkers = new byte[leftMarkerLength];
            in.read(GameScreen.leftMarkers, 0, leftMarkerLength);
            GameScreen.propCount = in.readByte();
            short propDataLength = in.readShort();
            GameScreen.propData = new byte[propDataLength];
            in.read(GameScreen.propData, 0, propDataLength);
            short propRectLength = in.readShort();
            GameScreen.propRects = new byte[propRectLength];
            in.read(GameScreen.propRects, 0, propRectLength);
            GameScreen.decorCount = in.readByte();
            short decorDataLength = in.readShort();
            GameScreen.decorData = new byte[decorDataLength];
            in.read(GameScreen.decorData, 0, decorDataLength);
            short decorRectLength = in.readShort();
            GameScreen.decorRects = new byte[decorRectLength];
            in.read(GameScreen.decorRects, 0, decorRectLength);
            // The pair is recorded only after the last section is read. After an IOException it
            // stays unchanged, so the next call reads the file again, while fields already
            // assigned keep the partial data.
            loadedLevel = level;
            loadedStage = stage;
         } catch (IOException e) {
         } finally {
            // The stream is closed on both success and failure; close errors are ignored.
            try {
               in.close();
            } catch (IOException e) {
            }
         }

      }
   }

   /**
    * Adds delta and clamps the sum to 0..100: 90 + 25 gives 100, and 10 - 30 gives 0.
    */
   protected static int clampPercent(int value, int delta) {
      int result;
      if ((result = value + delta) < 0) {
         result = 0;
      } else if (result > 100) {
         result = 100;
      }

      return result;
   }

   /**
    * Same clamp as clampPercent but with a caller-given upper bound; the third argument is never
    * read.
    */
   protected static int clampToMax(int value, int delta, int unused, int max) {
      int result;
      if ((result = value + delta) < 0) {
         result = 0;
      } else if (result > max) {
         result = max;
      }

      return result;
   }

   /**
    * Encodes value with a leading "+" for zero and positives, then appends a fixed suffix: 5
    * becomes "+5" and -5 becomes "-5", each followed by the suffix characters.
    */
   protected static char[] numberText(int value) {
      // The font and suffix are built once, on the first call, and reused afterwards.
      if (suffixChars == null) {
         decoder = GameUtil.createFont();
         suffixChars = BitmapFont.charsOf(103);
      }

      String sign = value >= 0 ? "+" : "";
      return GameUtil.concat(decoder.encode(new StringBuffer().append(sign).append(value).toString()), suffixChars);
   }
}
