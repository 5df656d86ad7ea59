package app.fetch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;
import androidx.media3.datasource.DataSpec;
import app.foreground.DispatchTask2;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The racing data source once it reads: a node that stalls is handed over to another node at the
 * read offset, and a read cut mid-body is retried from where it stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NodeHandoverTest {
    /**
     * Deterministic 200000 bytes, so a splice at a wrong offset fails assertArrayEquals.
     */
    private static final byte[] BODY = TestServer.bytes(200_000);
    /** What the other node serves after the entity changed. */
    private static final byte[] CHANGED = BODY.clone();

    static {
        // XOR with the nonzero 0x5a changes every byte, so CHANGED differs from BODY at each
        // position and no accepted byte of it could pass for BODY.
        for (int i = 0; i < CHANGED.length; i++) CHANGED[i] ^= 0x5a;
    }

    /**
     * Both entries point at the same TestServer, so either node reaches the one answer function;
     * rescue, maxRacers and probeBytes vary per test.
     */
    private static RequestRacer racer(boolean rescue, int maxRacers, int probeBytes) {
        return new RequestRacer(new DiscoveryOwner(new ArrayList<>(Arrays.asList("127.0.0.1", "127.0.0.1")),
                6, rescue, maxRacers, probeBytes), 5000, null);
    }

    /**
     * The first open-ended read sends 100000 bytes, then stalls for 4 s; a handover probe (a bounded
     * range past 0) finds the entity unchanged or changed.
     */
    private static MockResponse stallingFirstRead(RecordedRequest r, AtomicInteger openEnded, boolean changed) {
        String range = r.getHeader("Range");
        // Only the first open-ended request stalls, counted through openEnded; the continuation
        // after a handover is also open-ended and must be served at full speed.
        if (range != null && range.endsWith("-") && openEnded.incrementAndGet() == 1) {
            // throttleBody sends 100000 bytes and then pauses 4 s before the rest. With the
            // 1000-byte opening probe before it, the stall comes at offset 101000.
            return TestServer.ranged(BODY, r, "\"e1\"").throttleBody(100_000, 4, TimeUnit.SECONDS);
        }
        // A handover probe is bounded ("a-b") and does not start at 0, which excludes the opening
        // "bytes=0-999" probe and every open-ended read.
        boolean handoverProbe = range != null && !range.startsWith("bytes=0-") && !range.endsWith("-");
        // With changed set, the probe gets ETag "e2". Its If-Range of "e1" then no longer matches,
        // so TestServer.ranged answers 200 with the whole CHANGED body instead of the range.
        return changed && handoverProbe ? TestServer.ranged(CHANGED, r, "\"e2\"") : TestServer.ranged(BODY, r, "\"e1\"");
    }

    /**
     * Applies the same test as stallingFirstRead and returns the first match in arrival order, or
     * null when no handover probe was sent.
     */
    private static RecordedRequest handoverProbe(TestServer server) {
        for (RecordedRequest r : server.requests) {
            String range = r.getHeader("Range");
            if (range != null && !range.startsWith("bytes=0-") && !range.endsWith("-")) return r;
        }
        return null;
    }

    @Test
    public void stalledNodeIsHandedOverAtTheReadOffsetWithIfRange() throws Exception {
        AtomicInteger openEnded = new AtomicInteger();
        try (TestServer server = new TestServer((r, n) -> stallingFirstRead(r, openEnded, false))) {
            // Rescue on, two racers a request, 1000-byte probes.
            RequestRacer racer = racer(true, 2, 1000);
            CacheDataSource source = new CacheDataSource(racer, new HashMap<>(), "ua", 1);
            source.open(new DataSpec(Uri.parse(server.url("/seg.ts"))));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            long started = System.nanoTime();
            TestServer.readAll(source::read, out);
            long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
            assertArrayEquals(BODY, out.toByteArray());
            // Under 3800 ms means the source did not sit out the 4 s throttle pause.
            assertTrue("read waited out the stall: " + tookMs + " ms", tookMs < 3800);
            // 1000 probe bytes and the 100000 sent before the stall were read
            RecordedRequest probe = handoverProbe(server);
            // The offset is 1000 probe bytes plus 100000 streamed bytes, and the length is the
            // 1000-byte probe budget: 101000 to 101999 inclusive.
            assertEquals("bytes=101000-101999", probe.getHeader("Range"));
            // The stalled node's ETag travels as If-Range, so a node holding another entity
            // answers with a full 200 rather than a range that would be spliced in.
            assertEquals("\"e1\"", probe.getHeader("If-Range"));
            // After the 1000 probe bytes the other node continues open-ended from 102000.
            assertEquals("bytes=102000-", server.requests.get(server.requests.size() - 1).getHeader("Range"));
            source.close();
            // Zero permits after close shows that the stalled attempt, the probe and the
            // continuation each released theirs.
            assertEquals(0, racer.limiter.permits());
        }
    }

    @Test
    public void changedEntityOnTheOtherNodeRefusesTheHandover() throws Exception {
        AtomicInteger openEnded = new AtomicInteger();
        try (TestServer server = new TestServer((r, n) -> stallingFirstRead(r, openEnded, true))) {
            RequestRacer racer = racer(true, 2, 1000);
            CacheDataSource source = new CacheDataSource(racer, new HashMap<>(), "ua", 1);
            source.open(new DataSpec(Uri.parse(server.url("/seg.ts"))));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TestServer.readAll(source::read, out);
            // the stalled node is read to its end: one handover probe, no read from the other node
            assertArrayEquals(BODY, out.toByteArray());
            assertEquals("bytes=101000-101999", handoverProbe(server).getHeader("Range"));
            // Still one open-ended request: after the refused probe no continuation went to the
            // other node, and the stalled read supplied the rest after its pause.
            assertEquals(1, openEnded.get());
            source.close();
            assertEquals(0, racer.limiter.permits());
        }
    }

    @Test
    public void handoverIsTriedAtMostTwiceAndFiveSecondsApart() throws Exception {
        RequestRacer racer = racer(true, 2, 1000);
        CancelScope scope = new CancelScope();
        // A known length of 100000, matched by the FetchContinuation below.
        DataSpec spec = new DataSpec(Uri.parse("http://127.0.0.1:9/seg.ts")).subrange(0, 100_000);
        // false marks a race attempt; the rescue fetcher in RequestRacerTest passes true there.
        ResourceFetcher fetcher = new ResourceFetcher(1, racer.nodes.get(0), spec, Collections.emptyMap(), "ua",
                racer.limiter, false, 0, scope);
        FetchContinuation current = new FetchContinuation(fetcher, new byte[0], 100_000, false, false, null,
                Collections.emptyMap());
        PlaybackSession session = new PlaybackSession(racer, spec, new HashMap<>(), "ua", scope, current);
        DispatchTask2 check = new DispatchTask2(19, session);
        long now = System.nanoTime();
        // Measuring on with a window opened 3 s ago makes the session look stalled to the check.
        session.measuring = true;
        session.windowStart = now - TimeUnit.SECONDS.toNanos(3);

        // The last attempt was 4 s ago, inside the 5 s spacing, so run() must not start one.
        session.lastCheck = now - TimeUnit.SECONDS.toNanos(4);
        check.run();
        assertEquals("a stalled read within 5 s of the last attempt", 0, session.counter);

        // At 6 s the spacing has passed: counter goes to 1 and the racer starts an attempt.
        session.lastCheck = now - TimeUnit.SECONDS.toNanos(6);
        check.run();
        assertEquals(1, session.counter);
        long end = System.currentTimeMillis() + 5000;
        while (racer.started.get() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertFalse(racer.started.get());

        // With two attempts already counted, even a 60 s gap starts nothing: the cap, not the
        // spacing, refuses it.
        session.counter = 2;
        session.lastCheck = now - TimeUnit.SECONDS.toNanos(60);
        check.run();
        assertEquals(2, session.counter);
        assertFalse(racer.started.get());
        session.close();
    }

    @Test
    public void readCutMidBodyIsRetriedTwiceFromTheCurrentPosition() throws Exception {
        byte[] body = TestServer.bytes(30_000);
        try (TestServer server = new TestServer((r, n) -> {
            MockResponse m = TestServer.ranged(body, r, "\"e1\"");
            // Arrivals 1 and 2 are cut mid-body. MockWebServer's DISCONNECT_DURING_RESPONSE_BODY
            // writes half the body before disconnecting.
            return n <= 2 ? m.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : m;
        })) {
            // one racer a request, no rescue reserve: a retry goes to the other node
            RequestRacer racer = racer(false, 1, 0);
            // probeBytes 0 means no opening probe, so the first request is a plain GET.
            CacheDataSource source = new CacheDataSource(racer, new HashMap<>(), "ua", 1);
            DataSpec spec = new DataSpec(Uri.parse(server.url("/seg.ts")));
            source.open(spec);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TestServer.readAll(source::read, out);
            assertArrayEquals(body, out.toByteArray());
            assertNull(server.requests.get(0).getHeader("Range"));
            // The first cut delivers half of 30000, so the retry asks from 15000.
            assertEquals("bytes=15000-", server.requests.get(1).getHeader("Range"));
            // The second response carried 15000 bytes and was cut after 7500, so the next retry
            // starts at 15000 + 7500 = 22500.
            assertEquals("bytes=22500-", server.requests.get(2).getHeader("Range"));
            source.close();

            // a third cut in one open is thrown
            server.answer = (r, n) -> TestServer.ranged(body, r, "\"e1\"")
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
            source.open(spec);
            out.reset();
            try {
                TestServer.readAll(source::read, out);
                fail();
            } catch (IOException expected) {
                // The bytes received are 15000 + 7500 + 3750 = 26250, and the third cut is thrown
                // with them kept in out.
                assertEquals(26_250, out.size());
                assertArrayEquals(Arrays.copyOf(body, 26_250), out.toByteArray());
            }
            source.close();
            // Three requests per open: the first read plus two retries, each time.
            assertEquals(6, server.requests.size());
            assertEquals(0, racer.limiter.permits());
        }
    }
}
