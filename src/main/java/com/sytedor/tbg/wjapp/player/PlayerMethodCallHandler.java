/*
 * Answers Flutter method-channel calls named m0 to m15 by routing them to the shared
 * NativePlayerPlugin and the current PlayerCore. Each call gets a reply through result, except
 * when an Error propagates. The load calls go to the plugin along with this handler's engine,
 * while the playback and setting calls need an existing core and reply with its snapshot map. The
 * remaining calls query or build state. Argument and state exceptions become
 * NATIVE_PLAYER_BAD_ARGS and NATIVE_PLAYER_BAD_STATE errors, other runtime exceptions are logged
 * and answered with NATIVE_PLAYER_ERROR, and unknown names get notImplemented.
 */
package com.sytedor.tbg.wjapp.player;

import app.foreground.ActionDispatcher;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import kotlin.jvm.internal.Intrinsics;

public final class PlayerMethodCallHandler implements MethodChannel.MethodCallHandler {
    /**
     * Only the m0 and m1 load calls receive this engine. The other methods use the core from the
     * process-wide holder, whichever engine sent the call.
     */
    public final FlutterEngine engine;

    public PlayerMethodCallHandler(FlutterEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        NativePlayerPlugin plugin = NativePlayerPlugin.INSTANCE;
        try {
            String str = (String) call.method;
            // A call with no method name gets the same result.notImplemented() reply as a name that matches no
            // case.
            if (str == null) {
                result.notImplemented();
                return;
            }
            // The switch matches on String.hashCode and then confirms with equals, so a different
            // name with the same hash breaks out to notImplemented. For example, "m0" hashes to
            // 109 × 31 + 48 = 3427, and "m10" hashes to (109 × 31 + 49) × 31 + 48 = 106316.
            int hashCode = str.hashCode();
            FlutterEngine attachedEngine = this.engine;
            switch (hashCode) {
                case 3427:
                    if (!str.equals("m0")) {
                        break;
                    } else {
                        plugin.load(attachedEngine, call, result);
                        return;
                    }
                case 3428:
                    if (!str.equals("m1")) {
                        break;
                    } else {
                        plugin.loadIntoCore(attachedEngine, call, result);
                        return;
                    }
                case 3429:
                    if (!str.equals("m2")) {
                        break;
                    } else {
                        // Play, pause, seek and the four setters need a core from
                        // NativePlayerCoreHolder. Without one, they reply NATIVE_PLAYER_NO_CORE
                        // and change nothing.
                        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
                        if (core == null) {
                            result.error("NATIVE_PLAYER_NO_CORE", "NativePlayerCore has not been created", null);
                            return;
                        }
                        core.play();
                        // The reply is the core's snapshot, taken after the change and converted
                        // to a map.
                        result.success(core.snapshot().toMap());
                        return;
                    }
                case 3430:
                    if (!str.equals("m3")) {
                        break;
                    } else {
                        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
                        if (core == null) {
                            result.error("NATIVE_PLAYER_NO_CORE", "NativePlayerCore has not been created", null);
                            return;
                        }
                        core.pause();
                        result.success(core.snapshot().toMap());
                        return;
                    }
                case 3431:
                    if (!str.equals("m4")) {
                        break;
                    } else {
                        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
                        if (core == null) {
                            result.error("NATIVE_PLAYER_NO_CORE", "NativePlayerCore has not been created", null);
                            return;
                        }
                        // The position is read from key k12. If getLongArg throws an
                        // IllegalArgumentException, the catch below answers
                        // NATIVE_PLAYER_BAD_ARGS.
                        core.seekTo(NativePlayerPlugin.getLongArg(call, "k12"));
                        result.success(core.snapshot().toMap());
                        return;
                    }
                case 3432:
                    if (!str.equals("m5")) {
                        break;
                    } else {
                        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
                        if (core == null) {
                            result.error("NATIVE_PLAYER_NO_CORE", "NativePlayerCore has not been created", null);
                        } else {
                            NativePlayerPlugin plugin2 = NativePlayerPlugin.INSTANCE;
                            float value = NativePlayerPlugin.getFloatArg(call, "k13");
                            // Each setter calls ensureActive and checkMainThread before touching
                            // the settings, and then applySettings(true) applies the change. An
                            // IllegalStateException from any of these calls is answered as
                            // NATIVE_PLAYER_BAD_STATE.
                            core.ensureActive();
                            PlayerCore.checkMainThread();
                            core.settings().setSpeed(value);
                            core.applySettings(true);
                            result.success(core.snapshot().toMap());
                        }
                        return;
                    }
                case 3433:
                    if (!str.equals("m6")) {
                        break;
                    } else {
                        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
                        if (core == null) {
                            result.error("NATIVE_PLAYER_NO_CORE", "NativePlayerCore has not been created", null);
                        } else {
                            NativePlayerPlugin plugin3 = NativePlayerPlugin.INSTANCE;
                            float value = NativePlayerPlugin.getFloatArg(call, "k8");
                            core.ensureActive();
                            PlayerCore.checkMainThread();
                            core.settings().setVolume(value);
                            core.applySettings(true);
                            result.success(core.snapshot().toMap());
                        }
                        return;
                    }
                case 3434:
                    if (!str.equals("m7")) {
                        break;
                    } else {
                        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
                        if (core == null) {
                            result.error("NATIVE_PLAYER_NO_CORE", "NativePlayerCore has not been created", null);
                        } else {
                            NativePlayerPlugin plugin4 = NativePlayerPlugin.INSTANCE;
                            // The third argument to getBooleanArg is false here and in m8.
                            boolean flag = NativePlayerPlugin.getBooleanArg(call, "k10", false);
                            core.ensureActive();
                            PlayerCore.checkMainThread();
                            core.settings().setLooping(flag);
                            core.applySettings(true);
                            result.success(core.snapshot().toMap());
                        }
                        return;
                    }
                case 3435:
                    if (!str.equals("m8")) {
                        break;
                    } else {
                        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
                        if (core == null) {
                            result.error("NATIVE_PLAYER_NO_CORE", "NativePlayerCore has not been created", null);
                        } else {
                            NativePlayerPlugin plugin5 = NativePlayerPlugin.INSTANCE;
                            boolean flag = NativePlayerPlugin.getBooleanArg(call, "k9", false);
                            core.ensureActive();
                            PlayerCore.checkMainThread();
                            core.settings().setMuted(flag);
                            core.applySettings(true);
                            result.success(core.snapshot().toMap());
                        }
                        return;
                    }
                case 3436:
                    if (!str.equals("m9")) {
                        break;
                    } else {
                        // m9 runs inside withCore, and the ActionDispatcher task replies.
                        NativePlayerPlugin.withCore(result, new ActionDispatcher(1, call, result));
                        return;
                    }
                case 106316:
                    if (!str.equals("m10")) {
                        break;
                    } else {
                        Context context = NativePlayerPlugin.appContext;
                        // Picture-in-picture is reported as supported only when the plugin has an
                        // app context, the device runs API 26 or later, and the package manager
                        // lists the feature. The checks short-circuit, so PackageManager is never
                        // queried without a context.
                        result.success(Boolean.valueOf(context != null && Build.VERSION.SDK_INT >= 26 && context.getPackageManager().hasSystemFeature("android.software.picture_in_picture")));
                        return;
                    }
                case 106317:
                    if (!str.equals("m11")) {
                        break;
                    } else {
                        NativePlayerPlugin.enterPictureInPicture(call, result);
                        return;
                    }
                case 106318:
                    if (!str.equals("m12")) {
                        break;
                    } else {
                        PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
                        // Unlike m2 to m8, a missing core is not an error here; the reply is
                        // simply null.
                        result.success(core != null ? core.snapshot().toMap() : null);
                        return;
                    }
                case 106319:
                    if (!str.equals("m13")) {
                        break;
                    } else {
                        result.success(NativePlayerPlugin.buildReleaseState(call));
                        return;
                    }
                case 106320:
                    if (!str.equals("m14")) {
                        break;
                    } else {
                        // m14 and m15 are served by the same buildPlayerState call.
                        result.success(NativePlayerPlugin.buildPlayerState(call));
                        return;
                    }
                case 106321:
                    if (!str.equals("m15")) {
                        break;
                    } else {
                        result.success(NativePlayerPlugin.buildPlayerState(call));
                        return;
                    }
            }
            // Reached when the name matched no case label, or matched a hash but failed the equals
            // check.
            result.notImplemented();
        } catch (IllegalArgumentException e4) {
            result.error("NATIVE_PLAYER_BAD_ARGS", e4.getMessage(), null);
        } catch (IllegalStateException e5) {
            result.error("NATIVE_PLAYER_BAD_STATE", e5.getMessage(), null);
        } catch (RuntimeException e3) {
            // A RuntimeException thrown by the logging call itself is swallowed, so the error
            // reply below is still sent.
            try {
                Log.e("NativePlayerPlugin", "p5.02", e3);
            } catch (RuntimeException unused2) {
            }
            result.error("NATIVE_PLAYER_ERROR", e3.getMessage(), null);
        }
    }
}
