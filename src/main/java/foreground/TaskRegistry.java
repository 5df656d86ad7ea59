/*
 * Keeps download foreground tasks keyed by task id and produces snapshots of them; every method is
 * synchronized on the registry, so each change and the snapshot read after it happen together.
 * Task entries are replaced, never changed in place: updateEntry builds a new task with clamped
 * progress and byte count. The same map can also hold chunk indexes keyed by their first time,
 * which snapshots skip.
 */
package foreground;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import app.foreground.DownloadForegroundTask;
import app.foreground.ForegroundSnapshot;
import androidx.media3.extractor.ChunkIndex;

public final class TaskRegistry {
    public final LinkedHashMap entries;

    public TaskRegistry(int kind) {
        switch (kind) {
            case 1:
                // Kind 1 uses access order, so get and put move an entry to the end and the
                // snapshot title comes from the most recently used task; the other kinds keep
                // insertion order.
                this.entries = new LinkedHashMap<>(0, 0.75f, true);
                break;
            case 2:
                this.entries = new LinkedHashMap();
                break;
            default:
                this.entries = new LinkedHashMap();
                break;
        }
    }

    public synchronized void put(DownloadForegroundTask v) {
        // A second task with the same id replaces the first; in insertion order it keeps the old
        // position.
        this.entries.put(v.taskId, v);
        snapshot();
    }

    public synchronized void addIfAbsent(ChunkIndex item) {
        long[] jArr = item.timesUs;
        // An index with no times is skipped, and for a repeated first time the entry stored first
        // is kept.
        if (jArr.length > 0) {
            Long valueOf = jArr[0];
            if (!this.entries.containsKey(valueOf)) {
                this.entries.put(item.timesUs[0], item);
            }
        }
    }

    public synchronized ForegroundSnapshot updateEntry(String taskId, String status, double progress, long downloadedBytes) {
        DownloadForegroundTask existingEntry = (DownloadForegroundTask) this.entries.get(taskId);
        // An unknown id changes nothing and just returns the current snapshot.
        if (existingEntry == null) {
            return snapshot();
        }
        LinkedHashMap linkedHashMap = this.entries;
        
        // Progress is clamped to 0..1 and bytes to at least 0, so 1.7 becomes 1.0 and -5 bytes
        // becomes 0; NaN fails both comparisons and is kept.
        double coercedProgress = progress < 0.0 ? 0.0 : (progress > 1.0 ? 1.0 : progress);
        long coercedDownloadedBytes = downloadedBytes < 0 ? 0 : downloadedBytes;

        linkedHashMap.put(
                taskId,
                new DownloadForegroundTask(
                        existingEntry.taskId,
                        existingEntry.requestToken,
                        existingEntry.kind,
                        existingEntry.title,
                        status,
                        coercedProgress,
                        coercedDownloadedBytes,
                        existingEntry.generation
                )
        );
        return snapshot();
    }

    public synchronized ForegroundSnapshot snapshot() {
        // The values are copied so the returned ids and count describe one consistent state.
        // Chunk indexes that addIfAbsent stored are not tasks and are left out.
        List tasks = CollectionsKt.filterIsInstance(this.entries.values(), DownloadForegroundTask.class);
        // Only task ids are listed, in map order.
        ArrayList<String> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tasks, 10));
        Iterator<DownloadForegroundTask> it = tasks.iterator();
        while (it.hasNext()) {
            arrayList.add(it.next().taskId);
        }
        int size = tasks.size();
        DownloadForegroundTask lastTask = tasks.isEmpty() ? null : (DownloadForegroundTask) tasks.get(tasks.size() - 1);
        String title = null;
        // The title comes from the last task in map order. It stays null when there are no tasks
        // or when that title is blank.
        if (lastTask != null && !StringsKt.isBlank(lastTask.title)) {
            title = lastTask.title;
        }
        return new ForegroundSnapshot(arrayList, size, title, 0);
    }

    public synchronized DownloadForegroundTask get(String str) {
        return (DownloadForegroundTask) this.entries.get(str);
    }
}
