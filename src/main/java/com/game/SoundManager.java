/*
 * Holds the static music state shared with PlayThread and StopThread: a table of track resources,
 * a single-slot player array, the requested track and loop count, and a running flag. play records
 * the request and starts a PlayThread only when none is running. A request made while one is
 * running only updates track and loopCount, which take effect only if that thread has not yet read
 * them. stop and halt hand off to a StopThread. load must run before either thread, because both
 * lock on the players array it creates.
 */
package com.game;

public final class SoundManager {
   private static boolean running = false;
   protected static boolean keepPlayer = false;
   private static int track, loopCount;
   private static MidiPlayer[] players;
   private static int[] table;
   private static int index = -1;
   private static Thread thread;

   public static final synchronized void load(int[] tracks) {
      table = tracks;
      // An index of -1 means no player has been created since loading, which resume checks.
      index = -1;
      players = new MidiPlayer[1];
   }

   public static void play(int trackId, int loops) {
      request(trackId, loops, false);
   }

   private static void request(int trackId, int loops, boolean force) {
      loopCount = loops;
      track = trackId;
      if(!running) {
         running = true;
         thread = new PlayThread();
         thread.start();
      }
   }

   public static void resume() {
      // Restarts only when a player was created, the last request used a loop count of -1, and
      // that track is not reported as playing.
      if(index != -1 && loopCount == -1 && !isPlaying(track)) {
         request(track, loopCount, false);
      }

   }

   public static void stop() {
      stopPlayer(false);
   }

   public static void halt() {
      stopPlayer(true);
   }

   private static void stopPlayer(boolean keepPlayer) {
      // halt keeps the player and the track so that resume can restart it, while stop forgets
      // both.
      SoundManager.keepPlayer = keepPlayer;
      (new StopThread()).start();
      if(!keepPlayer) {
         index = -1;
         track = -1;
      }

   }

   public static boolean isPlaying(int trackId) {
      try {
         // Only slot 0 is checked, and only for the track last requested; any exception counts as
         // not playing.
         return track != trackId?false:(players[0] == null?false:players[0].getStatus() == 2);
      } catch (Exception e) {
         return false;
      }
   }

   static MidiPlayer[] getPlayers() {
	   return players;
   }

   static int getIndex() {
	   return index;
   }

   /**
    * The argument is not used; index always becomes 0.
    */
   static int resetIndex(int value) {
      index = 0;
      return 0;
   }

   static int[] getTable() {
	   return table;
   }

   static int getTrack() {
	   return track;
   }

   static int getLoopCount() {
	   return loopCount;
   }

   static boolean clearRunning(boolean value) {
      running = false;
      return false;
   }
}
