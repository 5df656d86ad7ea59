/*
 * Holds one immutable reading of the native player backend's state: media URL, timeline positions,
 * play and buffering flags, speed, volume, video size, error and fallback diagnostics,
 * stall-refresh data, generation counters and network bitrate. Equality and hashing cover all 26
 * fields, and toString prints each one as name=value in declaration order. A second constructor
 * fills defaults chosen by a bit mask. copy rebuilds a snapshot from an existing one and replaces
 * a few fields chosen by another mask. Both masks use bit i for the i-th constructor parameter,
 * counting from zero.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.jvm.internal.Intrinsics;

public final class NativePlayerBackendSnapshot {
   /**
    * May be null; equals compares it null-safely, hashCode counts null as 0 and toString prints
    * "null".
    */
   public final String mediaUrl;
   public final long positionMs;
   public final long durationMs;
   public final long bufferedPositionMs;
   public final boolean isPlaying;
   public final boolean playWhenReady;
   public final boolean isBuffering;
   public final boolean isEnded;
   public final int playbackState;
   /**
    * Set to 0 when bit 9 (value 512) is set in the defaults constructor.
    */
   public final int bufferingPercent;
   public final float playbackSpeed;
   public final float volume;
   public final boolean muted;
   public final boolean looping;
   /**
    * Not checked at construction, but hashCode calls videoSize.hashCode() and copy requires it to
    * be non-null, so it must be non-null for those to work.
    */
   public final NativeVideoSize videoSize;
   public final String errorMessage;
   /**
    * The only field the main constructor requires to be non-null; NONE is its default, via bit 16.
    */
   public final NativePlayerErrorKind errorKind;
   /**
    * Defaults to false via bit 17 (131072).
    */
   public final boolean mpvFallbackEligible;
   /**
    * The three fallback reason strings default to null via bits 18 to 20 and are compared
    * null-safely.
    */
   public final String fallbackReason;
   public final String fallbackRejectedReason;
   public final String fallbackAutoSwitchBlockedReason;
   /**
    * Defaults to 0 via bit 21; its reason string defaults to null via bit 22.
    */
   public final long stallRefreshSequence;
   public final String stallRefreshReason;
   /**
    * mediaGeneration and renderedFrameGeneration default to 0 via bits 23 and 24, and they are the
    * only two counters that copy can replace.
    */
   public final long mediaGeneration;
   public final long renderedFrameGeneration;
   /**
    * Defaults to 0 via bit 25 (33554432), the highest bit the defaults constructor reads.
    */
   public final long networkBitrateBps;

   public NativePlayerBackendSnapshot(String mediaUrl, long positionMs, long durationMs, long bufferedPositionMs, boolean isPlaying, boolean playWhenReady, boolean isBuffering, boolean isEnded, int playbackState, int bufferingPercent, float playbackSpeed, float volume, boolean muted, boolean looping, NativeVideoSize videoSize, String error, NativePlayerErrorKind errorKind, boolean mpvEligible, String fallbackReason, String fallbackRejectedReason, String fallbackAutoSwitchBlockedReason, long stallRefreshSequence, String stallRefreshReason, long mediaGeneration, long renderedFrameGeneration, long networkBitrateBps) {
      // Throws before any field is assigned if errorKind is null; no other argument is checked
      // here.
      Intrinsics.checkNotNullParameter(errorKind, "errorKind");
      this.mediaUrl = mediaUrl;
      this.positionMs = positionMs;
      this.durationMs = durationMs;
      this.bufferedPositionMs = bufferedPositionMs;
      this.isPlaying = isPlaying;
      this.playWhenReady = playWhenReady;
      this.isBuffering = isBuffering;
      this.isEnded = isEnded;
      this.playbackState = playbackState;
      this.bufferingPercent = bufferingPercent;
      this.playbackSpeed = playbackSpeed;
      this.volume = volume;
      this.muted = muted;
      this.looping = looping;
      this.videoSize = videoSize;
      this.errorMessage = error;
      this.errorKind = errorKind;
      this.mpvFallbackEligible = mpvEligible;
      this.fallbackReason = fallbackReason;
      this.fallbackRejectedReason = fallbackRejectedReason;
      this.fallbackAutoSwitchBlockedReason = fallbackAutoSwitchBlockedReason;
      this.stallRefreshSequence = stallRefreshSequence;
      this.stallRefreshReason = stallRefreshReason;
      this.mediaGeneration = mediaGeneration;
      this.renderedFrameGeneration = renderedFrameGeneration;
      this.networkBitrateBps = networkBitrateBps;
   }

   // Each set bit in defaults replaces the matching argument with its default value.
   public NativePlayerBackendSnapshot(String mediaUrl, long positionMs, long durationMs, long bufferedPositionMs, boolean isPlaying, boolean playWhenReady, boolean isBuffering, boolean isEnded, int playbackState, int bufferingPercent, float playbackSpeed, float volume, boolean muted, boolean looping, NativeVideoSize videoSize, String error, NativePlayerErrorKind errorKind, boolean mpvEligible, String fallbackReason, String fallbackRejectedReason, String fallbackAutoSwitchBlockedReason, long stallRefreshSequence, String stallRefreshReason, long mediaGeneration, long renderedFrameGeneration, long networkBitrateBps, int defaults) {
      // Only parameters 9 and 16 to 25 have defaults, and other bits are ignored. Example:
      // defaults 66048 (512 + 65536) gives bufferingPercent 0 and errorKind NONE, with the rest as
      // passed. Setting bit 16 also lets a null errorKind through, because NONE replaces it before
      // the null check runs.
      this(
         mediaUrl,
         positionMs,
         durationMs,
         bufferedPositionMs,
         isPlaying,
         playWhenReady,
         isBuffering,
         isEnded,
         playbackState,
         (defaults & 512) != 0 ? 0 : bufferingPercent,
         playbackSpeed,
         volume,
         muted,
         looping,
         videoSize,
         error,
         (65536 & defaults) != 0 ? NativePlayerErrorKind.NONE : errorKind,
         (defaults & 131072) != 0 ? false : mpvEligible,
         (262144 & defaults) != 0 ? null : fallbackReason,
         (defaults & 524288) != 0 ? null : fallbackRejectedReason,
         (1048576 & defaults) != 0 ? null : fallbackAutoSwitchBlockedReason,
         (2097152 & defaults) != 0 ? 0L : stallRefreshSequence,
         (4194304 & defaults) != 0 ? null : stallRefreshReason,
         (defaults & 8388608) != 0 ? 0L : mediaGeneration,
         (16777216 & defaults) != 0 ? 0L : renderedFrameGeneration,
         (defaults & 33554432) != 0 ? 0L : networkBitrateBps
      );
   }

   // Each set bit in mask keeps the source's value instead of the matching argument.
   public static NativePlayerBackendSnapshot copy(
      NativePlayerBackendSnapshot source,
      boolean isPlaying,
      boolean playWhenReady,
      float playbackSpeed,
      float volume,
      boolean muted,
      boolean looping,
      String errorMessage,
      long mediaGeneration,
      long renderedFrameGeneration,
      int mask
   ) {
      // The URL and timeline positions always come from source, because copy has no parameters for
      // them.
      String newMediaUrl = source.mediaUrl;
      long newPositionMs = source.positionMs;
      long newDurationMs = source.durationMs;
      long newBufferedPositionMs = source.bufferedPositionMs;
      // Bit 4 (16) keeps source.isPlaying and bit 5 (32) keeps source.playWhenReady; with the bit
      // clear, the argument wins.
      boolean newIsPlaying = isPlaying;
      if ((mask & 16) != 0) {
         newIsPlaying = source.isPlaying;
      }

      boolean newPlayWhenReady = playWhenReady;
      if ((mask & 32) != 0) {
         newPlayWhenReady = source.playWhenReady;
      }

      // The buffering flags, playback state and buffering percent are always taken from source.
      boolean newIsBuffering = source.isBuffering;
      boolean newIsEnded = source.isEnded;
      int newPlaybackState = source.playbackState;
      int newBufferingPercent = source.bufferingPercent;
      // Bits 10 to 13 (1024, 2048, 4096, 8192) keep the source's speed, volume, muted and looping
      // values in that order.
      float newPlaybackSpeed = playbackSpeed;
      if ((mask & 1024) != 0) {
         newPlaybackSpeed = source.playbackSpeed;
      }

      float newVolume = volume;
      if ((mask & 2048) != 0) {
         newVolume = source.volume;
      }

      boolean newMuted = muted;
      if ((mask & 4096) != 0) {
         newMuted = source.muted;
      }

      boolean newLooping = looping;
      if ((mask & 8192) != 0) {
         newLooping = source.looping;
      }

      NativeVideoSize newVideoSize = source.videoSize;
      // Bit 15 (32768) keeps source.errorMessage; with it clear the argument is used even when
      // null, which clears the message.
      String newErrorMessage = errorMessage;
      if ((mask & 32768) != 0) {
         newErrorMessage = source.errorMessage;
      }

      // errorKind, the fallback fields, the stall data and the bitrate are carried over unchanged;
      // copy has no way to change them.
      NativePlayerErrorKind newErrorKind = source.errorKind;
      boolean newMpvFallbackEligible = source.mpvFallbackEligible;
      String newFallbackReason = source.fallbackReason;
      String newFallbackRejectedReason = source.fallbackRejectedReason;
      String newFallbackAutoSwitchBlockedReason = source.fallbackAutoSwitchBlockedReason;
      long newStallRefreshSequence = source.stallRefreshSequence;
      String newStallRefreshReason = source.stallRefreshReason;
      // Bits 23 and 24 keep the source generations. Example: mask 48 keeps both play flags from
      // source and takes speed, volume, muted, looping, errorMessage and both generations from the
      // arguments.
      long newMediaGeneration = mediaGeneration;
      if ((mask & 8388608) != 0) {
         newMediaGeneration = source.mediaGeneration;
      }

      long newRenderedFrameGeneration = renderedFrameGeneration;
      if ((mask & 16777216) != 0) {
         newRenderedFrameGeneration = source.renderedFrameGeneration;
      }

      long newNetworkBitrateBps = source.networkBitrateBps;
      // These checks run on values taken from source, so a source with a null videoSize fails
      // here, before anything is built.
      Intrinsics.checkNotNullParameter(newVideoSize, "videoSize");
      Intrinsics.checkNotNullParameter(newErrorKind, "errorKind");
      return new NativePlayerBackendSnapshot(
         newMediaUrl,
         newPositionMs,
         newDurationMs,
         newBufferedPositionMs,
         newIsPlaying,
         newPlayWhenReady,
         newIsBuffering,
         newIsEnded,
         newPlaybackState,
         newBufferingPercent,
         newPlaybackSpeed,
         newVolume,
         newMuted,
         newLooping,
         newVideoSize,
         newErrorMessage,
         newErrorKind,
         newMpvFallbackEligible,
         newFallbackReason,
         newFallbackRejectedReason,
         newFallbackAutoSwitchBlockedReason,
         newStallRefreshSequence,
         newStallRefreshReason,
         newMediaGeneration,
         newRenderedFrameGeneration,
         newNetworkBitrateBps
      );
   }

   /**
    * Prints in the form NativePlayerBackendSnapshot(mediaUrl=..., positionMs=..., ...) with null
    * strings shown as "null", while videoSize and errorKind use their own toString.
    */
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("NativePlayerBackendSnapshot(mediaUrl=");
      builder.append(this.mediaUrl);
      builder.append(", positionMs=");
      builder.append(this.positionMs);
      builder.append(", durationMs=");
      builder.append(this.durationMs);
      builder.append(", bufferedPositionMs=");
      builder.append(this.bufferedPositionMs);
      builder.append(", isPlaying=");
      builder.append(this.isPlaying);
      builder.append(", playWhenReady=");
      builder.append(this.playWhenReady);
      builder.append(", isBuffering=");
      builder.append(this.isBuffering);
      builder.append(", isEnded=");
      builder.append(this.isEnded);
      builder.append(", playbackState=");
      builder.append(this.playbackState);
      builder.append(", bufferingPercent=");
      builder.append(this.bufferingPercent);
      builder.append(", playbackSpeed=");
      builder.append(this.playbackSpeed);
      builder.append(", volume=");
      builder.append(this.volume);
      builder.append(", muted=");
      builder.append(this.muted);
      builder.append(", looping=");
      builder.append(this.looping);
      builder.append(", videoSize=");
      builder.append(this.videoSize);
      builder.append(", errorMessage=");
      builder.append(this.errorMessage);
      builder.append(", errorKind=");
      builder.append(this.errorKind);
      builder.append(", mpvFallbackEligible=");
      builder.append(this.mpvFallbackEligible);
      builder.append(", fallbackReason=");
      builder.append(this.fallbackReason);
      builder.append(", fallbackRejectedReason=");
      builder.append(this.fallbackRejectedReason);
      builder.append(", fallbackAutoSwitchBlockedReason=");
      builder.append(this.fallbackAutoSwitchBlockedReason);
      builder.append(", stallRefreshSequence=");
      builder.append(this.stallRefreshSequence);
      builder.append(", stallRefreshReason=");
      builder.append(this.stallRefreshReason);
      builder.append(", mediaGeneration=");
      builder.append(this.mediaGeneration);
      builder.append(", renderedFrameGeneration=");
      builder.append(this.renderedFrameGeneration);
      builder.append(", networkBitrateBps=");
      builder.append(this.networkBitrateBps);
      builder.append(')');
      return builder.toString();
   }

   @Override
   public int hashCode() {
      String mediaUrl = this.mediaUrl;
      // Accumulates with a multiplier of 31 in field order; null strings add 0, and int overflow
      // simply wraps.
      int result = (mediaUrl == null ? 0 : mediaUrl.hashCode()) * 31;
      result = (Long.hashCode(this.positionMs) + result) * 31;
      result = (Long.hashCode(this.durationMs) + result) * 31;
      result = (Long.hashCode(this.bufferedPositionMs) + result) * 31;
      result = (result + Boolean.hashCode(this.isPlaying)) * 31;
      result = (result + Boolean.hashCode(this.playWhenReady)) * 31;
      result = (result + Boolean.hashCode(this.isBuffering)) * 31;
      result = (result + Boolean.hashCode(this.isEnded)) * 31;
      result = (Integer.hashCode(this.playbackState) + result) * 31;
      result = (Integer.hashCode(this.bufferingPercent) + result) * 31;
      // Float.hashCode works on the float's bit pattern, matching the Float.compare used by
      // equals: NaN matches NaN, while 0.0 and -0.0 differ.
      result = (Float.hashCode(this.playbackSpeed) + result) * 31;
      result = (Float.hashCode(this.volume) + result) * 31;
      result = (result + Boolean.hashCode(this.muted)) * 31;
      result = (result + Boolean.hashCode(this.looping)) * 31;
      // videoSize is dereferenced without a null guard.
      result = (this.videoSize.hashCode() + result) * 31;
      String errorMessage = this.errorMessage;
      result = (result + (errorMessage == null ? 0 : errorMessage.hashCode())) * 31;
      // errorKind and mpvFallbackEligible are folded into one expression, still with one multiply
      // by 31 per field.
      result = ((this.errorKind.hashCode() + result) * 31 + Boolean.hashCode(this.mpvFallbackEligible)) * 31;
      String fallbackReason = this.fallbackReason;
      result = (result + (fallbackReason == null ? 0 : fallbackReason.hashCode())) * 31;
      String fallbackRejectedReason = this.fallbackRejectedReason;
      result = (result + (fallbackRejectedReason == null ? 0 : fallbackRejectedReason.hashCode())) * 31;
      String fallbackAutoSwitchBlockedReason = this.fallbackAutoSwitchBlockedReason;
      result = (result + (fallbackAutoSwitchBlockedReason == null ? 0 : fallbackAutoSwitchBlockedReason.hashCode())) * 31;
      result = (Long.hashCode(this.stallRefreshSequence) + result) * 31;
      String stallRefreshReason = this.stallRefreshReason;
      result = (result + (stallRefreshReason == null ? 0 : stallRefreshReason.hashCode())) * 31;
      result = (Long.hashCode(this.mediaGeneration) + result) * 31;
      result = (Long.hashCode(this.renderedFrameGeneration) + result) * 31;
      // The last field is added without a trailing multiply.
      return Long.hashCode(this.networkBitrateBps) + result;
   }

   @Override
   public boolean equals(Object other) {
      // The same reference returns true at once; null or any non-snapshot fails the instanceof
      // test and returns false.
      if (this == other) {
         return true;
      } else if (!(other instanceof NativePlayerBackendSnapshot)) {
         return false;
      } else {
         NativePlayerBackendSnapshot snapshot = (NativePlayerBackendSnapshot) other;
         // Fields are compared in declaration order, and the first mismatch returns false;
         // areEqual treats two nulls as equal.
         if (!Intrinsics.areEqual(this.mediaUrl, snapshot.mediaUrl)) {
            return false;
         } else if (this.positionMs != snapshot.positionMs) {
            return false;
         } else if (this.durationMs != snapshot.durationMs) {
            return false;
         } else if (this.bufferedPositionMs != snapshot.bufferedPositionMs) {
            return false;
         } else if (this.isPlaying != snapshot.isPlaying) {
            return false;
         } else if (this.playWhenReady != snapshot.playWhenReady) {
            return false;
         } else if (this.isBuffering != snapshot.isBuffering) {
            return false;
         } else if (this.isEnded != snapshot.isEnded) {
            return false;
         } else if (this.playbackState != snapshot.playbackState) {
            return false;
         } else if (this.bufferingPercent != snapshot.bufferingPercent) {
            return false;
         } else if (Float.compare(this.playbackSpeed, snapshot.playbackSpeed) != 0) {
            return false;
         } else if (Float.compare(this.volume, snapshot.volume) != 0) {
            return false;
         } else if (this.muted != snapshot.muted) {
            return false;
         } else if (this.looping != snapshot.looping) {
            return false;
         } else if (!Intrinsics.areEqual(this.videoSize, snapshot.videoSize)) {
            return false;
         } else if (!Intrinsics.areEqual(this.errorMessage, snapshot.errorMessage)) {
            return false;
         } else if (this.errorKind != snapshot.errorKind) {
            return false;
         } else if (this.mpvFallbackEligible != snapshot.mpvFallbackEligible) {
            return false;
         } else if (!Intrinsics.areEqual(this.fallbackReason, snapshot.fallbackReason)) {
            return false;
         } else if (!Intrinsics.areEqual(this.fallbackRejectedReason, snapshot.fallbackRejectedReason)) {
            return false;
         } else if (!Intrinsics.areEqual(this.fallbackAutoSwitchBlockedReason, snapshot.fallbackAutoSwitchBlockedReason)) {
            return false;
         } else if (this.stallRefreshSequence != snapshot.stallRefreshSequence) {
            return false;
         } else if (!Intrinsics.areEqual(this.stallRefreshReason, snapshot.stallRefreshReason)) {
            return false;
         } else if (this.mediaGeneration != snapshot.mediaGeneration) {
            return false;
         } else if (this.renderedFrameGeneration != snapshot.renderedFrameGeneration) {
            return false;
         } else {
            return this.networkBitrateBps == snapshot.networkBitrateBps;
         }
      }
   }
}
