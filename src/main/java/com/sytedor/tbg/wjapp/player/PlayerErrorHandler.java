/*
 * Kotlin two-argument callback bound to an ExoPlayerBackend. Kind 0 retries an open after a
 * hardware decoder runtime failure, and any other kind records an error message and error info.
 * The record path and a failed retry write pendingError and playbackInfo, then publish them
 * through emitStateUpdate.
 */
package com.sytedor.tbg.wjapp.player;

import android.util.Log;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/** Handles backend error reports and software-decoder retry callbacks for a {@link NativePlayerBackend}. */
public final class PlayerErrorHandler implements Function2 {
  public final ExoPlayerBackend player;

  public final int kind;

  public PlayerErrorHandler(ExoPlayerBackend player, int kind) {
    this.kind = kind;
    this.player = player;
  }

  @Override
  public Object invoke(Object o1, Object o2) {
    switch(kind) {
      case 0:
          final NativePlayerOpenRequest retryRequest = (NativePlayerOpenRequest) o1;
          final NativePlayerErrorInfo errorInfo_ = (NativePlayerErrorInfo) o2;
          Intrinsics.checkNotNullParameter(retryRequest, "retryRequest");
          Intrinsics.checkNotNullParameter(errorInfo_, "errorInfo");
          // Clears the error state first so a successful reopen leaves no stale error; on success
          // no state update is emitted here.
          player.pendingError = null;
          player.playbackInfo = new NativePlayerErrorInfo(NativePlayerErrorKind.NONE,
                  null, null, 30);
          // The failed session is released before openMediaInternal reopens with retryRequest.
          player.releaseSession("hardwareDecoderRuntimeFailure");
          try {
              player.openMediaInternal(retryRequest);
          } catch (Throwable error) {
              // On failure the session is released again and the passed error info is restored.
              // The message falls back to the exception's simple class name, e.g. "Exo software
              // decoder retry failed: IllegalStateException".
              player.releaseSession("softwareDecoderRetryOpenFailed");
              String retryMessage = error.getMessage();
              if (retryMessage == null) {
                  retryMessage = error.getClass().getSimpleName();
              }
              String str = "Exo software decoder retry failed: ".concat(retryMessage);
              player.pendingError = str;
              player.playbackInfo = errorInfo_;
              long coreId = player.coreId;
              long playerInstanceId = player.playerInstanceId;
              long backendInstanceId = player.backendInstanceId;
              Log.e("NativePlayerCore",
                      "Exo software decoder retry open failed coreId=" + coreId +
                              " playerInstanceId=" + playerInstanceId
                              + " backendInstanceId=" + backendInstanceId, error);
              boolean mpvFallbackEligible = player.playbackInfo.mpvFallbackEligible;
              player.emitStateUpdate();
          }
          return Unit.INSTANCE;
      default:
          final String errorMessage  = (String) o1;
          final NativePlayerErrorInfo errorInfo = (NativePlayerErrorInfo) o2;
          Intrinsics.checkNotNullParameter(errorMessage, "errorMessage");
          Intrinsics.checkNotNullParameter(errorInfo, "errorInfo");
          // Both fields are set before emitStateUpdate, so the emitted state carries them.
          player.pendingError = errorMessage;
          player.playbackInfo = errorInfo;
          player.emitStateUpdate();
          return Unit.INSTANCE;
    }
  }
}
