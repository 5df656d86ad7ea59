/*
 * Stand-in for media3's androidx.media3.exoplayer.ExoPlayerImplInternal, written for this project
 * (media3 is not served here). It runs on its own "ExoPlayer:Playback" thread and takes messages
 * through its handler (the app's code sends MSG_REMOVE_MEDIA_SOURCES itself). Once prepared it opens
 * each media item's URI once, through the DataSource.Factory its MediaSource carries, reads it to the
 * end and closes it on a loader thread, then reports success or the IOException to the player on the
 * application thread. It decodes and renders nothing.
 */
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.SystemHandlerWrapper;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ShuffleOrder;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ExoPlayerImplInternal implements Handler.Callback {
  static final int MSG_PREPARE = 29;
  static final int MSG_STOP = 6;
  static final int MSG_RELEASE = 7;
  static final int MSG_SET_MEDIA_SOURCES = 17;
  static final int MSG_REMOVE_MEDIA_SOURCES = 20;

  /** A playback info update for the player, with the operations it acknowledges. */
  public static final class PlaybackInfoUpdate {
    public PlaybackInfo playbackInfo;
    public int operationAcks;
    public boolean positionDiscontinuity;
    public int discontinuityReason;

    public PlaybackInfoUpdate(PlaybackInfo playbackInfo) {
      this.playbackInfo = playbackInfo;
    }
  }

  /** Reports the outcome of one load pass to the player (called on the application thread). */
  interface LoadCallback {
    void onLoadCompleted(int generation);

    void onLoadError(int generation, Exception error);
  }

  public final SystemHandlerWrapper handler;
  /** The player's analytics collector (media3 takes it in the constructor; ExoPlayerImpl sets it). */
  @Nullable public DefaultAnalyticsCollector analyticsCollector;
  private final HandlerThread playbackThread;
  private final Handler applicationHandler;
  private final LoadCallback callback;
  private final DefaultBandwidthMeter bandwidthMeter;
  private final LoadControl loadControl;
  private final ExecutorService loader;
  private final Set<MediaSource> loadedSources = Collections.synchronizedSet(
      Collections.newSetFromMap(new IdentityHashMap<>()));

  private final ArrayList<MediaSource> mediaSources = new ArrayList<>();
  private boolean prepared;
  private int generation;
  @Nullable private Future<?> loadTask;
  @Nullable private volatile DataSource loadingDataSource;
  private volatile boolean released;

  ExoPlayerImplInternal(Handler applicationHandler, LoadCallback callback, DefaultBandwidthMeter bandwidthMeter,
      LoadControl loadControl) {
    this.applicationHandler = applicationHandler;
    this.callback = callback;
    this.bandwidthMeter = bandwidthMeter;
    this.loadControl = loadControl;
    playbackThread = new HandlerThread("ExoPlayer:Playback", Process.THREAD_PRIORITY_AUDIO);
    playbackThread.start();
    handler = new SystemHandlerWrapper(new Handler(playbackThread.getLooper(), this));
    loader = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "ExoPlayer:Loader"));
  }

  /**
   * The resolution of a removed period in a new timeline: the index of the first window after it
   * that the new timeline still holds, or INDEX_UNSET.
   */
  public static int resolveSubsequentPeriod(Timeline.Window window, Timeline.Period period, int repeatMode,
      boolean shuffleModeEnabled, Object oldPeriodUid, Timeline oldTimeline, Timeline newTimeline) {
    int oldPeriodIndex = oldTimeline.getIndexOfPeriod(oldPeriodUid);
    if (oldPeriodIndex == C.INDEX_UNSET) {
      return C.INDEX_UNSET;
    }
    int newPeriodIndex = C.INDEX_UNSET;
    int maxIterations = oldTimeline.getPeriodCount();
    for (int i = 0; i < maxIterations && newPeriodIndex == C.INDEX_UNSET; i++) {
      oldPeriodIndex = oldTimeline.getNextPeriodIndex(oldPeriodIndex, period, window, repeatMode,
          shuffleModeEnabled);
      if (oldPeriodIndex == C.INDEX_UNSET) {
        break;
      }
      newPeriodIndex = newTimeline.getIndexOfPeriod(oldTimeline.getUidOfPeriod(oldPeriodIndex));
    }
    return newPeriodIndex == C.INDEX_UNSET ? C.INDEX_UNSET
        : newTimeline.getPeriod(newPeriodIndex, period).windowIndex;
  }

  void setMediaSources(List<MediaSource> sources, int generation) {
    handler.obtainMessage(MSG_SET_MEDIA_SOURCES, generation, 0, new ArrayList<>(sources)).sendToTarget();
  }

  void prepare(int generation) {
    handler.obtainMessage(MSG_PREPARE, generation, 0, null).sendToTarget();
  }

  void stop(int generation) {
    handler.obtainMessage(MSG_STOP, generation, 0, null).sendToTarget();
  }

  void release() {
    released = true;
    handler.obtainMessage(MSG_RELEASE).sendToTarget();
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case MSG_SET_MEDIA_SOURCES:
        generation = msg.arg1;
        mediaSources.clear();
        mediaSources.addAll((List<MediaSource>) msg.obj);
        if (prepared) {
          startLoading();
        }
        return true;
      case MSG_REMOVE_MEDIA_SOURCES:
        int from = Math.max(0, msg.arg1);
        int to = Math.min(mediaSources.size(), msg.arg2);
        if (from < to) {
          mediaSources.subList(from, to).clear();
        }
        if (prepared) {
          startLoading();
        }
        return true;
      case MSG_PREPARE:
        generation = msg.arg1;
        prepared = true;
        loadControl.onPrepared();
        startLoading();
        return true;
      case MSG_STOP:
        generation = msg.arg1;
        prepared = false;
        cancelLoading();
        loadControl.onStopped();
        return true;
      case MSG_RELEASE:
        prepared = false;
        cancelLoading();
        loader.shutdownNow();
        loadControl.onReleased();
        playbackThread.quitSafely();
        return true;
      default:
        return false;
    }
  }

  private void cancelLoading() {
    Future<?> task = loadTask;
    loadTask = null;
    if (task != null) {
      task.cancel(true);
    }
    DataSource dataSource = loadingDataSource;
    if (dataSource != null) {
      try {
        dataSource.close();
      } catch (RuntimeException e) {
        // The cancelled load ends with its own error, which is dropped.
      }
    }
  }

  private void startLoading() {
    cancelLoading();
    List<MediaSource> snapshot = new ArrayList<>(mediaSources);
    int loadGeneration = generation;
    loadTask = loader.submit(() -> runLoad(snapshot, loadGeneration));
  }

  private void runLoad(List<MediaSource> sources, int loadGeneration) {
    try {
      for (MediaSource source : sources) {
        if (Thread.currentThread().isInterrupted() || released) {
          return;
        }
        if (loadedSources.contains(source)) {
          continue;
        }
        loadOnce(source);
        loadedSources.add(source);
      }
    } catch (Exception e) {
      if (Thread.currentThread().isInterrupted() || released) {
        return;
      }
      applicationHandler.post(() -> callback.onLoadError(loadGeneration, e));
      return;
    }
    if (!Thread.currentThread().isInterrupted() && !released) {
      applicationHandler.post(() -> callback.onLoadCompleted(loadGeneration));
    }
  }

  private void loadOnce(MediaSource source) throws IOException {
    if (!(source instanceof BaseMediaSource)) {
      return;
    }
    DataSource.Factory factory = ((BaseMediaSource) source).getDataSourceFactory();
    MediaItem.LocalConfiguration configuration = source.getMediaItem().localConfiguration;
    if (factory == null || configuration == null) {
      return;
    }
    DataSource dataSource = factory.createDataSource();
    dataSource.addTransferListener(bandwidthMeter);
    loadingDataSource = dataSource;
    try {
      dataSource.open(new DataSpec(configuration.uri));
      byte[] buffer = new byte[16 * 1024];
      while (dataSource.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) {
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException();
        }
      }
    } finally {
      loadingDataSource = null;
      dataSource.close();
    }
  }

  static int playerStateAfterLoad(Timeline timeline) {
    return timeline.isEmpty() ? Player.STATE_ENDED : Player.STATE_READY;
  }
}
