/*
 * Holds one immutable snapshot of a native player's playback, picture-in-picture, error, fallback
 * and refresh state, and turns it into a flat map of boxed values under short fixed keys.
 * Construction rejects a null backendName, videoSize or errorKind, while the other strings may be
 * null. equals, hashCode and toString cover every field in constructor order, giving value
 * semantics: snapshots with identical fields are equal and hash alike, and toString prints them as
 * a field=value list.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import java.util.Map;

public final class NativePlayerState {
    public final long backendInstanceId;
    /**
     * Required non-null by the constructor, unlike the other string fields.
     */
    public final String backendName;
    public final long bufferedPositionMs;
    /**
     * Stored and exported as given; nothing here clamps it to a 0 to 100 range.
     */
    public final int bufferingPercent;
    public final long coreId;
    public final long durationMs;
    /**
     * Required non-null; toMap exports only its value string, and equals compares it by reference
     * rather than through its equals.
     */
    public final NativePlayerErrorKind errorKind;
    public final String errorMessage;
    /**
     * This and the other reason strings may be null; toMap puts a null value into the map as it
     * is.
     */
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
     * Set from the constructor parameter named id; may be null, which hashCode counts as 0 and
     * equals matches only against another null.
     */
    public final String mediaUrl;
    public final boolean mpvFallbackEligible;
    public final boolean muted;
    public final long networkBitrateBps;
    public final String pictureInPictureRestoreFinishedReason;
    public final long pictureInPictureRestoreFinishedSequence;
    public final long playerInstanceId;
    /**
     * Raw int exported as it is; the class does not check its range.
     */
    public final int playbackState;
    public final float playbackSpeed;
    public final long positionMs;
    public final boolean playWhenReady;
    public final long renderedFrameGeneration;
    public final long stallRefreshSequence;
    public final String stallRefreshReason;
    public final boolean surfaceAttached;
    /**
     * Required non-null; toMap flattens it into separate width and height entries, while equals
     * and hashCode rely on its own equals and hashCode.
     */
    public final NativeVideoSize videoSize;
    public final float volume;

    /**
     * Stores each argument unchanged after the three null checks; a null backendName, videoSize or
     * errorKind makes Intrinsics.checkNotNullParameter throw before any field is set. A new field
     * has to be added to toMap, equals, hashCode and toString by hand, since none of them derives
     * from the others.
     */
    public NativePlayerState(
        long coreId,
        long playerInstanceId,
        String backendName,
        long backendInstanceId,
        String id,
        long positionMs,
        long durationMs,
        long bufferedPositionMs,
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
        NativeVideoSize videoSize,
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
        Intrinsics.checkNotNullParameter(videoSize, "videoSize");
        Intrinsics.checkNotNullParameter(errorKind, "errorKind");
        this.coreId = coreId;
        this.playerInstanceId = playerInstanceId;
        this.backendName = backendName;
        this.backendInstanceId = backendInstanceId;
        this.mediaUrl = id;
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
        this.isPictureInPictureActive = isPictureInPictureActive;
        this.pictureInPictureRestoreFinishedSequence = pictureInPictureRestoreFinishedSequence;
        this.pictureInPictureRestoreFinishedReason = pictureInPictureRestoreFinishedReason;
        this.surfaceAttached = surfaceAttached;
        this.videoSize = videoSize;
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
     * Copies every field into locals and returns Kotlin's mapOf over the pairs, whose iteration
     * order follows the order listed here. The keys are opaque fixed strings, so changing one
     * changes what a reader of the map finds under it; the map is built anew on every call and
     * reflects only this snapshot.
     */
    public final Map toMap() {
        // Long and Boolean locals autobox here, while the primitive locals below are boxed with
        // valueOf in the pair list; either way every map value is an object, and null strings stay
        // null.
        Long coreId = this.coreId;
        Long playerInstanceId = this.playerInstanceId;
        String backendName = this.backendName;
        Long backendInstanceId = this.backendInstanceId;
        String mediaUrl = this.mediaUrl;
        Long positionMs = this.positionMs;
        Long durationMs = this.durationMs;
        Long bufferedPositionMs = this.bufferedPositionMs;
        Boolean isPlaying = this.isPlaying;
        Boolean playWhenReady = this.playWhenReady;
        boolean isBuffering = this.isBuffering;
        boolean isEnded = this.isEnded;
        int playbackState = this.playbackState;
        int bufferingPercent = this.bufferingPercent;
        float playbackSpeed = this.playbackSpeed;
        float volume = this.volume;
        boolean muted = this.muted;
        boolean looping = this.looping;
        boolean isPictureInPictureActive = this.isPictureInPictureActive;
        Long pictureInPictureRestoreFinishedSequence = this.pictureInPictureRestoreFinishedSequence;
        String pictureInPictureRestoreFinishedReason = this.pictureInPictureRestoreFinishedReason;
        boolean surfaceAttached = this.surfaceAttached;
        // Video size leaves the map as two separate entries rather than a nested object.
        Integer videoWidth = this.videoSize.width;
        Integer videoHeight = this.videoSize.height;
        String errorMessage = this.errorMessage;
        // Only the error kind's value string is exported, not the object.
        String errorKindValue = this.errorKind.value;
        boolean mpvFallbackEligible = this.mpvFallbackEligible;
        String fallbackReason = this.fallbackReason;
        String fallbackRejectedReason = this.fallbackRejectedReason;
        String fallbackAutoSwitchBlockedReason = this.fallbackAutoSwitchBlockedReason;
        Long stallRefreshSequence = this.stallRefreshSequence;
        String stallRefreshReason = this.stallRefreshReason;
        Long mediaGeneration = this.mediaGeneration;
        Long renderedFrameGeneration = this.renderedFrameGeneration;
        Long networkBitrateBps = this.networkBitrateBps;
        // With mapOf a repeated key keeps only the value of its last pair, so each key string must
        // stay unique or an earlier entry silently disappears.
        return MapsKt.mapOf(new Pair[] {
            new Pair("k23", coreId),
            new Pair("k24", playerInstanceId),
            new Pair("k25", backendName),
            new Pair("k26", backendInstanceId),
            new Pair("k27", mediaUrl),
            new Pair("k12", positionMs),
            new Pair("k28", durationMs),
            new Pair("k29", bufferedPositionMs),
            new Pair("k18", isPlaying),
            new Pair("k6", playWhenReady),
            new Pair("k30", Boolean.valueOf(isBuffering)),
            new Pair("k31", Boolean.valueOf(isEnded)),
            new Pair("k32", Integer.valueOf(playbackState)),
            new Pair("k33", Integer.valueOf(bufferingPercent)),
            new Pair("k7", Float.valueOf(playbackSpeed)),
            new Pair("k8", Float.valueOf(volume)),
            new Pair("k9", Boolean.valueOf(muted)),
            new Pair("k10", Boolean.valueOf(looping)),
            new Pair("k34", Boolean.valueOf(isPictureInPictureActive)),
            new Pair("k35", pictureInPictureRestoreFinishedSequence),
            new Pair("k36", pictureInPictureRestoreFinishedReason),
            new Pair("k37", Boolean.valueOf(surfaceAttached)),
            new Pair("k38", videoWidth),
            new Pair("k39", videoHeight),
            new Pair("k40", errorMessage),
            new Pair("k41", errorKindValue),
            new Pair("k42", Boolean.valueOf(mpvFallbackEligible)),
            new Pair("k43", fallbackReason),
            new Pair("k44", fallbackRejectedReason),
            new Pair("k45", fallbackAutoSwitchBlockedReason),
            new Pair("k46", stallRefreshSequence),
            new Pair("k47", stallRefreshReason),
            new Pair("k48", mediaGeneration),
            new Pair("k49", renderedFrameGeneration),
            new Pair("k73", networkBitrateBps)
        });
    }

    /**
     * Folds every field as (fieldHash + result) * 31 in constructor order, matching the fields
     * equals checks. Example: coreId 1 gives 1 * 31 = 31, then playerInstanceId 2 gives (2 + 31) *
     * 31 = 1023, to which backendName's hash is added before the next multiply.
     */
    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.coreId) * 31;
        result = ((Long.hashCode(this.playerInstanceId) + result) * 31 + this.backendName.hashCode()) * 31;
        result = (Long.hashCode(this.backendInstanceId) + result) * 31;
        // Nullable fields contribute 0 when null, so a null mediaUrl and one whose hash happens to
        // be 0 hash alike; equals still tells them apart.
        result = (result + (this.mediaUrl == null ? 0 : this.mediaUrl.hashCode())) * 31;
        result = (Long.hashCode(this.positionMs) + result) * 31;
        result = (Long.hashCode(this.durationMs) + result) * 31;
        result = (((((Long.hashCode(this.bufferedPositionMs) + result) * 31 + Boolean.hashCode(this.isPlaying)) * 31 + Boolean.hashCode(this.playWhenReady)) * 31 + Boolean.hashCode(this.isBuffering)) * 31 + Boolean.hashCode(this.isEnded)) * 31;
        result = (Integer.hashCode(this.playbackState) + result) * 31;
        result = (Integer.hashCode(this.bufferingPercent) + result) * 31;
        // Float.hashCode follows the float's bit pattern, matching Float.compare in equals, so NaN
        // hashes consistently and 0.0 and -0.0 hash differently.
        result = (Float.hashCode(this.playbackSpeed) + result) * 31;
        result = ((((Float.hashCode(this.volume) + result) * 31 + Boolean.hashCode(this.muted)) * 31 + Boolean.hashCode(this.looping)) * 31 + Boolean.hashCode(this.isPictureInPictureActive)) * 31;
        result = (Long.hashCode(this.pictureInPictureRestoreFinishedSequence) + result) * 31;
        result = ((result + (this.pictureInPictureRestoreFinishedReason == null ? 0 : this.pictureInPictureRestoreFinishedReason.hashCode())) * 31 + Boolean.hashCode(this.surfaceAttached)) * 31;
        // Delegates to the size object's own hashCode, consistent with equals comparing it through
        // areEqual.
        result = (this.videoSize.hashCode() + result) * 31;
        result = (result + (this.errorMessage == null ? 0 : this.errorMessage.hashCode())) * 31;
        result = ((this.errorKind.hashCode() + result) * 31 + Boolean.hashCode(this.mpvFallbackEligible)) * 31;
        result = (result + (this.fallbackReason == null ? 0 : this.fallbackReason.hashCode())) * 31;
        result = (result + (this.fallbackRejectedReason == null ? 0 : this.fallbackRejectedReason.hashCode())) * 31;
        result = (result + (this.fallbackAutoSwitchBlockedReason == null ? 0 : this.fallbackAutoSwitchBlockedReason.hashCode())) * 31;
        result = (Long.hashCode(this.stallRefreshSequence) + result) * 31;
        result = (result + (this.stallRefreshReason == null ? 0 : this.stallRefreshReason.hashCode())) * 31;
        result = (Long.hashCode(this.mediaGeneration) + result) * 31;
        result = (Long.hashCode(this.renderedFrameGeneration) + result) * 31;
        // Int arithmetic wraps on overflow, which does no harm here; only agreement with equals
        // matters.
        return Long.hashCode(this.networkBitrateBps) + result;
    }

    /**
     * Prints every field as name=value in constructor order inside NativePlayerState(...); null
     * strings appear as the text null, and videoSize and errorKind use their own toString.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("NativePlayerState(coreId=").append(this.coreId).append(", playerInstanceId=");
        builder.append(this.playerInstanceId);
        builder.append(", backendName=");
        builder.append(this.backendName);
        builder.append(", backendInstanceId=").append(this.backendInstanceId).append(", mediaUrl=");
        builder.append(this.mediaUrl);
        builder.append(", positionMs=");
        builder.append(this.positionMs);
        builder.append(", durationMs=").append(this.durationMs).append(", bufferedPositionMs=");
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
        builder.append(", isPictureInPictureActive=");
        builder.append(this.isPictureInPictureActive);
        builder.append(", pictureInPictureRestoreFinishedSequence=").append(this.pictureInPictureRestoreFinishedSequence).append(
                ", pictureInPictureRestoreFinishedReason=");
        builder.append(this.pictureInPictureRestoreFinishedReason);
        builder.append(", surfaceAttached=");
        builder.append(this.surfaceAttached);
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
        builder.append(", renderedFrameGeneration=").append(this.renderedFrameGeneration).append(", networkBitrateBps=");
        return builder.append(this.networkBitrateBps).append(")").toString();
    }

    /**
     * Compares fields one by one in constructor order and returns false at the first mismatch;
     * primitives use ==, while strings and videoSize go through Intrinsics.areEqual, which treats
     * two nulls as equal.
     */
    @Override
    public final boolean equals(Object obj) {
        // The same reference skips all field checks.
        if (this == obj) {
            return true;
        }
        // Also rejects null; the class is final, so no subclass can make equality one-sided.
        if (!(obj instanceof NativePlayerState)) {
            return false;
        }
        NativePlayerState nativePlayerState = (NativePlayerState) obj;
        if (this.coreId != nativePlayerState.coreId) {
            return false;
        }
        if (this.playerInstanceId != nativePlayerState.playerInstanceId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.backendName, nativePlayerState.backendName)) {
            return false;
        }
        if (this.backendInstanceId != nativePlayerState.backendInstanceId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.mediaUrl, nativePlayerState.mediaUrl)) {
            return false;
        }
        if (this.positionMs != nativePlayerState.positionMs) {
            return false;
        }
        if (this.durationMs != nativePlayerState.durationMs) {
            return false;
        }
        if (this.bufferedPositionMs != nativePlayerState.bufferedPositionMs) {
            return false;
        }
        if (this.isPlaying != nativePlayerState.isPlaying) {
            return false;
        }
        if (this.playWhenReady != nativePlayerState.playWhenReady) {
            return false;
        }
        if (this.isBuffering != nativePlayerState.isBuffering) {
            return false;
        }
        if (this.isEnded != nativePlayerState.isEnded) {
            return false;
        }
        if (this.playbackState != nativePlayerState.playbackState) {
            return false;
        }
        if (this.bufferingPercent != nativePlayerState.bufferingPercent) {
            return false;
        }
        // Float.compare rather than ==, so NaN equals NaN and 0.0 differs from -0.0, in step with
        // Float.hashCode.
        if (Float.compare(this.playbackSpeed, nativePlayerState.playbackSpeed) != 0) {
            return false;
        }
        if (Float.compare(this.volume, nativePlayerState.volume) != 0) {
            return false;
        }
        if (this.muted != nativePlayerState.muted) {
            return false;
        }
        if (this.looping != nativePlayerState.looping) {
            return false;
        }
        if (this.isPictureInPictureActive != nativePlayerState.isPictureInPictureActive) {
            return false;
        }
        if (this.pictureInPictureRestoreFinishedSequence != nativePlayerState.pictureInPictureRestoreFinishedSequence) {
            return false;
        }
        if (!Intrinsics.areEqual(this.pictureInPictureRestoreFinishedReason, nativePlayerState.pictureInPictureRestoreFinishedReason)) {
            return false;
        }
        if (this.surfaceAttached != nativePlayerState.surfaceAttached) {
            return false;
        }
        // Equality of the size is left to its own equals.
        if (!Intrinsics.areEqual(this.videoSize, nativePlayerState.videoSize)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.errorMessage, nativePlayerState.errorMessage)) {
            return false;
        }
        // Compared by reference, not through its equals, so only the same error kind object counts
        // as a match.
        if (this.errorKind != nativePlayerState.errorKind) {
            return false;
        }
        if (this.mpvFallbackEligible != nativePlayerState.mpvFallbackEligible) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fallbackReason, nativePlayerState.fallbackReason)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fallbackRejectedReason, nativePlayerState.fallbackRejectedReason)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fallbackAutoSwitchBlockedReason, nativePlayerState.fallbackAutoSwitchBlockedReason)) {
            return false;
        }
        if (this.stallRefreshSequence != nativePlayerState.stallRefreshSequence) {
            return false;
        }
        if (!Intrinsics.areEqual(this.stallRefreshReason, nativePlayerState.stallRefreshReason)) {
            return false;
        }
        if (this.mediaGeneration != nativePlayerState.mediaGeneration) {
            return false;
        }
        if (this.renderedFrameGeneration != nativePlayerState.renderedFrameGeneration) {
            return false;
        }
        // Reaching this check means every earlier field matched.
        return this.networkBitrateBps == nativePlayerState.networkBitrateBps;
    }
}
