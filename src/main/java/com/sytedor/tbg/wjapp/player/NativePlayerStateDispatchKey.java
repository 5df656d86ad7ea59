/*
 * Mirrors NativePlayerState as a comparable value, with positions carried as caller-computed
 * bucket numbers, the video size flattened into two ints, and no map export. The constructor
 * rejects a null backendName or errorKind; every other string may be null. equals and hashCode
 * cover every field in constructor order, so two keys are equal when all values match, and a
 * position change that stays within the same bucket leaves the key unchanged.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.jvm.internal.Intrinsics;

public final class NativePlayerStateDispatchKey {

    public final long backendInstanceId;
    public final String backendName;
    /**
     * Stored as passed; equals and hashCode compare the number itself, so the bucketing rule lies
     * with whoever constructs the key.
     */
    public final long bufferedPositionBucket;
    public final int bufferingPercent;
    public final long coreId;
    public final long durationMs;
    /**
     * Required non-null; compared by reference in equals.
     */
    public final NativePlayerErrorKind errorKind;
    public final String errorMessage;
    public final String fallbackAutoSwitchBlockedReason;
    public final String fallbackReason;
    public final String fallbackRejectedReason;
    public final boolean isBuffering;
    public final boolean isEnded;
    public final boolean isPictureInPictureActive;
    public final boolean isPlaying;
    public final boolean looping;
    public final long mediaGeneration;
    /**
     * Filled from the constructor parameter id; may be null.
     */
    public final String mediaUrl;
    public final boolean mpvFallbackEligible;
    public final boolean muted;
    public final long networkBitrateBps;
    public final String pictureInPictureRestoreFinishedReason;
    public final long pictureInPictureRestoreFinishedSequence;
    public final long playerInstanceId;
    public final int playbackState;
    public final float playbackSpeed;
    /**
     * Takes the place of NativePlayerState's positionMs; two positions given the same bucket
     * produce equal keys if nothing else differs.
     */
    public final long positionBucket;
    public final boolean playWhenReady;
    public final long renderedFrameGeneration;
    public final long stallRefreshSequence;
    public final String stallRefreshReason;
    public final boolean surfaceAttached;
    /**
     * Plain ints in place of a size object, so there is no null case and they compare with ==.
     */
    public final int videoHeight;
    public final int videoWidth;
    public final float volume;

    /**
     * Stores each argument unchanged after checking backendName and errorKind; unlike
     * NativePlayerState there is no size object to check, since width and height arrive as ints.
     */
    public NativePlayerStateDispatchKey(
        long coreId,
        long playerInstanceId,
        String backendName,
        long backendInstanceId,
        String id,
        long positionBucket,
        long durationMs,
        long bufferedPositionBucket,
        boolean isPlaying, boolean playWhenReady,
        boolean isBuffering,
        boolean isEnded,
        int playbackState,
        int bufferingPercent,
        float playbackSpeed,
        float volume,
        boolean muted,
        boolean looping,
        boolean isPictureInPictureActive,
        long pictureInPictureRestoreFinishedSequence,
        String pictureInPictureRestoreFinishedReason,
        boolean surfaceAttached,
        int videoWidth,
        int videoHeight,
        String errorMessage,
        NativePlayerErrorKind errorKind,
        boolean mpvFallbackEligible,
        String fallbackReason,
        String fallbackRejectedReason,
        String fallbackAutoSwitchBlockedReason,
        long stallRefreshSequence,
        String stallRefreshReason,
        long mediaGeneration,
        long renderedFrameGeneration,
        long networkBitrateBps
    ) {
        super();
        Intrinsics.checkNotNullParameter(backendName, "backendName");
        Intrinsics.checkNotNullParameter(errorKind, "errorKind");
        this.coreId = coreId;
        this.playerInstanceId = playerInstanceId;
        this.backendName = backendName;
        this.backendInstanceId = backendInstanceId;
        this.mediaUrl = id;
        this.positionBucket = positionBucket;
        this.durationMs = durationMs;
        this.bufferedPositionBucket = bufferedPositionBucket;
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
        this.isPictureInPictureActive = isPictureInPictureActive;
        this.pictureInPictureRestoreFinishedSequence = pictureInPictureRestoreFinishedSequence;
        this.pictureInPictureRestoreFinishedReason = pictureInPictureRestoreFinishedReason;
        this.surfaceAttached = surfaceAttached;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.errorMessage = errorMessage;
        this.errorKind = errorKind;
        this.mpvFallbackEligible = mpvFallbackEligible;
        this.fallbackReason = fallbackReason;
        this.fallbackRejectedReason = fallbackRejectedReason;
        this.fallbackAutoSwitchBlockedReason = fallbackAutoSwitchBlockedReason;
        this.stallRefreshSequence = stallRefreshSequence;
        this.stallRefreshReason = stallRefreshReason;
        this.mediaGeneration = mediaGeneration;
        this.renderedFrameGeneration = renderedFrameGeneration;
        this.networkBitrateBps = networkBitrateBps;
    }

    /**
     * Folds every field as (fieldHash + result) * 31 in constructor order, with null strings
     * adding 0, so it agrees with equals: equal keys always hash alike, though different keys may
     * still collide.
     */
    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.coreId) * 31;
        result = ((Long.hashCode(this.playerInstanceId) + result) * 31 + this.backendName.hashCode()) * 31;
        result = (Long.hashCode(this.backendInstanceId) + result) * 31;
        result = (result + (this.mediaUrl == null ? 0 : this.mediaUrl.hashCode())) * 31;
        result = (Long.hashCode(this.positionBucket) + result) * 31;
        result = (Long.hashCode(this.durationMs) + result) * 31;
        result = (((((Long.hashCode(this.bufferedPositionBucket) + result) * 31 + Boolean.hashCode(this.isPlaying)) * 31 + Boolean.hashCode(this.playWhenReady)) * 31 + Boolean.hashCode(this.isBuffering)) * 31 + Boolean.hashCode(this.isEnded)) * 31;
        result = (Integer.hashCode(this.playbackState) + result) * 31;
        result = (Integer.hashCode(this.bufferingPercent) + result) * 31;
        // Float.hashCode follows the bit pattern, matching Float.compare in equals.
        result = (Float.hashCode(this.playbackSpeed) + result) * 31;
        result = ((((Float.hashCode(this.volume) + result) * 31 + Boolean.hashCode(this.muted)) * 31 + Boolean.hashCode(this.looping)) * 31 + Boolean.hashCode(this.isPictureInPictureActive)) * 31;
        result = (Long.hashCode(this.pictureInPictureRestoreFinishedSequence) + result) * 31;
        result = ((result + (this.pictureInPictureRestoreFinishedReason == null ? 0 : this.pictureInPictureRestoreFinishedReason.hashCode())) * 31 + Boolean.hashCode(this.surfaceAttached)) * 31;
        // Example: with a running result of 10, videoWidth 1920 gives (1920 + 10) * 31 = 59830,
        // and videoHeight 1080 then gives (1080 + 59830) * 31 = 1888210.
        result = (Integer.hashCode(this.videoWidth) + result) * 31;
        result = (Integer.hashCode(this.videoHeight) + result) * 31;
        result = (result + (this.errorMessage == null ? 0 : this.errorMessage.hashCode())) * 31;
        // errorKind contributes its own hashCode; since equals compares it by reference, equal
        // keys always carry the same object and so the same hash.
        result = ((this.errorKind.hashCode() + result) * 31 + Boolean.hashCode(this.mpvFallbackEligible)) * 31;
        result = (result + (this.fallbackReason == null ? 0 : this.fallbackReason.hashCode())) * 31;
        result = (result + (this.fallbackRejectedReason == null ? 0 : this.fallbackRejectedReason.hashCode())) * 31;
        result = (result + (this.fallbackAutoSwitchBlockedReason == null ? 0 : this.fallbackAutoSwitchBlockedReason.hashCode())) * 31;
        result = (Long.hashCode(this.stallRefreshSequence) + result) * 31;
        result = (result + (this.stallRefreshReason == null ? 0 : this.stallRefreshReason.hashCode())) * 31;
        result = (Long.hashCode(this.mediaGeneration) + result) * 31;
        result = (Long.hashCode(this.renderedFrameGeneration) + result) * 31;
        return Long.hashCode(this.networkBitrateBps) + result;
    }

    /**
     * Same name=value layout as NativePlayerState under a NativePlayerStateDispatchKey(...)
     * prefix, showing bucket numbers instead of milliseconds and width and height instead of a
     * size object.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("NativePlayerStateDispatchKey(coreId=").append(this.coreId).append(", playerInstanceId=");
        builder.append(this.playerInstanceId);
        builder.append(", backendName=");
        builder.append(this.backendName);
        builder.append(", backendInstanceId=").append(this.backendInstanceId).append(", mediaUrl=");
        builder.append(this.mediaUrl);
        builder.append(", positionBucket=");
        builder.append(this.positionBucket);
        builder.append(", durationMs=").append(this.durationMs).append(", bufferedPositionBucket=");
        builder.append(this.bufferedPositionBucket);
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
        builder.append(", isPictureInPictureActive=");
        builder.append(this.isPictureInPictureActive);
        builder.append(", pictureInPictureRestoreFinishedSequence=").append(this.pictureInPictureRestoreFinishedSequence).append(
                ", pictureInPictureRestoreFinishedReason=");
        builder.append(this.pictureInPictureRestoreFinishedReason);
        builder.append(", surfaceAttached=");
        builder.append(this.surfaceAttached);
        builder.append(", videoWidth=");
        builder.append(this.videoWidth);
        builder.append(", videoHeight=");
        builder.append(this.videoHeight);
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
        builder.append(", mediaGeneration=").append(this.mediaGeneration).append(", renderedFrameGeneration=");
        return builder.append(this.renderedFrameGeneration).append(", networkBitrateBps=").append(this.networkBitrateBps).append(")").toString();
    }

    /**
     * Returns false at the first differing field in constructor order; strings are compared
     * null-safely with Intrinsics.areEqual, and ints, longs and booleans with ==.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Rejects null and other types; the class is final, so the check stays symmetric.
        if (!(obj instanceof NativePlayerStateDispatchKey)) {
            return false;
        }
        NativePlayerStateDispatchKey other = (NativePlayerStateDispatchKey) obj;
        if (this.coreId != other.coreId) {
            return false;
        }
        if (this.playerInstanceId != other.playerInstanceId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.backendName, other.backendName)) {
            return false;
        }
        if (this.backendInstanceId != other.backendInstanceId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.mediaUrl, other.mediaUrl)) {
            return false;
        }
        // Comparing buckets rather than raw positions is what lets nearby positions give equal
        // keys.
        if (this.positionBucket != other.positionBucket) {
            return false;
        }
        if (this.durationMs != other.durationMs) {
            return false;
        }
        if (this.bufferedPositionBucket != other.bufferedPositionBucket) {
            return false;
        }
        if (this.isPlaying != other.isPlaying) {
            return false;
        }
        if (this.playWhenReady != other.playWhenReady) {
            return false;
        }
        if (this.isBuffering != other.isBuffering) {
            return false;
        }
        if (this.isEnded != other.isEnded) {
            return false;
        }
        if (this.playbackState != other.playbackState) {
            return false;
        }
        if (this.bufferingPercent != other.bufferingPercent) {
            return false;
        }
        // Float.compare makes NaN equal to NaN and separates 0.0 from -0.0.
        if (Float.compare(this.playbackSpeed, other.playbackSpeed) != 0) {
            return false;
        }
        if (Float.compare(this.volume, other.volume) != 0) {
            return false;
        }
        if (this.muted != other.muted) {
            return false;
        }
        if (this.looping != other.looping) {
            return false;
        }
        if (this.isPictureInPictureActive != other.isPictureInPictureActive) {
            return false;
        }
        if (this.pictureInPictureRestoreFinishedSequence != other.pictureInPictureRestoreFinishedSequence) {
            return false;
        }
        if (!Intrinsics.areEqual(this.pictureInPictureRestoreFinishedReason, other.pictureInPictureRestoreFinishedReason)) {
            return false;
        }
        if (this.surfaceAttached != other.surfaceAttached) {
            return false;
        }
        // Width and height are compared as two separate ints instead of through a size object.
        if (this.videoWidth != other.videoWidth) {
            return false;
        }
        if (this.videoHeight != other.videoHeight) {
            return false;
        }
        if (!Intrinsics.areEqual(this.errorMessage, other.errorMessage)) {
            return false;
        }
        // Reference comparison, as in NativePlayerState.
        if (this.errorKind != other.errorKind) {
            return false;
        }
        if (this.mpvFallbackEligible != other.mpvFallbackEligible) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fallbackReason, other.fallbackReason)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fallbackRejectedReason, other.fallbackRejectedReason)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fallbackAutoSwitchBlockedReason, other.fallbackAutoSwitchBlockedReason)) {
            return false;
        }
        if (this.stallRefreshSequence != other.stallRefreshSequence) {
            return false;
        }
        if (!Intrinsics.areEqual(this.stallRefreshReason, other.stallRefreshReason)) {
            return false;
        }
        if (this.mediaGeneration != other.mediaGeneration) {
            return false;
        }
        if (this.renderedFrameGeneration != other.renderedFrameGeneration) {
            return false;
        }
        // Reaching this check means every earlier field matched.
        return this.networkBitrateBps == other.networkBitrateBps;
    }
}
