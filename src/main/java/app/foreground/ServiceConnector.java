package app.foreground;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import dlnaservice.LocalBinder;
import kotlin.jvm.internal.Intrinsics;
import openid.OpenIdInterface;
import openid.OpenIdProxy;
import openid.ServiceConstants;

/**
 * kind 0 serves a DlnaController. Any other kind serves a PlayerAdapter.
 */
public final class ServiceConnector implements ServiceConnection {
    public final Object owner;
    public final int kind;

    public ServiceConnector(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        int i = this.kind;
        boolean ready = true;
        OpenIdInterface openIdInterface = null;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(componentName, "name");
                Intrinsics.checkNotNullParameter(iBinder, "binder");
                DlnaController dlnaServiceController = (DlnaController) this.owner;
                synchronized (dlnaServiceController.lock) {
                    // A binder that is not a LocalBinder leaves binder null and bound false.
                    dlnaServiceController.binder = iBinder instanceof LocalBinder ? (LocalBinder) iBinder : null;
                    if (dlnaServiceController.binder == null) {
                        ready = false;
                    }
                    dlnaServiceController.bound = ready;
                    dlnaServiceController.connecting = false;
                    // ready is reused here. It becomes true only if a bind was requested and a
                    // local binder arrived. notifyAll wakes every thread waiting on lock for this
                    // state.
                    ready = dlnaServiceController.requested && dlnaServiceController.bound;
                    dlnaServiceController.lock.notifyAll();
                }
                // onBound runs after the lock is released, so the controller is not called while
                // holding it.
                if (ready) {
                    ((DlnaController) this.owner).onBound();
                    return;
                }
                return;
            default:
                PlayerAdapter playerImpl = (PlayerAdapter) this.owner;
                int interfaceId = ServiceConstants.ID;
                if (iBinder != null) {
                    // A local interface is returned only when the service lives in the same
                    // process. Otherwise the binder is wrapped in a proxy. A null binder leaves
                    // audioOutput null.
                    IInterface iInterface = iBinder.queryLocalInterface("com.heytap.openid.IOpenID");
                    if (iInterface != null && (iInterface instanceof OpenIdInterface)) {
                        openIdInterface = (OpenIdInterface) iInterface;
                    } else {
                        OpenIdProxy openidProxy = new OpenIdProxy();
                        openidProxy.binder = iBinder;
                        openIdInterface = openidProxy;
                    }
                }
                playerImpl.audioOutput = openIdInterface;
                // notify wakes a single thread waiting on the player monitor, after audioOutput
                // has been assigned.
                synchronized (((PlayerAdapter) this.owner).player) {
                    ((PlayerAdapter) this.owner).player.notify();
                }
                return;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(componentName, "name");
                DlnaController dlnaServiceController = (DlnaController) this.owner;
                synchronized (dlnaServiceController.lock) {
                    dlnaServiceController.binder = null;
                    dlnaServiceController.bound = false;
                    dlnaServiceController.connecting = false;
                    // requested is also cleared, so a later connection does not call onBound until
                    // a bind is requested again.
                    dlnaServiceController.requested = false;
                    dlnaServiceController.lock.notifyAll();
                }
                return;
            default:
                ((PlayerAdapter) this.owner).audioOutput = null;
                return;
        }
    }
}
