/*
 * Wraps MMAPI Player objects for MIDI tracks held in memory. Each instance owns one track and sits
 * in a shared static list; its index there labels error messages and decides whether it gets the
 * single video setup. create reads the bytes and registers the instance. run, reached directly or
 * through reload and start, builds, realizes and prefetches the Player, blocking until each state
 * is reached. start, stop and release then move the status code, while playerUpdate reacts to
 * platform events. Failures leave as unchecked throws through rethrow, so callers need no throws
 * clause.
 */
package com.game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable, PlayerListener {
   /**
    * Shared registry of instances; a slot may hold null, and create refills such a slot once
    * maxPlayers is reached.
    */
   private static Vector players = new Vector();
   /**
    * List index whose track gets VideoControl setup, compared against players.indexOf(this).
    */
   private static int videoIndex = -1;
   private static boolean videoVisible = false;
   /**
    * When true, run publishes the video's source size as the canvas video rectangle and start
    * makes the video visible; when false, the rectangle is zeroed.
    */
   private static boolean fullScreenVideo = true;
   private static int trackCount = 0;
   private static int counter = 0;
   /**
    * Source size is taken from the first video control that sets it and reused for every later
    * video track.
    */
   private static int sourceHeight = -1;
   private static int sourceWidth = -1;
   /**
    * -1 means the list has no size limit.
    */
   private static int maxPlayers = -1;
   /**
    * Top of the VolumeControl scale used by setVolume; a 100% volume maps to this level.
    */
   private static int maxVolume = 50;
   private static boolean defaultFlag = false;
   private String mediaName = null;
   private byte[] mediaData = null;
   private InputStream mediaStream = null;
   private String mimeType = null;
   /**
    * 0 unloaded, 1 prefetched and stopped, 2 started, -1 load failed; 3 is handled like 1 by start
    * and like 2 by stop but is never assigned in this class.
    */
   private int status = 0;
   private long mediaTime = 0L;
   private int loopCount = 1;
   private int volume = 100;
   private boolean muted = false;
   private Exception lastError = null;
   /**
    * Set when loss of the device stops a playing track, so that deviceAvailable can restart it.
    */
   private boolean resumeAfterDevice = false;
   private Player player;
   private VolumeControl volumeControl;
   private static VideoControl videoControl;

   /**
    * Has no body; ScreenRefreshTask calls it on every tick.
    */
   static void reset() {
   }

   /**
    * Ignores events from other players. endOfMedia sets a single-play track back to status 1 so
    * start can replay it. deviceUnavailable stops a playing track and sets the resume flag only
    * afterwards, because stop clears it. error stops and releases the track. Every exception here
    * is swallowed.
    */
   public final void playerUpdate(Player source, String event, Object data) {
      if (source == this.player) {
         try {
            if ("endOfMedia".equals(event)) {
               this.mediaTime = 0L;
               if (this.loopCount == 1) {
                  this.status = 1;
               }
            } else if (event.equals("deviceUnavailable")) {
               if (this.status == 2) {
                  this.stop();
                  this.resumeAfterDevice = true;
               }
            } else if (event.equals("deviceAvailable")) {
               // A realized player is prefetched again before any restart.
               if (this.player.getState() == Player.REALIZED) {
                  this.player.prefetch();
                  this.waitForState(Player.PREFETCHED);
               }

               if (this.resumeAfterDevice) {
                  this.start();
                  this.resumeAfterDevice = false;
               }
            } else if ("error".equals(event)) {
               this.stop();
               this.release();
            }
         } catch (Exception e) {
         }

      }
   }

   /**
    * Runs synchronously when called: it builds the Player from the in-memory bytes, realizes it,
    * sets up video for the video slot, prefetches, applies the volume and sets status 1. Any
    * failure stores a "Load error" exception, sets status -1 and closes the partly built player;
    * start later throws that stored error.
    */
   public final void run() {
      this.lastError = null;

      try {
         if (this.mediaData == null) {
            throw new Exception("Unsupported datas");
         }

         this.player = Manager.createPlayer(new ByteArrayInputStream(this.mediaData), this.mimeType);
         this.player.addPlayerListener(this);
         this.player.realize();
         this.waitForState(Player.REALIZED);
         // Video setup happens only for the slot at videoIndex and only if the player offers
         // VideoControl; the control goes into the static field shared by all instances.
         if (players.indexOf(this) == videoIndex && (videoControl = (VideoControl)this.player.getControl("VideoControl")) != null) {
            try {
               // Each display call has its own empty catch, so one failing call does not stop the
               // remaining setup.
               videoControl.initDisplayMode(1, ScreenManager.canvas);
            } catch (Exception ignored) {
            }

            try {
               videoControl.setDisplayLocation(0, 0);
            } catch (Exception ignored) {
            }

            if (sourceWidth == -1) {
               sourceWidth = videoControl.getSourceWidth();
            }

            if (sourceHeight == -1) {
               sourceHeight = videoControl.getSourceHeight();
            }

            try {
               videoControl.setDisplaySize(sourceWidth, sourceHeight);
            } catch (Exception ignored) {
            }

            try {
               videoControl.setDisplayFullScreen(false);
            } catch (Exception ignored) {
            }

            // ScreenRefreshTask repaints only around a rectangle with positive width and height,
            // so zeroing it makes every tick repaint the whole canvas.
            if (fullScreenVideo) {
               GameCanvas.videoX = 0;
               GameCanvas.videoY = 0;
               GameCanvas.videoWidth = sourceWidth;
               GameCanvas.videoHeight = sourceHeight;
            } else {
               GameCanvas.videoX = 0;
               GameCanvas.videoY = 0;
               GameCanvas.videoWidth = 0;
               GameCanvas.videoHeight = 0;
            }

            // Repaints at once so the canvas matches the new rectangle before playback begins.
            ScreenManager.canvas.repaint();
            ScreenManager.canvas.serviceRepaints();
         }

         this.player.prefetch();
         this.waitForState(Player.PREFETCHED);
         // setVolume dereferences volumeControl, so a player without that control fails here and
         // the load ends with status -1.
         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
         this.setVolume(this.volume, maxVolume, this.muted);
         this.mediaTime = 0L;
         this.status = 1;
      } catch (Exception e) {
         this.lastError = new Exception(new StringBuffer().append("Load error : ").append(e.getMessage()).toString());
         this.status = -1;
         if (this.player != null) {
            this.player.close();
            this.player = null;
         }
      }

   }

   /**
    * Clamps level to 0..100 and scales it onto 0..max: level 80 with max 50 sets 40. It then
    * stores the clamped level and the mute flag.
    */
   private void setVolume(int level, int max, boolean mute) {
      if (level > 100) {
         level = 100;
      } else if (level < 0) {
         level = 0;
      }

      int scaled = level * max / 100;
      this.volumeControl.setLevel(scaled);
      this.volume = level;
      this.volumeControl.setMute(mute);
      this.muted = mute;
   }

   /**
    * Checks the state once a second until it matches or the 3-second deadline passes; an
    * interrupted sleep ends the wait early. If the state still differs, a timeout exception is
    * thrown unchecked.
    */
   private void waitForState(int state) {
      try {
         int timeoutSeconds = 3;
         long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;

         while(this.currentState() != state && System.currentTimeMillis() <= deadline) {
            try {
               Thread.sleep(1000L);
            } catch (Exception e) {
               break;
            }
         }

         if (this.currentState() != state) {
            throw new Exception("Waiting for state - Timeout");
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   private int currentState() {
      return this.player.getState();
   }

   /**
    * Reloads only from status 0 or -1, resetting to 0 first; a loaded or playing track is left as
    * it is.
    */
   public final void reload() {
      if (this.status == 0 || this.status == -1) {
         this.status = 0;
         this.run();
      }

   }

   /**
    * Reads the record from resource file 0 into memory; no Player exists until run, reload or
    * start. With no limit the instance is appended; at the limit, the first null slot is reused,
    * or the method throws if there is none. A null record is kept and later makes run fail with
    * "Unsupported datas".
    */
   public static MidiPlayer create(int resourceId) {
      try {
         MidiPlayer created = new MidiPlayer();
         created.mediaData = ResourceReader.readRecord(resourceId);
         created.mediaStream = null;
         created.mediaName = null;
         created.mimeType = "audio/midi";
         int size = players.size();
         if (maxPlayers == -1) {
            players.addElement(created);
            return created;
         } else if (size >= maxPlayers) {
            // Reuse a free slot when the list is at its limit
            for(int i = 0; i < size; ++i) {
               if (players.elementAt(i) == null) {
                  players.setElementAt(created, i);
                  return created;
               }
            }

            throw new Exception("The media array is full");
         } else {
            players.addElement(created);
            return created;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Loads on demand and rethrows a stored load error. A playing track is stopped first so it
    * restarts from the beginning. It then applies the loop count, rewinds and starts, setting
    * status 2 only after STARTED is reached.
    */
   public final void start() {
      try {
         if (this.status == 0) {
            this.reload();
         }

         if (this.status == -1 && this.lastError != null) {
            throw this.lastError;
         }

         if (this.status == 2) {
            this.stop();
         }

         if (this.status == 1 || this.status == 3) {
            try {
               if (players.indexOf(this) == videoIndex && videoControl != null) {
                  videoControl.setVisible(fullScreenVideo);
               }

               // Status is 1 or 3 here, so setLoopCount passes the count to the Player.
               this.setLoopCount(this.loopCount);
               // A player in any state but UNREALIZED is rewound to time 0.
               if (this.player.getState() != Player.UNREALIZED) {
                  this.player.setMediaTime(0L);
               }

               this.player.start();
               this.waitForState(Player.STARTED);
               this.status = 2;
            } catch (Exception e) {
               throw new Exception(new StringBuffer().append("[Track ").append(players.indexOf(this)).append("] Play error : ").append(e.getMessage()).toString());
            }
         }

      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Acts only on status 2 or 3: it stops the Player, hides the video for the video slot and sets
    * status 1. The resume flag is cleared in every case.
    */
   public final void stop() {
      try {
         if (this.status == 2 || this.status == 3) {
            this.mediaTime = 0L;

            try {
               this.player.stop();
               if (players.indexOf(this) == videoIndex && videoControl != null) {
                  videoControl.setVisible(false);
               }

               this.status = 1;
            } catch (Exception e) {
               throw new Exception(new StringBuffer().append("[Track ").append(players.indexOf(this)).append("] Stop error : ").append(e.getMessage()).toString());
            }
         }

         this.resumeAfterDevice = false;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Does nothing for status 0 or -1. Otherwise it stops, deallocates, detaches this listener and
    * closes the Player, clearing the shared video control for the video slot. Status 0 lets the
    * next start rebuild from mediaData, which is still held.
    */
   public final void release() {
      try {
         if (this.status == -1 || this.status == 0) {
            return;
         }

         this.stop();

         try {
            this.player.deallocate();
            this.player.removePlayerListener(this);
            this.player.close();
            this.player = null;
            if (players.indexOf(this) == videoIndex) {
               videoControl = null;
            }

            this.status = 0;
         } catch (Exception e) {
            throw new Exception(new StringBuffer().append("[Track ").append(players.indexOf(this)).append("] Release error : ").append(e.getMessage()).toString());
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Maps 0 to 1, since Player.setLoopCount rejects 0. The count reaches the Player only when it
    * is loaded and not playing; otherwise it is stored, and start applies it later.
    */
   public final void setLoopCount(int count) {
      try {
         try {
            if (count == 0) {
               count = 1;
            }

            this.loopCount = count;
            if (this.status != 2 && this.status != 0) {
               this.player.setLoopCount(this.loopCount);
            }
         } catch (Exception e) {
            throw new Exception(new StringBuffer().append("[Track ").append(players.indexOf(this)).append("] ").append(e.getMessage()).toString());
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public final int getStatus() {
      return this.status;
   }

   /**
    * Later entries shift down one place, which changes their indices and their match with
    * videoIndex; the removed instance's Player is not released here.
    */
   public static boolean removePlayer(int index) {
      if (index >= 0 && index < players.size()) {
         players.removeElementAt(index);
         return true;
      } else {
         return false;
      }
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast is erased, so the original throwable propagates as it is. The method
      // never returns; callers write "throw rethrow(t)" so the compiler treats that path as
      // ending.
      throw (T)thrown;
   }
}
