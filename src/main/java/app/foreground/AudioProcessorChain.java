package app.foreground;

/**
 * The app's merged three-value holder under this name (an R8 class merge; no audio class). Kind 27
 * (HlsRefreshingDataSource): the target of a refresh, first = the Uri to open, second = the request
 * headers (HashMap), third = the CachedSegment the Uri was remapped from, or null when the fresh
 * playlist URL itself is opened.
 */
public final class AudioProcessorChain {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public AudioProcessorChain(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }
}
