/*
 * Tests RangeHeaders.buildRangeRequest, which turns a DataSpec and a probe budget into a bounded
 * Range request or null. It also tests cancellation through CancelScope, RequestRegistration and
 * StickyCallFactory, where cancelling the scope fails the call in flight and every call the
 * factory creates afterwards.
 */
package app.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;
import androidx.media3.datasource.DataSpec;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import probe.ProbeResult;

/** The bounded range probe a race opens with, and cancellation that sticks to a node's calls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NodeRequestRulesTest {

    @Test
    public void probeAsksForAnInclusiveRangeOnlyWhenTheBodyMayBeLonger() {
        Uri uri = Uri.parse("http://127.0.0.1/seg.ts");
        DataSpec spec = new DataSpec(uri).subrange(1000);
        // The range end is inclusive: 1000 + 500 - 1 = 1499.
        ProbeResult probe = RangeHeaders.buildRangeRequest(spec, 500);
        assertEquals("bytes=1000-1499", probe.request.httpRequestHeaders.get("Range"));
        // The built DataSpec has position 0 and unknown length, so the offset is carried only by
        // the Range header, and the probe length travels on the result.
        assertEquals(0L, probe.request.position);
        assertEquals(-1L, probe.request.length);
        assertEquals(500L, probe.length);
        // a known length shorter than the probe, or no probe budget, gives no probe
        assertNull(RangeHeaders.buildRangeRequest(new DataSpec(uri).subrange(0, 400), 500));
        assertNull(RangeHeaders.buildRangeRequest(spec, 0));
    }

    @Test
    public void cancellingTheScopeCancelsTheRunningCallAndEveryLaterOne() throws Exception {
        MockWebServer server = new MockWebServer();
        // NO_RESPONSE leaves the call blocked on its read until something ends it.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            // A 10 s read timeout outlasts the 5 s join, so the failure can only come from the
            // cancel.
            OkHttpClient client = new OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build();
            StickyCallFactory factory = new StickyCallFactory(client, 1, 0);
            CancelScope scope = new CancelScope();
            RequestRegistration registration = new RequestRegistration(scope, 1, factory);
            // scope.cancel reaches the factory's calls only through a registration kept in the
            // scope's map.
            scope.registrations.put(1L, registration);
            Request request = new Request.Builder().url(server.url("/seg.ts")).build();
            AtomicReference<IOException> failure = new AtomicReference<>();
            Call running = factory.newCall(request);
            Thread runner = new Thread(() -> {
                try {
                    running.execute().close();
                } catch (IOException e) {
                    failure.set(e);
                }
            });
            runner.start();
            // Waiting for the request to arrive makes the cancel hit a call that is already
            // running.
            server.takeRequest(5, TimeUnit.SECONDS);
            scope.cancel("race-complete");
            runner.join(5000);
            assertTrue(failure.get() != null);
            assertTrue(running.isCanceled());
            // a call the node makes after the cancel is cancelled as soon as it is created
            assertTrue(factory.newCall(request).isCanceled());
            try {
                registration.throwIfCanceled();
                fail();
            } catch (Exception expected) {
                // thrown undeclared, as the racer's read paths expect
                assertTrue(expected instanceof InterruptedIOException);
                // The message names the scope's id, so a log line can be tied to the race that was
                // cancelled.
                assertEquals("Request canceled (scope=" + scope.scopeId + ")", expected.getMessage());
            }
        } finally {
            server.shutdown();
        }
    }
}
