package app.foreground;

/** How an immediate stop ended as a whole: StopFailure when a call threw, else SUCCEEDED. */
public interface StopStatus {
    StopStatus SUCCEEDED = new StopStatus() {
        @Override
        public String toString() {
            return "Succeeded";
        }
    };
}
