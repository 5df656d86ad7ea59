/*
 * Wraps a multicast socket with the group, interface and port it listens on, and closes it at most
 * once. The first close call sets the closed flag, leaves the group if one was joined, and hands
 * the socket to QueryBase.closeMulticastSocket along with whether leaving failed. Later calls only
 * report an already_closed result.
 */
package app.foreground;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.QueryBase;

public final class DlnaDiscoverySocket {
    /**
     * Starts false; close tries leaveGroup only when this is true and group is non-null.
     */
    public boolean joinedGroup;

    public final MulticastSocket socket;

    public final InetAddress group;

    public final NetworkInterface networkInterface;

    public final int port;

    public final Sentinel operations;

    public final CounterSingleton diagnostics;

    public final AtomicBoolean closed;

    public DlnaDiscoverySocket(MulticastSocket multicastSocket, MessageKind messageKind, InetAddress inetAddress, NetworkInterface networkInterface, int i3, Sentinel dlnaDiscoveryOperations, CounterSingleton dlnaDiscoveryDiagnostics) {
        this.socket = multicastSocket;
        this.group = inetAddress;
        this.networkInterface = networkInterface;
        this.port = i3;
        this.operations = dlnaDiscoveryOperations;
        this.diagnostics = dlnaDiscoveryDiagnostics;
        this.closed = new AtomicBoolean(false);
    }

    public final SocketCloseResult close(SocketStage socketStage) {
        SocketCloseResult closeMulticastSocket;
        // compareAndSet lets exactly one caller go on to close, even across threads; any other
        // caller gets isClosed, read as false if that call throws.
        if (!this.closed.compareAndSet(false, true)) {
            boolean z3 = false;
            try {
                z3 = this.socket.isClosed();
            } catch (Throwable unused) {
            }
            return new SocketCloseResult("already_closed", z3);
        }
        boolean z4 = false;
        if (this.group != null && this.joinedGroup) {
            try {
                if (this.networkInterface != null) {
                    // With an interface, uses the socket-address overload built from the stored
                    // port; otherwise the plain group form.
                    this.socket.leaveGroup(new InetSocketAddress(this.group, this.port), this.networkInterface);
                } else {
                    this.socket.leaveGroup(this.group);
                }
            } catch (Throwable unused2) {
                // A failed leave does not stop the close; it is only passed on as the flag.
                z4 = true;
            }
        }
        closeMulticastSocket = QueryBase.closeMulticastSocket(this.operations, this.socket, z4);
        return closeMulticastSocket;
    }
}
