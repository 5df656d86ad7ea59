package app.foreground;

/** An immediate stop whose stopSelf or stopForeground threw; error is the first such throwable. */
public final class StopFailure implements StopStatus {
    public final Throwable error;

    public StopFailure(Throwable error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "Failed(error=" + error + ")";
    }
}
