package decoder;

import android.os.Handler;

import com.sytedor.tbg.wjapp.player.DecoderPreference;
import com.sytedor.tbg.wjapp.player.DecoderType;
import com.sytedor.tbg.wjapp.player.NativePlayerOpenRequest;

/**
 * The exo backend's decoder state (one per backend). preference is what the next codec selector is
 * built from; detectedType is the kind of the video decoder the current session last reported.
 * The software retry runs at most once per external open: PlayerEventListener sets fallbackActive
 * when it posts the retry (FirstFrameRunnable), which clears it and sets fallbackAttempted before
 * reopening request with SOFTWARE_ONLY; openMedia clears both.
 */
public final class DecoderPolicy {
    public final Handler mainHandler;
    public DecoderPreference preference = DecoderPreference.HARDWARE_PREFERRED;
    public DecoderType detectedType = DecoderType.UNKNOWN;
    public boolean fallbackAttempted;
    public boolean fallbackActive;
    public NativePlayerOpenRequest request;

    public DecoderPolicy(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }
}
