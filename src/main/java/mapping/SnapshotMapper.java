package mapping;

import com.sytedor.tbg.wjapp.player.NativeMpvSnapshot;
import com.sytedor.tbg.wjapp.player.NativePlayerBackendSnapshot;
import com.sytedor.tbg.wjapp.player.NativePlayerErrorKind;
import com.sytedor.tbg.wjapp.player.NativeVideoSize;

/**
 * Maps what mpv reports (NativeMpvSnapshot) and the backend's own settings onto the backend
 * snapshot that the player core publishes, with the ExoPlayer state numbers: 1 idle, 2 buffering,
 * 3 ready, 4 ended.
 */
public final class SnapshotMapper {
    private SnapshotMapper() {
    }

    /**
     * Without media the state is idle; an error (the backend's, else mpv's) also makes it idle. The
     * end of the file is "ended". Until the file is loaded, and while mpv seeks or waits for its
     * cache, it is "buffering"; otherwise "ready". It plays when play was asked for and it is ready.
     * The generations are left 0 for the backend to set.
     */
    public static NativePlayerBackendSnapshot toBackendSnapshot(String url, boolean playing, NativeMpvSnapshot mpv,
            float speed, float volume, boolean muted, boolean looping, String error, long stallSequence,
            String stallReason) {
        String errorMessage = error != null ? error : mpv.playbackErrorMessage;
        boolean active = url != null && errorMessage == null;
        boolean ended = active && mpv.eofReached;
        boolean buffering = active && !ended && (!mpv.fileLoaded || mpv.seeking || mpv.pausedForCache);
        int state;
        if (!active) {
            state = 1;
        } else if (ended) {
            state = 4;
        } else if (buffering) {
            state = 2;
        } else {
            state = 3;
        }
        boolean isPlaying = state == 3 && playing;
        return new NativePlayerBackendSnapshot(url, mpv.positionMs, mpv.durationMs, mpv.bufferedPositionMs, isPlaying,
                playing, buffering, ended, state, mpv.cacheBufferingPercent, speed, volume, muted, looping,
                new NativeVideoSize(mpv.videoWidth, mpv.videoHeight), errorMessage,
                errorMessage == null ? NativePlayerErrorKind.NONE : NativePlayerErrorKind.UNKNOWN, false, null, null,
                null, stallSequence, stallReason, 0L, 0L, mpv.networkBitrateBps);
    }
}
