/*
 * Immutable pair describing the outcome of closing a socket: a result label and whether the socket
 * ended up closed, compared by value.
 */
package app.foreground;

import java.util.Objects;

public final class SocketCloseResult {

    public final String closeResult;
    /**
     * In the already_closed result from DlnaDiscoverySocket.close, this holds isClosed, or false
     * if that call threw.
     */
    public final boolean closed;

    public SocketCloseResult(String str, boolean z3) {
        this.closeResult = str;
        this.closed = z3;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SocketCloseResult)) {
            return false;
        }
        SocketCloseResult socketCloseResult = (SocketCloseResult) obj;
        return Objects.equals(this.closeResult, socketCloseResult.closeResult) && this.closed == socketCloseResult.closed;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.closed) + (this.closeResult.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "DlnaDiscoverySocketCloseResult(closeResult=" + this.closeResult + ", closed=" + this.closed + ")";
    }
}
