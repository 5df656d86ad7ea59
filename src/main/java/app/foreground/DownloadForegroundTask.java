/*
 * Immutable value that carries one download task's identity, display text, progress and
 * generation, with equality, hashing and text form built from all eight fields. equals compares
 * progress with Double.compare, so two NaN values count as equal and 0.0 differs from -0.0, which
 * matches Double.hashCode. hashCode calls hashCode on each of the five string fields, so it throws
 * NullPointerException if any of them is null, whereas equals accepts nulls through
 * Objects.equals.
 */
package app.foreground;

import java.util.Objects;

public final class DownloadForegroundTask {
    /**
     * The constructor stores every argument as given, with no null checks or range limits on
     * progress, bytes or generation.
     */
    public final String taskId;
    public final String requestToken;
    public final String kind;
    public final String title;
    public final String statusLabel;
    public final double progress;
    public final long downloadedBytes;
    public final long generation;

    public DownloadForegroundTask(
        String taskId,
        String requestToken,
        String kind,
        String title,
        String statusLabel,
        double progress,
        long downloadedBytes,
        long generation
    ) {
        this.taskId = taskId;
        this.requestToken = requestToken;
        this.kind = kind;
        this.title = title;
        this.statusLabel = statusLabel;
        this.progress = progress;
        this.downloadedBytes = downloadedBytes;
        this.generation = generation;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DownloadForegroundTask)) return false;
        DownloadForegroundTask that = (DownloadForegroundTask) other;
        return Objects.equals(taskId, that.taskId)
            && Objects.equals(requestToken, that.requestToken)
            && Objects.equals(kind, that.kind)
            && Objects.equals(title, that.title)
            && Objects.equals(statusLabel, that.statusLabel)
            && Double.compare(progress, that.progress) == 0
            && downloadedBytes == that.downloadedBytes
            && generation == that.generation;
    }

    @Override public int hashCode() {
        // Standard 31-multiplier chain over the same fields, in the same order that equals
        // compares them.
        int result = taskId.hashCode();
        result = 31 * result + requestToken.hashCode();
        result = 31 * result + kind.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + statusLabel.hashCode();
        result = 31 * result + Double.hashCode(progress);
        result = 31 * result + Long.hashCode(downloadedBytes);
        result = 31 * result + Long.hashCode(generation);
        return result;
    }

    @Override public String toString() {
        return "XhtDownloadForegroundTask(taskId=" + taskId
            + ", requestToken=" + requestToken
            + ", kind=" + kind
            + ", title=" + title
            + ", statusLabel=" + statusLabel
            + ", progress=" + progress
            + ", downloadedBytes=" + downloadedBytes
            + ", generation=" + generation
            + ")";
    }
}
