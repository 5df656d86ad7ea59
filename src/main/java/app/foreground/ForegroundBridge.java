package app.foreground;

/**
 * The holder object of the download owner checks. Reading INSTANCE only makes sure it is
 * initialised; ServiceFactory kind 4 (the "owner is still current" probe) returns TRUE after it.
 */
public final class ForegroundBridge {
    public static final ForegroundBridge INSTANCE = new ForegroundBridge();

    private ForegroundBridge() {
    }
}
