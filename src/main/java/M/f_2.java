package M;

/**
 * The app's merged value class under this name. As PrefixStrippingSource.analyzeHeader returns it:
 * a = a decision was reached, b = the prefix length to drop, c = the reason (a String).
 */
public final class f_2 {
    public final boolean a;
    public final int b;
    public final Object c;

    public f_2(int b, Object c, boolean a) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
