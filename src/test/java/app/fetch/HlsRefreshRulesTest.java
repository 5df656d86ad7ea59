/*
 * Drives HlsRefreshingDataSource against a local TestServer that answers each path from the
 * scripted queues in routes. Each source's resolver points only at /resolve, whose answers name
 * the fresh URLs, so the number of requests to /resolve counts the refreshes. The tests pin down
 * which failures lead to a refresh, how a failed playlist item is mapped into the fresh playlist,
 * the cap on refreshes per open, the blocking of a playlist whose remapped segment fails again,
 * and how SegmentPrefetcher downloads serve later opens. Each test gets a new server through start
 * and stop, and builds its sources with a fresh parser and map.
 */
package app.fetch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * When the HLS source refreshes a failing URL through the resolver URLs, what it opens instead, and
 * when it gives up; the segment prefetch that it feeds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HlsRefreshRulesTest {
    /**
     * LIVE starts at sequence 100, with one key ahead of three 4-second segments; its relative
     * URIs resolve against the server root.
     */
    private static final String LIVE = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:100\n#EXT-X-KEY:METHOD=AES-128,URI=\"k1.bin\"\n"
            + "#EXTINF:4,\ns100.ts\n#EXTINF:4,\ns101.ts\n#EXTINF:4,\ns102.ts\n";

    /** Responses by path; the last one of a path repeats. Unknown paths get 404. */
    private final Map<String, List<MockResponse>> routes = new ConcurrentHashMap<>();
    private TestServer server;

    @Before
    public void start() throws Exception {
        // A queue longer than one gives up its head; the last response stays for every later
        // request. The queue is locked because prefetch requests can arrive at the same time as
        // the test's own.
        server = new TestServer((r, n) -> {
            List<MockResponse> queue = routes.get(r.getPath());
            if (queue == null) return new MockResponse().setResponseCode(404);
            synchronized (queue) {
                return queue.size() > 1 ? queue.remove(0) : queue.get(0);
            }
        });
    }

    @After
    public void stop() {
        server.close();
    }

    private void route(String path, MockResponse... responses) {
        // Replaces any earlier queue for the path, which the tests use to change a path's answer
        // between steps.
        routes.put(path, new ArrayList<>(Arrays.asList(responses)));
    }

    private static MockResponse ok(String body) {
        return new MockResponse().setBody(body);
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    /** The resolver answers with these paths' URLs, one a call, the last one repeating. */
    private void resolverAnswers(String... paths) {
        MockResponse[] answers = new MockResponse[paths.length];
        // Each answer body is a full server URL followed by a newline.
        for (int i = 0; i < paths.length; i++) answers[i] = ok(server.url(paths[i]) + "\n");
        route("/resolve", answers);
    }

    /** A segment of ten TS packets whose payload bytes are seed. */
    private static byte[] ts(int seed) {
        // 1880 bytes are ten 188-byte TS packets, and each packet starts with the 0x47 sync byte.
        byte[] body = new byte[1880];
        Arrays.fill(body, (byte) seed);
        for (int i = 0; i < body.length; i += 188) body[i] = 0x47;
        return body;
    }

    private static MockResponse segment(int seed) {
        return new MockResponse().setBody(new Buffer().write(ts(seed)));
    }

    private HlsRefreshingDataSource source(String path, RequestRacer racer, SegmentPrefetcher prefetcher) {
        StreamSourceResolver resolver = new StreamSourceResolver(Collections.singletonList(server.url("/resolve")),
                Collections.emptyMap(), false, null, Collections.emptyMap());
        // Each source gets its own map and parser, so what one source learned from a playlist is
        // never seen by another; racer and prefetcher are null unless a test passes them.
        return new HlsRefreshingDataSource(Uri.parse(server.url(path)), resolver, racer, prefetcher, new HashMap(),
                new HlsPlaylistParser(), "ua", false, DiagnosticsLogger.shared, SegmentBufferMonitor.DEFAULT);
    }

    private HlsRefreshingDataSource source(String path) {
        return source(path, null, null);
    }

    /** Opens path, reads it to the end and closes; returns the bytes and where they came from. */
    private byte[] load(HlsRefreshingDataSource source, String path, StringBuilder from) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        source.open(new DataSpec(Uri.parse(server.url(path))));
        try {
            TestServer.readAll(source::read, out);
            // getUri gives the URL actually read, so after a refresh from records the fresh path;
            // it is read before close.
            if (from != null) from.append(Uri.parse(source.getUri().toString()).getPath());
        } finally {
            source.close();
        }
        return out.toByteArray();
    }

    /**
     * Gives the HTTP status of an InvalidResponseCodeException, -1 for any other IOException, and
     * fails the test when the load succeeds.
     */
    private int failsWith(HlsRefreshingDataSource source, String path) {
        try {
            load(source, path, null);
        } catch (InvalidResponseCodeException e) {
            return e.responseCode;
        } catch (IOException e) {
            return -1;
        }
        fail(path + " did not fail");
        return 0;
    }

    private int resolverCalls() {
        return server.to("/resolve").size();
    }

    @Test
    public void listedStatusesAreRefreshedAndA400OrATransportErrorOnlyWhereTheRulesSay() throws Exception {
        resolverAnswers("/fresh");
        route("/fresh", ok("fresh"));
        StringBuilder from = new StringBuilder();

        route("/live.m3u8", status(403));
        // A 403 on the stream's own URL is refreshed, and the body comes from /fresh.
        assertEquals("fresh", new String(load(source("/live.m3u8"), "/live.m3u8", from)));
        assertEquals("/fresh", from.toString());
        route("/live.m3u8", status(503));
        load(source("/live.m3u8"), "/live.m3u8", null);
        route("/live.m3u8", status(400));
        load(source("/live.m3u8"), "/live.m3u8", null);
        // The 403, the 503 and even the 400 on /live.m3u8 each cost one resolver call.
        assertEquals(3, resolverCalls());

        route("/video.mp4", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        // A dropped connection on the stream's URL is refreshed as well, which makes the fourth
        // call.
        load(source("/video.mp4"), "/video.mp4", null);
        assertEquals(4, resolverCalls());
        route("/video.mp4", status(400));
        assertEquals(400, failsWith(source("/video.mp4"), "/video.mp4"));
        // Unlike on /live.m3u8, a 400 on /video.mp4 reaches the caller and the resolver is not
        // asked.
        assertEquals(4, resolverCalls());

        // an item of the stream's playlist: a 400 is refreshed, a transport error is not; a URL
        // that is neither the stream's nor one of its items never is
        route("/live.m3u8", ok(LIVE));
        route("/s100.ts", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        route("/s101.ts", status(400));
        HlsRefreshingDataSource live = source("/live.m3u8");
        // Loading the playlist first is what makes s100 and s101 known items of this stream.
        load(live, "/live.m3u8", null);
        // The dropped connection on the item surfaces as a plain IOException with no refresh.
        assertEquals(-1, failsWith(live, "/s100.ts"));
        // /elsewhere.ts is unrouted, so the server's 404 passes through untouched.
        assertEquals(404, failsWith(live, "/elsewhere.ts"));
        assertEquals(4, resolverCalls());
        // refreshed, but "/fresh" is no playlist to find it in
        assertEquals(-1, failsWith(live, "/s101.ts"));
        // The 400 on s101 led to the fifth call; /fresh is opened, but s101 cannot be found in it.
        assertEquals(5, resolverCalls());
    }

    @Test
    public void failedItemIsRemappedIntoTheFreshPlaylistBySequenceThenPositionAndKeysByGroup() throws Exception {
        route("/live.m3u8", ok(LIVE));
        route("/s101.ts", status(404));
        route("/k1.bin", status(403));
        // the first fresh playlist starts at 101, the second at 500
        route("/a.m3u8", ok("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:101\n#EXTINF:4,\nt101.ts\n#EXTINF:4,\nt102.ts\n"));
        route("/b.m3u8", ok("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:500\n#EXTINF:4,\nu500.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"kb.bin\"\n#EXTINF:4,\nu501.ts\n"));
        route("/t101.ts", segment(1));
        route("/u501.ts", segment(2));
        route("/kb.bin", ok("key-b"));
        // The first refresh gets /a.m3u8; the second and any later ones get /b.m3u8.
        resolverAnswers("/a.m3u8", "/b.m3u8");
        HlsRefreshingDataSource source = source("/live.m3u8");
        load(source, "/live.m3u8", null);

        StringBuilder from = new StringBuilder();
        assertArrayEquals(ts(1), load(source, "/s101.ts", from));
        // s101 has sequence 101, which /a.m3u8 lists first as t101.ts.
        assertEquals("/t101.ts", from.toString());
        // no sequence 101 any more: the segment at the same position
        from.setLength(0);
        assertArrayEquals(ts(2), load(source, "/s101.ts", from));
        // s101 is LIVE's second segment, and u501.ts is the second segment of /b.m3u8.
        assertEquals("/u501.ts", from.toString());
        // a key is matched by kind and group
        assertEquals("key-b", new String(load(source, "/k1.bin", null)));
    }

    @Test
    public void atMostTwoRefreshesAnOpenAndASegmentThatFailsAgainBlocksItsPlaylist() throws Exception {
        // the original playlist fails, and each fresh one is cut in the middle of its body
        MockResponse cut = ok(LIVE).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        route("/live.m3u8", status(503));
        route("/a.m3u8", cut);
        route("/b.m3u8", cut);
        resolverAnswers("/a.m3u8", "/b.m3u8", "/c.m3u8");
        // The failed first fresh playlist leads to one more refresh, and after the second failure
        // the open gives up with an IOException.
        assertEquals(-1, failsWith(source("/live.m3u8"), "/live.m3u8"));
        assertEquals(2, resolverCalls());
        // /b.m3u8 was asked for once and /c.m3u8 never, so the cap is two refreshes.
        assertEquals(1, server.to("/b.m3u8").size());

        // s100 fails, its counterpart in the fresh playlist fails too: the playlist's segments are
        // no longer refreshed
        route("/live.m3u8", ok(LIVE));
        // /c.m3u8 keeps sequence 100, so s100 maps to t100.ts, which is unrouted and answers 404.
        route("/c.m3u8", ok("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:100\n#EXTINF:4,\nt100.ts\n#EXTINF:4,\nt101.ts\n"));
        route("/s100.ts", status(404));
        route("/s101.ts", status(404));
        HlsRefreshingDataSource source = source("/live.m3u8");
        load(source, "/live.m3u8", null);
        assertEquals(404, failsWith(source, "/s100.ts"));
        // t100.ts was asked for once before the 404 was passed on.
        assertEquals(1, server.to("/t100.ts").size());
        assertEquals(3, resolverCalls());
        assertEquals(404, failsWith(source, "/s101.ts"));
        assertEquals(404, failsWith(source, "/s100.ts"));
        // Once the remapped segment has failed, s101 and a second try of s100 both fail with no
        // further resolver call.
        assertEquals(3, resolverCalls());
    }

    @Test
    public void nextSegmentsArePrefetchedAndTheNextOpenIsServedFromTheDownload() throws Exception {
        route("/live.m3u8", ok(LIVE));
        route("/s100.ts", segment(1));
        route("/s101.ts", segment(2));
        route("/s102.ts", segment(3));
        // The racer's only host is the loopback address, which the local server listens on.
        RequestRacer racer = new RequestRacer(new DiscoveryOwner(new ArrayList<>(Collections.singletonList("127.0.0.1")),
                4, false, 1, 0), 5000, null);
        SegmentPrefetcher prefetcher = new SegmentPrefetcher(racer, 2, 8 << 20);
        HlsRefreshingDataSource source = source("/live.m3u8", racer, prefetcher);
        load(source, "/live.m3u8", null);
        // Reading s100 through the source sets off background downloads of the segments after it.
        assertArrayEquals(ts(1), load(source, "/s100.ts", null));
        // Polls for up to 5 s until the server has seen both prefetch requests, because they run
        // off the test thread.
        long end = System.currentTimeMillis() + 5000;
        while ((server.to("/s101.ts").isEmpty() || server.to("/s102.ts").isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertArrayEquals(ts(2), load(source, "/s101.ts", null));
        assertArrayEquals(ts(3), load(source, "/s102.ts", null));
        // Each later segment was requested only once, so the opens above were served from the
        // prefetched bytes.
        assertEquals(1, server.to("/s101.ts").size());
        assertEquals(1, server.to("/s102.ts").size());
    }
}
