/*
 * Immutable bundle of everything needed to open one stream in the native player: source URL and
 * headers, backend and stream type, start position, playback flags and levels, and the diagnostics
 * and probe context that travel with it. It is compared and hashed by value over all thirteen
 * fields.
 */
package com.sytedor.tbg.wjapp.player;

import app.fetch.DiagnosticsLogger;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class NativePlayerOpenRequest {
  public final String url;
  public final PlayerBackendType backendKind;
  public final StreamType streamingFormat;
  public final Map headers;
  public final String userAgent;
  public final long initialPositionMs;
  public final boolean playWhenReady;
  public final float playbackSpeed;
  public final float volume;
  public final boolean muted;
  public final boolean looping;
  public final DiagnosticsLogger firstFrameDiagnostics;
  public final NativeNodeProbeContext nodeProbeContext;

  /**
   * Only firstFrameDiagnostics is null-checked here, and a null value makes the constructor throw;
   * the headers map and other references are stored as given.
   */
  public NativePlayerOpenRequest(String str, PlayerBackendType playerBackendType, StreamType streamType, Map map, String str2, long j, boolean z, float f, float f2, boolean z2, boolean z3, DiagnosticsLogger diagnosticsLogger, NativeNodeProbeContext nativeNodeProbeContext) {
    Intrinsics.checkNotNullParameter(diagnosticsLogger, "firstFrameDiagnostics");
    this.url = str;
    this.backendKind = playerBackendType;
    this.streamingFormat = streamType;
    this.headers = map;
    this.userAgent = str2;
    this.initialPositionMs = j;
    this.playWhenReady = z;
    this.playbackSpeed = f;
    this.volume = f2;
    this.muted = z2;
    this.looping = z3;
    this.firstFrameDiagnostics = diagnosticsLogger;
    this.nodeProbeContext = nativeNodeProbeContext;
  }

  @Override
  public final int hashCode() {
    // url, backendKind, streamingFormat and headers are dereferenced directly, so hashing requires
    // them non-null; userAgent and nodeProbeContext contribute 0 when null.
    int iHashCode = (((((this.backendKind.hashCode() + (this.url.hashCode() * 31)) * 31) + this.streamingFormat.hashCode()) * 31) + this.headers.hashCode()) * 31;
    String str = this.userAgent;
    int iHashCode2 = (this.firstFrameDiagnostics.hashCode() + (((Float.hashCode(this.volume) + ((Float.hashCode(this.playbackSpeed) + ((Long.hashCode(this.initialPositionMs) + (iHashCode + (str == null ? 0 : str.hashCode())) * 31) * 31 + Boolean.hashCode(this.playWhenReady)) * 31) * 31)) * 31 + Boolean.hashCode(this.muted)) * 31 + Boolean.hashCode(this.looping)) * 31) * 31;
    NativeNodeProbeContext nativeNodeProbeContext = this.nodeProbeContext;
    return iHashCode2 + (nativeNodeProbeContext != null ? nativeNodeProbeContext.hashCode() : 0);
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof NativePlayerOpenRequest)) {
      return false;
    }
    NativePlayerOpenRequest nativePlayerOpenRequest = (NativePlayerOpenRequest) obj;
    // Speed and volume use Float.compare, matching Float.hashCode: NaN equals NaN, while 0.0f and
    // -0.0f differ. headers match when the maps hold equal entries, and a diagnostics logger that
    // is not equal makes otherwise identical requests unequal.
    return Intrinsics.areEqual(this.url, nativePlayerOpenRequest.url) && this.backendKind == nativePlayerOpenRequest.backendKind && this.streamingFormat == nativePlayerOpenRequest.streamingFormat && Intrinsics.areEqual(this.headers, nativePlayerOpenRequest.headers) && Intrinsics.areEqual(this.userAgent, nativePlayerOpenRequest.userAgent) && this.initialPositionMs == nativePlayerOpenRequest.initialPositionMs && this.playWhenReady == nativePlayerOpenRequest.playWhenReady && Float.compare(this.playbackSpeed, nativePlayerOpenRequest.playbackSpeed) == 0 && Float.compare(this.volume, nativePlayerOpenRequest.volume) == 0 && this.muted == nativePlayerOpenRequest.muted && this.looping == nativePlayerOpenRequest.looping && Intrinsics.areEqual(this.firstFrameDiagnostics, nativePlayerOpenRequest.firstFrameDiagnostics) && Intrinsics.areEqual(this.nodeProbeContext, nativePlayerOpenRequest.nodeProbeContext);
  }

  @Override
  public final String toString() {
    // The string includes the full URL and every header entry.
    return "NativePlayerOpenRequest(url=" + this.url + ", backendKind=" + this.backendKind + ", streamingFormat=" + this.streamingFormat + ", headers=" + this.headers + ", userAgent=" + this.userAgent + ", initialPositionMs=" + this.initialPositionMs + ", playWhenReady=" + this.playWhenReady + ", playbackSpeed=" + this.playbackSpeed + ", volume=" + this.volume + ", muted=" + this.muted + ", looping=" + this.looping + ", firstFrameDiagnostics=" + this.firstFrameDiagnostics + ", nodeProbeContext=" + this.nodeProbeContext + ")";
  }
}
