/*
 * MainActivity hosts the Flutter UI and connects Android-side features to a FlutterEngine through
 * platform channels. configureFlutterEngine registers plugins, unless
 * BuildFlags.skipPluginRegistration is set, and then calls setupChannels. setupChannels creates
 * the method and event channels, stores them in fields, and records them in process-wide static
 * registries: RequestCache, NativePlayerPlugin, CastBridge, ForegroundState and MainThreadHolder.
 * onDestroy calls teardownChannels with the engine that setupChannels stored. teardownChannels
 * unhooks the handlers and clears a shared entry only while it still belongs to this activity, so
 * a newer activity's registrations survive. Lifecycle callbacks send picture-in-picture,
 * memory-pressure and resume notices to Dart over eventChannel and lifecycleChannel.
 */
package com.sytedor.tbg.wjapp;

import io.flutter.plugin.common.BinaryMessenger;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import io.flutter.plugin.common.MethodChannel.Result;

import app.common.EventCallback;
import app.common.WindowCutouts;

import app.compat.ForegroundCompat;

import app.diagnostics.ThrowableUtils;

import io.flutter.plugin.common.EventChannel;
import app.foreground.CastBridge;
import app.foreground.ChannelHandler;
import app.foreground.CrashReporter;
import app.foreground.Defaults;
import app.foreground.DlnaController;
import app.foreground.DlnaDiscovery;
import app.foreground.DownloadForegroundHub;
import app.foreground.EligibilityChanged;
import app.foreground.ForegroundCallHandler;
import app.foreground.ForegroundState;
import app.foreground.ForegroundTimeoutTracker;
import app.foreground.MainThreadHolder;
import app.foreground.OwnerRegistration;
import app.foreground.ByteRange;
import app.foreground.ReceiverDispatch;
import app.foreground.RequestCache;
import app.foreground.SameEngineMatcher;
import app.foreground.ServiceFactory;

import io.flutter.plugins.GeneratedPluginRegistrant;

import app.sequence.SequenceSeedAction;

import com.sytedor.tbg.wjapp.player.FlutterHostTracker;
import com.sytedor.tbg.wjapp.player.NativePlayerCoreHolder;
import com.sytedor.tbg.wjapp.player.NativePlayerPlugin;
import com.sytedor.tbg.wjapp.player.PlatformTextureViewFactory;
import com.sytedor.tbg.wjapp.player.PlayerAttachment;
import app.fetch.PlaybackRefreshBridge;
import com.sytedor.tbg.wjapp.player.PlayerCore;
import com.sytedor.tbg.wjapp.player.PlayerMethodCallHandler;
import com.sytedor.tbg.wjapp.player.SinkEntry;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.lifecycle.m_2;

public class MainActivity extends FlutterActivity {

    /**
     * Channel "x0.p0", assigned in setupChannels and nulled in teardownChannels; sendEvent does
     * nothing while it is null.
     */
    public MethodChannel eventChannel;
    public MethodChannel dataChannel;
    public MethodChannel windowChannel;
    public MethodChannel configChannel;
    public MethodChannel stateChannel;
    public MethodChannel lifecycleChannel;
    public MethodChannel secondaryLifecycleChannel;
    public MethodChannel channelC0;
    /**
     * Reset to null in teardownChannels.
     */
    public Integer pendingValue;
    /**
     * The registration this activity installed as ForegroundState.current; teardown compares its
     * id with the current one to decide whether this activity still owns the slot.
     */
    public OwnerRegistration ownerRegistration;
    /**
     * Built on demand by getBridge and released in teardownChannels, so the next getBridge call
     * builds a new controller.
     */
    public DlnaController bridge;
    /**
     * Kept so teardown can tell by identity whether CastBridge.channel is still the one this
     * activity installed.
     */
    private SequenceSeedAction castChannel;
    /**
     * The cutout mode captured the first time applyCutoutMode enables; null when nothing is saved.
     */
    public Integer savedCutoutMode;
    public int sequence;
    /**
     * Stops onCreate from registering the receiver twice and lets onDestroy unregister it once.
     */
    public boolean receiverRegistered;
    /**
     * The engine given to setupChannels; onDestroy tears down against it and then clears it.
     */
    public FlutterEngine flutterEngine;
    /**
     * Built on first access through kotlin Lazy from a ServiceFactory bound to this activity.
     */
    public final Lazy engineHelper = LazyKt.lazy(new ServiceFactory(this));
    /**
     * Registered in onCreate for three actions and unregistered in onDestroy.
     */
    public final ReceiverDispatch receiver = new ReceiverDispatch(0, this);

    /**
     * Read by setupChannels; if an override returns false, the "x0.d1" owner channel is not
     * created and ownerRegistration stays null.
     */
    public boolean isOwnerChannelEnabled() {
        return true;
    }

    /**
     * Read by setupChannels; if an override returns false, the "x0.i0" channel is not created and
     * lifecycleChannel stays null.
     */
    public boolean isLifecycleChannelEnabled() {
        return true;
    }

    /**
     * Plugins are registered first unless BuildFlags.skipPluginRegistration is set; setupChannels
     * runs in both cases.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        if (!BuildFlags.skipPluginRegistration) {
            GeneratedPluginRegistrant.registerWith(flutterEngine);
        }
        setupChannels(flutterEngine);
    }

    public static final int INITIAL_FLAG = 0;

    /**
     * isInPictureInPictureMode exists only from API 26, so the short-circuit keeps older devices
     * from calling it and reports false there.
     */
    public final boolean isInPipMode() {
        return Build.VERSION.SDK_INT >= 26 && isInPictureInPictureMode();
    }

    public final void logDecorSize() {
        final View decorView = getWindow().getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
        decorView.getWidth();
        decorView.getHeight();
    }

    /**
     * Fire-and-forget: no result callback is passed, and a RuntimeException from invokeMethod is
     * caught so the calling lifecycle callback continues.
     */
    public final void sendEvent(String str, Map<String, Object> map) {
        try {
            MethodChannel channelResult = this.eventChannel;
            if (channelResult != null) {
                channelResult.invokeMethod(str, map, null);
            }
        } catch (RuntimeException e) {
            e.getMessage();
        }
    }

    /**
     * Answers Dart with TRUE after adjusting layoutInDisplayCutoutMode, and with FALSE below API
     * 28, where the attribute does not exist, or when anything throws. Enabling saves the current
     * mode once and switches to SHORT_EDGES (1). Disabling restores the saved mode, or DEFAULT (0)
     * if none was saved, and forgets it. Example: start at 0, enable sets 1 and saves 0, a second
     * enable keeps the saved 0, disable restores 0.
     */
    public final void applyCutoutMode(boolean z, Result completer) {
        int i = Build.VERSION.SDK_INT;
        if (i < 28) {
            Integer.toHexString(getWindow().getAttributes().flags);
            getRequestedOrientation();
            getWindowManager().getDefaultDisplay().getRotation();
            logDecorSize();
            completer.success(Boolean.FALSE);
            return;
        }
        try {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            int i2 = attributes.layoutInDisplayCutoutMode;
            int i3;
            if (z) {
                // Remember the original mode so it can be restored later.
                if (this.savedCutoutMode == null) {
                    this.savedCutoutMode = Integer.valueOf(i2);
                }
                // On API 30 and above an existing ALWAYS (3) mode is kept as is; every other case
                // becomes SHORT_EDGES (1).
                if (i < 30 || i2 != 3) {
                    i3 = 1;
                } else {
                    i3 = i2;
                }
            } else {
                Integer num = this.savedCutoutMode;
                if (num != null) {
                    i3 = num.intValue();
                } else {
                    i3 = 0;
                }
                // Clearing the saved mode lets the next enable capture whatever mode is current at
                // that point.
                this.savedCutoutMode = null;
            }
            // setAttributes is skipped when the window already has the target mode.
            if (i2 != i3) {
                WindowCutouts.setCutoutMode(attributes, i3);
                getWindow().setAttributes(attributes);
            }
            Integer.toHexString(getWindow().getAttributes().flags);
            getRequestedOrientation();
            getWindowManager().getDefaultDisplay().getRotation();
            logDecorSize();
            completer.success(Boolean.TRUE);
        } catch (Throwable th) {
            th.getMessage();
            completer.success(Boolean.FALSE);
        }
    }

    /**
     * Creates each channel on the engine's binary messenger and installs its handler. Entries in
     * shared registries that are keyed by this engine are removed or replaced first, so calling
     * this again for the same engine does not leave stale handlers behind. Must run before
     * teardownChannels, which depends on the fields set here.
     */
    public final void setupChannels(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        this.flutterEngine = flutterEngine;
        LinkedHashMap cachedChannels = RequestCache.channels;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        ThrowableUtils.appContext = applicationContext.getApplicationContext();
        CrashReporter.INSTANCE.initialize(applicationContext);
        Map requestChannels = RequestCache.channels;
        // A request channel left for this engine by an earlier setup is unhooked before the new
        // one takes its place.
        MethodChannel previousRequestChannel = (MethodChannel) requestChannels.remove(flutterEngine);
        if (previousRequestChannel != null) {
            previousRequestChannel.setMethodCallHandler(null);
        }
        MethodChannel requestChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "x0.u0");
        requestChannel.setMethodCallHandler(new EventCallback(4));
        requestChannels.put(flutterEngine, requestChannel);
        NativePlayerPlugin nativePlayerPlugin = NativePlayerPlugin.INSTANCE;
        Context applicationContext2 = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
        // The engine's player state is detached first; a fresh SinkEntry with no sink and no owner
        // is then stored under the engine while the engineStates lock is held.
        nativePlayerPlugin.detach(flutterEngine);
        NativePlayerPlugin.appContext = applicationContext2.getApplicationContext();
        m_2 states = NativePlayerPlugin.engineStates;
        synchronized (states) {
            IdentityHashMap map1 = (IdentityHashMap) states.b;
            SinkEntry entry = new SinkEntry();
            entry.sink = null;
            entry.ownerId = null;
            map1.put(flutterEngine, entry);
        }
        // The first stream handler gets this ref before its element exists; the PlayerAttachment
        // is assigned only after both event channels have been created, and it is then added to
        // the registrations.
        Ref.ObjectRef attachmentRef = new Ref.ObjectRef();
        MethodChannel ch = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "x0.m0");
        ch.setMethodCallHandler(new PlayerMethodCallHandler(flutterEngine));
        // The HLS layer asks Dart to resolve a failing stream again ("resolvePlayback") on this channel.
        PlaybackRefreshBridge.playbackBridge = ch;
        EventChannel firstStream = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "x0.e0");
        firstStream.setStreamHandler(new m_2(11, attachmentRef));
        EventChannel secondStream = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "x0.e1");
        secondStream.setStreamHandler(new m_2(12, flutterEngine));
        attachmentRef.element = new PlayerAttachment(flutterEngine, ch, firstStream, secondStream);
        synchronized (nativePlayerPlugin) {
            ArrayList registrations = NativePlayerPlugin.registrations;
            Object attachment = attachmentRef.element;
            if (attachment == null) {
                Intrinsics.throwUninitializedPropertyAccessException("attachment");
                throw null;
            }
            registrations.add((PlayerAttachment) attachment);
        }
        // The "x0.v0" view factory is registered only the first time this engine enters observers,
        // because the set's add returns false for a repeat.
        if (NativePlayerPlugin.observers.add(flutterEngine)) {
            flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory("x0.v0", new PlatformTextureViewFactory(StandardMessageCodec.INSTANCE));
        }
        // Dart-facing channels for this activity; the int passed to each ChannelHandler tells the
        // handlers apart, and the values 0 to 6 are used here.
        MethodChannel eventChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "x0.p0");
        eventChannel.setMethodCallHandler(new EventCallback(this));
        this.eventChannel = eventChannel;
        MethodChannel dataChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "x0.d0");
        dataChannel.setMethodCallHandler(new ChannelHandler(this, 2));
        this.dataChannel = dataChannel;
        MethodChannel windowChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "x0.w0");
        windowChannel.setMethodCallHandler(new ChannelHandler(this, 3));
        this.windowChannel = windowChannel;
        MethodChannel configChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "x0.t0");
        configChannel.setMethodCallHandler(new ChannelHandler(this, 4));
        this.configChannel = configChannel;
        MethodChannel stateChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "x0.l0");
        stateChannel.setMethodCallHandler(new ChannelHandler(this, 5));
        this.stateChannel = stateChannel;
        MethodChannel secondaryLifecycleChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "x0.l1");
        secondaryLifecycleChannel.setMethodCallHandler(new ChannelHandler(this, 6));
        this.secondaryLifecycleChannel = secondaryLifecycleChannel;
        MethodChannel cmdChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "x0.c0");
        SequenceSeedAction previousAction = CastBridge.channel;
        // Replaced on every setup and cleared in teardown while it is still this activity's.
        this.castChannel = new SequenceSeedAction(4, cmdChannel);
        CastBridge.channel = this.castChannel;
        cmdChannel.setMethodCallHandler(new ChannelHandler(this, 0));
        this.channelC0 = cmdChannel;
        // While ForegroundState.lock is held, the previous owner is dropped and a new owner id is
        // drawn from the shared counter, so ids only increase. Example: with the counter at 4 this
        // activity becomes owner 5, and a later teardown by owner 4 finds the ids differ and
        // leaves owner 5 in place.
        if (isOwnerChannelEnabled()) {
            AtomicLong counter = ForegroundState.counter;
            Context appContext = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
            BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
            Intrinsics.checkNotNullExpressionValue(messenger, "getBinaryMessenger(...)");
            long ownerId;
            OwnerRegistration ownerReg;
            synchronized (ForegroundState.lock) {
                OwnerRegistration previous = ForegroundState.current;
                ForegroundState.current = null;
                if (previous != null) {
                    Handler mainHandler = DownloadForegroundHub.mainHandler;
                    long previousId = previous.id;
                    ByteRange slot = DownloadForegroundHub.ownerState;
                    synchronized (slot) {
                        // ownerState is reset only while its total still equals the departing
                        // owner's id, so a slot another owner has taken is left alone.
                        if (slot.total == previousId) {
                            slot.total = 0L;
                            slot.end = 0L;
                        }
                    }
                }
                if (previous != null) {
                    ((MethodChannel) previous.channel).setMethodCallHandler(null);
                }
                ownerId = counter.incrementAndGet();
                MethodChannel ownerChannel = new MethodChannel(messenger, "x0.d1");
                ownerReg = new OwnerRegistration(ownerId, ownerChannel, 0);
                ownerChannel.setMethodCallHandler(new ForegroundCallHandler(0, ownerReg, appContext));
                ForegroundState.current = ownerReg;
            }
            int i = Defaults.logLevel;
            Intrinsics.checkNotNullParameter("owner=" + ownerId, "details");
            this.ownerRegistration = ownerReg;
        }
        // Under the MainThreadHolder lock, entries that SameEngineMatcher (mode 1) selects for the
        // new channel are removed before the channel is appended to pending.
        if (isLifecycleChannelEnabled()) {
            MethodChannel mainChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "x0.i0");
            MainThreadHolder instance = MainThreadHolder.instance;
            synchronized (instance) {
                ArrayList queue = MainThreadHolder.pending;
                CollectionsKt.removeAll(queue, new SameEngineMatcher(mainChannel, 1));
                queue.add(mainChannel);
            }
            mainChannel.setMethodCallHandler(new ChannelHandler(this, 1));
            this.lifecycleChannel = mainChannel;
        }
    }

    /**
     * Reverses setupChannels: it unhooks and nulls each channel this activity holds, then releases
     * each shared entry only where it still points at this activity's objects. Every field is
     * null-checked, so an activity that was never set up, or was already torn down, passes
     * through.
     */
    public final void teardownChannels(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        MethodChannel channelResult = this.eventChannel;
        if (channelResult != null) {
            channelResult.setMethodCallHandler(null);
        }
        this.eventChannel = null;
        MethodChannel channelResult2 = this.dataChannel;
        if (channelResult2 != null) {
            channelResult2.setMethodCallHandler(null);
        }
        this.dataChannel = null;
        MethodChannel channelResult3 = this.windowChannel;
        if (channelResult3 != null) {
            channelResult3.setMethodCallHandler(null);
        }
        this.windowChannel = null;
        MethodChannel channelResult4 = this.configChannel;
        if (channelResult4 != null) {
            channelResult4.setMethodCallHandler(null);
        }
        this.configChannel = null;
        MethodChannel channelResult5 = this.stateChannel;
        if (channelResult5 != null) {
            channelResult5.setMethodCallHandler(null);
        }
        this.stateChannel = null;
        MethodChannel channelResult6 = this.secondaryLifecycleChannel;
        if (channelResult6 != null) {
            channelResult6.setMethodCallHandler(null);
        }
        this.secondaryLifecycleChannel = null;
        MethodChannel channelResult7 = this.channelC0;
        if (channelResult7 != null) {
            channelResult7.setMethodCallHandler(null);
        }
        this.channelC0 = null;
        // Posted while CastBridge.channel is still set, then the channel is cleared. A newer
        // activity's channel is left in place.
        if (CastBridge.channel == this.castChannel) {
            CastBridge.runOnMain(new ServiceFactory(0));
            CastBridge.channel = null;
        }
        this.castChannel = null;
        AtomicLong counter = ForegroundState.counter;
        OwnerRegistration registration = this.ownerRegistration;
        // The owner slot is released only if ForegroundState.current still has this registration's
        // id. The flag z records whether that happened; otherwise a newer owner keeps its channel
        // and slot.
        if (registration != null) {
            boolean z;
            synchronized (ForegroundState.lock) {
                OwnerRegistration current = ForegroundState.current;
                if (current != null && current.id == registration.id) {
                    ForegroundState.current = null;
                    ((MethodChannel) registration.channel).setMethodCallHandler(null);
                    Handler mainHandler = DownloadForegroundHub.mainHandler;
                    long ownerId = registration.id;
                    ByteRange slot = DownloadForegroundHub.ownerState;
                    synchronized (slot) {
                        if (slot.total == ownerId) {
                            slot.total = 0L;
                            slot.end = 0L;
                        }
                        z = true;
                    }
                } else {
                    z = false;
                }
            }
            int i = Defaults.logLevel;
            Intrinsics.checkNotNullParameter("owner=" + registration.id + " detached=" + z, "details");
        }
        this.ownerRegistration = null;
        MainThreadHolder instance = MainThreadHolder.instance;
        MethodChannel mainChannel = this.lifecycleChannel;
        // The lifecycle channel is taken out of MainThreadHolder.pending under the same lock that
        // setupChannels uses to add it.
        synchronized (instance) {
            if (mainChannel != null) {
                CollectionsKt.removeAll(MainThreadHolder.pending, new SameEngineMatcher(mainChannel, 0));
            }
        }
        MethodChannel mainThreadSetupChannel = this.lifecycleChannel;
        if (mainThreadSetupChannel != null) {
            mainThreadSetupChannel.setMethodCallHandler(null);
        }
        this.lifecycleChannel = null;
        this.pendingValue = null;
        DlnaController dlnaController = this.bridge;
        if (dlnaController != null) {
            dlnaController.release();
        }
        this.bridge = null;
        LinkedHashMap cachedChannels = RequestCache.channels;
        // The request channel is looked up by engine key, the same key that setupChannels used to
        // store it.
        MethodChannel requestChannel = (MethodChannel) RequestCache.channels.remove(flutterEngine);
        if (requestChannel != null) {
            requestChannel.setMethodCallHandler(null);
        }
        NativePlayerPlugin.INSTANCE.detach(flutterEngine);
    }

    /**
     * After the superclass handles the change, Dart is asked to "invalidate"; nothing is sent
     * before setup or after teardown, when configChannel is null.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
        MethodChannel configChannel = this.configChannel;
        if (configChannel != null) {
            configChannel.invokeMethod("invalidate", null, null);
        }
    }

    /**
     * The host tracker is updated on every create; the receiver is registered once, guarded by
     * receiverRegistered.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int i = Defaults.logLevel;
        FlutterHostTracker tracker = FlutterHostTracker.INSTANCE;
        tracker.registerFlutterHost(this);
        if (this.receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sytedor.tbg.wjapp.x1.a0");
        filter.addAction("com.sytedor.tbg.wjapp.x1.a1");
        filter.addAction("com.sytedor.tbg.wjapp.x1.a2");
        // API 33 added the exported or not-exported flag for registerReceiver, so newer versions
        // go through ForegroundCompat and older ones use the plain call.
        if (Build.VERSION.SDK_INT >= 33) {
            ForegroundCompat.registerReceiverCompat(this, this.receiver, filter);
        } else {
            registerReceiver(this.receiver, filter);
        }
        this.receiverRegistered = true;
    }

    /**
     * Steps in order: unregister the receiver, clear FlutterHostTracker only if it still refers to
     * this activity, tear down channels for the stored engine, and only then call super.onDestroy.
     */
    @Override
    public void onDestroy() {
        int i = Defaults.logLevel;
        if (this.receiverRegistered) {
            try {
                unregisterReceiver(this.receiver);
            } catch (IllegalArgumentException unused) {
                // The receiver was not registered.
            }
            this.receiverRegistered = false;
        }
        synchronized (FlutterHostTracker.INSTANCE) {
            Reference reference = FlutterHostTracker.activityRef;
            // A newer activity may already be tracked, so the reference is cleared only when it
            // still resolves to this instance.
            if ((reference != null ? (Activity) reference.get() : null) == this) {
                FlutterHostTracker.activityRef = null;
            }
        }
        FlutterEngine engine = this.flutterEngine;
        if (engine != null) {
            teardownChannels(engine);
        }
        this.flutterEngine = null;
        super.onDestroy();
    }

    /**
     * Reports level -1, a value none of the onTrimMemory levels take, to the current player core
     * and then to Dart together with the picture-in-picture state.
     */
    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        isInPipMode();
        PlayerCore playerCore = NativePlayerCoreHolder.INSTANCE.current();
        if (playerCore != null) {
            playerCore.reportBackendError(-1, "MainActivity.onLowMemory");
        }
        sendEvent("memoryPressure", MapsKt.mapOf(new Pair[]{new Pair("level", -1), new Pair("inPictureInPicture", isInPipMode())}));
    }

    @Override
    public final void onPause() {
        int i = Defaults.logLevel;
        super.onPause();
    }

    /**
     * ForegroundTimeoutTracker records the activity as eligible when it leaves picture-in-picture
     * (!z); Dart is then told about the new mode.
     */
    @Override
    public final void onPictureInPictureModeChanged(boolean z, Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        super.onPictureInPictureModeChanged(z, newConfig);
        ForegroundTimeoutTracker timeoutTracker = ForegroundTimeoutTracker.instance;
        ForegroundTimeoutTracker.recordLifecycle(new EligibilityChanged(ForegroundTimeoutTracker.activityId(this), !z));
        sendEvent("modeChanged", MapsKt.mapOf(new Pair("inPictureInPicture", Boolean.valueOf(z))));
    }

    /**
     * Re-registers this activity as the host and asks Dart to "refreshLocalState" when the
     * lifecycle channel exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        int i = Defaults.logLevel;
        FlutterHostTracker tracker = FlutterHostTracker.INSTANCE;
        tracker.registerFlutterHost(this);
        MethodChannel lifecycleChannel = this.lifecycleChannel;
        if (lifecycleChannel != null) {
            lifecycleChannel.invokeMethod("refreshLocalState", null, null);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        int i = Defaults.logLevel;
    }

    @Override
    public final void onStop() {
        int i = Defaults.logLevel;
        super.onStop();
    }

    /**
     * Acts on RUNNING_LOW (10), RUNNING_CRITICAL (15) and BACKGROUND (40) or higher, and on any
     * level while in picture-in-picture. Example: UI_HIDDEN (20) is ignored in full screen but
     * forwarded in picture-in-picture. The player core and Dart both receive the raw level.
     */
    @Override
    public final void onTrimMemory(int i) {
        int i2 = Defaults.logLevel;
        Intrinsics.checkNotNullParameter("level=" + i, "details");
        super.onTrimMemory(i);
        if (i == 10 || i == 15 || i >= 40 || isInPipMode()) {
            isInPipMode();
            PlayerCore playerCore = NativePlayerCoreHolder.INSTANCE.current();
            if (playerCore != null) {
                playerCore.reportBackendError(i, "MainActivity.onTrimMemory");
            }
            sendEvent("memoryPressure", MapsKt.mapOf(new Pair[]{new Pair("level", i), new Pair("inPictureInPicture", isInPipMode())}));
        }
    }

    /**
     * Returns the cached controller, or builds one with a new DlnaDiscovery on the application
     * context and caches it until teardownChannels releases it.
     */
    public final DlnaController getBridge() {
        DlnaController bridge = this.bridge;
        if (bridge != null) {
            return bridge;
        }
        Context appContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        Object retryDelays = DlnaDiscovery.retryDelaysMs;
        Context appContext2 = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext2, "getApplicationContext(...)");
        DlnaDiscovery discovery = new DlnaDiscovery(appContext2);
        DlnaController controller = new DlnaController(appContext, discovery);
        this.bridge = controller;
        return controller;
    }
}
