/*
 * Prefetches upcoming segments of a playlist on a pool of three threads shared by all instances,
 * within a byte budget. trimWindow schedules a LoadTask for each segment in the lookahead window
 * that is not already active, then evicts the least recently used tasks beyond maxTasks.
 * advanceRequestWindow drops tasks that have left the window around the current segment. Both
 * methods only remove tasks from activeTasks and return them; cancelTask, or cancelAll for a list,
 * is what stops the reader, the loader and the future.
 */
package app.fetch;

import android.os.Looper;

import app.call.MethodCall;
import app.foreground.ChannelHandler2;
import app.log.ErrorLog;
import app.util.QueryBase;
import com.sytedor.tbg.wjapp.player.DispatchRunnable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public final class SegmentPrefetcher {
    public boolean released;
    public final HashMap segmentsByKey;
    public final HashMap mapsByKey;
    public final HashMap windowUserAgents;
    public final HashMap keyByUri;
    /**
     * Access-ordered and keyed by segment URI string, so iteration starts at the least recently
     * used entry; get and put refresh an entry's position, but containsKey does not.
     */
    public final LinkedHashMap activeTasks;
    public final HashSet pendingTasks;
    public final BufferBudget buffer;
    public final ChannelHandler2 allocator;
    /**
     * Shared by all instances, so task ids are unique across them and start at 1.
     */
    public static final AtomicInteger nextTaskId = new AtomicInteger();
    public static final ExecutorService executor = Executors.newFixedThreadPool(3, new CacheEntry(1));
    public static final WeakHashMap instances = new WeakHashMap();
    public final int lookahead;
    public final int maxTasks;
    public final int maxBytes;

    public SegmentPrefetcher(RequestRacer context, int maxTasks, int maxBytes) {
        ChannelHandler2 allocator = new ChannelHandler2(25, context);
        this.segmentsByKey = new HashMap();
        this.mapsByKey = new HashMap();
        this.windowUserAgents = new HashMap();
        this.keyByUri = new HashMap();
        this.activeTasks = new LinkedHashMap(8, 0.75f, true);
        this.pendingTasks = new HashSet();
        this.allocator = allocator;
        // The constructor's maxTasks argument becomes the lookahead, and the task cap is one more.
        // Example: 3 gives lookahead 3 and maxTasks 4, while a negative value gives lookahead 0
        // and maxTasks 1.
        this.lookahead = Math.max(0, maxTasks);
        this.maxTasks = Math.max(1, this.lookahead + 1);
        // Clamped into 0..25165824; a value of 0 makes trimWindow return an empty list without
        // scheduling anything.
        this.maxBytes = Math.max(0, Math.min(25165824, maxBytes));
        this.buffer = new BufferBudget(this.maxBytes, this.lookahead);
        WeakHashMap weakHashMap = instances;
        synchronized (weakHashMap) {
            weakHashMap.put(this, Boolean.TRUE);
        }
        ErrorLog.trace();
    }

    public final void clearBuffer() {
        BufferBudget b = buffer;
        synchronized (b) {
            int i = b.allocatedBytes;
        }
    }

    public final void cancelTask(LoadTask task, String reason) {
        MethodCall loader;
        Future future;
        synchronized (this) {
            if (task.cancelled) {
                return;
            }
            task.cancelled = true;
            loader = task.loader;
            future = task.future;
            // The map entry is removed only while it still points to this task, so a newer task
            // for the same URI stays.
            if (activeTasks.get(task.entry.uri.toString()) == task) {
                activeTasks.remove(task.entry.uri.toString());
            }
            if (task.detached || loader == null) {
                pendingTasks.remove(task);
            }
        }
        synchronized (task.reader.budget) {
        }
        // The reader cancel, the loader release and the future interrupt all run after the
        // instance lock is dropped, and a RuntimeException from the release is caught.
        task.reader.cancel();
        if (loader != null) {
            CacheDataSource t = (CacheDataSource) loader.target;
            if (Looper.getMainLooper() != null) {
                Looper.myLooper();
            }
            System.identityHashCode(t);
            ErrorLog.trace();
            try {
                t.dispatchRelease(reason);
            } catch (RuntimeException release) {
                System.identityHashCode(t);
                ErrorLog.trace();
            }
        }
        if (future != null) {
            future.cancel(true);
        }
        PrefetchBuffer reader = task.reader;
        synchronized (reader.budget) {
            if (reader.ended) {
                IOException error = reader.error;
            }
        }
        ErrorLog.trace();
    }

    public final void cancelAll(String reason, List collection) {
        List<LoadTask> list = (List<LoadTask>) collection;
        for (LoadTask task : list) {
            cancelTask(task, reason);
        }
    }

    public final ArrayList advanceRequestWindow(CachedSegment segment) {
        ArrayList stale = new ArrayList();
        Iterator iterator = activeTasks.values().iterator();
        while (iterator.hasNext()) {
            LoadTask task = (LoadTask) iterator.next();
            if (task.entry.playlistUri.equals(segment.playlistUri)) {
                long sequence = task.entry.mediaSequence;
                long currentSequence = segment.mediaSequence;
                // Keeps tasks from the current sequence up to lookahead ahead: with current 100
                // and lookahead 3, sequences 100 to 103 stay while 99 and 104 are removed. Tasks
                // of other playlists are left alone.
                if (sequence < currentSequence || sequence - currentSequence > lookahead) {
                    iterator.remove();
                    stale.add(task);
                }
            }
        }
        return stale;
    }

    public final List trimWindow(int afterIndex, String playlistUri) {
        if (!released && maxBytes != 0) {
            // Nothing is scheduled while QueryBase reports a recent start; getClass throws a
            // NullPointerException on a null playlistUri.
            if (QueryBase.isRecentlyStarted()) {
                playlistUri.getClass();
                clearBuffer();
                ErrorLog.trace();
                return Collections.EMPTY_LIST;
            }
            List segments = (List) segmentsByKey.get(playlistUri);
            Map<String, String> requestHeaders = (Map) mapsByKey.get(playlistUri);
            // Both the segment list and the map for this playlist must already be stored; the
            // windowUserAgents entry may be missing, in which case null is passed on.
            if (segments == null || requestHeaders == null) {
                return Collections.EMPTY_LIST;
            }
            String mediaId = (String) windowUserAgents.get(playlistUri);
            // Scans at most lookahead segments starting at afterIndex: afterIndex 5, lookahead 3
            // and 20 segments give indices 5, 6 and 7, and a lookahead of 0 schedules none.
            for (int index = afterIndex, last = Math.min(segments.size(), afterIndex + lookahead); index < last; index++) {
                CachedSegment segment = (CachedSegment) segments.get(index);
                String key = segment.uri.toString();
                if (!activeTasks.containsKey(key)) {
                    // A segment whose duration is the unknown sentinel is still scheduled.
                    long durationUs = segment.durationUs;
                    // Segments longer than 60 s are not prefetched.
                    if (durationUs != -9223372036854775807L && durationUs > 60000000L) {
                        key.getClass();
                        ErrorLog.trace();
                    } else {
                        LoadTask task = new LoadTask(nextTaskId.incrementAndGet(), segment, buffer);
                        // The task is registered in activeTasks and pendingTasks before it is
                        // submitted.
                        activeTasks.put(key, task);
                        pendingTasks.add(task);
                        task.future = executor.submit(new DispatchRunnable(this, task, requestHeaders, mediaId, 1));
                        key.getClass();
                        activeTasks.size();
                        clearBuffer();
                        ErrorLog.trace();
                    }
                }
            }
            LinkedHashMap active = activeTasks;
            ArrayList evicted = new ArrayList();
            // Evict the least recently used tasks beyond the limit.
            while (active.size() > maxTasks) {
                Iterator iterator = active.entrySet().iterator();
                if (!iterator.hasNext()) {
                    break;
                }
                LoadTask task = (LoadTask) ((Map.Entry) iterator.next()).getValue();
                // Example: with maxTasks 4 and six active entries, the two entries at the head of
                // the access order are removed and returned.
                iterator.remove();
                evicted.add(task);
            }
            return evicted;
        }
        return Collections.EMPTY_LIST;
    }
}
