/*
 * Runs one of ten unrelated deferred actions as a Runnable; caseIndex picks the action, and owner,
 * argument and extra carry that action's inputs, which the case casts to the types it expects. The
 * actions cover finishing a DLNA call through the main handler, reporting a failed foreground
 * open, refreshing media-period tracking, releasing an audio track, releasing or creating a video
 * output's surface target, recording a request entry, settling a backup fetch attempt, and
 * forwarding two WebView client callbacks over pigeon channels. If caseIndex does not match the
 * objects supplied, the first cast in the chosen case throws ClassCastException.
 */
package app.foreground;

import androidx.media3.common.util.ListenerSet;
import io.flutter.plugin.common.BinaryMessenger;
import com.google.common.collect.ImmutableList;
import app.concurrent.FutureAwaiter;
import app.concurrent.FutureOutcome;
import app.fetch.AttemptResult;
import app.fetch.FetchConfig;
import app.fetch.FetchContinuation;
import app.fetch.RequestRacer;
import app.fetch.RequestRegistration;
import app.fetch.ResourceFetcher;
import kotlin.jvm.functions.Function0;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.MediaPeriodQueue;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.common.Timeline.Period;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector.MediaPeriodQueueTracker;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import io.flutter.plugin.common.MethodChannel.Result;
import app.request.Entry;
import app.request.Registry;
import app.request.Request;
import app.request.RequestSession;
import app.request.State;
import app.request.Wrapper;
import app.sequence.ActionLambda;
import app.sequence.MappingLambda;
import io.flutter.plugin.common.BasicMessageChannel;
import app.log.EventLog;
import app.util.EventMaps;
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;
import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonInstanceManager;
import io.flutter.plugins.webviewflutter.AndroidWebKitError;
import foreground.ErrorRelay;
import kotlin.ResultKt;
import com.sytedor.tbg.wjapp.player.ExoPlayerVideoOutput;

import android.media.AudioTrack;
import android.os.Handler;
import android.view.Surface;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.media3.exoplayer.audio.AudioTrackAudioOutput;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class DispatchTask4 implements Runnable {
    public final Object argument;
    public final Object extra;
    public final Object owner;
    /**
     * Selects the branch in run. Values 0 through 8 pick a case, and any other value runs the
     * requestLoading forwarding in default.
     */
    public final int caseIndex;

    public DispatchTask4(Object owner, Object argument, Object extra, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = owner;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
            switch (caseIndex) {
            case 0: {
            DlnaController controller = (DlnaController) owner;
            Handler mainHandler = controller.mainHandler;
            Result completer = (Result) argument;
            Object fn = extra;
            try {
                // The function runs on whatever thread runs this task. Only its outcome goes to
                // the main handler, tagged 0 with the value or 1 with the Throwable, so completer
                // is never called directly from here.
                Object value = ((Function0) fn).invoke();
                mainHandler.post(new DispatchRunnable(0, completer, value));
            } catch (Throwable t) {
                // Catching Throwable means errors as well as exceptions are posted rather than
                // lost on this thread.
                mainHandler.post(new DispatchRunnable(1, completer, t));
            }
            break;
            }
            case 1: {
            ActionLambda action = (ActionLambda) owner;
            final TimeoutEvent discoveryOutcome = (TimeoutEvent) this.argument;
            final TimeoutEvent candidateResult = (TimeoutEvent) this.extra;
            // The open is reported as failed, with reason journal_write_failed, for the discovery
            // outcome's generation, before any background timeout is sent.
            action.invoke(new ForegroundOpenResult(discoveryOutcome.generation, "journal_write_failed", false));
            if (candidateResult != null) {
                // A background timeout is sent only when a candidate event was supplied; a null
                // extra skips it.
                ForegroundState.sendBackgroundTimeout(EventMaps.toMap(candidateResult));
            }
            break;
            }
            case 2: {
            MediaPeriodQueue host = (MediaPeriodQueue) owner;
            ImmutableList.Builder source = (ImmutableList.Builder) argument;
            MediaPeriodId track = (MediaPeriodId) extra;
            DefaultAnalyticsCollector dispatcher = host.analyticsCollector;
            // The builder is built once and copied into the tracker. Playing and reading periods
            // change only for a non-empty queue, so an empty queue leaves the previous ones in
            // place.
            ImmutableList sources = source.build();
            MediaPeriodQueueTracker wrapper = dispatcher.mediaPeriodQueueTracker;
            Player session = dispatcher.player;
            wrapper.mediaPeriodQueue = ImmutableList.copyOf(sources);
            if (!sources.isEmpty()) {
                wrapper.playingMediaPeriod = (MediaPeriodId) sources.get(0);
                wrapper.readingMediaPeriod = track;
            }
            // The current period is resolved from the queue only when none is set yet, using the
            // player, the queue head and the tracker's Period.
            if (((MediaPeriodId) wrapper.currentPlayerMediaPeriod) == null) {
                wrapper.currentPlayerMediaPeriod = MediaPeriodQueueTracker.findCurrentPlayerMediaPeriodInQueue(
                        session, (ImmutableList) wrapper.mediaPeriodQueue, (MediaPeriodId) wrapper.playingMediaPeriod, (Period) wrapper.period);
            }
            // This step runs last so the timelines are rebuilt from the queue and periods set
            // above.
            wrapper.updateMediaPeriodTimelines(((Player) session).getCurrentTimeline());
            break;
            }
            case 3: {
            AudioTrack audioTrack = (AudioTrack) owner;
            Handler audioHandler = (Handler) argument;
            ListenerSet audioSink = (ListenerSet) extra;
            try {
                audioTrack.flush();
                audioTrack.release();
            } finally {
                // A handler whose looper thread has died would not deliver the post, so the
                // listener notification is skipped in that case. This finally block also runs when
                // flush or release throws.
                if (audioHandler.getLooper().getThread().isAlive()) {
                    audioHandler.post(new DispatchTask2(14, audioSink));
                }
                // The last released track shuts the shared release executor down.
                synchronized (AudioTrackAudioOutput.releaseExecutorLock) {
                    if (--AudioTrackAudioOutput.pendingReleaseCount == 0) {
                        ExecutorService es = AudioTrackAudioOutput.releaseExecutor;
                        es.shutdown();
                        AudioTrackAudioOutput.releaseExecutor = null;
                    }
                }
            }
            break;
            }
            case 4: {
            ExoPlayerVideoOutput adapter = (ExoPlayerVideoOutput) owner;
            Surface surface = (Surface) argument;
            String ownerId = (String) extra;
            if (!adapter.released) {
                // The release happens only while the output is live and still targets this exact
                // Surface instance for the same owner id. A stale request that arrives after a
                // newer target was set does nothing.
                if (adapter.targetSurface == surface && Objects.equals(adapter.owner, ownerId)) {
                    adapter.releaseTarget();
                }
            }
            break;
            }
            case 5: {
            ExoPlayerVideoOutput videoOutput = (ExoPlayerVideoOutput) owner;
            String path = (String) argument;
            CountDownLatch controlMessage = (CountDownLatch) extra;
            try {
                // A frame texture is created only while no surface exists and the output is not
                // released, so repeated tasks create it at most once.
                if (!videoOutput.released) {
                    if (videoOutput.surface == null) {
                        videoOutput.createFrameTexture(path);
                    }
                }
            } finally {
                // The latch is counted down in finally, so a thread waiting on it is freed even if
                // texture creation throws.
                controlMessage.countDown();
            }
            break;
            }
            case 6: {
            Wrapper wrapper = (Wrapper) owner;
            String key = (String) argument;
            Request ctx = (Request) extra;
            State active = (State) wrapper.holder.state;
            RequestSession session = active.session;
            // The key is stored before the registry update, and flush runs whether or not an entry
            // was added.
            active.value = key;
            Entry entry = ctx.entry();
            if (entry != null) {
                Registry registry = session.registry;
                int requestId = ctx.id();
                // Entries are keyed by request id, so a later entry for the same id replaces the
                // earlier one. Setting dirty marks the session for the flush below.
                registry.index.entries.put(requestId, entry);
                session.dirty = true;
            }
            session.flush();
            break;
            }
            case 7: {
            RequestRacer racer = (RequestRacer) owner;
            ResourceFetcher fetcher = (ResourceFetcher) argument;
            FetchConfig config = fetcher.config;
            Future backupResult = (Future) extra;
            FutureOutcome readResult = null;
            try {
                try {
                    // The outcome holds a failure, a cancellation or a value. Failure and
                    // cancellation are rethrown so the catch clauses below handle them.
                    readResult = FutureAwaiter.await(backupResult);
                    ExecutionException failure = (ExecutionException) readResult.failure;
                    if (failure != null) throw failure;
                    CancellationException cancelled = (CancellationException) readResult.cancellation;
                    if (cancelled != null) throw cancelled;
                    AttemptResult metadata = (AttemptResult) readResult.value;
                    // The result is recorded, with false, before its continuation is handled.
                    racer.recordResult(metadata, false);
                    FetchContinuation continuation = metadata.continuation;
                    if (continuation != null) {
                        boolean bounded = continuation.bounded;
                        int size = continuation.cachedBytes.length;
                        try {
                            // A bounded continuation is not drained. Its owner is closed in either
                            // case, even when drain throws.
                            if (!bounded) {
                                continuation.drain();
                            }
                        } finally {
                            continuation.closeOwner();
                        }
                        EventLog.trace();
                    }
                } catch (ExecutionException ignored) {
                    // A failed backup attempt closes the fetcher quietly and is otherwise dropped.
                    fetcher.closeQuietly();
                    EventLog.trace();
                } catch (CancellationException ignored) {
                    RequestRegistration cancellation = fetcher.cancellation;
                    // The cancellation is passed to the registration twice under the same reason,
                    // first plainly and then with interruption.
                    cancellation.cancel("unexpected-future-cancel");
                    cancellation.cancelInterrupting("unexpected-future-cancel");
                    EventLog.trace();
                } catch (Exception e) {
                    // Only I/O and runtime failures of the backup attempt are dropped.
                    if (!(e instanceof IOException) && !(e instanceof RuntimeException)) {
                        throw sneakyThrow(e);
                    }
                    EventLog.trace();
                }
            } finally {
                // readResult stays null when awaiting itself threw, so release runs only on an
                // outcome that was obtained.
                if (readResult != null) {
                    readResult.release();
                }
            }
            break;
            }
            case 8: {
            WebViewClientProxyApi.WebViewClientImpl webClientApi = (WebViewClientProxyApi.WebViewClientImpl) owner;
            WebView view = (WebView) argument;
            ClientCertRequest request = (ClientCertRequest) extra;
            final WebViewClientProxyApi apiState = webClientApi.api;
            MappingLambda onReply = new MappingLambda(22);
            ErrorRelay adapterQ = apiState.getPigeonRegistrar();
            // The callback is forwarded only while this client is still known to the pigeon
            // instance manager; otherwise a failure value is built and nothing is sent.
            if (!((AndroidWebkitLibraryPigeonInstanceManager) adapterQ.sampleTimes).containsInstance(webClientApi)) {
                ResultKt.createFailure(new AndroidWebKitError("missing-instance-error", "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.", ""));
            } else {
                BasicMessageChannel<Object> subtitleDec = new BasicMessageChannel<>(
                        (BinaryMessenger) adapterQ.audioOutput,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        adapterQ.getCodec(),
                        null);
                java.util.List<Object> args = Arrays.asList(
                        webClientApi,
                        view,
                        request);
                // The message carries the client, the view and the certificate request in that
                // order, and the reply goes to a handler that wraps onReply.
                subtitleDec.send(args, new ReplyHandler(18, onReply));
            }
            break;
            }
            // This does the same forwarding as case 8, but for requestLoading with a
            // WebResourceRequest, and it runs for every caseIndex not matched above.
            default: {
            WebViewClientProxyApi.WebViewClientImpl webClientApi = (WebViewClientProxyApi.WebViewClientImpl) owner;
            WebView view = (WebView) argument;
            WebResourceRequest request = (WebResourceRequest) extra;
            final WebViewClientProxyApi apiState = webClientApi.api;
            MappingLambda onReply = new MappingLambda(22);
            ErrorRelay adapterQ = apiState.getPigeonRegistrar();
            if (!((AndroidWebkitLibraryPigeonInstanceManager) adapterQ.sampleTimes).containsInstance(webClientApi)) {
                ResultKt.createFailure(new AndroidWebKitError("missing-instance-error", "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.", ""));
            } else {
                BasicMessageChannel<Object> subtitleDec = new BasicMessageChannel<>(
                        (BinaryMessenger) adapterQ.audioOutput,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        adapterQ.getCodec(),
                        null);
                java.util.List<Object> args = Arrays.asList(
                        webClientApi,
                        view,
                        request);
                subtitleDec.send(args, new ReplyHandler(19, onReply));
            }
            break;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown unchanged.
        // Declaring a RuntimeException return lets callers write throw sneakyThrow(e) so the
        // compiler sees that the branch ends.
        throw (T) thrown;
    }
}
