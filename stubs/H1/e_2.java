package H1;

import java.util.ArrayList;

/**
 * Target of app.foreground.DispatchTask2 kind 2, which drains its queue of I1.d_2 entries until l
 * is set. Library code that the build merged in under this name; which class it was is not known
 * and nothing builds that kind, so only what that code touches is here.
 */
public final class e_2 {
    public ArrayList f;
    public Object l;

    private e_2() {}
}
