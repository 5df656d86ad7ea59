package app.foreground;

/**
 * kind 0 forwards each call to the wrapped X1.j_2. Any other kind only builds text from ownerId
 * and the response.
 */
public final class ResultCallbackAdapter implements Y1.n_2 {
    public final int kind;
    public final Object target;

    public ResultCallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void a(Object var1) {
        int var2 = this.kind;
        Object var3 = this.target;
        switch (var2) {
            case 0:
                ((X1.j_2) var3).a(var1);
                return;
            default:
                int var4 = CacheResult.state;
                x2.g_2.e("owner=" + ((OwnedRequest) var3).ownerId + " response="
                        + (var1 != null ? var1.getClass().getSimpleName() : "null"), "details");
                return;
        }
    }

    @Override
    public final void b() {
        switch (this.kind) {
            case 0:
                ((X1.j_2) this.target).b();
                return;
            default:
                long var1 = ((OwnedRequest) this.target).ownerId;
                // Non-zero kinds ignore completion.
                return;
        }
    }

    @Override
    public final void c(String var1, String var2, Object var3) {
        int var5 = this.kind;
        Object var4 = this.target;
        x2.g_2.e(var1, "errorCode");
        switch (var5) {
            case 0:
                ((X1.j_2) var4).c(var1, var2, var3);
                return;
            default:
                int var6 = CacheResult.state;
                x2.g_2.e("owner=" + ((OwnedRequest) var4).ownerId + " code=" + var1, "details");
                return;
        }
    }
}
