/*
 * Receives an updated device list for one slot of a DlnaController. When that slot is still
 * current, it posts a StateDispatchTask carrying the owner, slot, phase, devices and MethodChannel
 * to the owner's main handler. Updates for a slot that is no longer current are dropped, and a
 * null list throws before anything is posted.
 */
package app.foreground;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

import java.util.List;

public final class DeviceUpdateCallback implements Function1 {
    public final int phase;
    public final MethodChannel listener;
    public final DlnaController owner;
    public final int slot;

    public DeviceUpdateCallback(DlnaController owner, MethodChannel listener, int phase, int slot) {
        this.owner = owner;
        this.listener = listener;
        this.phase = phase;
        this.slot = slot;
    }

    @Override
    public final Object invoke(Object value) {
        final List devices = (List) value;
        Intrinsics.checkNotNullParameter(devices, "updatedDevices");

        final int slot = this.slot;
        final DlnaController owner = this.owner;

        // The slot is checked on the calling thread before posting, so an update for a stale slot
        // never reaches the main thread.
        if (owner.isCurrent(slot)) {
            Handler mainHandler = owner.mainHandler;
            StateDispatchTask task = new StateDispatchTask(
                    owner,
                    slot,
                    phase,
                    devices,
                    listener
            );
            mainHandler.post(task);
        }
        return Unit.INSTANCE;
    }
}
