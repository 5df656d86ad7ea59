package androidx.lifecycle;

import com.sytedor.tbg.wjapp.player.NativePlayerCoreHolder;
import com.sytedor.tbg.wjapp.player.NativePlayerPlugin;
import com.sytedor.tbg.wjapp.player.PlayerAttachment;
import com.sytedor.tbg.wjapp.player.PlayerCore;
import com.sytedor.tbg.wjapp.player.SinkEntry;
import io.flutter.plugin.common.EventChannel;
import java.util.IdentityHashMap;
import kotlin.jvm.internal.Ref;

/**
 * The app's merged holder class (an R8 class merge that took this name; it is no androidx class).
 * Its int kind tells which use an instance serves; every use holds one object in field b. Kinds as
 * the callers build them:
 * - 9 (NativeMpvPlayer.pendingLoadHolder): the OpenRequest that waits to be loaded, or null; built
 *   with the (int, boolean) form, which starts empty.
 * - 6 (PolicyAudioSink, read by AudioTrackBufferManager): the output's AudioTrack.
 * - 7 (ExoPlayerBackend, read by PlaybackFrameFenceLogger and ExoPlayerVideoOutput): the GlSwapMode
 *   of the video output; s() tells whether frame-fence diagnostics are on (any mode but OFF).
 * - 8 (ExoPlayerVideoOutput.mainRouter.holder): the video output; C(task) posts the task to its
 *   render thread and returns whether the post was accepted.
 * - 22 (ExoPlayerBackend, read by SegmentBufferMonitor): the player's current load control.
 * - 10 (NativePlayerPlugin.engineStates): an IdentityHashMap from each attached FlutterEngine to its
 *   SinkEntry (the engine's "x0.e1" sink and the probe owner id it listens for); the instance is
 *   also the lock for that map.
 * - 11 ("x0.e0" stream handler, b = a Ref.ObjectRef holding the engine's PlayerAttachment): listen
 *   stores the sink in the attachment and makes NativePlayerPlugin an observer of the current core,
 *   which sends it the state at once; cancel clears the sink and, when no engine has a sink left,
 *   drops the plugin as observer.
 * - 12 ("x0.e1" stream handler, b = the FlutterEngine): listen and cancel set and clear the sink in
 *   the engine's SinkEntry, where node-probe batches for its owner id are sent.
 */
public final class m_2 implements EventChannel.StreamHandler {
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

    /** Kind 7: frame-fence diagnostics are on for every swap mode but OFF. */
    public boolean s() {
        return b != com.sytedor.tbg.wjapp.player.GlSwapMode.OFF;
    }

    /** Kind 8: runs task on the video output's render thread; false when the post is refused. */
    public boolean C(kotlin.jvm.functions.Function0 task) {
        return ((com.sytedor.tbg.wjapp.player.ExoPlayerVideoOutput) b).renderHandler.post(task::invoke);
    }

    /** Kinds 11 and 12: the "x0.e0" and "x0.e1" stream handlers. */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        streamSink(events);
    }

    @Override
    public void onCancel(Object arguments) {
        streamSink(null);
    }

    private void streamSink(EventChannel.EventSink sink) {
        if (a == 11) {
            PlayerAttachment attachment = (PlayerAttachment) ((Ref.ObjectRef) b).element;
            NativePlayerPlugin plugin = NativePlayerPlugin.INSTANCE;
            boolean anySink;
            synchronized (plugin) {
                attachment.eventSink = sink;
                anySink = NativePlayerPlugin.hasRegistrations();
            }
            PlayerCore core = NativePlayerCoreHolder.INSTANCE.current();
            if (core != null) {
                if (sink != null) {
                    core.addObserver(plugin);
                } else if (!anySink) {
                    core.observers.remove(plugin);
                }
            }
            return;
        }
        if (a == 12) {
            m_2 states = NativePlayerPlugin.engineStates;
            synchronized (states) {
                SinkEntry entry = (SinkEntry) ((IdentityHashMap) states.b).get(b);
                if (entry != null) {
                    entry.sink = sink;
                }
            }
            return;
        }
        throw new IllegalStateException("m_2 kind " + a + " is no stream handler");
    }
}
