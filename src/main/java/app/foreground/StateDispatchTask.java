/*
 * One Runnable class serves two jobs, chosen by which constructor set state. With state 0 it posts
 * "devicesUpdated" to Flutter with the request id and device list, but only while the DLNA
 * controller still accepts the first int as current. With state 1 it binds an
 * ExoPlayerVideoOutput's EGL window target to a surface and size, then draws a frame. The shared
 * fields owner, payload, extra, primaryInt and secondaryInt are cast to different types in each
 * case.
 */
package app.foreground;

import android.opengl.EGL14;
import android.view.Surface;

import io.flutter.plugin.common.MethodChannel;

import com.sytedor.tbg.wjapp.player.ExoPlayerVideoOutput;

import java.util.List;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class StateDispatchTask implements Runnable {
    /**
     * The first constructor sets 0 (the device-list path) and the second sets 1 (the video path).
     * The default branch handles every value other than 0.
     */
    public final int state;
    public final Object owner;
    public final int primaryInt;
    public final int secondaryInt;
    public final Object payload;
    public final Object extra;

    public StateDispatchTask(DlnaController dlnaController, int i2, int i3, List list, MethodChannel channelResult) {
        this.state = 0;
        this.owner = dlnaController;
        this.primaryInt = i2;
        this.secondaryInt = i3;
        this.payload = list;
        this.extra = channelResult;
    }

    @Override
    public final void run() {
        switch (this.state) {
            case 0:
                DlnaController dlnaController = (DlnaController) this.owner;
                int i2 = this.primaryInt;
                int i3 = this.secondaryInt;
                List devices = (List) this.payload;
                MethodChannel channelResult = (MethodChannel) this.extra;
                // Device lists for a first int that isCurrent rejects are dropped without a
                // message.
                if (dlnaController.isCurrent(i2)) {
                    devices.size();
                    // No result callback is given, so Flutter's reply is not observed.
                    channelResult.invokeMethod("devicesUpdated", MapsKt.mapOf(new Pair[]{new Pair("requestId", Integer.valueOf(i3)), new Pair("devices", devices)}), null);
                    return;
                }
                return;
            default:
                ExoPlayerVideoOutput exoPlayerVideoOutput = (ExoPlayerVideoOutput) this.owner;
                Surface surface = (Surface) this.payload;
                String str = (String) this.extra;
                int i4 = this.primaryInt;
                int i5 = this.secondaryInt;
                // After the output is released, the task does nothing.
                if (exoPlayerVideoOutput.released) {
                    return;
                }
                // A different surface or a different owner string leads to a fresh attach followed
                // by a forced frame.
                if (exoPlayerVideoOutput.targetSurface != surface || !Intrinsics.areEqual(exoPlayerVideoOutput.owner, str)) {
                    exoPlayerVideoOutput.attachWindowSurface(i4, i5, surface, str);
                    exoPlayerVideoOutput.renderFrame(true);
                    return;
                }
                // If the surface and owner are the same and the EGL target is live but the width
                // or height changed, the target is rebuilt and the viewport recomputed. For
                // example, going from 1920x1080 to 1280x720 on the same surface rebuilds, while an
                // unchanged size only redraws.
                if (!Intrinsics.areEqual(exoPlayerVideoOutput.targetEglSurface, EGL14.EGL_NO_SURFACE) && Intrinsics.areEqual(exoPlayerVideoOutput.owner, str) && (exoPlayerVideoOutput.targetWidth != i4 || exoPlayerVideoOutput.targetHeight != i5)) {
                    // The surface is read before releaseTarget so that the same Surface is passed
                    // back to attachWindowSurface.
                    Surface surface2 = exoPlayerVideoOutput.targetSurface;
                    if (surface2 != null) {
                        exoPlayerVideoOutput.releaseTarget();
                        exoPlayerVideoOutput.attachWindowSurface(i4, i5, surface2, str);
                        exoPlayerVideoOutput.computeViewport();
                    }
                }
                exoPlayerVideoOutput.renderFrame(true);
                return;
        }
    }

    /**
     * Note that this constructor takes the surface and owner string before the width and height.
     */
    public StateDispatchTask(ExoPlayerVideoOutput exoPlayerVideoOutput, Surface surface, String str, int i2, int i3) {
        this.state = 1;
        this.owner = exoPlayerVideoOutput;
        this.payload = surface;
        this.extra = str;
        this.primaryInt = i2;
        this.secondaryInt = i3;
    }
}
