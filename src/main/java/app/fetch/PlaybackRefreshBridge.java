/*
 * Asks the Flutter side, over a method channel, for a refreshed stream URL and headers, blocking
 * the calling worker thread until the reply arrives. The request is posted to the main looper
 * through mainHandler, and the reply comes back through shared references and a latch. Without a
 * channel, or when called on the main thread, it returns null at once, since waiting on the main
 * thread would keep the posted request from ever running.
 */
package app.fetch;

import app.resolve.ResolvedStream;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.sytedor.tbg.wjapp.player.DispatchRunnable;

public abstract class PlaybackRefreshBridge {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Must be set for refreshPlayback to do anything; while it is null each call returns null.
     */
    public static io.flutter.plugin.common.MethodChannel playbackBridge;

    public static ResolvedStream refreshPlayback(
            ArrayList parserUrls,
            HashMap parserHeaders,
            boolean parseAfterEnable,
            String parseAfterFeatures,
            HashMap parseAfterHeaders,
            HashMap basePlaybackHeaders) throws IOException {
        try {
            if (playbackBridge != null && Looper.myLooper() != Looper.getMainLooper()) {
                CountDownLatch latch = new CountDownLatch(1);
                AtomicReference resultRef = new AtomicReference();
                AtomicReference errorRef = new AtomicReference();
                HashMap<String, Object> playbackArgs = new HashMap<>();
                // Copies are passed so later changes by the caller cannot reach the main thread's
                // request.
                playbackArgs.put("parserUrls", new ArrayList<>(parserUrls));
                playbackArgs.put("parserHeaders", new HashMap<>(parserHeaders));
                playbackArgs.put("basePlaybackHeaders", new HashMap<Object, Object>(basePlaybackHeaders));
                playbackArgs.put("parseAfterEnable", parseAfterEnable);
                playbackArgs.put("parseAfterFeatures", parseAfterFeatures);
                playbackArgs.put("parseAfterHeaders", new HashMap<>(parseAfterHeaders));
                DispatchRunnable bridgeRequest =
                        new DispatchRunnable(errorRef, latch, playbackArgs, resultRef);
                mainHandler.post(bridgeRequest);
                try {
                    // Waits at most 25 s; a timeout is reported as an IOException.
                    if (!latch.await(25000L, TimeUnit.MILLISECONDS)) {
                        throw new IOException("Playback refresh bridge timed out");
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before converting the interrupt to an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("Playback refresh bridge interrupted", e);
                }
                IOException error = (IOException) errorRef.get();
                if (error != null) {
                    throw error;
                }
                Object result = resultRef.get();
                if (result == null) {
                    return null;
                }
                // A null reply means no refresh, but any reply that is not a map is an error.
                if (!(result instanceof Map)) {
                    throw new IOException("Playback refresh bridge returned an invalid result");
                }
                Map resultMap = (Map) result;
                Object val = resultMap.get("url");
                // A missing or blank url also means nothing to refresh and gives null.
                String urlStr = val == null ? "" : val.toString().trim();
                if (urlStr.isEmpty()) {
                    return null;
                }
                Object headersVal = resultMap.get("headers");
                HashMap headers = new HashMap();
                if (headersVal instanceof Map) {
                    for (Map.Entry entry : (Set<Map.Entry>) ((Map) headersVal).entrySet()) {
                        Object keyObj = entry.getKey();
                        String key = keyObj == null ? "" : keyObj.toString().trim();
                        Object valueObj = entry.getValue();
                        String value = valueObj == null ? "" : valueObj.toString().trim();
                        // Keys and values are stringified and trimmed; entries whose key or value
                        // ends up empty are skipped.
                        if (!key.isEmpty() && !value.isEmpty()) {
                            headers.put(key, value);
                        }
                    }
                }
                return new ResolvedStream(urlStr, headers);
            }
            return null;
        } catch (Throwable thrown) {
            // Every failure, including the IOExceptions thrown above, leaves unchanged through
            // sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
