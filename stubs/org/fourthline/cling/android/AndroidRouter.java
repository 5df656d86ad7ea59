// Stand-in for cling's org.fourthline.cling.android.AndroidRouter (not served by any registry):
// the router that listens for connectivity changes with a receiver registered for
// android.net.conn.CONNECTIVITY_CHANGE and disables/re-enables itself on a network type change.
// Fields that cling keeps protected are public here because the app's merged code reads them.
package org.fourthline.cling.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.logging.Logger;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.RouterException;
import org.fourthline.cling.transport.RouterImpl;

public class AndroidRouter extends RouterImpl {
    public static final Logger log = Logger.getLogger(AndroidRouter.class.getName());

    public final Context context;
    public NetworkInfo networkInfo;
    public BroadcastReceiver broadcastReceiver;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        super(configuration, protocolFactory);
        this.context = context;
        this.networkInfo = NetworkUtils.getConnectedNetworkInfo(context);
        this.broadcastReceiver = createConnectivityBroadcastReceiver();
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(broadcastReceiver, filter);
        }
    }

    protected BroadcastReceiver createConnectivityBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
    }

    public void unregisterBroadcastReceiver() {
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /** Disables the router and, when a new network is there, enables it again. */
    public void onNetworkTypeChange(NetworkInfo oldNetwork, NetworkInfo newNetwork) throws RouterException {
        log.info("Network type changed " + (oldNetwork != null ? oldNetwork.getTypeName() : "")
                + " => " + (newNetwork != null ? newNetwork.getTypeName() : "NONE"));
        if (disable()) {
            log.info("Disabled router on network type change (old network: "
                    + (oldNetwork != null ? oldNetwork.getTypeName() : "NONE") + ")");
        }
        networkInfo = newNetwork;
        if (newNetwork != null && enable()) {
            log.info("Enabled router on network type change (new network: " + newNetwork.getTypeName() + ")");
        }
    }
}
