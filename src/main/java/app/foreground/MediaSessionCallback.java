/*
 * Treats a media session stop and a pause identically: notifies the stop listener currently held
 * in CastBridge.channel, if any, then ends casting and stops the service.
 */
package app.foreground;

import android.media.session.MediaSession;

import com.sytedor.tbg.wjapp.CastProxyForegroundService;
import kotlin.jvm.functions.Function0;

// Stops the whole cast when the media session pauses or stops.
public final class MediaSessionCallback extends MediaSession.Callback {
    public final CastProxyForegroundService service;

    public MediaSessionCallback(CastProxyForegroundService service) {
        this.service = service;
    }

    @Override public final void onStop() {
        // Read once into a local so the null check and the call use the same value.
        Function0 stopListener = CastBridge.channel;
        if (stopListener != null) {
            stopListener.invoke();
        }
        service.stopCasting();
        service.stopSelf();
    }

    @Override public final void onPause() {
        Function0 stopListener = CastBridge.channel;
        if (stopListener != null) {
            stopListener.invoke();
        }
        service.stopCasting();
        service.stopSelf();
    }
}
