package androidx.media3.exoplayer.upstream;

/**
 * The listener that media3's DefaultBandwidthMeter registers with NetworkTypeObserver (its
 * this::onNetworkTypeChanged, a class the build made for that method reference; the library gives
 * it no name, so this one says what it holds). Part of the library code that the build merged into app.foreground.DispatchTask2 (kind 5,
 * which nothing constructs), so only what that code touches is here: the meter.
 */
public class MeterNetworkTypeListener {
    public DefaultBandwidthMeter meter;

    private MeterNetworkTypeListener() {}
}
