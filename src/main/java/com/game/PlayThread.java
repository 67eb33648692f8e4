/*
 * Replaces the current music player with one for the requested track, as a background thread
 * started by SoundManager.request. Holding the lock on SoundManager's player array, it stops and
 * releases any existing player, creates a new one from the track table, sets its loop count, and
 * starts it. It clears SoundManager's running flag when it finishes, so the next request can start
 * another thread.
 */
package com.game;

final class PlayThread extends Thread {
   public final void run() {
      // The same lock StopThread takes, so a stop and a start never interleave on slot 0.
      synchronized(SoundManager.getPlayers()) {
         try {
            if(GameController.soundOn) {
               try {
                  if(SoundManager.getIndex() != -1 && SoundManager.getPlayers()[SoundManager.getIndex()] != null) {
                     SoundManager.getPlayers()[SoundManager.getIndex()].stop();
                     SoundManager.getPlayers()[SoundManager.getIndex()].release();
                     MidiPlayer.removePlayer(SoundManager.getIndex());
                  }
               } catch (Exception e) {
               }

               // The array has one slot, and index is always set to 0.
               SoundManager.resetIndex(0);
               SoundManager.getPlayers()[SoundManager.getIndex()] = MidiPlayer.create(SoundManager.getTable()[SoundManager.getTrack()]);
               SoundManager.getPlayers()[SoundManager.getIndex()].setLoopCount(SoundManager.getLoopCount());
               SoundManager.getPlayers()[SoundManager.getIndex()].reload();

               // Tries start up to three times, so a player that keeps failing does not hold the lock.
               for(int tries = 0; tries < 3; ++tries) {
                  try {
                     SoundManager.getPlayers()[SoundManager.getIndex()].start();
                     break;
                  } catch (Exception e) {
                  }
               }
            }
         } catch (Exception e) {
         }

         // Reached even when sound is off or creation failed, so a later request is never blocked.
         SoundManager.clearRunning(false);
      }
   }
}
