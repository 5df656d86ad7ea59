package dispatch;

import android.content.Context;
import android.util.Log;

import androidx.media3.exoplayer.source.MediaSource;

import app.fetch.CancelScope;

import gate.RequestGate;
import streaming.CacheLease;

/**
 * Two records of the exo backend's media sources under one name (as the app's build merged them).
 * The tracker (built with the application context) holds the current source and, when that source
 * came with a cache lease, the lease's binding to the player; log writes a source event with the
 * current source's identity. A source record (built with a media source) holds what its source
 * bundle produced besides the source: the cancel scope, the request gate and the cache lease.
 */
public final class MediaSourceTracker {
    public final int kind;
    public final Object context;
    public MediaSourceTracker current;
    public Object binding;
    public final MediaSource mediaSource;
    public final Object cancelScope;
    public final RequestGate requestGate;
    public final CacheLease cacheLease;

    public MediaSourceTracker(Context context, int kind) {
        this.kind = kind;
        this.context = context;
        this.mediaSource = null;
        this.cancelScope = null;
        this.requestGate = null;
        this.cacheLease = null;
    }

    public MediaSourceTracker(MediaSource mediaSource, Object cancelScope, RequestGate requestGate, CacheLease cacheLease) {
        this.kind = 0;
        this.context = null;
        this.mediaSource = mediaSource;
        this.cancelScope = cancelScope;
        this.requestGate = requestGate;
        this.cacheLease = cacheLease;
    }

    /**
     * Drops the current source and its binding, releasing its lease, cancelling its requests and
     * closing its gate, as a source that fails to build is.
     */
    public void releaseCurrent(String reason) {
        MediaSourceTracker source = this.current;
        this.current = null;
        this.binding = null;
        if (source == null) {
            return;
        }
        if (source.cacheLease != null) {
            source.cacheLease.release();
        }
        if (source.cancelScope != null) {
            ((CancelScope) source.cancelScope).cancel(reason);
        }
        if (source.requestGate != null) {
            synchronized (source.requestGate) {
                source.requestGate.open = false;
            }
        }
    }

    public void log(String event) {
        MediaSourceTracker current = this.current;
        Log.d("NativePlayerCore", "exo media source " + event + " current="
                + (current == null ? "none" : Integer.toHexString(System.identityHashCode(current.mediaSource)))
                + " cacheBinding=" + (binding != null));
    }
}
