/*
 * Checks how SnapshotMapper.toBackendSnapshot turns a URL, an mpv snapshot and a backend error
 * into a backend snapshot. It covers the playback state, the buffering, playing and ended flags,
 * and which error message and kind win. The two helpers fix every other argument, so each case
 * varies only the loaded, paused-for-cache, EOF and error inputs.
 */
package mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sytedor.tbg.wjapp.player.NativeMpvSnapshot;
import com.sytedor.tbg.wjapp.player.NativePlayerBackendSnapshot;
import com.sytedor.tbg.wjapp.player.NativePlayerErrorKind;
import org.junit.Test;

public class SnapshotMapperTest {
    /**
     * Builds an mpv snapshot whose other fields never change, so any change in the result comes
     * from these four inputs.
     */
    private static NativeMpvSnapshot mpv(boolean fileLoaded, boolean pausedForCache, boolean eof, String error) {
        return new NativeMpvSnapshot(5000L, 60000L, 9000L, 640, 360, false, fileLoaded, pausedForCache, false, eof,
                40, true, error, 0L);
    }

    private static NativePlayerBackendSnapshot map(String url, NativeMpvSnapshot mpv, String backendError) {
        // Passes 3L so that the ready case can check that this value reaches stallRefreshSequence
        // unchanged.
        return SnapshotMapper.toBackendSnapshot(url, true, mpv, 1.0f, 1.0f, false, false, backendError, 3L, "stall");
    }

    @Test
    public void mpvStateMapsOntoIdleBufferingReadyEnded() {
        // Following the test's name, states count 1 idle, 2 buffering, 3 ready and 4 ended. A null
        // URL gives idle even though mpv reports a loaded file.
        assertEquals(1, map(null, mpv(true, false, false, null), null).playbackState);
        NativePlayerBackendSnapshot loading = map("u", mpv(false, false, false, null), null);
        assertEquals(2, loading.playbackState);
        assertTrue(loading.isBuffering);
        assertFalse(loading.isPlaying);
        // A loaded file that mpv paused for cache counts as buffering, just like a file that is
        // still loading.
        assertEquals(2, map("u", mpv(true, true, false, null), null).playbackState);
        NativePlayerBackendSnapshot ready = map("u", mpv(true, false, false, null), null);
        assertEquals(3, ready.playbackState);
        assertTrue(ready.isPlaying);
        assertEquals(3L, ready.stallRefreshSequence);
        NativePlayerBackendSnapshot ended = map("u", mpv(true, false, true, null), null);
        assertEquals(4, ended.playbackState);
        assertTrue(ended.isEnded);
        assertFalse(ended.isPlaying);
    }

    @Test
    public void anErrorFromMpvOrTheBackendMakesItIdle() {
        // Without the error this input would map to buffering, as in the first test. The error
        // turns it idle and clears isBuffering.
        NativePlayerBackendSnapshot mpvError = map("u", mpv(false, false, false, "loading failed"), null);
        assertEquals(1, mpvError.playbackState);
        assertFalse(mpvError.isBuffering);
        assertEquals("loading failed", mpvError.errorMessage);
        assertEquals(NativePlayerErrorKind.UNKNOWN, mpvError.errorKind);
        // When both mpv and the backend report an error, the backend's message wins.
        assertEquals("backend", map("u", mpv(true, false, false, "mpv"), "backend").errorMessage);
        assertEquals(NativePlayerErrorKind.NONE, map("u", mpv(true, false, false, null), null).errorKind);
    }
}
