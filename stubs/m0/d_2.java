package m0;

import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

/**
 * The listener that media3's DefaultBandwidthMeter registers with NetworkTypeObserver (its
 * this::onNetworkTypeChanged, a class the build made for that method reference, so it has no library
 * name). Part of the library code that the build merged into app.foreground.DispatchTask2 (kind 5,
 * which nothing constructs), so only what that code touches is here: the meter, in {@code a}.
 */
public class d_2 {
    public DefaultBandwidthMeter a;

    private d_2() {}
}
