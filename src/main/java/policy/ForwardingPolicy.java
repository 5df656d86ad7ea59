package policy;

/**
 * How a request gate forwards probe results. Only the default policy is built (the byte and the
 * mask are the Kotlin default-arguments call shape: every setting at its default).
 */
public final class ForwardingPolicy {
    public ForwardingPolicy(byte unused, int defaultsMask) {
    }
}
