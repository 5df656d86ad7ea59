/*
 * Runs one of two jobs, picked by the constructor that built the task. Kind 0 holds a PlayerCore,
 * a generation token and a reason, and parks the core when it sits idle with no output. Kind 1
 * holds a video event dispatcher, an output object and a render time. It delivers a
 * rendered-first-frame event to ExoPlayer's analytics collector and, when still relevant, to the
 * player listeners.
 */
package com.sytedor.tbg.wjapp.player;

import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class PlayerTask implements Runnable {
   public final int kind;
   public final Object target;
   public final Object payload;
   public final long token;

   public PlayerTask(VideoRendererEventListener.EventDispatcher target, Object payload, long token) {
      this.kind = 1;
      this.target = target;
      this.payload = payload;
      this.token = token;
   }

   public PlayerTask(PlayerCore target, long token, String payload, long unusedDelay) {
      this.kind = 0;
      this.target = target;
      this.token = token;
      this.payload = payload;
   }

   @Override
   public void run() {
      int kind = this.kind;
      long token = this.token;
      Object payload = this.payload;
      Object target = this.target;
      switch (kind) {
         case 0: {
            PlayerCore core = (PlayerCore) target;
            String reason = (String) payload;
            // Does nothing if the core is released or its generation no longer matches the token,
            // so parking requests made for older media are dropped.
            if (!core.released && token == core.generation) {
               boolean idleParking = core.stallArmed;
               boolean hasOutput = core.surface != null;
               boolean surfacelessAudio = core.pictureInPictureActive;
               // Parks only when stallArmed is set, no surface is attached and picture-in-picture
               // is off. The media is cleared first, with reason "seek" becoming
               // "parkedIdle:seek", and then park(true) runs.
               if (idleParking && !hasOutput && !surfacelessAudio) {
                  core.backend().clearMedia("parkedIdle:" + reason);
                  core.backend();
                  core.backend();
                  core.park(true);
               } else {
                  core.backend();
                  core.backend();
               }
            }
            break;
         }
         default: {
            ExoPlayerImpl.ComponentListener holder = (ExoPlayerImpl.ComponentListener) ((VideoRendererEventListener.EventDispatcher) target).listener;
            String tag = Util.DEVICE_DEBUG_INFO;
            ExoPlayerImpl player = holder.player;
            DefaultAnalyticsCollector collector = player.analyticsCollector;
            AnalyticsListener.EventTime eventTime = collector.generateReadingMediaPeriodEventTime();
            // Event id 26 is Player.EVENT_RENDERED_FIRST_FRAME, and the token is passed as the
            // render time.
            collector.sendEvent(eventTime, 26, listener -> listener.onRenderedFirstFrame(eventTime, payload, token));
            // Player listeners hear of the frame only if payload is still the player's current
            // video output, so a frame from a replaced output reaches only the analytics
            // listeners.
            if (player.videoOutput == payload) {
               player.listeners.sendEvent(26, Player.Listener::onRenderedFirstFrame);
            }
            break;
         }
      }
   }
}
