/*
 * Holder whose five fields are reused by three unrelated setups, chosen by constructor. With a
 * Sentinel and CounterSingleton it opens discovery sockets using a 25 ms receive timeout, TTL 2
 * and port 1900. With integer arguments it builds string ids from a prefix plus a counter that
 * advanceId steps. With a StaggeredGridLayoutManager it caches the end offset of the last view in
 * its list.
 */
package app.foreground;

import android.view.View;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;

import app.util.QueryBase;
import app.sequence.ActionLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SsdpSocketFactory {
    public final Object backing;
    public Object helper;
    public int soTimeoutMillis;
    public int timeToLive;
    public int port;

    public SsdpSocketFactory(Sentinel backing, CounterSingleton helper) {
        this.soTimeoutMillis = 25;
        this.timeToLive = 2;
        this.port = 1900;
        this.backing = backing;
        this.helper = helper;
    }

    /**
     * Failures are caught, not thrown: each phase is tried separately, and a failure jumps past
     * the l1 block to cleanup, which decides what to close from the objects that exist.
     */
    public final SocketCreationResult openSocket(MessageKind kind, InetAddress address, NetworkInterface networkInterface, Function2 configure) {
        Sentinel backing = (Sentinel) this.backing;
        CounterSingleton helper = (CounterSingleton) this.helper;
        Ref.ObjectRef stage = new Ref.ObjectRef();
        // The stage holder starts at CREATE and is read back after a failure as the failed stage;
        // the ActionLambda given to configure wraps this same holder.
        stage.element = SocketStage.CREATE;
        DlnaDiscoverySocket owner = null;
        MulticastSocket socket = null;
        Throwable failure;
        l1: {
            try {
                backing.getClass();
                // A null address creates the socket unbound, so reuse-address can still be set
                // before configure binds it.
                socket = new MulticastSocket(null);
            } catch (Throwable t) {
                failure = t;
                break l1;
            }
            try {
                ((CounterSingleton) helper).getClass();
                owner = new DlnaDiscoverySocket(socket, kind, address, networkInterface, this.port, (Sentinel) this.backing, (CounterSingleton) this.helper);
                // Once owner holds the socket, the local is cleared, so cleanup closes it through
                // owner and not a second time directly.
                socket = null;
            } catch (Throwable t) {
                failure = t;
                owner = null;
                break l1;
            }
            try {
                configure.invoke(owner, new ActionLambda(4, stage));
                ((CounterSingleton) helper).getClass();
                return new SocketCreationResult(owner, null, null, null);
            } catch (Throwable t) {
                failure = t;
            }
        }
        SocketStage stageValue = (SocketStage) stage.element;
        CounterSingleton counter = (CounterSingleton) helper;
        counter.getClass();
        Intrinsics.checkNotNullParameter(stageValue, "stage");
        SocketCloseResult cleanup;
        // If owner exists it closes itself, given the stage; if only the raw socket exists it is
        // closed directly; if socket creation failed there is nothing to close and cleanup is
        // null.
        if (owner != null) {
            cleanup = owner.close((SocketStage) stage.element);
        } else if (socket != null) {
            cleanup = QueryBase.closeMulticastSocket(backing, socket, false);
            SocketStage stageAfterClose = (SocketStage) stage.element;
            counter.getClass();
            Intrinsics.checkNotNullParameter(stageAfterClose, "stage");
        } else {
            cleanup = null;
        }
        return new SocketCreationResult(null, failure, (SocketStage) stage.element, cleanup);
    }

    public SsdpSocketFactory(int port, int timeout) {
        // Integer.MIN_VALUE as the prefix number means no prefix, so each id has an empty string
        // in front of it.
        this(Integer.MIN_VALUE, port, timeout);
    }

    public SsdpSocketFactory(int port, int soTimeoutMillis, int timeToLive) {
        // e.g. (5, 10, 3) gives prefix "5/", start 10 and step 3; port starts at MIN_VALUE,
        // meaning no id has been generated yet.
        this.backing = port != Integer.MIN_VALUE ? port + "/" : "";
        this.soTimeoutMillis = soTimeoutMillis;
        this.timeToLive = timeToLive;
        this.port = Integer.MIN_VALUE;
        this.helper = "";
    }

    public SsdpSocketFactory(StaggeredGridLayoutManager helper, int children) {
        this.helper = helper;
        this.backing = new ArrayList<>();
        // MIN_VALUE marks both values as not yet computed; port keeps the children argument.
        this.soTimeoutMillis = Integer.MIN_VALUE;
        this.timeToLive = Integer.MIN_VALUE;
        this.port = children;
    }

    public void advanceId() {
        int port = this.port;
        // The first call jumps to the start value and later calls add the step: with (5, 10, 3)
        // the ids go "5/10", then "5/13".
        this.port = port == Integer.MIN_VALUE ? soTimeoutMillis : port + timeToLive;
        this.helper = (String) this.backing + this.port;
    }

    public int getEndOffset(int i) {
        int endOffset = this.timeToLive;
        // A computed end offset is cached in timeToLive; with an empty view list the fallback i is
        // returned and nothing is cached.
        if (endOffset != Integer.MIN_VALUE) {
            return endOffset;
        }
        if (((ArrayList) this.backing).size() == 0) {
            return i;
        }
        ArrayList list = (ArrayList) this.backing;
        View view = (View) list.get(list.size() - 1);
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
        // Otherwise the decorated end of the last view along the layout's primary orientation is
        // computed and kept.
        this.timeToLive = ((StaggeredGridLayoutManager) this.helper).mPrimaryOrientation.getDecoratedEnd(view);
        layoutParams.getClass();
        return this.timeToLive;
    }

    public void requireGenerated() {
        // Guards id reads until advanceId has run at least once.
        if (this.port == Integer.MIN_VALUE) {
            throw new IllegalStateException("generateNewId() must be called before retrieving ids.");
        }
    }
}
