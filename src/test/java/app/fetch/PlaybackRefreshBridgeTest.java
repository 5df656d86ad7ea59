/*
 * Plays an HLS URL that answers 403 through HlsRefreshingDataSource while a Phone harness answers
 * "resolvePlayback" for Dart. It checks which path each play ends on and how often Dart was asked.
 * play runs one open, read and close on a player thread while this thread keeps settling the
 * phone, and askedDart counts the resolvePlayback lines in phone.sent.
 */
package app.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import com.sytedor.tbg.wjapp.start.Phone;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import okhttp3.mockwebserver.MockResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A failing HLS URL in the running app: the source first asks Dart ("resolvePlayback" on the
 * player channel), and only without an answer from Dart fetches the resolver URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRefreshBridgeTest {
    private Phone phone;
    private TestServer server;

    /** Opens /live.m3u8 on a player thread while the phone runs; returns the path the bytes came from. */
    private String play(List<String> resolverUrls) throws Exception {
        // Only the resolver URL list varies between plays; the source is rebuilt each time, so no
        // refresh carries over.
        HlsRefreshingDataSource source = new HlsRefreshingDataSource(Uri.parse(server.url("/live.m3u8")),
                new StreamSourceResolver(resolverUrls, Collections.emptyMap(), false, null, Collections.emptyMap()),
                null, null, new HashMap(), new HlsPlaylistParser(), "ua", false, DiagnosticsLogger.shared,
                SegmentBufferMonitor.DEFAULT);
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The read runs on its own thread so the test thread can keep calling phone.settle, for up
        // to 10 s, while the source waits on Dart.
        Thread player = new Thread(() -> {
            try {
                source.open(new DataSpec(Uri.parse(server.url("/live.m3u8"))));
                TestServer.readAll(source::read, new ByteArrayOutputStream());
                // The path of the URI the source ended on, after any refresh.
                outcome.set(Uri.parse(source.getUri().toString()).getPath());
                source.close();
            } catch (Exception e) {
                outcome.set(e);
            }
        });
        player.start();
        long end = System.currentTimeMillis() + 10000;
        while (player.isAlive() && System.currentTimeMillis() < end) phone.settle(20);
        // A failure on the player thread is rethrown here. If the player is still running after 10
        // s, outcome may still be null and null is returned.
        if (outcome.get() instanceof Exception) throw (Exception) outcome.get();
        return (String) outcome.get();
    }

    private int askedDart() {
        int n = 0;
        // phone.sent is locked while counting, since lines may be added while this loop runs.
        synchronized (phone.sent) {
            for (String line : phone.sent) if (line.startsWith("x0.m0.resolvePlayback ")) n++;
        }
        return n;
    }

    @Test
    public void dartIsAskedBeforeTheResolverUrls() throws Exception {
        phone = Phone.start(null);
        // /live.m3u8 falls to the 403 default, so every play needs a refreshed URL.
        try (TestServer origin = new TestServer((r, n) -> {
            switch (r.getPath()) {
                case "/resolve": return new MockResponse().setBody(server.url("/fresh.m3u8"));
                case "/dart.m3u8": return new MockResponse().setBody("#EXTM3U\n");
                case "/fresh.m3u8": return new MockResponse().setBody("#EXTM3U\n");
                default: return new MockResponse().setResponseCode(403);
            }
        })) {
            server = origin;
            List<String> resolver = Collections.singletonList(server.url("/resolve"));
            Map<String, Object> answer = new HashMap<>();
            // Padding around the URL and the header value tests trimming: the read still lands on
            // /dart.m3u8 and X-Token arrives as "t1".
            answer.put("url", " " + server.url("/dart.m3u8") + " ");
            answer.put("headers", Collections.singletonMap("X-Token", " t1 "));
            phone.answers.put("resolvePlayback", answer);

            assertEquals("/dart.m3u8", play(resolver));
            assertEquals("t1", server.to("/dart.m3u8").get(0).getHeader("X-Token"));
            // Dart's answer was used, so the resolver URL was never fetched.
            assertEquals(0, server.to("/resolve").size());
            String asked = phone.sent.get(phone.sent.size() - 1);
            assertTrue(asked, asked.startsWith("x0.m0.resolvePlayback "));
            // The question sent to Dart carries the resolver URLs in its parserUrls list.
            assertTrue(asked, asked.contains("parserUrls=[" + server.url("/resolve") + "]"));

            // Dart answers nothing, then fails: the resolver URLs answer
            phone.answers.put("resolvePlayback", null);
            assertEquals("/fresh.m3u8", play(resolver));
            phone.answers.put("resolvePlayback", new String[] {"E_RESOLVE", "no source"});
            assertEquals("/fresh.m3u8", play(resolver));
            assertEquals(2, server.to("/resolve").size());
            assertEquals(3, askedDart());

            // without resolver URLs nothing is refreshed, and Dart is not asked
            try {
                // With no resolver URLs the original 403 surfaces as InvalidResponseCodeException,
                // and the count of questions stays at 3.
                play(Collections.emptyList());
                fail();
            } catch (InvalidResponseCodeException expected) {
                assertEquals(403, expected.responseCode);
            }
            assertEquals(3, askedDart());
        }
    }
}
