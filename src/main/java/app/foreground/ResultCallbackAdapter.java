/*
 * A MethodChannel.Result with two modes. Kind 0 forwards success, error and notImplemented
 * unchanged to a wrapped result. Any other kind treats the target as an OwnedRequest: it builds a
 * details string with the owner id and either the response's simple class name or the error code,
 * passes that string to a not-null check, and sends nothing on.
 */
package app.foreground;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class ResultCallbackAdapter implements MethodChannel.Result {
    public final int kind;
    public final Object target;

    public ResultCallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void success(Object var1) {
        int var2 = this.kind;
        Object var3 = this.target;
        switch (var2) {
            case 0:
                ((MethodChannel.Result) var3).success(var1);
                return;
            default:
                int var4 = CacheResult.state;
                Intrinsics.checkNotNullParameter("owner=" + ((OwnedRequest) var3).ownerId + " response="
                        + (var1 != null ? var1.getClass().getSimpleName() : "null"), "details");
                return;
        }
    }

    @Override
    public final void notImplemented() {
        switch (this.kind) {
            case 0:
                ((MethodChannel.Result) this.target).notImplemented();
                return;
            default:
                long var1 = ((OwnedRequest) this.target).ownerId;
                return;
        }
    }

    @Override
    public final void error(String var1, String var2, Object var3) {
        int var5 = this.kind;
        Object var4 = this.target;
        // errorCode is checked before the switch, so a null code throws in both modes.
        Intrinsics.checkNotNullParameter(var1, "errorCode");
        switch (var5) {
            case 0:
                ((MethodChannel.Result) var4).error(var1, var2, var3);
                return;
            default:
                int var6 = CacheResult.state;
                Intrinsics.checkNotNullParameter("owner=" + ((OwnedRequest) var4).ownerId + " code=" + var1, "details");
                return;
        }
    }
}
