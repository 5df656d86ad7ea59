package app.foreground;

/**
 * The class whose static state ResultCallbackAdapter's logging kinds read (and drop) before they
 * build their text. Which class it was is not known, so only that field is here.
 */
public final class CacheResult {
    public static int state;

    private CacheResult() {}
}
