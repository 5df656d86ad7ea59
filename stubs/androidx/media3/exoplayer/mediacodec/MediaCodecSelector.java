/*
 * Stand-in for media3's androidx.media3.exoplayer.mediacodec.MediaCodecSelector, written for this
 * project (media3 is not served here).
 */
package androidx.media3.exoplayer.mediacodec;

import java.util.List;

public interface MediaCodecSelector {
  MediaCodecSelector DEFAULT = MediaCodecUtil::getDecoderInfos;

  List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder,
      boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException;
}
