/*
 * Connectivity callback that turns each network event into a one-line details string covering
 * availability, loss, blocked status and a compact capability summary. Each handler first rejects
 * a null network through the Kotlin parameter check.
 */
package app.foreground;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.builders.ListBuilder;

public final class NetworkChangeLogger extends ConnectivityManager.NetworkCallback {
    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        int level = Defaults.logLevel;
        Intrinsics.checkNotNullParameter("network=" + network, "details");
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onBlockedStatusChanged(Network network, boolean z) {
        Intrinsics.checkNotNullParameter(network, "network");
        int level = Defaults.logLevel;
        Intrinsics.checkNotNullParameter("network=" + network + " blocked=" + z, "details");
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "networkCapabilities");
        int level = Defaults.logLevel;
        // Transport names are added in a fixed order (wifi, cellular, ethernet, vpn), so the same
        // network always gives the same summary; several transports are joined by "+".
        ListBuilder transports = new ListBuilder(10);
        if (networkCapabilities.hasTransport(1)) {
            transports.add("wifi");
        }
        if (networkCapabilities.hasTransport(0)) {
            transports.add("cellular");
        }
        if (networkCapabilities.hasTransport(3)) {
            transports.add("ethernet");
        }
        if (networkCapabilities.hasTransport(4)) {
            transports.add("vpn");
        }
        // A limit of -1 means no truncation, so the "..." marker never appears; an empty list
        // joins to "", which is replaced by "other".
        String transportNames = CollectionsKt.joinToString(transports.build(), "+", "", "", -1, "...", null);
        if (transportNames.length() == 0) {
            transportNames = "other";
        }
        // e.g. a validated, unmetered Wi-Fi network gives
        // "wifi/internet=true/validated=true/notSuspended=true/notMetered=true"; below API 28
        // notSuspended is reported as true without querying that capability.
        String str = transportNames + "/internet=" + networkCapabilities.hasCapability(12) + "/validated=" + networkCapabilities.hasCapability(16) + "/notSuspended=" + (Build.VERSION.SDK_INT >= 28 ? networkCapabilities.hasCapability(21) : true) + "/notMetered=" + networkCapabilities.hasCapability(11);
        Intrinsics.checkNotNullParameter("network=" + network + " capabilities=" + str, "details");
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        int level = Defaults.logLevel;
        Intrinsics.checkNotNullParameter("network=" + network, "details");
    }
}
