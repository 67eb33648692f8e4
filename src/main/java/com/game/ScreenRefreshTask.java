/*
 * Timer task that drives each frame while the canvas is running. It stamps the tick time, advances
 * GameEngine, calls the screen manager's onSizeChanged and MidiPlayer.reset, then repaints unless
 * the canvas is suspended.
 */
package com.game;

import java.util.TimerTask;

final class ScreenRefreshTask extends TimerTask {
   private final GameCanvas canvas;

   ScreenRefreshTask(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      if (GameCanvas.isRunning(this.canvas)) {
         // In state 4, a tick that runs a full frame time or more after its scheduled time is
         // skipped, so late ticks are dropped instead of piling up: with a 50 ms frame time, a
         // tick 70 ms late does nothing. Other states run on every tick.
         if (GameCanvas.getState(this.canvas) != 4 || System.currentTimeMillis() - this.scheduledExecutionTime() < GameCanvas.getFrameTime(this.canvas)) {
            GameCanvas.setLastTick(System.currentTimeMillis());
            GameEngine.update();
            GameCanvas.getOwner(this.canvas).onSizeChanged();
            MidiPlayer.reset();
            if (!GameCanvas.isSuspended(this.canvas)) {
               // With a video rectangle set, only the bands around it are repainted, each flushed
               // at once, so the canvas does not paint over the video area. On a 240x320 canvas
               // with video at y 40, height 200 and full width, only the top 40 rows and the
               // bottom 80 rows are repainted.
               if (GameCanvas.videoHeight > 0 && GameCanvas.videoWidth > 0) {
                  // Repaint only the areas around the video region
                  if (GameCanvas.videoY > 0) {
                     this.canvas.repaint(0, 0, this.canvas.getWidth(), GameCanvas.videoY);
                     this.canvas.serviceRepaints();
                  }

                  if (GameCanvas.videoY + GameCanvas.videoHeight < this.canvas.getHeight()) {
                     this.canvas.repaint(0, GameCanvas.videoY + GameCanvas.videoHeight, this.canvas.getWidth(), this.canvas.getHeight() - (GameCanvas.videoY + GameCanvas.videoHeight));
                     this.canvas.serviceRepaints();
                  }

                  if (GameCanvas.videoX > 0) {
                     this.canvas.repaint(0, GameCanvas.videoY, GameCanvas.videoX, GameCanvas.videoHeight);
                     this.canvas.serviceRepaints();
                  }

                  if (GameCanvas.videoX + GameCanvas.videoWidth < this.canvas.getWidth()) {
                     this.canvas.repaint(GameCanvas.videoX + GameCanvas.videoWidth, GameCanvas.videoY, this.canvas.getWidth() - (GameCanvas.videoX + GameCanvas.videoWidth), GameCanvas.videoHeight);
                     this.canvas.serviceRepaints();
                     return;
                  }
               } else {
                  this.canvas.repaint();
                  this.canvas.serviceRepaints();
               }

            }
         }
      }
   }
}
