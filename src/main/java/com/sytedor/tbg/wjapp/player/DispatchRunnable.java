/*
 * Runs one of several unrelated jobs, chosen by kind, using four untyped arguments whose meaning
 * depends on that kind. Kind 0 runs a guarded action and then releases a latch. Kind 1 is a
 * segment prefetch worker: it streams one URI into a PrefetchBuffer and then detaches its LoadTask
 * from the SegmentPrefetcher. Kind 2 sends a "resolvePlayback" request over the static playback
 * MethodChannel. Kinds 3, 4, 5 and every other value pass a WebViewClient callback to Dart over a
 * pigeon BasicMessageChannel. Callers must put the arguments in the slots each branch casts them
 * from, or run fails with a ClassCastException.
 */
package com.sytedor.tbg.wjapp.player;

import app.log.ErrorLog;
import io.flutter.plugin.common.MethodChannel;
import androidx.media3.datasource.DataSpec;

import foreground.ErrorRelay;
import app.foreground.ReplyHandler;
import app.sequence.MappingLambda;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugins.webviewflutter.AndroidWebKitError;
import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonInstanceManager;
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;
import kotlin.ResultKt;
import app.call.MethodCall;
import app.fetch.BridgeCallback;
import app.fetch.LoadTask;
import app.fetch.PlaybackRefreshBridge;
import app.fetch.PrefetchBuffer;
import app.fetch.CacheDataSource;
import app.fetch.RequestRacer;
import app.fetch.SegmentPrefetcher;

import android.net.http.SslError;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch of run. The values 0 to 5 each have their own case, and any other value
     * falls to the onReceivedHttpError relay.
     */
    public final int kind;
    /**
     * The types of the four payload slots are fixed only by the branch that casts them inside run.
     */
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final Object arg4;

    /**
     * The general constructor takes kind last, after the four payload slots, and stores each slot
     * as given.
     */
    public DispatchRunnable(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.kind = i;
        this.arg1 = obj;
        this.arg2 = obj2;
        this.arg3 = obj3;
        this.arg4 = obj4;
    }

    /** Kind 2 (PlaybackRefreshBridge): the "resolvePlayback" call, posted to the main thread. */
    public DispatchRunnable(Object errorRef, Object latch, Object arguments, Object resultRef) {
        // Reorders the arguments into the slot layout that case 2 reads: the call arguments go to
        // arg1, the result reference to arg2, the error reference to arg3 and the latch to arg4.
        this(arguments, resultRef, errorRef, latch, 2);
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                // For kind 0, arg1 is a skip flag, arg2 is the action, arg3 receives any throwable
                // and arg4 is the latch.
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.arg1;
                Function0 action = (Function0) this.arg2;
                AtomicReference atomicReference = (AtomicReference) this.arg3;
                CountDownLatch countDownLatch = (CountDownLatch) this.arg4;
                try {
                    try {
                        // A set flag skips the action but still reaches the finally block, so the
                        // latch is released either way.
                        if (!atomicBoolean.get()) {
                            action.invoke();
                        }
                    } catch (Throwable th) {
                        // The throwable is stored in the reference instead of being thrown, so it
                        // does not escape run on this thread.
                        atomicReference.set(th);
                    }
                    return;
                } finally {
                    // Counting down in finally releases the waiting side whether the action ran,
                    // was skipped or failed.
                    countDownLatch.countDown();
                }
            }
            case 1: {
                SegmentPrefetcher segmentPrefetcher = (SegmentPrefetcher) this.arg1;
                LoadTask loadTask = (LoadTask) this.arg2;
                Map map = (Map) this.arg3;
                String str = (String) this.arg4;
                // The headers are copied before the data source receives them, so later changes to
                // the caller's map do not reach this request.
                HashMap map2 = new HashMap(map);
                // Setting finished under the prefetcher lock lets only the first run of a LoadTask
                // go ahead. A second posting of the same task returns here without touching it.
                synchronized (segmentPrefetcher) {
                    if (loadTask.finished) {
                        return;
                    }
                    loadTask.finished = true;
                }
                MethodCall loader = null;
                try {
                    RequestRacer requestRacer = (RequestRacer) segmentPrefetcher.allocator.payload;
                    CacheDataSource dataSource = new CacheDataSource(requestRacer, map2, str, 2);
                    loader = new MethodCall(dataSource, loadTask.taskId, loadTask.entry.uri.toString().hashCode());
                    // Release and cancellation are checked again under the lock before the loader
                    // is published. The InterruptedIOException thrown here is an IOException, so
                    // it takes the IOException cleanup path, which closes the loader just built.
                    synchronized (segmentPrefetcher) {
                        if (segmentPrefetcher.released || loadTask.cancelled) {
                            throw new InterruptedIOException("prefetch canceled before open");
                        }
                        loadTask.loader = loader;
                    }
                    long length = dataSource.open(new DataSpec(loadTask.entry.uri));
                    // Oversized segments are only fetched while a reader is waiting for them.
                    if (length > 25165824) {
                        PrefetchBuffer prefetchBuffer = loadTask.reader;
                        boolean readPending;
                        // readPending is read under the buffer's budget lock. In the cleanup paths
                        // this same read is nested inside the prefetcher lock, so the locks are
                        // taken in the order prefetcher first, then budget.
                        synchronized (prefetchBuffer.budget) {
                            readPending = prefetchBuffer.readPending;
                        }
                        if (!readPending) {
                            throw new IOException("segment exceeds background prefetch size limit");
                        }
                    }
                    loadTask.reader.onResponse(length, dataSource.getUri(), dataSource.getResponseHeaders());
                    // A single 16 KiB scratch array is reused for every read.
                    byte[] bArr = new byte[16384];
                    while (true) {
                        // reserveSpace limits the size of each read. A return of 0 stops streaming
                        // as if the end had been reached, and a read that returns 0 bytes simply
                        // loops again.
                        int space = loadTask.reader.reserveSpace();
                        if (space != 0) {
                            int read = dataSource.read(bArr, 0, space);
                            if (read == -1) {
                                break;
                            } else if (read > 0) {
                                loadTask.reader.write(bArr, read);
                            }
                        } else {
                            break;
                        }
                    }
                } catch (IOException e) {
                    // The loader is closed only if construction got that far, and the reader is
                    // finished with the error before the task is detached.
                    if (loader != null) {
                        loader.close();
                    }
                    loadTask.reader.finish(e);
                    synchronized (segmentPrefetcher) {
                        loadTask.loader = null;
                        loadTask.detached = true;
                        // The task is removed from the prefetcher if it was cancelled or if no
                        // read is pending. A task with a pending read stays in activeTasks and
                        // pendingTasks.
                        boolean remove = loadTask.cancelled;
                        if (!remove) {
                            PrefetchBuffer prefetchBuffer = loadTask.reader;
                            boolean readPending;
                            synchronized (prefetchBuffer.budget) {
                                readPending = prefetchBuffer.readPending;
                            }
                            remove = !readPending;
                        }
                        if (remove) {
                            // The map entry is removed only if it still points to this task, so a
                            // newer task registered under the same URI string is not evicted.
                            if (segmentPrefetcher.activeTasks.get(loadTask.entry.uri.toString()) == loadTask) {
                                segmentPrefetcher.activeTasks.remove(loadTask.entry.uri.toString());
                            }
                            loadTask.reader.cancel();
                            segmentPrefetcher.pendingTasks.remove(loadTask);
                        }
                    }
                    // signalDone, clearBuffer and the trace run after the prefetcher lock is
                    // released, and they run on every exit path.
                    loadTask.reader.signalDone();
                    segmentPrefetcher.clearBuffer();
                    ErrorLog.trace();
                    return;
                } catch (RuntimeException e2) {
                    // Unchecked failures are wrapped as an IOException, so the reader receives
                    // them through finish(error) and the cleanup matches the IOException branch.
                    IOException iOException = new IOException("prefetch worker failed", e2);
                    if (loader != null) {
                        loader.close();
                    }
                    loadTask.reader.finish(iOException);
                    synchronized (segmentPrefetcher) {
                        loadTask.loader = null;
                        loadTask.detached = true;
                        boolean remove = loadTask.cancelled;
                        if (!remove) {
                            PrefetchBuffer prefetchBuffer2 = loadTask.reader;
                            boolean readPending;
                            synchronized (prefetchBuffer2.budget) {
                                readPending = prefetchBuffer2.readPending;
                            }
                            remove = !readPending;
                        }
                        if (remove) {
                            if (segmentPrefetcher.activeTasks.get(loadTask.entry.uri.toString()) == loadTask) {
                                segmentPrefetcher.activeTasks.remove(loadTask.entry.uri.toString());
                            }
                            loadTask.reader.cancel();
                            segmentPrefetcher.pendingTasks.remove(loadTask);
                        }
                    }
                    loadTask.reader.signalDone();
                    segmentPrefetcher.clearBuffer();
                    ErrorLog.trace();
                    return;
                } catch (Throwable th) {
                    // Any other throwable, such as an Error, finishes the reader with null,
                    // removes the task only if it was cancelled, and is thrown again after
                    // cleanup.
                    if (loader != null) {
                        loader.close();
                    }
                    loadTask.reader.finish(null);
                    synchronized (segmentPrefetcher) {
                        loadTask.loader = null;
                        loadTask.detached = true;
                        if (loadTask.cancelled) {
                            if (segmentPrefetcher.activeTasks.get(loadTask.entry.uri.toString()) == loadTask) {
                                segmentPrefetcher.activeTasks.remove(loadTask.entry.uri.toString());
                            }
                            loadTask.reader.cancel();
                            segmentPrefetcher.pendingTasks.remove(loadTask);
                        }
                    }
                    loadTask.reader.signalDone();
                    segmentPrefetcher.clearBuffer();
                    ErrorLog.trace();
                    throw th;
                }
                // This is the normal completion path, including a stop because reserveSpace
                // returned 0. The loader is non-null here because it was assigned before open, and
                // the task stays registered unless it was cancelled.
                loader.close();
                loadTask.reader.finish(null);
                synchronized (segmentPrefetcher) {
                    loadTask.loader = null;
                    loadTask.detached = true;
                    if (loadTask.cancelled) {
                        if (segmentPrefetcher.activeTasks.get(loadTask.entry.uri.toString()) == loadTask) {
                            segmentPrefetcher.activeTasks.remove(loadTask.entry.uri.toString());
                        }
                        loadTask.reader.cancel();
                        segmentPrefetcher.pendingTasks.remove(loadTask);
                    }
                }
                loadTask.reader.signalDone();
                segmentPrefetcher.clearBuffer();
                ErrorLog.trace();
                return;
            }
            case 2: {
                AtomicReference atomicReference2 = (AtomicReference) this.arg3;
                CountDownLatch countDownLatch2 = (CountDownLatch) this.arg4;
                HashMap map3 = (HashMap) this.arg1;
                AtomicReference atomicReference3 = (AtomicReference) this.arg2;
                // The static bridge is read once. If it is null, the error is set and the latch is
                // counted down at once, so a thread awaiting it is not left blocked.
                MethodChannel bridge = PlaybackRefreshBridge.playbackBridge;
                if (bridge == null) {
                    atomicReference2.set(new IOException("Playback refresh bridge is detached"));
                    countDownLatch2.countDown();
                    return;
                } else {
                    // On this path the latch is not counted down here. It is handed to
                    // BridgeCallback together with both references.
                    bridge.invokeMethod("resolvePlayback", map3, new BridgeCallback(atomicReference3, countDownLatch2, atomicReference2));
                    return;
                }
            }
            case 3: {
                // Kinds 3, 4, 5 and the default branch share one shape. Each null-checks the last
                // three arguments, confirms the client is still in the pigeon instance manager,
                // and then sends the list [client, view, arg3, arg4] on the channel named for that
                // callback.
                WebViewClientProxyApi.WebViewClientImpl client = (WebViewClientProxyApi.WebViewClientImpl) this.arg1;
                WebView webView = (WebView) this.arg2;
                Message message = (Message) this.arg3;
                Message message2 = (Message) this.arg4;
                WebViewClientProxyApi api = client.api;
                MappingLambda reply = new MappingLambda(22);
                api.getClass();
                Intrinsics.checkNotNullParameter(webView, "viewArg");
                Intrinsics.checkNotNullParameter(message, "dontResendArg");
                Intrinsics.checkNotNullParameter(message2, "resendArg");
                ErrorRelay registrar = api.getPigeonRegistrar();
                registrar.getClass();
                // If the client is not in the instance manager, nothing is sent on the channel;
                // createFailure only builds a failure value.
                if (!((AndroidWebkitLibraryPigeonInstanceManager) registrar.sampleTimes).containsInstance(client)) {
                    ResultKt.createFailure(new AndroidWebKitError("missing-instance-error", "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.", ""));
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) registrar.audioOutput;
                    MessageCodec<Object> codec = registrar.getCodec();
                    // The message is a positional list, so its order must match the order in which
                    // the Dart side of this channel reads its arguments.
                    new BasicMessageChannel<Object>(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", codec, null).send(CollectionsKt.listOf(client, webView, message, message2), new ReplyHandler(24, reply));
                }
                return;
            }
            case 4: {
                WebViewClientProxyApi.WebViewClientImpl client2 = (WebViewClientProxyApi.WebViewClientImpl) this.arg1;
                WebView webView2 = (WebView) this.arg2;
                SslErrorHandler sslErrorHandler = (SslErrorHandler) this.arg3;
                // This branch only forwards the SslErrorHandler and the error. It neither proceeds
                // nor cancels the handler itself.
                SslError sslError = (SslError) this.arg4;
                WebViewClientProxyApi api2 = client2.api;
                MappingLambda reply2 = new MappingLambda(22);
                api2.getClass();
                Intrinsics.checkNotNullParameter(webView2, "viewArg");
                Intrinsics.checkNotNullParameter(sslErrorHandler, "handlerArg");
                Intrinsics.checkNotNullParameter(sslError, "errorArg");
                ErrorRelay registrar2 = api2.getPigeonRegistrar();
                registrar2.getClass();
                if (!((AndroidWebkitLibraryPigeonInstanceManager) registrar2.sampleTimes).containsInstance(client2)) {
                    ResultKt.createFailure(new AndroidWebKitError("missing-instance-error", "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.", ""));
                } else {
                    BinaryMessenger messenger2 = (BinaryMessenger) registrar2.audioOutput;
                    MessageCodec<Object> codec2 = registrar2.getCodec();
                    new BasicMessageChannel<Object>(messenger2, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError", codec2, null).send(CollectionsKt.listOf(client2, webView2, sslErrorHandler, sslError), new ReplyHandler(25, reply2));
                }
                return;
            }
            case 5: {
                WebViewClientProxyApi.WebViewClientImpl client3 = (WebViewClientProxyApi.WebViewClientImpl) this.arg1;
                WebView webView3 = (WebView) this.arg2;
                WebResourceRequest webResourceRequest = (WebResourceRequest) this.arg3;
                WebResourceError webResourceError = (WebResourceError) this.arg4;
                WebViewClientProxyApi api3 = client3.api;
                MappingLambda reply3 = new MappingLambda(22);
                api3.getClass();
                Intrinsics.checkNotNullParameter(webView3, "webViewArg");
                Intrinsics.checkNotNullParameter(webResourceRequest, "requestArg");
                Intrinsics.checkNotNullParameter(webResourceError, "errorArg");
                ErrorRelay registrar3 = api3.getPigeonRegistrar();
                registrar3.getClass();
                if (!((AndroidWebkitLibraryPigeonInstanceManager) registrar3.sampleTimes).containsInstance(client3)) {
                    ResultKt.createFailure(new AndroidWebKitError("missing-instance-error", "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.", ""));
                } else {
                    BinaryMessenger messenger3 = (BinaryMessenger) registrar3.audioOutput;
                    MessageCodec<Object> codec3 = registrar3.getCodec();
                    new BasicMessageChannel<Object>(messenger3, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", codec3, null).send(CollectionsKt.listOf(client3, webView3, webResourceRequest, webResourceError), new ReplyHandler(21, reply3));
                }
                return;
            }
            default: {
                // This branch is reached for any kind outside 0 to 5 and forwards an HTTP error
                // response.
                WebViewClientProxyApi.WebViewClientImpl client4 = (WebViewClientProxyApi.WebViewClientImpl) this.arg1;
                WebView webView4 = (WebView) this.arg2;
                WebResourceRequest webResourceRequest2 = (WebResourceRequest) this.arg3;
                WebResourceResponse webResourceResponse = (WebResourceResponse) this.arg4;
                WebViewClientProxyApi api4 = client4.api;
                MappingLambda reply4 = new MappingLambda(22);
                api4.getClass();
                Intrinsics.checkNotNullParameter(webView4, "webViewArg");
                Intrinsics.checkNotNullParameter(webResourceRequest2, "requestArg");
                Intrinsics.checkNotNullParameter(webResourceResponse, "responseArg");
                ErrorRelay registrar4 = api4.getPigeonRegistrar();
                registrar4.getClass();
                if (!((AndroidWebkitLibraryPigeonInstanceManager) registrar4.sampleTimes).containsInstance(client4)) {
                    ResultKt.createFailure(new AndroidWebKitError("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.", ""));
                } else {
                    BinaryMessenger messenger4 = (BinaryMessenger) registrar4.audioOutput;
                    MessageCodec<Object> codec4 = registrar4.getCodec();
                    new BasicMessageChannel<Object>(messenger4, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError", codec4, null).send(CollectionsKt.listOf(client4, webView4, webResourceRequest2, webResourceResponse), new ReplyHandler(14, reply4));
                }
                return;
            }
        }
    }

    /**
     * A typed overload that produces the same slot layout as the Object-typed kind 2 constructor.
     * When the arguments are statically typed, Java picks this more specific overload.
     */
    public DispatchRunnable(AtomicReference atomicReference, CountDownLatch countDownLatch, HashMap map, AtomicReference atomicReference2) {
        this.kind = 2;
        this.arg3 = atomicReference;
        this.arg4 = countDownLatch;
        this.arg1 = map;
        this.arg2 = atomicReference2;
    }
}
