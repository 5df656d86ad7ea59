/*
 * ServiceConnection whose behaviour is chosen by kind. Kind 0 updates a DlnaController's binder
 * and its bound, connecting and requested flags under its lock, and wakes every waiter with
 * notifyAll. It calls onBound only when a bind was still requested and succeeded. Any other kind
 * turns the binder into an IOpenID interface, stores it in an ErrorRelay's audioOutput, and wakes
 * one thread waiting on that relay's player monitor. Disconnecting resets this state.
 */
package app.foreground;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import org.fourthline.cling.android.AndroidUpnpService;
import kotlin.jvm.internal.Intrinsics;
import com.heytap.openid.IOpenID;
import com.heytap.openid.IOpenID.Stub;
import com.heytap.openid.IOpenID.Stub.Proxy;
import foreground.ErrorRelay;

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
        IOpenID openIdInterface = null;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(componentName, "name");
                Intrinsics.checkNotNullParameter(iBinder, "binder");
                DlnaController dlnaServiceController = (DlnaController) this.owner;
                synchronized (dlnaServiceController.lock) {
                    // A binder that is not an AndroidUpnpService is stored as null and leaves
                    // bound false.
                    dlnaServiceController.binder = iBinder instanceof AndroidUpnpService ? (AndroidUpnpService) iBinder : null;
                    if (dlnaServiceController.binder == null) {
                        ready = false;
                    }
                    dlnaServiceController.bound = ready;
                    dlnaServiceController.connecting = false;
                    // Ready only if requested is still true. A disconnect earlier, which cleared
                    // requested, keeps onBound from running.
                    ready = dlnaServiceController.requested && dlnaServiceController.bound;
                    dlnaServiceController.lock.notifyAll();
                }
                // onBound is called after the lock is released.
                if (ready) {
                    ((DlnaController) this.owner).onBound();
                    return;
                }
                return;
            default:
                ErrorRelay playerImpl = (ErrorRelay) this.owner;
                int interfaceId = Stub.TRANSACTION_getSerID;
                if (iBinder != null) {
                    // Uses the in-process implementation when one is registered, and otherwise a
                    // Proxy that forwards calls over the remote binder. A null binder stores null.
                    IInterface iInterface = iBinder.queryLocalInterface("com.heytap.openid.IOpenID");
                    if (iInterface != null && (iInterface instanceof IOpenID)) {
                        openIdInterface = (IOpenID) iInterface;
                    } else {
                        Proxy openidProxy = new Proxy();
                        openidProxy.mRemote = iBinder;
                        openIdInterface = openidProxy;
                    }
                }
                playerImpl.audioOutput = openIdInterface;
                // audioOutput is written before notify, and notify wakes only one thread waiting
                // on player.
                synchronized (((ErrorRelay) this.owner).player) {
                    ((ErrorRelay) this.owner).player.notify();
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
                    // With requested cleared, a later connection does not call onBound until
                    // requested is set again elsewhere.
                    dlnaServiceController.requested = false;
                    dlnaServiceController.lock.notifyAll();
                }
                return;
            default:
                ((ErrorRelay) this.owner).audioOutput = null;
                return;
        }
    }
}
