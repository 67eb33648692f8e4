/*
 * Stops the player in slot 0 while holding the players lock, and unless keepPlayer is set,
 * releases it and empties the slot for the next PlayThread.
 */
package com.game;

final class StopThread extends Thread {
   public final void run() {
      synchronized(SoundManager.getPlayers()) {
         try {
            if(SoundManager.getPlayers()[0] != null) {
               SoundManager.getPlayers()[0].stop();
               if(!SoundManager.keepPlayer) {
                  SoundManager.getPlayers()[0].release();
                  SoundManager.getPlayers()[0] = null;
               }
            }
         } catch (Exception e) {
         }
      }

   }
}
