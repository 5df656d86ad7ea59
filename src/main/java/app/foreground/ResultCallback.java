/*
 * Adapts a Flutter MethodChannel.Result into a Kotlin one-argument function that replies success
 * with the value given. Kinds 0 and 1 cast the value to Boolean, while kinds 2, 3 and any other
 * kind cast it to Map; the cast is the only difference, and a value of the wrong type throws
 * ClassCastException before any reply is sent.
 */
package app.foreground;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Map;

public final class ResultCallback implements Function1 {
    public final int kind;
    public final MethodChannel.Result completer;

    public ResultCallback(int kind, MethodChannel.Result completer) {
        this.kind = kind;
        this.completer = completer;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        MethodChannel.Result completer = this.completer;
        switch (i) {
            case 0:
                {
                    Boolean bool = (Boolean) obj;
                    completer.success(bool);
                    return unit;
                }
            case 1:
                {
                    Boolean bool2 = (Boolean) obj;
                    completer.success(bool2);
                    return unit;
                }
            case 2:
                {
                    Map map = (Map) obj;
                    completer.success(map);
                    return unit;
                }
            case 3:
                {
                    Map map2 = (Map) obj;
                    completer.success(map2);
                    return unit;
                }
            default:
                {
                    Map map3 = (Map) obj;
                    completer.success(map3);
                    return unit;
                }
        }
    }
}
