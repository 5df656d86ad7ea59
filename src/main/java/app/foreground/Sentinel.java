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
    /** The start gate's answer for work it did not run because a service start was under way. */
    public static final Sentinel ACCEPTED = new Sentinel();
}
