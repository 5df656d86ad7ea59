/*
 * Configures a newly created discovery socket, taking the socket's owner and a stage-reporting
 * function, matching the configure function SsdpSocketFactory.openSocket calls. Kind 0 binds to a
 * given local address. Any other kind binds the factory port and joins a multicast group. Each
 * socket call is preceded by a stage report, so a failure can be traced to the step underway.
 */
package app.foreground;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class MulticastSocketSetup implements Function2 {
    public final int kind;
    public final SsdpSocketFactory config;
    public final NetworkInterface networkInterface;
    public final InetAddress address;

    public MulticastSocketSetup(SsdpSocketFactory config, NetworkInterface networkInterface, InetAddress address, int kind) {
        this.kind = kind;
        this.config = config;
        this.networkInterface = networkInterface;
        this.address = address;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        try {
            int kind = this.kind;
            DlnaDiscoverySocket owner = (DlnaDiscoverySocket) o;
            Function1 stage = (Function1) o1;
            // Kind 0 sets reuse-address, then the receive timeout and TTL from the factory, then
            // binds this.address with port 0 so the system picks a free port; with the
            // socket-factory defaults that is a 25 ms timeout and TTL 2.
            switch (kind) {
                case 0:
                    {
                        Intrinsics.checkNotNullParameter(owner, "owner");
                        Intrinsics.checkNotNullParameter(stage, "stage");
                        stage.invoke(SocketStage.REUSE_ADDRESS);
                        SsdpSocketFactory factory = this.config;
                        ((Sentinel) factory.backing).getClass();
                        MulticastSocket socket = owner.socket;
                        socket.setReuseAddress(true);
                        stage.invoke(SocketStage.RECEIVE_TIMEOUT);
                        ((Sentinel) factory.backing).getClass();
                        socket.setSoTimeout(factory.soTimeoutMillis);
                        stage.invoke(SocketStage.TTL);
                        socket.setTimeToLive(factory.timeToLive);
                        stage.invoke(SocketStage.BIND);
                        socket.bind(new InetSocketAddress(this.address, 0));
                        NetworkInterface networkInterface = this.networkInterface;
                        // The interface step is optional; without one the socket keeps the system
                        // default for outgoing multicast.
                        if (networkInterface != null) {
                            stage.invoke(SocketStage.NETWORK_INTERFACE);
                            socket.setNetworkInterface(networkInterface);
                        }
                        return Unit.INSTANCE;
                    }
                // Other kinds set no TTL and bind the wildcard address on factory.port, 1900 by
                // default, so the socket receives traffic sent to that port.
                default:
                    {
                        Intrinsics.checkNotNullParameter(owner, "owner");
                        Intrinsics.checkNotNullParameter(stage, "stage");
                        stage.invoke(SocketStage.REUSE_ADDRESS);
                        SsdpSocketFactory factory = this.config;
                        Sentinel backing = (Sentinel) factory.backing;
                        backing.getClass();
                        MulticastSocket socket = owner.socket;
                        socket.setReuseAddress(true);
                        stage.invoke(SocketStage.RECEIVE_TIMEOUT);
                        backing.getClass();
                        socket.setSoTimeout(factory.soTimeoutMillis);
                        stage.invoke(SocketStage.BIND);
                        int port;
                        socket.bind(new InetSocketAddress(port = factory.port));
                        NetworkInterface joinInterface = this.networkInterface;
                        InetAddress groupAddress = this.address;
                        // With an interface, the SocketAddress overload joins at (group, port) on
                        // that interface; without one, the single-argument form leaves the
                        // interface choice to the system.
                        if (joinInterface != null) {
                            stage.invoke(SocketStage.JOIN_WITH_INTERFACE);
                            // joinedGroup is set before joinGroup runs, so it is already true if
                            // the join throws.
                            owner.joinedGroup = true;
                            socket.joinGroup(new InetSocketAddress(groupAddress, port), joinInterface);
                        } else {
                            stage.invoke(SocketStage.JOIN_LEGACY);
                            owner.joinedGroup = true;
                            socket.joinGroup(groupAddress);
                        }
                        return Unit.INSTANCE;
                    }
            }
        } catch (Throwable undeclared$) {
            // Rethrows any failure unchanged, including checked socket exceptions that
            // Function2.invoke cannot declare, so the caller sees the original exception type.
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Casting to the inferred type parameter lets the compiler treat the throw as unchecked; the
     * RuntimeException return type only lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
