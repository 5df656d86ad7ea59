/*
 * Robolectric tests of the download foreground service as driven over x0.d1, plus a direct test of
 * ServiceStartGate's decisions. Each channel test first becomes the main owner through owner():
 * attach with protocol 2, acknowledge any pending timeout event, and open a generation. Every
 * later call passes that ownerToken and generation. An acquire posts a service start that the test
 * delivers by hand, so its reply waits until XhtDownloadForegroundService takes the start, or the
 * ten-second window runs out. ForegroundTimeoutTracker and ForegroundStopCoordinator hold
 * process-wide state, so tests poll it with settle loops and teardown destroys every activity.
 */
package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import com.sytedor.tbg.wjapp.XhtDownloadForegroundService;
import com.sytedor.tbg.wjapp.start.Phone;
import io.flutter.embedding.engine.dart.DartMessenger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The download foreground service as Dart's owner channel x0.d1 drives it: the owner token, the
 * generations of the gate, the service that a task's acquire starts, and the background timeout.
 * The gate and the physical-stop ledger are process-wide, so each test opens its own generation the
 * way Dart does (attach, acknowledge a pending close, open) and ends with the service stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadOwnerJobsTest {
    /**
     * Channel every owner call goes to; its messages to Dart appear in phone.sent prefixed with
     * it.
     */
    private static final String D1 = "x0.d1";
    /**
     * Shared across tests so each openNextGeneration from owner() gets a fresh actionId (open-1,
     * open-2, …); repeating an actionId returns the earlier answer instead of opening again.
     */
    private static int actions;
    private Phone phone;

    @Before
    public void startApp() throws Exception {
        // XhtApplication registers the visibility tracker once per process, on the first test's
        // application; every test gets a new application from Robolectric.
        Application app = RuntimeEnvironment.getApplication();
        // Unregistering first means the first test's application, which already has the tracker,
        // does not get it twice, while later applications gain it.
        app.unregisterActivityLifecycleCallbacks(ForegroundTimeoutTracker.instance);
        app.registerActivityLifecycleCallbacks(ForegroundTimeoutTracker.instance);
        phone = Phone.start(null);
    }

    @After
    public void closeApp() throws Exception {
        // The user leaves: the activities leave the process-wide visibility state.
        for (ActivityController<? extends Activity> c : new ArrayList<>(phone.activities)) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Lets the tracker handle the activities' stops and destroys before the next test.
        phone.settle(0);
    }

    /**
     * Calls through Phone, fails unless an answer came back, and casts the result to a map, the
     * form every owner method called here answers with.
     */
    private Map<String, Object> call(String method, Object... keyValues) throws Exception {
        DartMessenger.Reply reply = phone.call(D1, method, map(keyValues));
        assertTrue(method + " answered", reply.replied);
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) reply.result;
        return result;
    }

    /** Attach as the main owner, acknowledge a pending close, open a generation: {token, generation}. */
    private long[] owner() throws Exception {
        // Protocol 2 in the main role is what hands out an ownerToken.
        Map<String, Object> attached = call("attachAndSync", "protocolVersion", 2, "role", "main");
        long token = (Long) attached.get("ownerToken");
        @SuppressWarnings("unchecked")
        Map<String, Object> pending = (Map<String, Object>) attached.get("pendingEvent");
        // A pending event, when there is one, is acknowledged with its own eventId and generation
        // before the next generation is opened.
        if (pending != null) {
            Map<String, Object> ack = call("ackTimeout", "ownerToken", token, "eventId", pending.get("eventId"),
                    "generation", pending.get("generation"));
            assertEquals(Boolean.TRUE, ack.get("acknowledged"));
        }
        Map<String, Object> opened = call("openNextGeneration", "ownerToken", token, "actionId", "open-" + ++actions,
                "action", "new_download");
        assertEquals(opened.toString(), Boolean.TRUE, opened.get("opened"));
        return new long[] {token, (Long) opened.get("generation")};
    }

    private XhtDownloadForegroundService service() {
        ServiceController<? extends Service> c =
                phone.services.get(new ComponentName(phone.app, XhtDownloadForegroundService.class));
        return c == null ? null : (XhtDownloadForegroundService) c.get();
    }

    /** A task's acquire, run through the service start: the reply. */
    private Map<String, Object> acquire(long[] o, String taskId, String requestToken) throws Exception {
        // Same arguments as Dart's acquire, with the owner's token and generation.
        DartMessenger.Reply reply = phone.dart().callFromDart(D1, "acquire", map("ownerToken", o[0], "taskId", taskId,
                "kind", "video", "title", "Movie", "requestToken", requestToken, "generation", o[1]));
        // Delivers the start the acquire posted, then settles 50 ms so the reply can arrive.
        phone.startService(nextStartedService());
        phone.settle(50);
        assertTrue(reply.replied);
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) reply.result;
        return result;
    }

    @Test
    public void aTaskRunsInTheForegroundServiceUntilItsReleaseLetsTheServiceStop() throws Exception {
        long[] o = owner();
        DartMessenger.Reply acquire = phone.dart().callFromDart(D1, "acquire", map("ownerToken", o[0], "taskId", "t1",
                "kind", "video", "title", "Movie", "requestToken", "r1", "generation", o[1]));
        // The start intent names the download service and carries the generation and the tracker's
        // current serviceStartToken; 0 is only the default for a missing extra.
        Intent start = nextStartedService();
        assertEquals(XhtDownloadForegroundService.class.getName(), start.getComponent().getClassName());
        assertEquals(o[1], start.getLongExtra("generation", 0L));
        assertEquals((long) ForegroundTimeoutTracker.currentState().serviceStartToken,
                start.getLongExtra("serviceStartToken", 0L));
        // Answered only once the service has taken the start over.
        phone.settle(50);
        assertFalse(acquire.replied);
        phone.startService(start);
        phone.settle(50);
        // Accepted with reason "accepted" and the owner's generation.
        assertEquals(map("accepted", true, "reason", "accepted", "generation", o[1]), acquire.result);
        XhtDownloadForegroundService service = service();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Once the service runs, the tracker's phase is FOREGROUND.
        assertEquals(ForegroundState2.FOREGROUND, ForegroundTimeoutTracker.currentState().phase);

        assertEquals(Boolean.TRUE, call("queueLease", "ownerToken", o[0], "generation", o[1], "held", true).get("accepted"));
        // Progress is applied to the task in DownloadForegroundHub.taskRegistry after a settle;
        // downloadedBytes sent as the int 1024 is stored as 1024L.
        assertEquals("accepted", call("progress", "ownerToken", o[0], "taskId", "t1", "statusLabel", "downloading",
                "progress", 0.5, "downloadedBytes", 1024, "generation", o[1]).get("reason"));
        phone.settle(50);
        DownloadForegroundTask task = DownloadForegroundHub.taskRegistry.get("t1");
        assertEquals(0.5, task.progress, 0.0);
        assertEquals("downloading", task.statusLabel);
        assertEquals(1024L, task.downloadedBytes);

        // Released, the task leaves; the queue lease keeps the service up until Dart lets it go.
        assertEquals("accepted", call("release", "ownerToken", o[0], "taskId", "t1", "requestToken", "r1",
                "generation", o[1]).get("reason"));
        phone.settle(50);
        assertNull(DownloadForegroundHub.taskRegistry.get("t1"));
        assertNotNull(service());
        assertEquals("accepted", call("queueLease", "ownerToken", o[0], "generation", o[1], "held", false).get("reason"));
        // With no task and no lease left, the service stops within 100 ms of settling.
        phone.settle(100);
        assertNull(service());
        // The service stopped itself rather than being stopped from outside.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The gate then reaches STOPPED_OPEN, open to the next start.
        awaitPhase(ForegroundState2.STOPPED_OPEN);
    }

    @Test
    public void onlyProtocolTwosMainInstanceHoldsTheOwnerToken() throws Exception {
        // Protocol 1 is not accepted and gets token 0.
        assertEquals(map("protocolVersion", 2, "ownerToken", 0L, "accepted", false),
                owned(call("attachAndSync", "protocolVersion", 1, "role", "main")));
        // Protocol 2 in the isolated role also gets token 0.
        assertEquals(0L, call("attachAndSync", "protocolVersion", 2, "role", "isolated").get("ownerToken"));
        long token = (Long) call("attachAndSync", "protocolVersion", 2, "role", "main").get("ownerToken");
        assertTrue(token > 0);
        // Attaching again keeps the token.
        assertEquals(token, call("attachAndSync", "protocolVersion", 2, "role", "main").get("ownerToken"));
        long generation = ForegroundTimeoutTracker.currentState().generation;
        // token + 1 is a token never handed out, refused as stale_owner.
        assertEquals("stale_owner", call("queueLease", "ownerToken", token + 1, "generation", generation, "held", false)
                .get("reason"));
        // A call without any ownerToken is refused as missing_owner.
        assertEquals("missing_owner", call("progress", "taskId", "t1", "generation", generation).get("reason"));
        assertEquals("accepted", call("queueLease", "ownerToken", token, "generation", generation, "held", false)
                .get("reason"));
        // The same instance attaching in another role gives its token up.
        call("attachAndSync", "protocolVersion", 2, "role", "other");
        // After the role change the old token is refused, both for a lease and for opening a
        // generation.
        assertEquals("stale_owner", call("queueLease", "ownerToken", token, "generation", generation, "held", false)
                .get("reason"));
        assertEquals(Boolean.FALSE, call("openNextGeneration", "ownerToken", token, "actionId", "a",
                "action", "new_download").get("opened"));
    }

    /**
     * Keeps only the three keys compared; map equality ignores key order.
     */
    private static Map<String, Object> owned(Map<String, Object> attached) {
        return map("protocolVersion", attached.get("protocolVersion"), "ownerToken", attached.get("ownerToken"),
                "accepted", attached.get("accepted"));
    }

    @Test
    public void aStartTheServiceNeverTakesOverTimesOutAfterTenSeconds() throws Exception {
        long[] o = owner();
        DartMessenger.Reply first = phone.dart().callFromDart(D1, "acquire", map("ownerToken", o[0], "taskId", "t1",
                "kind", "video", "title", "A", "requestToken", "r1", "generation", o[1]));
        // Not delivered until after the window has run out.
        Intent start = nextStartedService();
        // A second task joins the start under way.
        DartMessenger.Reply second = phone.dart().callFromDart(D1, "acquire", map("ownerToken", o[0], "taskId", "t2",
                "kind", "video", "title", "B", "requestToken", "r2", "generation", o[1]));
        // At 9,999 ms neither acquire is answered; at 10,000 ms both are refused with
        // start_ack_timeout.
        ShadowLooper.idleMainLooper(9_999, TimeUnit.MILLISECONDS);
        assertFalse(first.replied || second.replied);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(map("accepted", false, "reason", "start_ack_timeout", "generation", o[1]), first.result);
        assertEquals("start_ack_timeout", ((Map<?, ?>) second.result).get("reason"));
        // The late service finds no task left and stops as idle; the gate opens again.
        phone.startService(start);
        phone.settle(100);
        assertNull(service());
        awaitPhase(ForegroundState2.STOPPED_OPEN);
    }

    @Test
    public void aDownloadLeftInTheBackgroundForItsBudgetIsCutOffAndDartReopensTheGate() throws Exception {
        long[] o = owner();
        assertEquals("accepted", acquire(o, "t1", "r1").get("reason"));
        // The user leaves the app; the background is confirmed half a second later.
        phone.lifecycle("pause", null);
        phone.lifecycle("stop", null);
        // Waits up to 200 settles of 10 ms, about 2 s, for the tracker to see the app in the
        // background.
        for (int i = 0; i < 200 && ForegroundTimeoutTracker.appForeground; i++) phone.settle(10);
        assertFalse(ForegroundTimeoutTracker.appForeground);
        // Five and a half hours pass on the phone's clock.
        ShadowLooper.idleMainLooper(19_800_000L, TimeUnit.MILLISECONDS);
        // Moving the looper alone does not reach the supervisor, which waits on a lock in real
        // time.
        wakeSupervisor();
        String sent = awaitBackgroundTimeout();
        // The expected message is built from the tracker's pending event, since its eventId is not
        // known in advance.
        TimeoutEvent event = ForegroundTimeoutTracker.currentState().pendingEvent;
        assertEquals("x0.d1.backgroundTimeout {eventId=" + event.eventId + ", generation=" + o[1]
                + ", reason=early_cutoff, taskIds=[t1], reconstructAllTasks=true}", sent);
        phone.settle(100);
        assertNull(service());
        // BLOCKED: no start is admitted until Dart acknowledges and opens a new generation.
        assertEquals(ForegroundState2.BLOCKED, ForegroundTimeoutTracker.currentState().phase);

        // Back in the app, Dart acknowledges the event and opens the next generation; the same
        // action sent twice is opened once, and a retry later gets the same answer.
        phone.lifecycle("start", null);
        phone.lifecycle("resume", null);
        assertEquals("acknowledged", call("ackTimeout", "ownerToken", o[0], "eventId", event.eventId,
                "generation", o[1]).get("reason"));
        Map<String, Object> args = map("ownerToken", o[0], "actionId", "resume-1", "action", "resume_all");
        DartMessenger.Reply one = phone.dart().callFromDart(D1, "openNextGeneration", args);
        // Two identical calls made before any settle both get the same answer, generation o[1] +
        // 1.
        DartMessenger.Reply two = phone.dart().callFromDart(D1, "openNextGeneration", args);
        phone.settle(100);
        Map<String, Object> opened = map("opened", true, "generation", o[1] + 1, "reason", "opened");
        assertEquals(opened, one.result);
        assertEquals(opened, two.result);
        assertEquals(opened, call("openNextGeneration", "ownerToken", o[0], "actionId", "resume-1",
                "action", "resume_all"));
        // A new actionId while a generation is already open is refused as already_open.
        assertEquals("already_open", call("openNextGeneration", "ownerToken", o[0], "actionId", "resume-2",
                "action", "resume_all").get("reason"));
        // An action outside the accepted set is refused as bad_args.
        assertEquals("bad_args", call("openNextGeneration", "ownerToken", o[0], "actionId", "resume-3",
                "action", "download_everything").get("reason"));
    }

    @Test
    public void theSystemsTimeoutOfTheServiceStopsItAndTellsDart() throws Exception {
        long[] o = owner();
        acquire(o, "t1", "r1");
        XhtDownloadForegroundService service = service();
        // Calls Service.onTimeout(startId, fgsType) directly, as the system would for a
        // time-limited data-sync foreground service.
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        String sent = awaitBackgroundTimeout();
        // The event names system_timeout and the running task.
        assertTrue(sent, sent.matches(".*reason=system_timeout, taskIds=\\[t1\\].*"));
        phone.settle(100);
        assertNull(service());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(ForegroundState2.BLOCKED, ForegroundTimeoutTracker.currentState().phase);
    }

    @Test
    public void theGateAdmitsAStartByItsPhaseAndThePhysicalService() {
        // The gate is process-wide, so the real one is saved here and put back in finally whatever
        // the assertions do.
        ForegroundSession saved = ForegroundTimeoutTracker.timeoutGate;
        try {
            // A gate for generation 4; its state and closeReason are then set directly to reach
            // each case.
            ForegroundSession gate = new ForegroundSession(4L, false, "", 0L, Collections.emptyList(), false);
            ForegroundTimeoutTracker.timeoutGate = gate;
            // A snapshot with the instance ABSENT and no foreground phase, so the gate's own state
            // decides.
            DownloadForegroundGuardSnapshot free = new DownloadForegroundGuardSnapshot(null, InstanceState.ABSENT,
                    ForegroundPhase.NONE, "", false, true);
            // The first token prepares the service, moves the gate to PREPARING_START and gets
            // service start token 1.
            assertDecision(StartAdmission.PREPARE_SERVICE, "prepare_service", 1L, admit(4L, "r1", free));
            assertEquals(ForegroundState2.PREPARING_START, gate.state);
            // A second token while preparing waits on the same start and gets the same token 1.
            assertDecision(StartAdmission.WAIT_FOR_SERVICE, "service_starting", 1L, admit(4L, "r2", free));
            // A blank request token is refused as bad_args.
            assertDecision(StartAdmission.REJECT, "bad_args", 1L, admit(4L, " ", free));
            ForegroundAcquireDecision stale = admit(3L, "r3", free);
            assertDecision(StartAdmission.REJECT, "stale_generation", 1L, stale);
            // A stale request is told the current generation, 4, not its own 3.
            assertEquals(4L, stale.generation);
            gate.state = ForegroundState2.FOREGROUND;
            assertDecision(StartAdmission.ACCEPT_NOW, "accepted", 1L, admit(4L, "r3", free));
            // In FOREGROUND a token is accepted now and recorded in pendingTasks.
            assertTrue(gate.pendingTasks.contains("r3"));
            gate.state = ForegroundState2.STOPPING_IDLE;
            assertEquals("service_stopping", admit(4L, "r4", free).reason);
            gate.state = ForegroundState2.CLOSING;
            gate.closeReason = "system_timeout";
            // In CLOSING the reason given is the gate's closeReason.
            assertEquals("system_timeout", admit(4L, "r4", free).reason);
            gate.state = ForegroundState2.BLOCKED;
            gate.closeReason = "";
            assertEquals("blocked", admit(4L, "r4", free).reason);

            // The physical service answers first: a destroy under way, or one not yet confirmed.
            gate.state = ForegroundState2.STOPPED_OPEN;
            // A destroy under way with a non-blank reason reports that reason; with a blank reason
            // it reports physical_destroy_pending.
            assertEquals("early_cutoff", admit(4L, "r4", new DownloadForegroundGuardSnapshot(null,
                    InstanceState.DESTROY_REQUESTED, ForegroundPhase.FOREGROUND_CALL_RETURNED, "early_cutoff", true,
                    false)).reason);
            assertEquals("physical_destroy_pending", admit(4L, "r4", new DownloadForegroundGuardSnapshot(null,
                    InstanceState.DESTROY_REQUESTED, ForegroundPhase.FOREGROUND_CALL_RETURNED, " ", true, false)).reason);
            // An instance marked DESTROYED with these flags is still refused as
            // physical_destroy_pending.
            ForegroundAcquireDecision undestroyed = admit(4L, "r4", new DownloadForegroundGuardSnapshot(null,
                    InstanceState.DESTROYED, ForegroundPhase.FOREGROUND_CALL_RETURNED, "", false, false));
            assertEquals(StartAdmission.REJECT, undestroyed.action);
            assertEquals("physical_destroy_pending", undestroyed.reason);
            // Refusing for the physical service leaves the gate's state untouched.
            assertEquals(ForegroundState2.STOPPED_OPEN, gate.state);
        } finally {
            ForegroundTimeoutTracker.timeoutGate = saved;
        }
    }

    private static ForegroundAcquireDecision admit(long generation, String token, DownloadForegroundGuardSnapshot physical) {
        // Builds a ServiceStartGate for the generation and token and evaluates it against the
        // physical snapshot; invoke returns Object, hence the cast.
        return (ForegroundAcquireDecision) new ServiceStartGate(generation, token).invoke(physical);
    }

    /**
     * Compares the action, the reason and the service start token; the token is passed as a Long
     * so it compares as an object.
     */
    private static void assertDecision(StartAdmission action, String reason, Long token, ForegroundAcquireDecision d) {
        assertEquals(action, d.action);
        assertEquals(reason, d.reason);
        assertEquals(token, d.serviceStartToken);
    }

    /**
     * The supervisor thread waits in real time for a deadline on the phone's clock; once the test has
     * moved that clock, it is woken as the passing time would wake it.
     */
    private static void wakeSupervisor() {
        // notifyAll must be called while holding the lock's monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (ForegroundStopCoordinator.lock) {
            ForegroundStopCoordinator.lock.notifyAll();
        }
    }

    /** What the app sent Dart on "backgroundTimeout". */
    private String awaitBackgroundTimeout() throws Exception {
        // Polls for up to 300 settles of 10 ms, about 3 s, scanning a copy of phone.sent, which
        // may grow during the scan.
        for (int i = 0; i < 300; i++) {
            for (String line : new ArrayList<>(phone.sent)) {
                if (line.startsWith("x0.d1.backgroundTimeout ")) return line;
            }
            phone.settle(10);
        }
        throw new AssertionError("no backgroundTimeout: " + phone.sent);
    }

    private void awaitPhase(ForegroundState2 phase) throws Exception {
        // Up to 200 settles of 10 ms, about 2 s, before asserting the phase.
        for (int i = 0; i < 200 && ForegroundTimeoutTracker.currentState().phase != phase; i++) phone.settle(10);
        assertEquals(phase, ForegroundTimeoutTracker.currentState().phase);
    }

    /** The next service start the app asks for, left for the test to run (or not). */
    private Intent nextStartedService() throws Exception {
        // Idles the main looper and also sleeps 10 ms of real time between checks, up to 200
        // tries, so a start asked for off the main thread is still found.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(phone.app).getNextStartedService();
            if (next != null) return next;
            Thread.sleep(10);
        }
        throw new AssertionError("no service started");
    }

    /**
     * Alternating key and value pairs into an insertion-ordered map; comparisons with result maps
     * go by equals, where order does not count.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }
}
