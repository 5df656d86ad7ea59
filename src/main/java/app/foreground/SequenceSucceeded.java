package app.foreground;

/** The start gate ran the work; value is what it returned. */
public final class SequenceSucceeded {
    public final Object value;

    public SequenceSucceeded(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Succeeded(value=" + value + ")";
    }
}
