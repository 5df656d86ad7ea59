package app.fetch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import app.foreground.RequestLimiter;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.MockResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The race of one request over the nodes, its rescue node, and the permits the attempts hold. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestRacerTest {
    private static final Map<String, String> HEADERS = Collections.emptyMap();

    private static RequestRacer racer(int nodes, int maxConcurrent, int probeBytes, O2.l_2 factory) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < nodes; i++) list.add("127.0.0.1");
        return new RequestRacer(new DiscoveryOwner(list, maxConcurrent, true, 3, probeBytes), 5000, factory);
    }

    /**
     * Polls every 20 ms and fails the test after 5 s.
     */
    private static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    @Test
    public void fastestNodeWinsAndTheOthersEndAsScoredBackupsReportedInOneBatch() throws Exception {
        byte[] body = TestServer.bytes(5000);
        // the first request to arrive is answered at once, every later one 300 ms late
        try (TestServer server = new TestServer((r, n) -> {
            MockResponse m = TestServer.ranged(body, r, "\"e1\"");
            // Arrival 1 is answered at once and every later one after a 300 ms header delay, so
            // the first request to arrive wins.
            return n == 1 ? m : m.setHeadersDelay(300, TimeUnit.MILLISECONDS);
        })) {
            // Batches are filled while the race goes on, and the test polls them, so the list is a
            // CopyOnWriteArrayList.
            List<List<ProbeEvent>> batches = new CopyOnWriteArrayList<>();
            RequestRacer racer = racer(3, 6, 1000, new O2.l_2(1, batches::add));
            CancelScope scope = new CancelScope();
            FetchContinuation won = racer.race(new DataSpec(Uri.parse(server.url("/seg.ts"))), HEADERS, "ua", -1, scope, 1, false);

            int winner = won.ownerIndex();
            // The winner's cached bytes are its 1000-byte probe, asked as bytes=0-999.
            assertEquals(1000, won.cachedBytes.length);
            assertEquals("bytes=0-999", server.requests.get(0).getHeader("Range"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TestServer.readAll(won::read, out);
            assertArrayEquals(body, out.toByteArray());
            // the losers are not cut off: they finish their probe, are scored without a win and closed
            waitFor("losers scored", () -> racer.nodes.stream().allMatch(node -> node.bufferSize == 1));
            for (FetchConfig node : racer.nodes) assertEquals(node.ownerId == winner ? 1 : 0, node.retryCount);
            // One permit stays held by the winning attempt until closeOwner.
            waitFor("loser permits back", () -> racer.limiter.permits() == 1);
            waitFor("probe batch", () -> batches.size() == 1);
            // One batch holds an event for each of the three nodes.
            assertEquals(3, batches.get(0).size());
            won.closeOwner();
            assertEquals(0, racer.limiter.permits());
            assertTrue(scope.registrations.isEmpty());
        }
    }

    @Test
    public void nodeFailuresGoToTheRescueNodeButAnAnswerOfTheOriginDoesNot() throws Exception {
        byte[] body = TestServer.bytes(3000);
        // both nodes answer 503; the third request is the rescue node's
        try (TestServer server = new TestServer((r, n) ->
                n <= 2 ? new MockResponse().setResponseCode(503) : TestServer.ranged(body, r, "\"e1\""))) {
            RequestRacer racer = racer(2, 6, 1000, null);
            DataSpec spec = new DataSpec(Uri.parse(server.url("/seg.ts")));
            FetchContinuation rescued = racer.race(spec, HEADERS, "ua", -1, new CancelScope(), 1, false);
            // -1 marks the rescue node as the owner.
            assertEquals(-1, rescued.ownerIndex());
            assertEquals(3, server.requests.size());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TestServer.readAll(rescued::read, out);
            assertArrayEquals(body, out.toByteArray());
            rescued.closeOwner();
            // A rescue win leaves every node unscored.
            for (FetchConfig node : racer.nodes) assertEquals(0, node.bufferSize);

            // a 404 from every node is the origin's answer: thrown, no rescue request
            server.answer = (r, n) -> new MockResponse().setResponseCode(404);
            int before = server.requests.size();
            try {
                racer.race(spec, HEADERS, "ua", -1, new CancelScope(), 1, false);
                fail();
            } catch (InvalidResponseCodeException expected) {
                assertEquals(404, expected.responseCode);
            }
            // Only the two node attempts were sent.
            assertEquals(before + 2, server.requests.size());
            assertEquals(0, racer.limiter.permits());

            // with no node configured the request goes straight to the rescue node
            server.answer = (r, n) -> TestServer.ranged(body, r, "\"e1\"");
            RequestRacer none = racer(0, 6, 1000, null);
            FetchContinuation direct = none.race(spec, HEADERS, "ua", -1, new CancelScope(), 1, false);
            assertEquals(-1, direct.ownerIndex());
            // With zero nodes there is a single request, the rescue one.
            assertEquals(before + 3, server.requests.size());
            direct.closeOwner();
        }
    }

    @Test
    public void raceAttemptsCannotTakeTheRescueReserveAndAHandoverGivesItBack() throws Exception {
        // four permits and two nodes: three are kept for rescue and handover attempts
        RequestRacer racer = racer(2, 4, 1000, null);
        RequestLimiter limiter = racer.limiter;
        DataSpec spec = new DataSpec(Uri.parse("http://127.0.0.1:9/seg.ts"));
        CancelScope scope = new CancelScope();
        ResourceFetcher normal = new ResourceFetcher(1, racer.nodes.get(0), spec, HEADERS, "ua", limiter, false, 0, scope);
        ResourceFetcher second = new ResourceFetcher(2, racer.nodes.get(1), spec, HEADERS, "ua", limiter, false, 0, scope);
        // true marks the rescue attempt, which draws from the reserve rather than the race
        // permits.
        ResourceFetcher rescue = new ResourceFetcher(3, racer.nodes.get(1), spec, HEADERS, "ua", limiter, true, 0, scope);
        normal.open();
        Thread waiting = new Thread(() -> {
            try {
                second.open();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        waiting.start();
        // The rescue attempt opens while the second race attempt is still blocked.
        rescue.open();
        waiting.join(300);
        assertTrue("a second race attempt waits although rescue permits are free", waiting.isAlive());
        // Two permits are held: the first race attempt and the rescue attempt.
        assertEquals(2, limiter.permits());

        // the race attempt hands its place to the rescue attempt: closing it frees the rescue permit,
        // and the rescue attempt now holds the race permit
        FetchContinuation current = new FetchContinuation(normal, new byte[0], -1, false, false, null, Collections.emptyMap());
        FetchContinuation taking = new FetchContinuation(rescue, new byte[0], -1, false, false, null, Collections.emptyMap());
        // Handing the budget over moves the race permit to the taking continuation.
        current.handOverBudget(taking);
        current.closeOwner();
        // A second closeOwner must not release anything again.
        current.closeOwner();
        // The reserve is back to 3 free permits, and the one held permit is the race permit, now
        // owned by the rescue attempt.
        assertEquals(3, limiter.bounded.availablePermits());
        assertEquals(1, limiter.permits());
        assertTrue("the rescue attempt holds the only race permit", waiting.isAlive());
        taking.closeOwner();
        // Closing the rescue owner frees the race permit, which lets the blocked second attempt
        // open.
        waiting.join(2000);
        assertFalse(waiting.isAlive());
        second.close();
        // A repeated close is a no-op here too.
        second.close();
        assertEquals(0, limiter.permits());
        // Nothing is held afterwards: 1 unbounded and 3 bounded permits are free.
        assertEquals(1, limiter.unbounded.availablePermits());
        assertEquals(3, limiter.bounded.availablePermits());
    }
}
