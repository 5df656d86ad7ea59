/*
 * Drives one native mpv instance through NativeMpvBridgeNative, keyed by nativeHandle, and keeps
 * the Java-side state around it: the buffer policy, the attached surface, a pending open request
 * and volatile playback flags. startEventThread applies the options and starts a daemon thread
 * once. loadFile stores an OpenRequest in pendingLoadHolder, and applyPendingLoad turns it into a
 * loadfile command either at once or, in render-context mode, only after attachSurface lets
 * tryStartRender succeed. Seeks and pause changes made while a request is pending are folded into
 * that request instead of reaching the bridge. Many methods are synchronized on the instance and
 * refuse to run after release through checkNotReleased, and close does its teardown only once.
 */
package com.sytedor.tbg.wjapp.player;

import android.util.Log;
import android.view.Surface;

import androidx.lifecycle.m_2;

import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import app.sequence.MappingLambda;
import policy.BufferPolicies;
import app.util.QueryBase;

import java.io.Closeable;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.ranges.RangesKt;

public final class NativeMpvPlayer implements Closeable {
  /**
   * Shared by all instances and starts at 1.
   */
  public static final AtomicLong nextInstanceId = new AtomicLong(1L);
  /**
   * Appears in the event thread name, the release error message and the render failure log, so
   * that instances can be told apart.
   */
  public final long bridgeInstanceId;
  public final long nativeHandle;
  /**
   * When true, video is drawn through a render context on an attached surface, and loading waits
   * for render startup. When false, vo is set to null and attachSurface keeps video disabled.
   */
  public final boolean useRenderContext;
  public final File cacheDir;
  /**
   * Invoked by invokeReleaseCallback, and only while the player has not been released.
   */
  public final ReleaseCallback releaseCallback;
  // Holds the OpenRequest that waits until the file can be loaded.
  public final m_2 pendingLoadHolder;

  /**
   * Replaced by reconfigureCache; applyOptions reads it to build the cache options.
   */
  public BufferPolicy bufferPolicy;

  public VideoScaleMode aspectMode;

  /**
   * surfaceOwner and surfaceIdentity identify the current surface. While a surface is attached,
   * attachSurface treats a call with the same owner and the same identity hash as a resize.
   */
  public String surfaceOwner;

  public int surfaceIdentity;

  public boolean surfaceAttached;

  /**
   * Set only by tryStartRender after preparation succeeds. It is cleared whenever video output is
   * disabled or the render context is released. While it is false in render-context mode, loads
   * stay pending.
   */
  public boolean renderStarted;

  public Thread eventThread;


  /**
   * Volatile so that other threads, including the event thread given this instance, see the
   * release at once. close sets it before joining the event thread.
   */
  public volatile boolean released;

  public volatile boolean anchorPending;

  /**
   * resetPlaybackPosition sets this to the n21 reading in render-context mode, and to 0 otherwise.
   */
  public volatile long playbackPositionUs;

  public volatile boolean ended;

  public volatile boolean seekPending;

  public volatile boolean idle;

  /**
   * Non-null after a render startup failure. tryStartRender makes no further attempt until
   * loadFile or clearMedia clears it.
   */
  public volatile String startupError;

  /**
   * Returns null for NaN, infinite or negative input. Otherwise it rounds to the nearest
   * millisecond, with ties going upward; for example, 1.5 gives 1500 and 0.0 gives 0.
   */
  public static Long secondsToMillis(double seconds) {
    Long millis;
    if (!Double.isNaN(seconds) && !Double.isInfinite(seconds)) {
      if (seconds < 0.0) {
        millis = null;
      } else {
        millis = MathKt.roundToLong(seconds * 1000.0);
      }
    } else {
      millis = null;
    }

    return millis;
  }

  /**
   * Builds the cache options in a fixed insertion order: cache-dir first when the decision has a
   * directory, then the disk-cache switch, cache seconds, the forward and back byte caps, and
   * readahead seconds. The forward buffer length feeds both time options, so forwardBufferSeconds
   * 30 yields "30" for each. reconfigureCache compares two of these maps to decide whether
   * anything must be resent.
   */
  public static LinkedHashMap<String, String> buildCacheOptions(BufferPolicy policy, NativeMpvDiskCacheDecision cacheDecision) {
    int forwardSeconds = policy.forwardBufferSeconds;
    LinkedHashMap<String, String> result = new LinkedHashMap<>();
    File dir = cacheDecision.cacheDir;
    if (dir != null) {
      result.put("cache-dir", dir.getAbsolutePath());
    }

    LinkedHashMap<String, String> cacheOptions = new LinkedHashMap<>();
    cacheOptions.put(QueryBase.joinHyphenated("cache", "on", "disk"), cacheDecision.enabled ? "yes" : "no");
    cacheOptions.put(QueryBase.joinHyphenated("cache", "secs"), String.valueOf(forwardSeconds));
    cacheOptions.put(QueryBase.joinHyphenated("demuxer", "max", "bytes"), FlutterHostTracker.formatBytes(policy.maxForwardBytes));
    cacheOptions.put(QueryBase.joinHyphenated("demuxer", "max", "back", "bytes"), FlutterHostTracker.formatBytes(policy.maxBackBytes));
    cacheOptions.put(QueryBase.joinHyphenated("demuxer", "readahead", "secs"), String.valueOf(forwardSeconds));
    result.putAll(cacheOptions);
    return result;
  }

  /**
   * renderStarted is cleared even when the bridge call throws, because that failure is caught.
   */
  public final void disableVideoOutput() {
    Throwable failure = null;
    try {
      NativeMpvBridgeNative.INSTANCE.n10(this.nativeHandle, "vid", "no");
    } catch (Throwable e) {
      failure = e;
    }

    if (failure != null) {
      failure.getMessage();
    }

    this.renderStarted = false;
  }

  public final void invokeReleaseCallback() {
    // Skipped once released, so the callback cannot run for a closed player.
    if (!this.released) {
      this.releaseCallback.invoke();
    }

  }

  public final void checkNotReleased() {
    if (this.released) {
      long instanceId = this.bridgeInstanceId;
      long handle = this.nativeHandle;
      String message = "NativeMpvBridge already released bridgeInstanceId=" + instanceId + " handleId=" + handle;
      throw new IllegalStateException(message.toString());
    }
  }

  /**
   * Early options are sent before bridge.n1 and the remaining options after the n2 call. Calling
   * this again resends the options but starts no second thread. The thread is a daemon, so it does
   * not keep the process alive.
   */
  public final synchronized void startEventThread() {
    this.checkNotReleased();
    this.applyEarlyOptions();
    NativeMpvBridgeNative bridge = NativeMpvBridgeNative.INSTANCE;
    bridge.n1(this.nativeHandle);
    bridge.n2(this.nativeHandle, "warn");
    this.applyOptions();
    if (this.eventThread == null) {
      Thread thread = new Thread(new TaskRunnable(0, this), "xht-mpv-events-" + this.bridgeInstanceId);
      thread.setDaemon(true);
      thread.start();
      this.eventThread = thread;
    }

  }

  /**
   * Clears the per-media flags and any earlier startup error, then stores the request with a
   * negative start clamped to 0. In render-context mode before render has started, the request
   * waits in pendingLoadHolder until tryStartRender succeeds with an attached surface.
   */
  public final synchronized void loadFile(long startPositionMs, String finalUrl, boolean playWhenReady) {
    this.checkNotReleased();
    this.ended = false;
    this.seekPending = false;
    this.idle = false;
    this.startupError = null;
    this.resetPlaybackPosition();
    this.pendingLoadHolder.b = new OpenRequest(startPositionMs < 0L ? 0L : startPositionMs, finalUrl, playWhenReady);
    if (this.useRenderContext && !this.renderStarted) {
      this.tryStartRender();
    } else {
      this.applyPendingLoad();
    }

  }

  /**
   * Uses the n15 value when it lies in 1..2147483647. Otherwise it falls back to the n14 double,
   * rounded, under the same range. Zero, negative, NaN and infinite results give null; for
   * example, 0 from n15 and 1079.6 from n14 yield 1080.
   */
  public final Integer getIntProperty(String name) {
    NativeMpvBridgeNative bridge = NativeMpvBridgeNative.INSTANCE;
    long handle = this.nativeHandle;
    long longValue = bridge.n15(handle, name);
    if (longValue > 0L && longValue <= 2147483647L) {
      return (int) longValue;
    }

    double doubleValue = bridge.n14(handle, name);
    if (!Double.isNaN(doubleValue) && !Double.isInfinite(doubleValue) && !(doubleValue <= 0.0) && !(doubleValue > (double) Integer.MAX_VALUE)) {
      return (int) MathKt.roundToLong(doubleValue);
    }

    return null;
  }

  /**
   * Each step catches its own failure, so the later steps still run in order: force-window off,
   * pause, video output off, then the stop command.
   */
  public final void stopPlayback() {
    long handle = this.nativeHandle;

    try {
      NativeMpvBridgeNative.INSTANCE.n10(handle, "force-window", "no");
    } catch (Throwable ignored) {
      // A failure here does not stop the shutdown.
    }

    Throwable failure = null;
    try {
      NativeMpvBridgeNative.INSTANCE.n13(handle, "pause", true);
    } catch (Throwable e) {
      failure = e;
    }

    if (failure != null) {
      failure.getMessage();
    }

    this.disableVideoOutput();

    failure = null;
    try {
      NativeMpvBridgeNative.INSTANCE.n8(handle, new String[]{"stop"});
    } catch (Throwable e) {
      failure = e;
    }

    if (failure != null) {
      failure.getMessage();
    }

  }

  /**
   * Does nothing after release. In render-context mode the position is the n21 reading when that
   * is non-negative. A negative reading, or no render context, gives 0. The anchor flag is cleared
   * in either case.
   */
  public final synchronized void resetPlaybackPosition() {
    if (!this.released) {
      long position = 0L;
      if (this.useRenderContext) {
        long current = NativeMpvBridgeNative.INSTANCE.n21(this.nativeHandle);
        if (current >= 0L) {
          position = current;
        }
      }

      this.playbackPositionUs = position;
      this.anchorPending = false;
    }

  }

  /**
   * With no pending request, sends an absolute seek in seconds; for example, 1500 ms becomes "1.5"
   * and -20 ms becomes "0.0". seekPending is raised before the call and dropped again if the call
   * throws, so a failed seek never leaves the flag set.
   */
  public final synchronized void seekTo(long positionMs) {
    this.checkNotReleased();
    m_2 holder = this.pendingLoadHolder;
    OpenRequest pending = (OpenRequest) holder.b;
    if (pending == null) {
      long clampedMs = positionMs < 0L ? 0L : positionMs;
      String[] command = new String[]{"seek", String.valueOf(clampedMs / 1000.0), "absolute"};
      this.seekPending = true;

      try {
        NativeMpvBridgeNative.INSTANCE.n8(this.nativeHandle, command);
        return;
      } catch (RuntimeException e) {
        this.seekPending = false;
        throw e;
      }
    }

    // No file is loaded yet, so the start position of the pending request is moved.
    holder.b = OpenRequest.copy(pending, false, positionMs < 0L ? 0L : positionMs, 3);
  }

  /**
   * Runs before n1 in startEventThread. vo is libmpv in render-context mode and null otherwise,
   * and video starts disabled.
   */
  public final void applyEarlyOptions() {
    NativeMpvBridgeNative bridge = NativeMpvBridgeNative.INSTANCE;
    long handle = this.nativeHandle;
    bridge.n9(handle, "config", "no");
    bridge.n9(handle, "vo", this.useRenderContext ? "libmpv" : "null");
    bridge.n9(handle, "vid", "no");
    bridge.n9(handle, "video-sync", "audio");
    bridge.n9(handle, "video-timing-offset", "0");
  }

  /**
   * Options are sent one by one in insertion order, with the cache options from buildCacheOptions
   * appended last. Video starts disabled here; once a render context is ready, tryStartRender
   * switches vid to auto and force-window to yes. Render-context mode waits 1 second on cache
   * pause instead of 0.2 and keeps force-window off.
   */
  public final void applyOptions() {
    NativeMpvDiskCacheDecision cacheDecision = FlutterHostTracker.prepareCacheDir(this.bufferPolicy, this.cacheDir, true);
    LinkedHashMap<String, String> options = new LinkedHashMap<>();
    options.put("idle", "yes");
    options.put("pause", "yes");
    options.put("keep-open", "yes");
    options.put("audio-display", "no");
    options.put("network-timeout", "5");
    options.put("cache", "yes");
    options.put("cache-pause", "yes");
    options.put(QueryBase.joinHyphenated("cache", "pause", "initial"), "yes");
    options.put(QueryBase.joinHyphenated("cache", "pause", "wait"), this.useRenderContext ? "1" : "0.2");
    options.put("hr-seek", "yes");
    options.put("hr-seek-framedrop", "no");
    options.put("scale", "bilinear");
    options.put("dscale", "bilinear");
    options.put("dither", "no");
    options.put("correct-downscaling", "no");
    options.put("linear-downscaling", "no");
    options.put("sigmoid-upscaling", "no");
    options.put("hdr-compute-peak", "no");
    options.put("vid", "no");
    options.put("hwdec", "no");
    options.put("opengl-es", "yes");
    options.put("force-window", this.useRenderContext ? "no" : "yes");
    options.put(QueryBase.joinHyphenated("hwdec", "codecs"), "h264,hevc,mpeg4,mpeg2video,vp8,vp9,av1");
    options.put("sub-use-margins", "no");
    options.put("sub-font-provider", "none");
    options.put("sub-scale-with-window", "yes");
    options.put("demuxer-lavf-o", "seg_max_retry=5,strict=experimental,allowed_extensions=ALL");
    options.putAll(buildCacheOptions(this.bufferPolicy, cacheDecision));

    for (Map.Entry<String, String> entry : options.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      NativeMpvBridgeNative.INSTANCE.n10(this.nativeHandle, key, value);
    }

    // Applied after all other options, using whatever aspectMode is set at this point.
    this.applyAspectMode();
    BufferPolicy policy = this.bufferPolicy;
    NativeMpvDeviceMemory deviceMemory = policy.deviceMemory;
    FlutterHostTracker.formatBytes(policy.maxForwardBytes);
    FlutterHostTracker.formatBytes(this.bufferPolicy.maxBackBytes);
    long totalBytes = deviceMemory.totalMemBytes;
    File dir = cacheDecision.cacheDir;
    if (dir != null) {
      dir.getAbsolutePath();
    }

  }

  public final synchronized void setSpeed(float speed) {
    this.checkNotReleased();
    // NaN and infinities fail the Math.abs check and fall back to 1.0. Anything below 0.1,
    // negatives included, becomes the float 0.1 widened to double; for example, -2 gives that
    // value, while 1.5 stays 1.5.
    double speedValue = Math.abs(speed) <= Float.MAX_VALUE ? (speed < 0.1F ? (double) 0.1F : (double) speed) : 1.0;
    NativeMpvBridgeNative.INSTANCE.n11(this.nativeHandle, "speed", speedValue);
  }

  public final synchronized void setVolume(float volume) {
    this.checkNotReleased();
    // Maps a 0..1 volume to 0..100: 0.5 gives 50, 1.7 is clamped to 100, and NaN or infinity gives
    // 100.
    double volumeValue = Math.abs(volume) <= Float.MAX_VALUE ? 100.0 * (double) RangesKt.coerceIn(volume, 0.0F, 1.0F) : 100.0;
    NativeMpvBridgeNative.INSTANCE.n11(this.nativeHandle, "volume", volumeValue);
  }

  /**
   * A null user agent is sent as an empty string, and an empty header map as an empty field list.
   * Otherwise the entries are joined with commas, with no limit, each passed through the
   * MappingLambda(14) transform.
   */
  public final synchronized void setHttpHeaders(String userAgent, Map headers) {
    this.checkNotReleased();
    NativeMpvBridgeNative bridge = NativeMpvBridgeNative.INSTANCE;
    bridge.n10(this.nativeHandle, QueryBase.joinHyphenated("user", "agent"), userAgent == null ? "" : userAgent);
    String headerFields;
    if (headers.isEmpty()) {
      headerFields = "";
    } else {
      headerFields = CollectionsKt.joinToString(headers.entrySet(), ",", "", "", -1, "...", new MappingLambda(14));
    }

    bridge.n10(this.nativeHandle, QueryBase.joinHyphenated("http", "header", "fields"), headerFields);
  }

  /**
   * Not synchronized itself; loadFile and tryStartRender reach it through applyPendingLoad while
   * holding the lock. While a request is pending, the pause state goes into it via
   * OpenRequest.copy with !paused instead of being sent to the bridge.
   */
  public final void setPaused(boolean paused) {
    this.checkNotReleased();
    m_2 holder = this.pendingLoadHolder;
    OpenRequest pending = (OpenRequest) holder.b;
    if (pending == null) {
      NativeMpvBridgeNative.INSTANCE.n13(this.nativeHandle, "pause", paused);
      return;
    }

    holder.b = OpenRequest.copy(pending, !paused, 0L, 5);
  }

  /**
   * The request is taken and cleared only when loading is allowed, that is, outside render-context
   * mode or after render has started; otherwise it stays pending and nothing happens. The holder
   * is emptied before setPaused, so setPaused sends the pause state straight to the bridge rather
   * than folding it back into the request. A start of 90500 ms becomes "start=+90.5".
   */
  public final void applyPendingLoad() {
    OpenRequest request = null;
    if (!(this.useRenderContext && !this.renderStarted)) {
      m_2 holder = this.pendingLoadHolder;
      request = (OpenRequest) holder.b;
      holder.b = null;
    }

    if (request == null) {
      return;
    }

    double startSeconds = request.positionMs / 1000.0;
    NativeMpvBridgeNative.INSTANCE.n8(this.nativeHandle, new String[]{"loadfile", request.url, "replace", "start=+" + startSeconds});
    this.setPaused(!request.playWhenReady);
  }

  /**
   * Prefers the display dimensions, each tried under three property names. If either display value
   * is missing, the raw width and height are used for both, and any value still missing is
   * reported as 0. For example, a found dwidth with no display height anywhere leads to the raw
   * width and height lookups.
   */
  public final VideoSize getVideoSize() {
    Integer displayWidth = this.getIntProperty("dwidth");
    if (displayWidth == null) {
      displayWidth = this.getIntProperty("video-out-params/dw");
      if (displayWidth == null) {
        displayWidth = this.getIntProperty("video-params/dw");
      }
    }

    Integer displayHeight = this.getIntProperty("dheight");
    if (displayHeight == null) {
      displayHeight = this.getIntProperty("video-out-params/dh");
      if (displayHeight == null) {
        displayHeight = this.getIntProperty("video-params/dh");
      }
    }

    if (displayWidth != null && displayHeight != null) {
      return new VideoSize(displayWidth, displayHeight);
    }

    Integer width = this.getIntProperty("width");
    if (width == null) {
      width = this.getIntProperty("video-out-params/w");
      if (width == null) {
        width = this.getIntProperty("video-params/w");
      }
    }

    Integer height = this.getIntProperty("height");
    if (height == null) {
      height = this.getIntProperty("video-out-params/h");
      if (height == null) {
        height = this.getIntProperty("video-params/h");
      }
    }

    return new VideoSize(width != null ? width.intValue() : 0, height != null ? height.intValue() : 0);
  }

  /**
   * Recomputes the policy from a copy of the stored device memory with its fourth field set to
   * true, and stores the new policy even when nothing else changes. Cache options are resent only
   * when the two option maps differ. LinkedHashMap equality ignores order, so only keys and values
   * count.
   */
  public final synchronized void reconfigureCache(String source) {
    this.checkNotReleased();
    BufferPolicy currentPolicy = this.bufferPolicy;
    boolean renderContext = this.useRenderContext;
    NativeMpvDeviceMemory memory = currentPolicy.deviceMemory;
    BufferPolicy updatedPolicy = BufferPolicies.select(
        new NativeMpvDeviceMemory(memory.totalMemBytes, memory.availMemBytes, memory.thresholdBytes, true, memory.lowRamDevice),
        renderContext);
    NativeMpvDiskCacheDecision currentDecision = FlutterHostTracker.prepareCacheDir(this.bufferPolicy, this.cacheDir, false);
    NativeMpvDiskCacheDecision updatedDecision = FlutterHostTracker.prepareCacheDir(updatedPolicy, this.cacheDir, false);
    LinkedHashMap<String, String> currentOptions = buildCacheOptions(this.bufferPolicy, currentDecision);
    LinkedHashMap<String, String> updatedOptions = buildCacheOptions(updatedPolicy, updatedDecision);
    this.bufferPolicy = updatedPolicy;
    if (currentOptions.equals(updatedOptions)) {
      return;
    }

    for (Map.Entry<String, String> entry : updatedOptions.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      NativeMpvBridgeNative.INSTANCE.n10(this.nativeHandle, key, value);
    }

    FlutterHostTracker.formatBytes(updatedPolicy.maxForwardBytes);
    FlutterHostTracker.formatBytes(updatedPolicy.maxBackBytes);
    File dir = updatedDecision.cacheDir;
    if (dir != null) {
      dir.getAbsolutePath();
    }

  }

  public final synchronized void setLooping(boolean loop) {
    this.checkNotReleased();
    NativeMpvBridgeNative.INSTANCE.n10(this.nativeHandle, "loop-file", loop ? "yes" : "no");
  }

  public final synchronized void setMuted(boolean muted) {
    this.checkNotReleased();
    NativeMpvBridgeNative.INSTANCE.n13(this.nativeHandle, "mute", muted);
  }

  /**
   * Sizes below 1 are raised to 1. While a surface is attached, a call with the same owner and
   * surface identity is handled as a resize; otherwise the new surface is handed over, and its
   * owner and identity are recorded before the bridge call. Outside render-context mode the
   * surface is not used: video is disabled and surfaceAttached is left unchanged.
   */
  public final synchronized void attachSurface(int width, int height, Surface surface, String owner) {
    this.checkNotReleased();
    if (width < 1) {
      width = 1;
    }

    if (height < 1) {
      height = 1;
    }

    int identity = System.identityHashCode(surface);
    boolean sameSurface = this.surfaceAttached && Objects.equals(this.surfaceOwner, owner) && this.surfaceIdentity == identity;
    if (!sameSurface && this.useRenderContext) {
      boolean wasAttached = this.surfaceAttached;
    }

    if (!sameSurface) {
      this.surfaceOwner = owner;
      this.surfaceIdentity = identity;
    }

    if (this.useRenderContext) {
      if (sameSurface) {
        NativeMpvBridgeNative.INSTANCE.n19(this.nativeHandle, width, height, owner);
      } else {
        NativeMpvBridgeNative.INSTANCE.n17(this.nativeHandle, surface, width, height, owner);
      }

      this.surfaceAttached = true;
      // In render-context mode, attaching a surface is what lets a pending load proceed.
      this.tryStartRender();
    } else {
      NativeMpvBridgeNative.INSTANCE.n10(this.nativeHandle, "vid", "no");
      this.renderStarted = false;
    }

  }

  /**
   * Ignored after release. Only the current owner disables video and clears the surface fields,
   * but the detach is sent for any owner: n18 in render-context mode, the wid reset otherwise.
   */
  public final synchronized void detachSurface(String owner) {
    if (!this.released) {
      boolean ownsSurface = Objects.equals(this.surfaceOwner, owner);
      if (ownsSurface) {
        "detachSurface:".concat(owner);
        this.disableVideoOutput();
      }

      if (this.useRenderContext) {
        NativeMpvBridgeNative.INSTANCE.n18(this.nativeHandle, owner);
      } else {
        NativeMpvBridgeNative.INSTANCE.n9(this.nativeHandle, "wid", "0");
      }

      if (ownsSurface) {
        this.surfaceOwner = null;
        this.surfaceIdentity = 0;
        this.surfaceAttached = false;
      }
    }

  }

  /**
   * Drops any pending request and resets the per-media flags. It then pauses and stops, catching
   * each failure, and finally re-reads the playback position.
   */
  public final synchronized void clearMedia(String reason) {
    this.checkNotReleased();
    this.pendingLoadHolder.b = null;
    this.ended = false;
    this.seekPending = false;
    this.idle = false;
    this.startupError = null;

    Throwable failure = null;
    try {
      NativeMpvBridgeNative.INSTANCE.n13(this.nativeHandle, "pause", true);
    } catch (Throwable e) {
      failure = e;
    }

    if (failure != null) {
      failure.getMessage();
    }

    failure = null;
    try {
      NativeMpvBridgeNative.INSTANCE.n8(this.nativeHandle, new String[]{"stop"});
    } catch (Throwable e) {
      failure = e;
    }

    if (failure != null) {
      failure.getMessage();
    }

    "clearMedia:".concat(reason);
    this.resetPlaybackPosition();
  }

  /**
   * Returns false without trying when released, outside render-context mode, with no surface, when
   * already started or after a recorded startup error. It also returns false when n24 gives 0, so
   * a later call can retry. A positive result enables video output, marks render as started and
   * applies any pending load. A negative result or any runtime failure drops the pending request
   * and records startupError, and the method still returns true.
   */
  public final synchronized boolean tryStartRender() {
    if (!this.released && this.useRenderContext && this.surfaceAttached && !this.renderStarted && this.startupError == null) {
      try {
        NativeMpvBridgeNative bridge = NativeMpvBridgeNative.INSTANCE;
        int prepareResult = bridge.n24(this.nativeHandle);
        // Zero means the render context is not ready yet.
        if (prepareResult == 0) {
          return false;
        }

        if (prepareResult <= 0) {
          throw new IllegalStateException("mpv render context preparation failed");
        }

        bridge.n10(this.nativeHandle, "force-window", "yes");
        bridge.n10(this.nativeHandle, "vid", "auto");
        this.renderStarted = true;
        this.applyPendingLoad();
      } catch (RuntimeException e) {
        this.pendingLoadHolder.b = null;
        String message = e.getMessage();
        this.startupError = message == null ? "mpv render startup failed" : message;
        Log.e("NativePlayerCore", "mpv render startup failed bridgeInstanceId=" + this.bridgeInstanceId, e);
      }

      return true;
    } else {
      return false;
    }
  }

  @Override
  public final synchronized void close() {
    if (!this.released) {
      this.pendingLoadHolder.b = null;
      this.stopPlayback();
      this.released = true;
      Thread thread = this.eventThread;
      if (thread != null) {
        this.eventThread = null;

        try {
          thread.join(200L);
        } catch (Throwable ignored) {
          // The event thread is not waited for any longer.
        }
      }

      try {
        NativeMpvBridgeNative.INSTANCE.n20(this.nativeHandle);
        this.surfaceAttached = false;
        this.renderStarted = false;
        this.surfaceOwner = null;
        this.surfaceIdentity = 0;
      } catch (Throwable ignored) {
        // The handle is destroyed below even if the render context could not be released.
      }

      NativeMpvBridgeNative.INSTANCE.n7(this.nativeHandle);
    }

  }

  public final void applyAspectMode() {
    // The mapping depends on the order of VideoScaleMode ordinals. Ordinal 0, the CONTAIN default
    // set by the constructor, keeps the aspect ratio without panscan. Reordering the enum would
    // change which mode gets which setting.
    int ordinal = this.aspectMode.ordinal();
    long handle = this.nativeHandle;
    if (ordinal != 0) {
      if (ordinal != 1) {
        // Stretch to the view, ignoring the aspect ratio.
        NativeMpvBridgeNative.INSTANCE.n13(handle, "keepaspect", false);
        NativeMpvBridgeNative.INSTANCE.n11(this.nativeHandle, "panscan", 0.0);
      } else {
        // Keep the aspect ratio and crop to fill the view.
        NativeMpvBridgeNative.INSTANCE.n13(handle, "keepaspect", true);
        NativeMpvBridgeNative.INSTANCE.n11(this.nativeHandle, "panscan", 1.0);
      }
    } else {
      NativeMpvBridgeNative.INSTANCE.n13(handle, "keepaspect", true);
      NativeMpvBridgeNative.INSTANCE.n11(this.nativeHandle, "panscan", 0.0);
    }

  }

  /**
   * Makes no bridge calls; options and the event thread come later from startEventThread. The
   * aspect mode starts as CONTAIN.
   */
  public NativeMpvPlayer(long nativeHandle, long bridgeInstanceId, boolean useRenderContext, BufferPolicy bufferPolicy, File cacheDir, ReleaseCallback releaseCallback) {
    this.nativeHandle = nativeHandle;
    this.bridgeInstanceId = bridgeInstanceId;
    this.useRenderContext = useRenderContext;
    this.cacheDir = cacheDir;
    this.releaseCallback = releaseCallback;
    this.pendingLoadHolder = new m_2(9, false);
    this.bufferPolicy = bufferPolicy;
    this.aspectMode = VideoScaleMode.CONTAIN;
  }

}
