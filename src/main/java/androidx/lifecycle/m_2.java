package androidx.lifecycle;

/**
 * The app's merged holder class (an R8 class merge that took this name; it is no androidx class).
 * Its int kind tells which use an instance serves; every use holds one object in field b. Kinds as
 * the callers build them:
 * - 9 (NativeMpvPlayer.pendingLoadHolder): the OpenRequest that waits to be loaded, or null; built
 *   with the (int, boolean) form, which starts empty.
 * Other kinds (6, 7, 8, 10, 11, 12, 22) are built in other parts of the app and add their members
 * here.
 */
public final class m_2 {
    public final int a;
    public Object b;

    public m_2(int kind, Object value) {
        this.a = kind;
        this.b = value;
    }

    /** The empty form: the boolean only tells this constructor apart; b starts as null. */
    public m_2(int kind, boolean unused) {
        this.a = kind;
    }
}
