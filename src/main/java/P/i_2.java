package P;

/**
 * The app's merged value class under this name. As PrefixStrippingSource.scanTsPackets returns it:
 * a = the start offset, b = packets starting with the sync byte, c = packets checked.
 */
public final class i_2 {
    public final int a;
    public final int b;
    public final int c;

    public i_2(int a, int b, int c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
