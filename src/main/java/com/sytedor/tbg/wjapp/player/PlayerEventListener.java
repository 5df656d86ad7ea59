/*
 * Receives Media3 player callbacks for one player and media session pair and turns them into
 * backend work: state changes become emitStateUpdate calls, video size and first-frame events are
 * posted to the render-thread bridge, and errors are classified. Every callback first asks the
 * backend whether its player and session id are still current. An error's text is built from its
 * message and cause chain and matched in a fixed order: parser keywords, HTTP status, source
 * keywords, then decoder keywords. A hardware-decoder video failure may then be handed to the
 * decoder policy's main-thread handler as a deferred fallback, with the policy's fallbackActive
 * flag set first. Any other error is logged and reported at once.
 */
package com.sytedor.tbg.wjapp.player;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayerImpl;
import android.os.Handler;

import decoder.DecoderPolicy;
import app.fetch.DiagnosticsLogger;
import app.foreground.PlaybackActiveCheck;
import app.util.QueryBase;

import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

// Player listener. Callbacks from a player or media session that is no longer current are ignored
// before the backend is updated.
public final class PlayerEventListener implements Player.Listener {
   /**
    * The three fields are passed to isCurrentSession on every callback, so this listener's view of
    * which player and session it belongs to never changes after construction.
    */
   public final ExoPlayerBackend backend;
   public final ExoPlayerImpl player;
   public final long mediaSessionId;

   public PlayerEventListener(ExoPlayerBackend backend, ExoPlayerImpl player, long mediaSessionId) {
      this.backend = backend;
      this.player = player;
      this.mediaSessionId = mediaSessionId;
   }

   /**
    * The new parameters are not forwarded; emitStateUpdate takes no arguments.
    */
   @Override
   public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
      if (this.backend.isCurrentSession(this.player, this.mediaSessionId)) {
         this.backend.emitStateUpdate();
      }
   }

   @Override
   public final void onIsPlayingChanged(boolean isPlaying) {
      if (this.backend.isCurrentSession(this.player, this.mediaSessionId)) {
         this.backend.emitStateUpdate();
      }
   }

   @Override
   public final void onVideoSizeChanged(VideoSize videoSize) {
      // Width, height and the session fields are read once into locals so the log line and the
      // posted update use the same values.
      int height = videoSize.height;
      int width = videoSize.width;
      ExoPlayerBackend backend = this.backend;
      ExoPlayerImpl player = this.player;
      long mediaSessionId = this.mediaSessionId;
      if (backend.isCurrentSession(player, mediaSessionId)) {
         DiagnosticsLogger diagnostics = backend.diagnostics;
         long coreId = backend.coreId;
         long playerInstanceId = backend.playerInstanceId;
         long backendInstanceId = backend.backendInstanceId;
         long mediaGeneration = backend.mediaGeneration;
         StringBuilder builder = new StringBuilder("coreId=").append(coreId).append(" playerInstanceId=");
         builder.append(playerInstanceId);
         builder.append(" backendInstanceId=").append(backendInstanceId).append(" mediaSessionId=");
         builder.append(mediaSessionId);
         builder.append(" mediaGen=").append(mediaGeneration).append(" videoWidth=");
         builder.append(width);
         builder.append(" videoHeight=");
         builder.append(height);
         String redacted = builder.toString();
         diagnostics.logRedacted(redacted);
         ExoPlayerVideoOutput renderThreadBridge = backend.renderThreadBridge;
         float pixelAspect = videoSize.pixelWidthHeightRatio;
         // The size and pixel aspect ratio, for example 1920, 1080 and 1.0, are applied on the
         // render thread through its handler, and nothing is posted once the bridge is released.
         if (!renderThreadBridge.released) {
            renderThreadBridge.renderHandler.post(new SurfaceSizeUpdate(renderThreadBridge, width, height, pixelAspect));
         }

         // Posting is asynchronous, so this state update can run before the render thread has
         // applied the new surface size.
         backend.emitStateUpdate();
      }
   }

   @Override
   public final void onPlayerError(final PlaybackException error) {
      ExoPlayerBackend playback = this.backend;
      final ExoPlayerImpl player = this.player;
      final long mediaSessionId = this.mediaSessionId;
      if (playback.isCurrentSession(player, mediaSessionId)) {
         final long mediaGeneration = playback.mediaGeneration;
         DecoderPolicy decoderPolicy = playback.decoderPolicy;
         // The activity check captures the media generation at the time of the error; it is run
         // below and also handed to the fallback runnable so the deferred work can check it again.
         PlaybackActiveCheck isPlaybackActive = new PlaybackActiveCheck(playback, mediaGeneration, player, mediaSessionId);
         final long coreId = playback.coreId;
         long playerInstanceId = playback.playerInstanceId;
         long backendInstanceId = playback.backendInstanceId;
         // Volume, mute state and playWhenReady are captured now and passed to the fallback
         // runnable, not read when it runs.
         final float volume = playback.volume;
         final boolean muted = playback.muted;
         final boolean playWhenReady = player.getPlayWhenReady();
         PlayerErrorHandler handlerKind0 = new PlayerErrorHandler(playback, 0);
         PlayerErrorHandler handlerKind1 = new PlayerErrorHandler(playback, 1);
         // If the activity check fails, the error is dropped without logging or reporting.
         if ((Boolean) isPlaybackActive.invoke()) {
            String message = error.getMessage();
            // When the error has no message, its error code name is used as the reported text.
            final String msg = message == null ? error.getErrorCodeName() : message;

            // Error code name, message and up to six causes, used to classify the failure.
            StringBuilder summary = new StringBuilder();
            summary.append(error.getErrorCodeName());
            summary.append('\n');
            String errorMessage = error.getMessage();
            summary.append(errorMessage == null ? "" : errorMessage);
            Throwable cause = error.getCause();
            int depth = 0;

            // At most six causes are appended; the limit also stops the loop on a very long or
            // circular cause chain.
            while (cause != null && depth < 6) {
               summary.append('\n');
               summary.append(cause.getClass().getName());
               summary.append('\n');
               String causeMessage = cause.getMessage();
               if (causeMessage == null) {
                  causeMessage = "";
               }

               summary.append(causeMessage);
               cause = cause.getCause();
               ++depth;
            }

            String summaryText = summary.toString();
            // Locale.US keeps lowercasing independent of the device locale, so keyword matching
            // gives the same result everywhere.
            String lowerText = summaryText.toLowerCase(Locale.US);
            NativePlayerErrorInfo errorInfo;
            // Text that is empty or only whitespace is classed UNKNOWN with reason
            // unknown:empty_error.
            if (StringsKt.isBlank(lowerText)) {
               errorInfo = new NativePlayerErrorInfo(NativePlayerErrorKind.UNKNOWN, null, "unknown:empty_error", 22);
            } else {
               // The first match wins, and parser keywords are checked before the other keyword
               // lists. Text that holds both a parser keyword and a decoder keyword is therefore
               // classed SOURCE_OR_NETWORK, not DECODER_CAPABILITY.
               String parserKeyword = null;
               Iterator parserIterator = PlayerErrorPatterns.PARSER_FAILURE_KEYWORDS.iterator();
               while (parserIterator.hasNext()) {
                  Object keyword = parserIterator.next();
                  if (StringsKt.contains(lowerText, (String) keyword, false)) {
                     parserKeyword = (String) keyword;
                     break;
                  }
               }

               if (parserKeyword != null) {
                  errorInfo = new NativePlayerErrorInfo(NativePlayerErrorKind.SOURCE_OR_NETWORK, null, "source_or_network:".concat(parserKeyword), 22);
               } else {
                  Regex httpPattern = PlayerErrorPatterns.HTTP_ERROR_CODE_PATTERN;
                  // Only the first match of the HTTP pattern is used, and the whole matched text
                  // is appended after source_or_network:http_status_.
                  Matcher matcher = httpPattern.toPattern().matcher(lowerText);
                  Matcher match = matcher.find(0) ? matcher : null;
                  String httpStatus;
                  if (match != null) {
                     httpStatus = match.group();
                  } else {
                     httpStatus = null;
                  }

                  if (httpStatus != null) {
                     errorInfo = new NativePlayerErrorInfo(NativePlayerErrorKind.SOURCE_OR_NETWORK, null, "source_or_network:http_status_".concat(httpStatus), 22);
                  } else {
                     String sourceKeyword = null;
                     Iterator sourceIterator = PlayerErrorPatterns.SOURCE_ERROR_KEYWORDS.iterator();
                     while (sourceIterator.hasNext()) {
                        Object keyword = sourceIterator.next();
                        if (StringsKt.contains(lowerText, (String) keyword, false)) {
                           sourceKeyword = (String) keyword;
                           break;
                        }
                     }

                     if (sourceKeyword != null) {
                        errorInfo = new NativePlayerErrorInfo(NativePlayerErrorKind.SOURCE_OR_NETWORK, null, "source_or_network:".concat(sourceKeyword), 22);
                     } else {
                        String decoderKeyword = null;
                        Iterator decoderIterator = PlayerErrorPatterns.DECODER_ERROR_KEYWORDS.iterator();
                        while (decoderIterator.hasNext()) {
                           Object keyword = decoderIterator.next();
                           if (StringsKt.contains(lowerText, (String) keyword, false)) {
                              decoderKeyword = (String) keyword;
                              break;
                           }
                        }

                        // When no listed decoder keyword matched, the words mediacodec and video
                        // anywhere in the text, even far apart, still count as decoder evidence.
                        if (decoderKeyword == null) {
                           if (StringsKt.contains(lowerText, "mediacodec", false) && StringsKt.contains(lowerText, "video", false)) {
                              decoderKeyword = "mediacodec_video";
                           }
                        }

                        if (decoderKeyword != null) {
                           // Only the DECODER_CAPABILITY case puts its reason in the second
                           // constructor argument; the other kinds leave that null and put the
                           // reason in the third.
                           errorInfo = new NativePlayerErrorInfo(NativePlayerErrorKind.DECODER_CAPABILITY, "decoder_capability:".concat(decoderKeyword), null, 8);
                        } else {
                           errorInfo = new NativePlayerErrorInfo(NativePlayerErrorKind.UNKNOWN, null, "unknown:no_decoder_capability_evidence", 22);
                        }
                     }
                  }
               }
            }

            ExoPlaybackException exoError = error instanceof ExoPlaybackException ? (ExoPlaybackException) error : null;
            boolean isExoError = exoError != null;
            // Type 1 is ExoPlaybackException.TYPE_RENDERER, so only renderer failures reach the
            // format and renderer-name checks below.
            boolean isRendererError = exoError != null && exoError.type == 1;
            Format format;
            String sampleMimeType;
            if (exoError != null && (format = exoError.rendererFormat) != null) {
               sampleMimeType = format.sampleMimeType;
            } else {
               sampleMimeType = null;
            }

            String rendererName = exoError != null ? exoError.rendererName : null;
            // This text differs from the classification summary: it starts with the exception
            // class name instead of the error code name, and it is only used for the video check.
            StringBuilder rawBuilder = new StringBuilder();
            rawBuilder.append(error.getClass().getName());
            rawBuilder.append('\n');
            String rawMessage = error.getMessage();
            rawBuilder.append(rawMessage == null ? "" : rawMessage);
            Throwable rawCause = error.getCause();
            int rawDepth = 0;

            while (rawCause != null && rawDepth < 6) {
               rawBuilder.append('\n');
               rawBuilder.append(rawCause.getClass().getName());
               rawBuilder.append('\n');
               String rawCauseMessage = rawCause.getMessage();
               if (rawCauseMessage == null) {
                  rawCauseMessage = "";
               }

               rawBuilder.append(rawCauseMessage);
               rawCause = rawCause.getCause();
               ++rawDepth;
            }

            String rawText = rawBuilder.toString();
            // Whether the failure came from video decoding, judged from the renderer first and the raw text otherwise.
            boolean isVideoFailure;
            // A non-renderer ExoPlaybackException is never a video failure. A renderer error with
            // a sample MIME type is decided by that type alone, so audio/mp4a-latm gives false
            // even when the text mentions video. A renderer whose name contains video, ignoring
            // case, gives true. Otherwise, and for any other exception type, the lowercased raw
            // text decides.
            videoCheck: {
               if (isExoError) {
                  if (!isRendererError) {
                     isVideoFailure = false;
                     break videoCheck;
                  }

                  if (sampleMimeType != null) {
                     isVideoFailure = MimeTypes.isVideo(sampleMimeType);
                     break videoCheck;
                  }

                  if (StringsKt.contains(rendererName == null ? "" : rendererName, "video", true)) {
                     isVideoFailure = true;
                     break videoCheck;
                  }
               }

               String lowerRaw = rawText.toLowerCase(Locale.US);
               if (StringsKt.contains(lowerRaw, "mediacodecvideorenderer", false) || StringsKt.contains(lowerRaw, "video codec", false)
                     || StringsKt.contains(lowerRaw, "video decoder", false)) {
                  isVideoFailure = true;
               } else {
                  isVideoFailure = false;
               }
            }

            DecoderPreference decoderPreference = (DecoderPreference) decoderPolicy.preference;
            DecoderType activeDecoderKind = (DecoderType) decoderPolicy.detectedType;
            boolean fallbackCompleted = decoderPolicy.fallbackAttempted;
            boolean fallbackPending = decoderPolicy.fallbackActive;
            // A fallback is scheduled only when all of these hold: a decoder-capability error
            // marked fallback-eligible, a video failure, a hardware-preferred policy, a detected
            // hardware decoder, and no fallback done or pending.
            if (errorInfo.kind == NativePlayerErrorKind.DECODER_CAPABILITY && errorInfo.mpvFallbackEligible && isVideoFailure
                  && decoderPreference == DecoderPreference.HARDWARE_PREFERRED && activeDecoderKind == DecoderType.HARDWARE
                  && !fallbackCompleted && !fallbackPending) {
               player.getCurrentPosition();
               // The flag is set before posting, so a second error that arrives before the
               // runnable runs fails the pending check and takes the logging branch.
               decoderPolicy.fallbackActive = true;
               ((Handler) decoderPolicy.mainHandler).post(new FirstFrameRunnable(decoderPolicy, isPlaybackActive, coreId, playerInstanceId, backendInstanceId, mediaSessionId, mediaGeneration, player, msg, error, handlerKind1, errorInfo, handlerKind0, volume, muted, playWhenReady));
            } else {
               // Every error that is not sent to fallback is logged with the session identifiers,
               // then reported through handlerKind1 with the display text and classification.
               QueryBase.logPlayerError(coreId, playerInstanceId, backendInstanceId, mediaSessionId, mediaGeneration, player, msg, error);
               handlerKind1.invoke(msg, errorInfo);
            }
         }
      }

   }

   @Override
   public final void onRenderedFirstFrame() {
      // The first-frame log line carries the same identifiers as the video size log, without
      // dimensions.
      if (this.backend.isCurrentSession(this.player, this.mediaSessionId)) {
         ExoPlayerBackend backend = this.backend;
         long mediaSessionId = this.mediaSessionId;
         backend.diagnostics.logRedacted("coreId=" + backend.coreId + " playerInstanceId=" + backend.playerInstanceId + " backendInstanceId=" + backend.backendInstanceId + " mediaSessionId=" + mediaSessionId + " mediaGen=" + backend.mediaGeneration);
         ExoPlayerVideoOutput renderThreadBridge = this.backend.renderThreadBridge;
         long mediaGeneration = this.backend.mediaGeneration;
         if (!renderThreadBridge.released) {
            // The task carries the media generation read on this thread, so the render thread gets
            // the generation that was current when the first frame was reported.
            renderThreadBridge.renderHandler.post(new FrameTimestampTask(renderThreadBridge, mediaGeneration, 1));
         }
      }

   }

   @Override
   public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
      // Changes to playWhenReady are forwarded whatever the reason code.
      if (this.backend.isCurrentSession(this.player, this.mediaSessionId)) {
         this.backend.emitStateUpdate();
      }

   }

   @Override
   public final void onPlaybackStateChanged(int playbackState) {
      // Every playback state change is forwarded, whatever the new state.
      if (this.backend.isCurrentSession(this.player, this.mediaSessionId)) {
         this.backend.emitStateUpdate();
      }

   }
}
