/*
 * Runnable with two modes fixed by its constructor. Mode 0 runs one DLNA search pass for a call
 * and posts a non-empty device list back through the controller's main handler; otherwise it hands
 * the call's Result to a longer discovery run. Results are dropped once the call's generation is
 * no longer current. Mode 1 sizes a texture view's SurfaceTexture and attaches the Surface to the
 * current native player core, but only if the view still has the same generation and Surface.
 */
package app.foreground;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import com.sytedor.tbg.wjapp.player.PlatformTextureView;
import com.sytedor.tbg.wjapp.player.PlayerCore;
import com.sytedor.tbg.wjapp.player.NativePlayerCoreHolder;

import java.util.List;

public final class ViewportTask implements Runnable {
    public final Object callback;
    public final Object target;
    public final Object owner;
    public final int token;
    public final int version;
    public final int mode;
    public final int delay;

    /**
     * Builds mode 0. delay is the total search budget in ms, token is the call generation, and
     * version is passed to the device update callback.
     */
    public ViewportTask(int delay, DlnaController owner, int token, Result callback, MethodChannel target, int version) {
        this.mode = 0;
        this.delay = delay;
        this.owner = owner;
        this.token = token;
        this.callback = callback;
        this.target = target;
        this.version = version;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
            DlnaController controller = (DlnaController) this.owner;
            DlnaDiscovery discovery = controller.discovery;
            final int generation = this.token;
            Result completer = (Result) this.callback;
            MethodChannel channel = (MethodChannel) this.target;
            int i = this.version;
            int i2 = this.delay;
            // Each search pass runs between 1000 and 4500 ms.
            int searchMs = i2;
            if (i2 < 1000) {
                searchMs = 1000;
            }
            if (searchMs > 4500) {
                searchMs = 4500;
            }
            try {
                List<?> list = controller.searchOnce(searchMs, generation, new DeviceUpdateCallback(controller, channel, i, generation));
                // A newer generation makes this pass stale, so its list or failure is then
                // ignored.
                if (controller.isCurrent(generation)) {
                    if (list.isEmpty()) {
                        // Whatever is left of the budget goes to discovery, with a minimum of 3000
                        // ms. For example, a delay of 8000 gives a 4500 ms pass and then 3500 ms
                        // more, while a delay of 500 gives a 1000 ms pass and then 3000 ms.
                        int remaining = i2 - searchMs;
                        discovery.start(remaining < 3000 ? 3000 : remaining, completer);
                    } else {
                        controller.mainHandler.post(new DispatchRunnable(0, completer, list));
                    }
                }
            } catch (Throwable e) {
                if (controller.isCurrent(generation)) {
                    e.getMessage();
                    // After a failed pass, discovery gets the whole budget, again with a minimum
                    // of 3000 ms.
                    discovery.start(i2 < 3000 ? 3000 : i2, completer);
                }
            }
            break;
            }
            default: {
            PlatformTextureView videoView = (PlatformTextureView) this.owner;
            final int bitrateKbps = this.delay;
            final Surface surface = (Surface) this.callback;
            final int sampleIntervalMs = this.token;
            final int droppedFramesThreshold = this.version;
            SurfaceTexture texture = (SurfaceTexture) this.target;
            // A task built for an earlier generation or a different Surface does nothing.
            if (videoView.generation == bitrateKbps && videoView.surface == surface) {
                TextureView view = videoView.textureView;
                if (view.isAvailable()) {
                    // Fall back to the requested size while the view has not been laid out.
                    int viewWidth = view.getWidth();
                    int width = viewWidth > 0 ? viewWidth : sampleIntervalMs;
                    int viewHeight = view.getHeight();
                    int height = viewHeight > 0 ? viewHeight : droppedFramesThreshold;
                    videoView.configureTexture(texture, width, height);
                    PlayerCore mp = NativePlayerCoreHolder.INSTANCE.current();
                    if (mp != null) {
                        mp.attachSurface(width, height, surface, videoView.viewKey);
                    }
                }
            }
            break;
            }
        }
    }

    /**
     * Builds mode 1, and the arguments land in differently named fields. version goes to delay,
     * which run compares with the view's generation; generation goes to token and delay to
     * version, which serve as the fallback width and height. target becomes the Surface and
     * callback the SurfaceTexture.
     */
    public ViewportTask(PlatformTextureView owner, int version, Surface target, int generation, int delay, SurfaceTexture callback, long bitrateKbps) {
        this.mode = 1;
        this.owner = owner;
        this.delay = version;
        this.callback = target;
        this.token = generation;
        this.version = delay;
        this.target = callback;
    }
}
