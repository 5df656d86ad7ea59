/*
 * Bridges Flutter method calls to one shared PlayerCore kept in NativePlayerCoreHolder, and sends
 * that core's snapshots and node probe batches back through per-engine event sinks. Each engine's
 * channels are kept as PlayerAttachment entries in registrations, and each engine's probe owner id
 * is kept in engineStates. load and loadIntoCore parse the call into an open request, bind the
 * probe owner before opening, and undo that binding if the open throws. detach removes an engine's
 * attachments, clears its probe owner, and unhooks its channels; when no listening engine remains
 * it stops observing the core, and when no attachment remains it drops appContext. Static helpers
 * read loosely typed channel arguments and fall back to defaults.
 */
package com.sytedor.tbg.wjapp.player;

import app.fetch.PlaybackRefreshBridge;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.m_2;
import app.fetch.DiagnosticsLogger;
import app.fetch.ProbeEvent;
import app.foreground.DispatchTask;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Routes native player method calls for the attached Flutter engines and fans player snapshots and
 * node probe batches out to their event sinks.
 *
 * <p>Threading: {@link #onPlayerSnapshot} and {@link #onNodeProbeBatch} may arrive on an arbitrary
 * thread and are marshalled onto the main looper.
 */
public final class NativePlayerPlugin implements PipHost {
  /**
   * Compared against the trimmed, lower-cased backend argument in resolveBackend.
   */
  private static final String BACKEND_MPV = "mpv";

  /**
   * Stays null until the plugin is attached; load and enterPictureInPicture throw
   * IllegalStateException while it is null, and detach sets it back to null once registrations is
   * empty.
   */
  public static Context appContext;
  public static final NativePlayerPlugin INSTANCE = new NativePlayerPlugin();
  /**
   * Used to hand snapshot and probe deliveries to the main looper when they arrive on another
   * thread.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Instance methods read and change this list only inside synchronized (this); one engine can own
   * several attachments, and detach removes every attachment that matches it.
   */
  public static final ArrayList<PlayerAttachment> registrations = new ArrayList<PlayerAttachment>();

  // Per-engine probe owner state, keyed by engine identity.
  public static final m_2 engineStates = new m_2(10, new IdentityHashMap());

  public static final Set<FlutterEngine> observers =
      Collections.newSetFromMap(new WeakHashMap<FlutterEngine, Boolean>());

  /**
   * Requires the whole string to be 16 to 64 letters, digits, underscores or hyphens; a
   * 15-character or 65-character id fails and leaves the request with no probe context.
   */
  public static final Regex idPattern =
      new Regex("^[A-Za-z0-9_-]{16,64}$");

  @Override
  public final void onPlayerSnapshot(final NativePlayerState state) {
    final ArrayList<EventChannel.EventSink> sinks;
    // The sinks are copied under the lock so that calls into Flutter happen after the lock is
    // released.
    synchronized (this) {
      sinks = new ArrayList<EventChannel.EventSink>();
      for (final PlayerAttachment assoc : registrations) {
        final EventChannel.EventSink sink = assoc.eventSink;
        if (sink != null) sinks.add(sink);
      }
    }
    // When no engine is listening, the snapshot is never converted to a map.
    if (sinks.isEmpty()) return;
    final Map<?, ?> map = state.toMap();
    // Off the main looper, the already-built map is wrapped in a TaskRunnable and posted to the
    // main handler.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post(new TaskRunnable(4, map));
      return;
    }
    // On the main looper, each copied sink gets the same map object at once.
    for (final EventChannel.EventSink sink : sinks) sink.success(map);
  }

  /** {@code FlutterPlugin.onDetachedFromEngine}: drop the dead engine's per-engine channels. */
  public final void detach(final FlutterEngine flutterEngine) {
    final ArrayList<PlayerAttachment> detached;
    // Attachments are matched by reference, so only this exact engine instance is affected.
    synchronized (this) {
      detached = new ArrayList<PlayerAttachment>();
      for (final PlayerAttachment attachment : registrations) {
        if (attachment.engine == flutterEngine) {
          detached.add(attachment);
          // A detached engine's channel no longer answers the HLS layer's "resolvePlayback".
          if (PlaybackRefreshBridge.playbackBridge == attachment.methodChannel) {
            PlaybackRefreshBridge.playbackBridge = null;
          }
        }
      }
      registrations.removeAll(detached);
    }
    // An engine with no attachments returns here, so its engineStates entry, the core observer and
    // appContext stay as they were.
    if (detached.isEmpty()) return;

    final String ownerId;
    synchronized (engineStates) {
      // Removing the entry means a later bindEngine call for this engine finds no state and
      // records nothing.
      final SinkEntry engineState =
          (SinkEntry) ((IdentityHashMap) engineStates.b).remove(flutterEngine);
      ownerId = engineState != null ? engineState.ownerId : null;
    }
    if (ownerId != null) {
      final PlayerCore core = NativePlayerCoreHolder.INSTANCE.core();
      if (core != null) {
        final NativeNodeProbeContext probe = core.nodeProbeContext;
        // The core's probe context is cleared only when this engine still owns it; a probe owned
        // by another engine keeps running.
        if (ownerId.equals(probe != null ? probe.ownerId : null)) {
          core.nodeProbeContext = null;
        }
      }
    }
    // Handlers are removed outside the lock; setting eventSink to null also keeps any stale copy
    // of the attachment from counting as a listener.
    for (final PlayerAttachment attachment : detached) {
      attachment.methodChannel.setMethodCallHandler(null);
      attachment.eventChannel.setStreamHandler(null);
      attachment.nodeProbeEventChannel.setStreamHandler(null);
      attachment.eventSink = null;
    }
    final boolean stillAttached;
    synchronized (this) {
      // hasRegistrations is true only when a remaining attachment has a sink, so the plugin stops
      // observing the core once no engine is listening.
      stillAttached = hasRegistrations();
    }
    if (!stillAttached) {
      final PlayerCore core = NativePlayerCoreHolder.INSTANCE.core();
      if (core != null) core.observers.remove(this);
    }
    final boolean empty;
    synchronized (this) {
      // Attachments without a sink still count here, so appContext outlives the observer until
      // every attachment is gone.
      empty = registrations.isEmpty();
    }
    if (empty) {
      // Clear the context only when every engine using it has detached.
      appContext = null;
    }
  }

  // ── Create entry point ──────────────────────────────────────────────────────

  /**
   * {@code load}: create or reuse the core, attach as its PiP host while engines are registered,
   * open media, then reply with the resulting snapshot.
   */
  public final void load(
      final FlutterEngine engine,
      final MethodCall call,
      final MethodChannel.Result result) {
    // Needs an attached context, because a new core is built from its application context.
    final Context context = appContext;
    if (context == null) {
      throw new IllegalStateException("NativePlayerPlugin is not attached");
    }
    final PlayerBackendType backendType = resolveBackend(call);
    PlayerCore current;
    synchronized (NativePlayerCoreHolder.INSTANCE) {
      current = NativePlayerCoreHolder.current;
      boolean reusable = false;
      // An unreleased core is reused only when its prepared backend kind equals the requested one,
      // e.g. an MPV core is released and replaced when EXOPLAYER is asked for. A null backend slot
      // on a live core throws instead.
      if (current != null && !current.released) {
        final PreparedBackend prepared = (PreparedBackend) current.backendSlot.current;
        if (prepared == null) {
          throw new IllegalStateException("Native player backend slot is unusable");
        }
        if (prepared.kind == backendType) {
          reusable = true;
        } else {
          current.release("p5.71");
        }
      }
      if (!reusable) {
        final Context applicationContext = context.getApplicationContext();
        // getAndIncrement gives each newly created core its own id.
        final long coreId = NativePlayerCoreHolder.nextId.getAndIncrement();
        current = new PlayerCore(applicationContext, coreId, backendType);
        // The new core is published while the holder lock is still held, so a concurrent load
        // cannot see a half-replaced state.
        NativePlayerCoreHolder.current = current;
      }
    }
    final boolean shouldAttach;
    synchronized (this) {
      // The plugin observes the core only while some engine has a sink to receive snapshots.
      shouldAttach = hasRegistrations();
    }
    if (shouldAttach) {
      current.addObserver(this);
    }
    final PlayerCore finalCore = current;
    // The request is parsed after the core is created or replaced, so a blank url throws with the
    // new core already installed.
    final NativePlayerOpenRequest request = buildRequest(call, backendType);
    // The owner is bound before open; if open throws a RuntimeException the binding is rolled back
    // and the error rethrown, so result gets no reply from this method.
    bindEngine(engine, finalCore, request);
    try {
      finalCore.open(request);
    } catch (final RuntimeException error) {
      releaseEngineSession(engine, finalCore, request);
      throw error;
    }
    result.success(finalCore.snapshot().toMap());
  }

  /**
   * {@code loadIntoCore}: open into the CURRENT core without attaching PiP.
   * The caller owns setup; this returns the resulting snapshot.
   */
  public final void loadIntoCore(final FlutterEngine engine, final MethodCall call,
                                 final MethodChannel.Result result) {
    // Unlike load, this never creates a core; without one it answers with NATIVE_PLAYER_NO_CORE.
    final PlayerCore core =
        NativePlayerCoreHolder.INSTANCE.core();
    if (core == null) {
      result.error("NATIVE_PLAYER_NO_CORE", "NativePlayerCore has not been created", null);
      return;
    }
    final PlayerBackendType backendType = resolveBackend(call);
    // The reason defaults to "channel" when the argument is missing and is passed on to
    // switchBackend.
    String reason = (String) call.argument("k11");
    if (reason == null) {
      reason = "channel";
    }
    final NativePlayerOpenRequest request = buildRequest(call, backendType);
    bindEngine(engine, core, request);
    try {
      // Failure handling matches load: roll back the owner binding, then rethrow.
      core.switchBackend(request, reason);
    } catch (final RuntimeException error) {
      releaseEngineSession(engine, core, request);
      throw error;
    }
    result.success(core.snapshot().toMap());
  }

  /** Records the request's probe owner for the engine and routes probe batches to this object. */
  public final void bindEngine(
      final FlutterEngine engine,
      final PlayerCore core,
      final NativePlayerOpenRequest request) {
    // buildRequest creates a probe context only for ids that match idPattern, so ownerId is null
    // whenever the request has no probe.
    final String ownerId = request.nodeProbeContext != null
        ? request.nodeProbeContext.ownerId
        : null;
    synchronized (engineStates) {
      final SinkEntry engineState =
          (SinkEntry) ((IdentityHashMap) engineStates.b).get(engine);
      // Only an engine that already has an entry is updated; entries are never created here. A
      // blank owner is stored as null.
      if (engineState != null) {
        engineState.ownerId = ownerId != null && !StringsKt.isBlank(ownerId) ? ownerId : null;
      }
    }
    // The core is pointed back at this plugin only when the request carries a probe; otherwise
    // core.plugin is left unchanged.
    if (ownerId != null) {
      core.plugin = this;
    }
  }

  /** Undoes {@link #bindEngine} for a request whose open failed. */
  public static void releaseEngineSession(
      final FlutterEngine engine,
      final PlayerCore core,
      final NativePlayerOpenRequest request) {
    final NativeNodeProbeContext probe = request.nodeProbeContext;
    // Without a probe context there is no owner to cancel.
    if (probe == null) return;
    final String canceledOwnerId = probe.ownerId;
    synchronized (engineStates) {
      final SinkEntry engineState =
          (SinkEntry) ((IdentityHashMap) engineStates.b).get(engine);
      // The owner is cleared only if it is still the canceled one, so a newer binding made in the
      // meantime is not wiped.
      if (engineState != null && Objects.equals(engineState.ownerId, canceledOwnerId)) {
        engineState.ownerId = null;
      }
    }
    final NativeNodeProbeContext active = core.nodeProbeContext;
    // The same check protects the core's active probe context.
    if (Objects.equals(active != null ? active.ownerId : null, canceledOwnerId)) {
      core.nodeProbeContext = null;
    }
  }

  /**
   * Replies only on the no-core path; otherwise the action runs and its return value is discarded,
   * so the action itself must answer result.
   */
  public static void withCore(
      final MethodChannel.Result result, final Function1<? super PlayerCore, ?> action) {
    final PlayerCore core = NativePlayerCoreHolder.INSTANCE.core();
    if (core == null) {
      result.error("NATIVE_PLAYER_NO_CORE", "NativePlayerCore has not been created", null);
      return;
    }
    action.invoke(core);
  }

  /**
   * PiP request handling. Checks the system feature, the current Flutter host activity and the
   * native core, latches the enter transition before starting {@link PipPlayerActivity}, and replies
   * with a result map.
   */
  public static void enterPictureInPicture(final MethodCall call, final MethodChannel.Result result) {
    final Context context = appContext;
    if (context == null) {
      throw new IllegalStateException("NativePlayerPlugin is not attached");
    }
    // Picture-in-picture needs API level 26 (O) and the system feature; otherwise the reply is
    // "unsupported" with accepted false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
      result.success(buildResult("unsupported", false));
      return;
    }

    final Activity activity;
    synchronized (FlutterHostTracker.INSTANCE) {
      activity = FlutterHostTracker.currentActivity();
    }
    if (activity == null) {
      result.success(buildResult("no_flutter_host", false));
      return;
    }
    if (NativePlayerCoreHolder.INSTANCE.core() == null) {
      result.success(buildResult("player_not_ready", false));
      return;
    }
    // Width defaults to 16 and height to 9, and both are clamped to at least 1. For example, "0"
    // becomes 1, while "abc" falls back to 16.
    int w = getIntArg(call, "k15", 16);
    if (w < 1) {
      w = 1;
    }
    int h = getIntArg(call, "k16", 9);
    if (h < 1) {
      h = 1;
    }
    // Passed to the activity as the x2 extra, together with x0 and x1 for the aspect values.
    final boolean auto = getBooleanArg(call, "k17", false);

    // Latch the enter transition before the activity starts; only one transition may be in flight.
    final NativePipEnterDecision decision;
    // The checks run in order: active PiP, then a pending enter, then a pending restore. The first
    // match becomes the reason; only when none match is the latch set.
    synchronized (FlutterHostTracker.INSTANCE) {
      if (FlutterHostTracker.pipActive) {
        decision = new NativePipEnterDecision(false, "pip_active");
      } else if (FlutterHostTracker.enterInFlight) {
        decision = new NativePipEnterDecision(false, "enter_in_flight");
      } else if (FlutterHostTracker.restoring) {
        decision = new NativePipEnterDecision(false, "restore_in_flight");
      } else {
        FlutterHostTracker.enterInFlight = true;
        decision = new NativePipEnterDecision(true, null);
      }
    }
    if (!decision.allowed) {
      // Falls back to "transition_blocked" when a refused decision carries no reason.
      final String reason = decision.skippedReason != null
          ? decision.skippedReason
          : "transition_blocked";
      result.success(buildResult(reason, false));
      return;
    }

    try {
      final Intent intent = new Intent(context, PipPlayerActivity.class);
      intent.putExtra("x0", w);
      intent.putExtra("x1", h);
      intent.putExtra("x2", auto);
      // appContext need not be an Activity, and starting an activity from a non-Activity context
      // requires FLAG_ACTIVITY_NEW_TASK; SINGLE_TOP reuses an instance already at the top.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      context.startActivity(intent);
    } catch (final RuntimeException error) {
      // Roll back the transition latch so a later request is not blocked.
      synchronized (FlutterHostTracker.INSTANCE) {
        // All three transition flags are cleared and the transition time is stamped from the
        // tracker clock, so a failed start leaves no state behind that would block the next
        // request.
        FlutterHostTracker.enterInFlight = false;
        FlutterHostTracker.pipActive = false;
        FlutterHostTracker.restoring = false;
        FlutterHostTracker.reset();
        FlutterHostTracker.lastTransitionAt =
            ((Number) FlutterHostTracker.clock.invoke()).longValue();
      }
      result.success(buildResult("start_activity_failed", false));
      return;
    }
    // "accepted" means only that the activity start was requested, not that the window has already
    // entered PiP.
    result.success(buildResult("accepted", true));
  }

  /**
   * Every PiP reply, refusals included, is sent as a success carrying this two-entry map.
   */
  public static Map<String, Object> buildResult(final String reason, final boolean accepted) {
    return MapsKt.mapOf(
        new Pair<String, Object>("k55", accepted),
        new Pair<String, Object>("k11", reason));
  }

  // ── State operations ───────────────────────────────────────────────────────

  public static Map<String, Object> buildPlayerState(final MethodCall call) {
    // The reason defaults to "channel", and identity checking is off unless k20 is set.
    String reason = (String) call.argument("k11");
    if (reason == null) {
      reason = "channel";
    }
    final boolean strictIdentity = getBooleanArg(call, "k20", false);
    // The expected ids are null when absent or not numeric, and the holder's park call decides the
    // outcome from them.
    final NativePlayerParkOutcome outcome = NativePlayerCoreHolder.INSTANCE.park(
        reason, strictIdentity,
        getOptionalLongArg(call, "k21"), getOptionalLongArg(call, "k22"));
    final PlayerCore core = outcome.core;
    final NativePlayerState st = outcome.snapshot;
    // The outcome is echoed back with the core and backend identities, each null when there is no
    // core or snapshot.
    return MapsKt.mapOf(
        new Pair<String, Object>("k53", outcome.parked),
        new Pair<String, Object>("k54", outcome.deferredRelease),
        new Pair<String, Object>("k11", reason),
        new Pair<String, Object>("k23", core != null ? Long.valueOf(core.coreId) : null),
        new Pair<String, Object>("k24", core != null ? Long.valueOf(core.playerInstanceId) : null),
        new Pair<String, Object>("k25", st != null ? st.backendName : null),
        new Pair<String, Object>("k26", st != null ? Long.valueOf(st.backendInstanceId) : null),
        new Pair<String, Object>("k21", outcome.expectedCoreId),
        new Pair<String, Object>("k22", outcome.expectedPlayerInstanceId),
        new Pair<String, Object>("k52", outcome.skippedReason));
  }

  /** Expected-identity check, then keep the core alive while PiP is active or release it. */
  public static Map<String, Object> buildReleaseState(final MethodCall call) {
    String reason = (String) call.argument("k11");
    if (reason == null) {
      reason = "channel";
    }
    // Deferring is off unless k19 is set, so by default a matching core is released at once.
    final boolean deferIfPipActive = getBooleanArg(call, "k19", false);
    final NativePlayerCoreHolder holder = NativePlayerCoreHolder.INSTANCE;
    final Long expectedCoreId = getOptionalLongArg(call, "k21");
    final Long expectedPlayerInstanceId = getOptionalLongArg(call, "k22");
    final NativePlayerParkOutcome r;
    // The whole decision runs under the holder lock, so current cannot change between the identity
    // check and the release.
    synchronized (holder) {
      final PlayerCore current = NativePlayerCoreHolder.current;
      if (current == null) {
        r = new NativePlayerParkOutcome(
            false, false, null, null,
            "current_null",
            expectedCoreId,
            expectedPlayerInstanceId);
      } else if (current.released) {
        // A core that is already released is dropped from the holder; the reply names it but
        // carries no snapshot.
        NativePlayerCoreHolder.current = null;
        r = new NativePlayerParkOutcome(
            false, false, current, null,
            "current_released",
            expectedCoreId,
            expectedPlayerInstanceId);
      } else if ((expectedCoreId != null && current.coreId != expectedCoreId)
              || (expectedPlayerInstanceId != null
              && current.playerInstanceId != expectedPlayerInstanceId)) {
        final NativePlayerState snap = current.snapshot();
        r = new NativePlayerParkOutcome(
            false, false, current, snap,
            "identity_mismatch",
            expectedCoreId,
            expectedPlayerInstanceId);
      } else {
        final NativePlayerState snap = current.snapshot();
        // PiP counts as active when the snapshot says so or the host tracker reports activity; the
        // skipped reason tells the two cases apart.
        final boolean inPip = snap.isPictureInPictureActive
            || FlutterHostTracker.INSTANCE.isActive();
        if (deferIfPipActive && inPip) {
          // The core stays current and is handed to releaseOrDeferForPip instead of being released
          // here.
          current.releaseOrDeferForPip(reason);
          r = new NativePlayerParkOutcome(
              true, false, current, snap,
              snap.isPictureInPictureActive
                  ? "pip_active"
                  : "pip_transition",
              expectedCoreId,
              expectedPlayerInstanceId);
        } else {
          // Clearing the holder after release means the next load builds a fresh core.
          current.release(reason);
          NativePlayerCoreHolder.current = null;
          r = new NativePlayerParkOutcome(
              false, true, current, snap, null,
              expectedCoreId, expectedPlayerInstanceId);
        }
      }
    }
    final PlayerCore core = r.core;
    final NativePlayerState st = r.snapshot;
    // The same outcome fields go under k50 and k51 here, while buildPlayerState uses k53 and k54;
    // the other keys are shared.
    return MapsKt.mapOf(
        new Pair<String, Object>("k50", r.parked),
        new Pair<String, Object>("k51", r.deferredRelease),
        new Pair<String, Object>("k11", reason),
        new Pair<String, Object>("k23", core != null ? Long.valueOf(core.coreId) : null),
        new Pair<String, Object>("k24", core != null ? Long.valueOf(core.playerInstanceId) : null),
        new Pair<String, Object>("k25", st != null ? st.backendName : null),
        new Pair<String, Object>("k26", st != null ? Long.valueOf(st.backendInstanceId) : null),
        new Pair<String, Object>("k21", r.expectedCoreId),
        new Pair<String, Object>("k22", r.expectedPlayerInstanceId),
        new Pair<String, Object>("k52", r.skippedReason));
  }

  // ── Node probe batches ─────────────────────────────────────────────────────

  /** Converts a probe batch to a map (dropping null event fields) and delivers it on the main thread. */
  public final void onNodeProbeBatch(final NativeNodeProbeBatch batch) {
    final NativeNodeProbeContext context = batch.context;
    final Pair<String, Object> ownerEntry = new Pair<String, Object>("k57", context.ownerId);
    final Pair<String, Object> batchEntry = new Pair<String, Object>("k58", context.batchId);
    final Pair<String, Object> startedEntry = new Pair<String, Object>("k59", batch.coreId);
    final Pair<String, Object> finishedEntry = new Pair<String, Object>("k60", batch.playerInstanceId);
    final Pair<String, Object> sequenceEntry = new Pair<String, Object>("k61", batch.mediaGeneration);
    final Iterable<ProbeEvent> events = batch.events;
    // The list is presized from the collection size when it is known, and from 10 otherwise.
    final ArrayList<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>(
        events instanceof Collection ? ((Collection<?>) events).size() : 10);
    for (final ProbeEvent event : events) {
      final Map<String, Object> map = MapsKt.mapOf(
          new Pair<String, Object>("k63", event.nodeName),
          new Pair<String, Object>("k64", event.committed),
          new Pair<String, Object>("k65", event.cancelled),
          new Pair<String, Object>("k66", event.bytes),
          new Pair<String, Object>("k67", event.elapsedMillis),
          new Pair<String, Object>("k68", event.throughputBps),
          new Pair<String, Object>("k69", event.statusCode),
          new Pair<String, Object>("k70", event.category),
          new Pair<String, Object>("k71", event.edgeTag),
          new Pair<String, Object>("k72", event.cacheStatus));
      // Null event fields are left out of the map rather than sent as null, and LinkedHashMap
      // keeps the key order of the source map.
      final LinkedHashMap<Object, Object> filtered = new LinkedHashMap<Object, Object>();
      for (final Map.Entry<String, Object> entry : map.entrySet()) {
        if (entry.getValue() != null) {
          filtered.put(entry.getKey(), entry.getValue());
        }
      }
      list.add(filtered);
    }
    // Only the per-event maps are filtered; the top-level batch values are sent as they are, nulls
    // included.
    final Map<String, Object> map = MapsKt.mapOf(
        ownerEntry, batchEntry, startedEntry, finishedEntry, sequenceEntry,
        new Pair<String, Object>("k62", list));
    final DispatchTask task = new DispatchTask(9, batch, map);
    // On the main looper the dispatch task runs at once; otherwise it is wrapped and posted to the
    // main handler.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      task.invoke();
      return;
    }
    mainHandler.post(new TaskRunnable(5, task));
  }

  // ── Registry helpers ────────────────────────────────────────────────────────

  /** True when any registered engine currently has an event sink. */
  public static boolean hasRegistrations() {
    // Does no locking itself; every caller in this class calls it inside synchronized (this).
    if (registrations.isEmpty()) return false;
    for (final PlayerAttachment a : registrations) {
      if (a.eventSink != null) return true;
    }
    return false;
  }

  // ── Argument extraction ─────────────────────────────────────────────────────

  public static long getLongArg(final MethodCall call, final String key) {
    // Numbers are truncated by longValue (1.9 becomes 1); unparseable strings and any other type
    // give 0.
    final Object v = call.argument(key);
    if (v instanceof Number) return ((Number) v).longValue();
    if (v instanceof String) {
      final Long resultValue = StringsKt.toLongOrNull((String) v);
      if (resultValue != null) {
        return resultValue;
      }
    }
    return 0L;
  }

  public static Long getOptionalLongArg(final MethodCall call, final String key) {
    // Unlike getLongArg, a missing, unparseable or non-numeric value gives null instead of 0, e.g.
    // "12a" gives null.
    final Object v = call.argument(key);
    if (v instanceof Number) return ((Number) v).longValue();
    if (v instanceof String) return StringsKt.toLongOrNull((String) v);
    return null;
  }

  public static int getIntArg(final MethodCall call, final String key, final int defaultValue) {
    final Object v = call.argument(key);
    // intValue truncates fractions and wraps values beyond the int range; only an unparseable or
    // missing value uses defaultValue.
    if (v instanceof Number) return ((Number) v).intValue();
    if (v instanceof String) {
      final Integer resultValue = StringsKt.toIntOrNull((String) v);
      if (resultValue != null) {
        return resultValue;
      }
    }
    return defaultValue;
  }

  public static boolean getBooleanArg(
      final MethodCall call, final String key, final boolean defaultValue) {
    final Object v = call.argument(key);
    if (v instanceof Boolean) return (Boolean) v;
    // A number is truthy when its intValue is nonzero, so 0.5 reads as false. A string is true
    // only for "true" in any case or "1"; any other string is false, not defaultValue.
    if (v instanceof Number) return ((Number) v).intValue() != 0;
    if (v instanceof String) {
      return ((String) v).equalsIgnoreCase("true") || "1".equals(v);
    }
    return defaultValue;
  }

  public static float getFloatArg(final MethodCall call, final String key) {
    final Object resultValue = call.argument(key);
    // A missing or unparseable value gives 1f; buildRequest uses this for k7 and k8.
    if (resultValue instanceof Number) return ((Number) resultValue).floatValue();
    if (resultValue instanceof String) {
      final Float parsed = StringsKt.toFloatOrNull((String) resultValue);
      if (parsed != null) {
        return parsed;
      }
    }
    return 1f;
  }

  public static NativePlayerOpenRequest buildRequest(
      final MethodCall call, final PlayerBackendType backendType) {
    final String url = (String) call.argument("k0");
    // A missing or whitespace-only url fails before any other argument is read.
    if (url == null || StringsKt.isBlank(url)) {
      throw new IllegalArgumentException("url is required");
    }
    final String rawType = (String) call.argument("k2");
    // The type is trimmed and lower-cased before matching; for example, " M3U8 " becomes "m3u8"
    // and maps to HTTP_LIVE, while an absent or unrecognized name gives UNKNOWN.
    final String typeName = rawType != null
        ? StringsKt.trim(rawType).toString().toLowerCase(Locale.ROOT)
        : null;
    StreamType templateType = StreamType.UNKNOWN;
    if (typeName != null) {
      switch (typeName) {
        case "dynamic_adaptive":
        case "dynamicadaptive":
        case "mpd":
        case "dash":
          templateType = StreamType.DYNAMIC_ADAPTIVE;
          break;
        case "smooth":
        case "ss":
          templateType = StreamType.SMOOTH;
          break;
        case "httplive":
        case "hls":
        case "m3u8":
        case "http_live":
          templateType = StreamType.HTTP_LIVE;
          break;
        default:
          templateType = StreamType.UNKNOWN;
          break;
      }
    }
    // Null and blank keys are skipped and null values become empty strings. Keys are stringified,
    // so keys 1 and "1" collide, and toMap keeps the later pair.
    final Map<?, ?> rawHeaders = (Map<?, ?>) call.argument("k3");
    final Map<String, String> headers;
    if (rawHeaders == null) {
      headers = MapsKt.emptyMap();
    } else {
      final ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
      for (final Map.Entry<?, ?> entry : rawHeaders.entrySet()) {
        final Object key = entry.getKey();
        if (key == null) continue;
        final String keyString = key.toString();
        if (StringsKt.isBlank(keyString)) continue;
        final Object v = entry.getValue();
        final String vString = v != null ? v.toString() : "";
        pairs.add(new Pair<String, String>(keyString, vString));
      }
      headers = MapsKt.toMap(pairs);
    }
    final String userAgent = (String) call.argument("k4");
    // Start position defaults to 0; k6 defaults to true, and k9 and k10 default to false.
    final long startPositionMs = getLongArg(call, "k5");
    final boolean flag6 = getBooleanArg(call, "k6", true);
    final float value7 = getFloatArg(call, "k7");
    final float value8 = getFloatArg(call, "k8");
    final boolean flag9 = getBooleanArg(call, "k9", false);
    final boolean flag10 = getBooleanArg(call, "k10", false);
    final DiagnosticsLogger logger = DiagnosticsLogger.shared;

    final String rawOwnerId = (String) call.argument("k57");
    // A missing id becomes a zero-length string, which the pattern's 16-character minimum rejects.
    String ownerId = rawOwnerId != null ? StringsKt.trim(rawOwnerId).toString() : null;
    if (ownerId == null) {
      ownerId = "";
    }
    final String rawBatchId = (String) call.argument("k58");
    String batchId = rawBatchId != null ? StringsKt.trim(rawBatchId).toString() : null;
    if (batchId == null) {
      batchId = "";
    }
    // Both ids must match; if either is invalid, the whole probe context is dropped and the
    // request carries null.
    final NativeNodeProbeContext probeContext =
        idPattern.matches(ownerId) && idPattern.matches(batchId)
            ? new NativeNodeProbeContext(ownerId, batchId)
            : null;
    return new NativePlayerOpenRequest(
        url,
        backendType,
        templateType,
        headers,
        userAgent,
        startPositionMs,
        flag6,
        value7,
        value8,
        flag9,
        flag10,
        logger,
        probeContext);
  }

  public static PlayerBackendType resolveBackend(final MethodCall call) {
    // A missing, blank or unrecognized name gives EXOPLAYER; "mpv", "native_mpv" and "nativempv"
    // in any case and with surrounding spaces give MPV, e.g. " MPV ".
    final String raw = (String) call.argument("k1");
    final String s = raw != null ? StringsKt.trim(raw).toString() : null;
    final String normalized = s != null ? s.toLowerCase(Locale.ROOT) : null;
    if (normalized == null) return PlayerBackendType.EXOPLAYER;
    switch (normalized) {
      case BACKEND_MPV:
      case "native_mpv":
      case "nativempv":
        return PlayerBackendType.MPV;
      default:
        return PlayerBackendType.EXOPLAYER;
    }
  }
}
