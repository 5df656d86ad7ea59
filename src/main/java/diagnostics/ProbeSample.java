package diagnostics;

/** A throughput sample taken from a measured probe outcome; its label is "measured". */
public final class ProbeSample {
    public final String label;
    public final String node;
    public final int bytes;
    public final long elapsedMs;
    public final long throughput;
    public final Integer status;

    public ProbeSample(String label, String node, int bytes, long elapsedMs, long throughput, Integer status) {
        this.label = label;
        this.node = node;
        this.bytes = bytes;
        this.elapsedMs = elapsedMs;
        this.throughput = throughput;
        this.status = status;
    }
}
