package com.sytedor.tbg.wjapp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;

/** The state map sent on "x0.e0" and as the reply of m0..m9 and m12, and the dispatch key. */
public class NativePlayerStateTest {
    private static NativePlayerState state(boolean muted, boolean looping) {
        return new NativePlayerState(7L, 8L, "exoplayer", 9L, null, 12_900L, 60_000L, 15_050L,
                true, false, true, false, 3, 42, 1.5f, 0.25f, muted, looping, true, 4L, "restored",
                true, new NativeVideoSize(1280, 720), "boom", NativePlayerErrorKind.SOURCE_OR_NETWORK,
                true, "fallback", "rejected", "blocked", 5L, "stalled", 11L, 10L, 2_000_000L);
    }

    private static NativePlayerStateDispatchKey key(long positionBucket, float speed, boolean muted) {
        return new NativePlayerStateDispatchKey(7L, 8L, "mpv", 9L, "http://127.0.0.1/a.m3u8",
                positionBucket, 60_000L, 15L, true, true, false, false, 3, 100, speed, 1f, muted,
                false, false, 0L, null, true, 640, 360, null, NativePlayerErrorKind.NONE, false, null,
                null, null, 0L, null, 1L, 1L, 0L);
    }

    @Test
    public void eachFieldGoesUnderItsKey() {
        Map<?, ?> map = state(true, false).toMap();
        assertEquals(35, map.size());
        assertEquals(7L, map.get("k23"));
        assertEquals(8L, map.get("k24"));
        assertEquals("exoplayer", map.get("k25"));
        assertEquals(9L, map.get("k26"));
        assertTrue(map.containsKey("k27"));
        assertNull(map.get("k27"));
        assertEquals(12_900L, map.get("k12"));
        assertEquals(60_000L, map.get("k28"));
        assertEquals(15_050L, map.get("k29"));
        assertEquals(true, map.get("k18"));
        assertEquals(false, map.get("k6"));
        assertEquals(true, map.get("k30"));
        assertEquals(false, map.get("k31"));
        assertEquals(3, map.get("k32"));
        assertEquals(42, map.get("k33"));
        assertEquals(1.5f, map.get("k7"));
        assertEquals(0.25f, map.get("k8"));
        // muted is k9 and looping k10, the keys the open request reads them from
        assertEquals(true, map.get("k9"));
        assertEquals(false, map.get("k10"));
        assertEquals(true, map.get("k34"));
        assertEquals(4L, map.get("k35"));
        assertEquals("restored", map.get("k36"));
        assertEquals(true, map.get("k37"));
        assertEquals(1280, map.get("k38"));
        assertEquals(720, map.get("k39"));
        assertEquals("boom", map.get("k40"));
        assertEquals("source_or_network", map.get("k41"));
        assertEquals(true, map.get("k42"));
        assertEquals("fallback", map.get("k43"));
        assertEquals("rejected", map.get("k44"));
        assertEquals("blocked", map.get("k45"));
        assertEquals(5L, map.get("k46"));
        assertEquals("stalled", map.get("k47"));
        assertEquals(11L, map.get("k48"));
        assertEquals(10L, map.get("k49"));
        assertEquals(2_000_000L, map.get("k73"));
    }

    @Test
    public void dispatchKeysMatchOnlyWhenEveryFieldMatches() {
        // PlayerCore publishes a non-forced snapshot only when its key differs from the last one.
        assertEquals(key(12L, 1f, false), key(12L, 1f, false));
        assertEquals(key(12L, 1f, false).hashCode(), key(12L, 1f, false).hashCode());
        assertEquals(key(12L, Float.NaN, false), key(12L, Float.NaN, false));
        assertNotEquals(key(12L, 1f, false), key(13L, 1f, false));
        assertNotEquals(key(12L, 1f, false), key(12L, 1.25f, false));
        assertNotEquals(key(12L, 1f, false), key(12L, 1f, true));
    }
}
