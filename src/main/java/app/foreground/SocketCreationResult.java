/*
 * Outcome of SsdpSocketFactory.openSocket. On success only socket is set. On failure socket is
 * null, and the result carries the thrown error, the last stage reached, and whatever closing the
 * partial socket returned. That cleanup result is null when socket creation itself failed.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;

public final class SocketCreationResult {
    public final DlnaDiscoverySocket socket;
    public final Throwable error;
    public final SocketStage failedStage;
    public final SocketCloseResult cleanupResult;

    public SocketCreationResult(DlnaDiscoverySocket socket, Throwable error, SocketStage failedStage, SocketCloseResult cleanupResult) {
        this.socket = socket;
        this.error = error;
        this.failedStage = failedStage;
        this.cleanupResult = cleanupResult;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SocketCreationResult)) {
            return false;
        }
        SocketCreationResult other = (SocketCreationResult) o;
        if (!Intrinsics.areEqual(this.socket, other.socket)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.error, other.error)) {
            return false;
        }
        // failedStage is an enum, so reference comparison is enough.
        if (this.failedStage != other.failedStage) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cleanupResult, other.cleanupResult)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Every field may be null and hashes as 0, so an all-null result hashes to 0; each step
        // multiplies the running total by 31 before adding the next field.
        DlnaDiscoverySocket s = this.socket;
        int h1 = (s == null ? 0 : s.hashCode()) * 31;
        Throwable e = this.error;
        int h2 = (h1 + (e == null ? 0 : e.hashCode())) * 31;
        SocketStage st = this.failedStage;
        int h3 = (h2 + (st == null ? 0 : st.hashCode())) * 31;
        SocketCloseResult c = this.cleanupResult;
        return h3 + (c != null ? c.hashCode() : 0);
    }

    public final String toString() {
        return "DlnaDiscoverySocketCreationResult(socket="
                + this.socket
                + ", error="
                + this.error
                + ", failedStage="
                + this.failedStage
                + ", cleanupResult="
                + this.cleanupResult
                + ")";
    }
}
