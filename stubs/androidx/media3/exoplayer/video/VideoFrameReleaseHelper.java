/*
 * Stand-in for media3's androidx.media3.exoplayer.video.VideoFrameReleaseHelper, written for this
 * project: only its vsync samplers, which the app's code reaches (media3 is not served here and keeps
 * them private). The app's code holds the body that asks for the next vsync callback.
 */
package androidx.media3.exoplayer.video;

import android.view.Choreographer;

public final class VideoFrameReleaseHelper {

  /** Samples display vsync timestamps. */
  public abstract static class VSyncSampler {
    public final Choreographer choreographer;
    public long sampledVsyncTimeNs;

    VSyncSampler(Choreographer choreographer) {
      this.choreographer = choreographer;
    }
  }

  /** Samples display vsync timestamps with the API 33 vsync callback. */
  public static final class VSyncSamplerV33 extends VSyncSampler implements Choreographer.VsyncCallback {

    public VSyncSamplerV33(Choreographer choreographer) {
      super(choreographer);
    }

    @Override
    public void onVsync(Choreographer.FrameData data) {
      sampledVsyncTimeNs = data.getFrameTimeNanos();
    }
  }

  private VideoFrameReleaseHelper() {}
}
