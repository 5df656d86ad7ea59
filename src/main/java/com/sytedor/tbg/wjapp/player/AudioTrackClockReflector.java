/*
 * Resolves reflective handles into Media3 audio internals along one chain: the position tracker
 * field of AudioTrackAudioOutput, the timestamp poller field of that tracker, and int and long
 * fields of both. The constructor checks each field's type, staticness and mutability, so an
 * unexpected library layout fails once at construction with NoSuchFieldException or
 * IllegalStateException instead of later during playback. getPositionTracker reads the first
 * handle for a given output.
 */
package com.sytedor.tbg.wjapp.player;

import androidx.media3.exoplayer.audio.AudioTrackAudioOutput;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reflection handles for ExoPlayer clock compatibility.
 */
public final class AudioTrackClockReflector {
    public final Field positionTrackerField;
    public final Field timestampPollerField;
    public final Field pollerStateField;
    public final Field sampleIntervalField;
    public final Field lastPositionField;
    public final Field lastSystemTimeField;

    /**
     * @throws NoSuchFieldException if one of the expected ExoPlayer fields is missing.
     */
    public AudioTrackClockReflector() throws NoSuchFieldException {
        // Each lookup uses the type of the previous field, so this order is required: the
        // tracker's class is only known after this field is found. Flags 12 has bit 4 set, so any
        // field type is accepted here.
        Field primaryPositionTrackerField = findFieldWithFlags(
                AudioTrackAudioOutput.class,
                "audioTrackPositionTracker",
                12
        );
        this.positionTrackerField = primaryPositionTrackerField;
        Class<?> positionTrackerType = primaryPositionTrackerField.getType();
        String pos = positionTrackerType.getName();
        // Comparing by class name rejects a field that exists but holds another type, before that
        // type's members are searched.
        if (!pos.equals("androidx.media3.exoplayer.audio.AudioTrackPositionTracker")) {
            throw new IllegalStateException("Check failed.");
        }
        Field primaryTimestampPollerField = findFieldWithFlags(
                positionTrackerType,
                "audioTimestampPoller",
                12
        );
        this.timestampPollerField = primaryTimestampPollerField;
        Class<?> timestampPollerType = primaryTimestampPollerField.getType();
        String poll = timestampPollerType.getName();
        if (!poll.equals("androidx.media3.exoplayer.audio.AudioTimestampPoller")) {
            throw new IllegalStateException("Check failed.");
        }
        // Flags 8 leaves bit 4 clear, so the state field must be a non-static int; it may still be
        // final.
        this.pollerStateField = findFieldWithFlags(
                timestampPollerType,
                "state",
                8
        );
        // The three long fields below pass requireMutable true, so each must be a non-static,
        // non-final primitive long.
        Class<Long> longType = Long.TYPE;
        this.sampleIntervalField = findInstanceField(
                timestampPollerType,
                "sampleIntervalUs",
                longType,
                true
        );
        this.lastPositionField = findInstanceField(
                positionTrackerType,
                "lastPositionUs",
                longType,
                true
        );
        this.lastSystemTimeField = findInstanceField(
                positionTrackerType,
                "lastSystemTimeUs",
                longType,
                true
        );
    }

    // Bit 4 of flags skips the int type check; the field may stay final.
    public static Field findFieldWithFlags(Class<?> cls, String fieldName, int flags) throws NoSuchFieldException {
        // Only bit 4 of flags is read: flags 12 accepts any type and flags 8 demands int.
        // requireMutable is false on this path, so final fields pass.
        return findInstanceField(cls, fieldName, (flags & 4) != 0 ? null : Integer.TYPE, false);
    }

    public static Field findInstanceField(Class<?> cls, String fieldName, Class<?> fieldType, boolean requireMutable) throws NoSuchFieldException {
        Field declaredField = cls.getDeclaredField(fieldName);
        // Modifier bit 8 is STATIC; only instance fields are accepted, since each handle is read
        // from an object.
        if (!((declaredField.getModifiers() & 8) == 0)) {
            throw new IllegalStateException("Check failed.");
        }
        // A null fieldType skips this check; otherwise the declared type must match exactly, so
        // Long.TYPE rejects a boxed Long.
        if (!(fieldType == null || declaredField.getType() == fieldType)) {
            throw new IllegalStateException("Check failed.");
        }
        // Modifier bit 16 is FINAL; when requireMutable is true a final field falls through to the
        // exception below. setAccessible lets the handle be used on fields that are not public.
        if (!requireMutable || (declaredField.getModifiers() & 16) == 0) {
            declaredField.setAccessible(true);
            return declaredField;
        }
        throw new IllegalStateException("Check failed.");
    }

    public final Object getPositionTracker(AudioTrackAudioOutput audioTrackAudioOutput) throws IllegalAccessException {
        // Throws IllegalStateException instead of returning null, so callers can use the tracker
        // without a null check.
        Object obj = this.positionTrackerField.get(audioTrackAudioOutput);
        if (obj != null) {
            return obj;
        }
        throw new IllegalStateException("Required value was null.");
    }
}
