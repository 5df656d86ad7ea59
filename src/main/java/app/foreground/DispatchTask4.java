package app.foreground;

import app.audio.AudioSink;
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
import app.media.DecoderType;
import app.media.DispatcherHost;
import app.media.event.EventDispatcher;
import app.media.session.Config;
import app.media.session.Session;
import app.media.source.Track;
import app.media.tracking.ContextWrapper2;
import io.flutter.plugin.common.MethodChannel.Result;
import app.request.Entry;
import app.request.Registry;
import app.request.Request;
import app.request.RequestSession;
import app.request.State;
import app.request.Wrapper;
import app.sequence.ActionLambda;
import app.sequence.MappingLambda;
import app.subtitle.decode.SubtitleDecoder;
import app.log.EventLog;
import app.util.EventMaps;
import app.webview.ApiState;
import app.webview.InstanceManager;
import app.webview.ReplyHandler;
import app.webview.WebViewClientApi;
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

/**
 * caseIndex picks one of several unrelated tasks. owner, argument and extra are cast to the types
 * that case expects, so a mismatched index throws ClassCastException. Every index above 8 runs the
 * requestLoading callback.
 */
public final class DispatchTask4 implements Runnable {
    public final Object argument;
    public final Object extra;
    public final Object owner;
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
            // The producer runs on this thread. Its value (mode 0) or its Throwable (mode 1) is
            // posted to the main handler, so the completer is completed on that handler's thread.
            try {
                Object value = ((Function0) fn).invoke();
                mainHandler.post(new DispatchRunnable(0, completer, value));
            } catch (Throwable t) {
                mainHandler.post(new DispatchRunnable(1, completer, t));
            }
            break;
            }
            case 1: {
            ActionLambda action = (ActionLambda) owner;
            final TimeoutEvent discoveryOutcome = (TimeoutEvent) this.argument;
            final TimeoutEvent candidateResult = (TimeoutEvent) this.extra;
            // A journal write failure is always reported for the discovery generation. The
            // background-timeout diagnostic is sent only when a candidate result exists.
            action.invoke(new ForegroundOpenResult(discoveryOutcome.generation, "journal_write_failed", false));
            if (candidateResult != null) {
                ForegroundState.sendBackgroundTimeout(EventMaps.toMap(candidateResult));
            }
            break;
            }
            case 2: {
            DispatcherHost host = (DispatcherHost) owner;
            ImmutableList.Builder source = (ImmutableList.Builder) argument;
            Track track = (Track) extra;
            EventDispatcher dispatcher = host.dispatcher;
            ImmutableList sources = source.build();
            ContextWrapper2 wrapper = dispatcher.wrapper;
            Session session = dispatcher.session;
            wrapper.sources = ImmutableList.copyOf(sources);
            // With an empty source list, first and extra keep their earlier values; only the
            // copied list is replaced.
            if (!sources.isEmpty()) {
                wrapper.first = (Track) sources.get(0);
                wrapper.extra = track;
            }
            // Resolved only once. A cached value is reused even after the sources change.
            if (((Track) wrapper.cached) == null) {
                wrapper.cached = ContextWrapper2.resolve(
                        session, (ImmutableList) wrapper.sources, (Track) wrapper.first, (Config) wrapper.config);
            }
            wrapper.bind(((DecoderType) session).getState());
            break;
            }
            case 3: {
            AudioTrack audioTrack = (AudioTrack) owner;
            Handler audioHandler = (Handler) argument;
            AudioSink audioSink = (AudioSink) extra;
            try {
                audioTrack.flush();
                audioTrack.release();
            } finally {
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
            // Acts only while the adapter still targets this surface for this owner, so a task
            // queued for a replaced surface does nothing.
            if (!adapter.released) {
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
                if (!videoOutput.released) {
                    if (videoOutput.surface == null) {
                        videoOutput.createFrameTexture(path);
                    }
                }
            } finally {
                // Counted down in finally, so a waiting thread is freed even when texture creation
                // is skipped or throws.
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
            active.value = key;
            Entry entry = ctx.entry();
            // dirty is set only when an entry is registered, but flush runs on every path.
            if (entry != null) {
                Registry registry = session.registry;
                int requestId = ctx.id();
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
                    // The awaited outcome holds the failure or cancellation as a value. Rethrowing
                    // it routes control to the matching catch below, and the outcome is released
                    // in finally on every path.
                    readResult = FutureAwaiter.await(backupResult);
                    ExecutionException failure = (ExecutionException) readResult.failure;
                    if (failure != null) throw failure;
                    CancellationException cancelled = (CancellationException) readResult.cancellation;
                    if (cancelled != null) throw cancelled;
                    AttemptResult metadata = (AttemptResult) readResult.value;
                    racer.recordResult(metadata, false);
                    FetchContinuation continuation = metadata.continuation;
                    if (continuation != null) {
                        boolean bounded = continuation.bounded;
                        int size = continuation.cachedBytes.length;
                        try {
                            // Only unbounded continuations are drained; the owner is closed either
                            // way.
                            if (!bounded) {
                                continuation.drain();
                            }
                        } finally {
                            continuation.closeOwner();
                        }
                        EventLog.trace();
                    }
                } catch (ExecutionException ignored) {
                    fetcher.closeQuietly();
                    EventLog.trace();
                } catch (CancellationException ignored) {
                    // A cancelled backup future marks the fetch's registration cancelled, with the
                    // same reason passed to both calls.
                    RequestRegistration cancellation = fetcher.cancellation;
                    cancellation.cancel("unexpected-future-cancel");
                    cancellation.cancelInterrupting("unexpected-future-cancel");
                    EventLog.trace();
                } catch (Exception e) {
                    // Only I/O and runtime failures of the backup attempt are dropped.
                    if (!(e instanceof IOException) && !(e instanceof RuntimeException)) {
                        throw e;
                    }
                    EventLog.trace();
                }
            } finally {
                if (readResult != null) {
                    readResult.release();
                }
            }
            break;
            }
            case 8: {
            WebViewClientApi webClientApi = (WebViewClientApi) owner;
            WebView view = (WebView) argument;
            ClientCertRequest request = (ClientCertRequest) extra;
            final ApiState apiState = webClientApi.apiState;
            MappingLambda onReply = new MappingLambda(22);
            PlayerAdapter adapterQ = apiState.adapter;
            // If this client is not in the instance manager, an error is reported and no message
            // is sent. The default case behaves the same way.
            if (!((InstanceManager) adapterQ.sampleTimes).containsInstance(webClientApi)) {
                androidx.datastore.preferences.protobuf.g_2.t("missing-instance-error", "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.", "");
            } else {
                SubtitleDecoder subtitleDec = new SubtitleDecoder(
                        (BinaryMessenger) adapterQ.audioOutput,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        adapterQ.getCodec(),
                        null,
                        11);
                java.util.List<Object> args = Arrays.asList(
                        webClientApi,
                        view,
                        request);
                subtitleDec.sendMessage(args, new ReplyHandler(18, onReply));
            }
            break;
            }
            default: {
            WebViewClientApi webClientApi = (WebViewClientApi) owner;
            WebView view = (WebView) argument;
            WebResourceRequest request = (WebResourceRequest) extra;
            final ApiState apiState = webClientApi.apiState;
            MappingLambda onReply = new MappingLambda(22);
            PlayerAdapter adapterQ = apiState.adapter;
            if (!((InstanceManager) adapterQ.sampleTimes).containsInstance(webClientApi)) {
                androidx.datastore.preferences.protobuf.g_2.t("missing-instance-error", "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.", "");
            } else {
                SubtitleDecoder subtitleDec = new SubtitleDecoder(
                        (BinaryMessenger) adapterQ.audioOutput,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        adapterQ.getCodec(),
                        null,
                        11);
                java.util.List<Object> args = Arrays.asList(
                        webClientApi,
                        view,
                        request);
                subtitleDec.sendMessage(args, new ReplyHandler(19, onReply));
            }
            break;
            }
        }
    }
}
