package app.foreground;

/**
 * Three distinct marker instances. With no equals override, they compare by identity.
 */
public final class Sentinel implements SentinelKind {

    public Sentinel() {
    }

    public static final Sentinel FIRST = new Sentinel();
    public static final Sentinel SECOND = new Sentinel();
    public static final Sentinel THIRD = new Sentinel();
}
