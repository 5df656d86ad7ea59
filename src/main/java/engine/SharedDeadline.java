package engine;

/**
 * The time budget that the probe claims on one request share: the first claim on a request fixes
 * its start, and a later claim on the same request, made while the earlier one has delivered no
 * sample, keeps that start instead of opening a new budget.
 */
public final class SharedDeadline {
    private static volatile boolean preserved = true;

    public final long startedAtMs;

    public SharedDeadline(long startedAtMs) {
        this.startedAtMs = startedAtMs;
    }

    /** Records a re-claim, which keeps the deadline when it starts where the claim before it did. */
    public static void reclaimed(SharedDeadline previous, SharedDeadline current) {
        if (previous.startedAtMs != current.startedAtMs) {
            preserved = false;
        }
    }

    /** True while every re-claim so far kept the deadline of the claim before it. */
    public static boolean isPreserved() {
        return preserved;
    }
}
