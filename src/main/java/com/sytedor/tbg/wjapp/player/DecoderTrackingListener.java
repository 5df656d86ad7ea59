/*
 * Records which kind of video decoder ExoPlayer initialized, writing it into the backend's
 * DecoderPolicy after looking the decoder name up in the codecSelector's decoderTypes map. The
 * update runs only while the session and generation this listener was built with are still the
 * backend's current pair, so events from a replaced player leave the policy untouched.
 */
package com.sytedor.tbg.wjapp.player;

import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;

import decoder.DecoderPolicy;
import support.Components;

public final class DecoderTrackingListener implements AnalyticsListener {
   /**
    * Together with session, pins this listener to one player instance; both are passed to
    * isCurrentSession on each decoder-initialized event.
    */
   public final long generation;
   public final ExoPlayerBackend backend;
   public final ExoPlayerImpl session;

   public DecoderTrackingListener(ExoPlayerBackend backend, ExoPlayerImpl session, long generation) {
      this.backend = backend;
      this.session = session;
      this.generation = generation;
   }

   @Override
   public void onDrmKeysLoaded(EventTime eventTime) {
   }

   @Override
   public void onAudioCodecError(EventTime eventTime, Exception exception) {
      exception.getMessage();
   }

   @Override
   public void onDrmKeysRemoved(EventTime eventTime) {
   }

   @Override
   public void onDrmKeysRestored(EventTime eventTime) {
   }

   @Override
   public void onVideoCodecError(EventTime eventTime, Exception exception) {
      exception.getMessage();
   }

   @Override
   public void onVideoDisabled(EventTime eventTime, DecoderCounters counters) {
      int value = counters.decoderInitCount;
      kotlin.text.CharsKt.checkRadix(16);
      Intrinsics.checkNotNullExpressionValue(Integer.toString(value, 16), "toString(...)");
   }

   @Override
   public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
      Intrinsics.checkNotNullParameter(decoderName, "decoderName");
      ExoPlayerBackend backend = this.backend;
      DecoderPolicy policy = backend.decoderPolicy;
      // Events from an older session or generation stop here and change nothing.
      if (backend.isCurrentSession(this.session, this.generation)) {
         Components audioSink = backend.codecSelector;
         policy.getClass();
         // Stays UNKNOWN when there is no codecSelector or when its map has no entry for
         // decoderName, for example a decoder the selector never recorded.
         DecoderType decoderType = DecoderType.UNKNOWN;
         if (audioSink != null) {
            DecoderType knownType = (DecoderType) ((ConcurrentHashMap) audioSink.decoderTypes).get(decoderName);
            if (knownType != null) {
               decoderType = knownType;
            }
         }

         // The policy holds only the latest detected type, so each accepted event overwrites the
         // previous one.
         policy.detectedType = decoderType;
         DecoderType currentType = (DecoderType) policy.detectedType;
         DecoderPreference preference = (DecoderPreference) policy.preference;
         Objects.toString(currentType);
         Objects.toString(preference);
      }
   }

   @Override
   public void onVideoEnabled(EventTime eventTime, DecoderCounters counters) {
      int value = counters.decoderInitCount;
      kotlin.text.CharsKt.checkRadix(16);
      Intrinsics.checkNotNullExpressionValue(Integer.toString(value, 16), "toString(...)");
   }
}
