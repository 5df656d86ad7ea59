/*
 * Each instance carries one small task: its type code picks the branch that run executes and how
 * the payload is cast, so a payload of the wrong class for its type fails with ClassCastException.
 * Type 0 runs a blocking loop that waits for native player events and updates the player's flags.
 * Type 2 refreshes a backend and schedules the next refresh, 4 fans an event out to plugin event
 * sinks, and 6 tries to enter picture-in-picture. Types 1, 3 and 5 just invoke their payload, and
 * any other code finishes the launch activity.
 */
package com.sytedor.tbg.wjapp.player;

import io.flutter.plugin.common.EventChannel;

import android.util.Log;

import app.foreground.DispatchTask;
import mpv.EndFileDecisions;

import java.util.ArrayList;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class TaskRunnable implements Runnable {
    public final int type;
    public final Object payload;

    public TaskRunnable(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                // Polls native mpv events until the player is released.
                NativeMpvPlayer player = (NativeMpvPlayer) this.payload;
                // released is checked before each wait and again right after it, so no event is
                // handled for a player released during the wait.
                while (!player.released) {
                    Object result;
                    try {
                        result = NativeMpvBridgeNative.INSTANCE.n3(player.nativeHandle, 0.1);
                    } catch (Throwable throwable) {
                        // An exception from the native call becomes a Kotlin failure, which ends
                        // the loop instead of propagating out of run.
                        result = ResultKt.createFailure(throwable);
                    }
                    Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                    if (error != null) {
                        error.getMessage();
                        break;
                    }
                    int event = ((Number) result).intValue();
                    if (player.released) {
                        break;
                    }
                    // This runs on every wake-up whatever the code, so codes not listed below only
                    // get this render check.
                    if (player.tryStartRender()) {
                        player.invokeReleaseCallback();
                    }
                    switch (event) {
                        case 6: {
                            // Code 6 clears the ended, idle and seek state together. Codes 20 and
                            // 21 set and clear the seek flag, and 8 marks the end.
                            player.ended = false;
                            player.idle = false;
                            player.seekPending = false;
                            player.resetPlaybackPosition();
                            player.invokeReleaseCallback();
                            break;
                        }
                        case 21: {
                            player.seekPending = false;
                            player.invokeReleaseCallback();
                            break;
                        }
                        case 8: {
                            player.ended = true;
                            player.invokeReleaseCallback();
                            break;
                        }
                        case 20: {
                            player.seekPending = true;
                            player.invokeReleaseCallback();
                            break;
                        }
                        case 7: {
                            // Under the player's lock, released is checked again before the handle
                            // is queried. The three values read from it go to
                            // EndFileDecisions.decide, whose result sets idle and startupError.
                            synchronized (player) {
                                if (!player.released) {
                                    NativeMpvBridgeNative bridge = NativeMpvBridgeNative.INSTANCE;
                                    int reasonCode = bridge.n4(player.nativeHandle);
                                    int errorCode = bridge.n5(player.nativeHandle);
                                    String message = StringsKt.trim(bridge.n6(player.nativeHandle)).toString();
                                    MpvEndFileDecision decision = EndFileDecisions.decide(reasonCode, message, errorCode);
                                    player.idle = decision.eofReached;
                                    player.startupError = decision.playbackErrorMessage;
                                }
                            }
                            // Seek state is cleared and the callback fires even when the block
                            // above was skipped because the player was released.
                            player.seekPending = false;
                            player.invokeReleaseCallback();
                            break;
                        }
                    }
                }
                break;
            }
            case 1:
                ((Function0) this.payload).invoke();
                break;
            case 2: {
                MpvPlayerBackend backend = (MpvPlayerBackend) this.payload;
                backend.refreshState();
                NativePlayerBackendSnapshot snapshot = (NativePlayerBackendSnapshot) backend.stateRef.get();
                String mediaUrl = snapshot.mediaUrl;
                // Poll faster while buffering and slower when paused or ended.
                long delay = 1000L;
                // With no media URL the delay stays 1000. Otherwise ended gives 3000, buffering
                // gives 500 even while playing, playing gives 1000, and anything else gives 3000.
                if (mediaUrl != null) {
                    if (!snapshot.isEnded) {
                        delay = snapshot.isBuffering ? 500L : (snapshot.isPlaying ? 1000L : 3000L);
                    } else {
                        delay = 3000L;
                    }
                }
                backend.scheduleRefresh(delay);
                break;
            }
            case 3:
                ((RenderStopTask) this.payload).invoke();
                break;
            case 4: {
                // Forwards the payload to every registered event sink.
                Object event = this.payload;
                ArrayList<EventChannel.EventSink> sinks;
                // Sinks are copied while holding the plugin's lock and called after it is
                // released, so success callbacks never run under that lock. Entries without a sink
                // are skipped.
                synchronized (NativePlayerPlugin.INSTANCE) {
                    ArrayList registrations = NativePlayerPlugin.registrations;
                    sinks = new ArrayList<>();
                    for (Object entry : registrations) {
                        EventChannel.EventSink events = ((PlayerAttachment) entry).eventSink;
                        if (events != null) {
                            sinks.add(events);
                        }
                    }
                }
                for (EventChannel.EventSink sink : sinks) {
                    sink.success(event);
                }
                break;
            }
            case 5:
                ((DispatchTask) this.payload).invoke();
                break;
            case 6: {
                PipPlayerActivity activity = (PipPlayerActivity) this.payload;
                int state = PipPlayerActivity.NO_STATE;
                PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
                if (core == null) {
                    activity.finish();
                } else {
                    core.snapshot();
                    try {
                        boolean entered = activity.enterPictureInPictureMode(activity.buildPipParams(core.snapshot()));
                        // pipEngaged is sticky: once true, a later failed attempt leaves it true.
                        activity.pipEngaged = activity.pipEngaged || entered;
                        if (entered) {
                            FlutterHostTracker.INSTANCE.runOnMainThread("p5.13");
                        } else {
                            // Every path that does not enter picture-in-picture finishes the
                            // activity: no core, a false result, or a runtime exception.
                            activity.finish();
                        }
                    } catch (RuntimeException e) {
                        try {
                            // Logging is guarded separately, so a failure to log still reaches
                            // finish.
                            Log.e("X0", "p5.14", e);
                        } catch (RuntimeException ignored) {
                        }
                        activity.finish();
                    }
                }
                break;
            }
            default: {
                PlayerLaunchActivity launchActivity = (PlayerLaunchActivity) this.payload;
                // launchPosted is cleared on every run. suppressed makes finishAndRemoveTask
                // happen at most once, and not at all if the activity is already finishing.
                launchActivity.launchPosted = false;
                if (!launchActivity.suppressed && !launchActivity.isFinishing()) {
                    launchActivity.suppressed = true;
                    launchActivity.finishAndRemoveTask();
                }
                break;
            }
        }
    }
}
