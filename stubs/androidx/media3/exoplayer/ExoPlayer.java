/*
 * Stand-in for media3's androidx.media3.exoplayer.ExoPlayer, written for this project: only the
 * members the app's code calls (media3 is not served here).
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import java.util.List;

public interface ExoPlayer extends Player {

  final class Builder {
    final Context context;
    final RenderersFactory renderersFactory;
    final MediaSource.Factory mediaSourceFactory;
    LoadControl loadControl;
    Looper looper;
    Clock clock;
    boolean buildCalled;

    public Builder(Context context) {
      // media3 builds a DefaultRenderersFactory here; this stub passes an empty RenderersFactory.
      this(context, new RenderersFactory() {}, new DefaultMediaSourceFactory(context));
    }

    public Builder(Context context, RenderersFactory renderersFactory, MediaSource.Factory mediaSourceFactory) {
      this.context = context;
      this.renderersFactory = renderersFactory;
      this.mediaSourceFactory = mediaSourceFactory;
      this.loadControl = new LoadControl() {};
      this.looper = Util.getCurrentOrMainLooper();
      this.clock = Clock.DEFAULT;
    }

    /**
     * There is no check that build has not been called; media3's Builder setters throw
     * IllegalStateException once build has been called.
     */
    public Builder setLoadControl(LoadControl loadControl) {
      this.loadControl = loadControl;
      return this;
    }

    public Builder setLooper(Looper looper) {
      this.looper = looper;
      return this;
    }

    public ExoPlayer build() {
      if (buildCalled) {
        throw new IllegalStateException();
      }
      buildCalled = true;
      return new ExoPlayerImpl(this);
    }
  }

  void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

  void setMediaSources(List<MediaSource> mediaSources, int startMediaItemIndex, long startPositionMs);

  void addAnalyticsListener(AnalyticsListener listener);

  void removeAnalyticsListener(AnalyticsListener listener);
}
