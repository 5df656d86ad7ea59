/*
 * Stand-in for media3's androidx.media3.exoplayer.ExoPlayerImplInternal, written for this project
 * (media3 is not served here). It runs on its own "ExoPlayer:Playback" thread and takes messages
 * through its handler (the app's code sends MSG_REMOVE_MEDIA_SOURCES itself). Once prepared it opens
 * each media item's URI once, through the DataSource.Factory its MediaSource carries, reads it to the
 * end and closes it on a loader thread, then reports success or the IOException to the player on the
 * application thread. An HLS item is loaded as a player's HLS loader does, plainly: its media playlist
 * (a master playlist's first variant) is parsed, its duration (the EXTINF sum; unset while live) goes
 * to the player, and each segment is read in order through the same factory; a live playlist (no
 * #EXT-X-ENDLIST) is read again every target duration while the player plays, and its new segments
 * loaded. A .ts segment must reach its TS sync byte within two packets, as media3's TS extractor
 * requires in HLS mode. It decodes and renders nothing.
 */
package androidx.media3.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.SystemHandlerWrapper;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ShuffleOrder;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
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

    /** An HLS item's media playlist was read: its duration, C.TIME_UNSET while live. */
    void onDurationKnown(int generation, MediaSource source, long durationUs);
  }

  /** Whether the player plays now (set by the player); a live playlist is read again only then. */
  volatile boolean playing;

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
    ArrayList<HlsMediaPlaylist> live = new ArrayList<>();
    try {
      for (MediaSource source : sources) {
        if (Thread.currentThread().isInterrupted() || released) {
          return;
        }
        if (loadedSources.contains(source)) {
          continue;
        }
        HlsMediaPlaylist playlist = loadOnce(source, loadGeneration);
        if (playlist != null && !playlist.ended) {
          live.add(playlist);
        } else {
          loadedSources.add(source);
        }
      }
      if (Thread.currentThread().isInterrupted() || released) {
        return;
      }
      applicationHandler.post(() -> callback.onLoadCompleted(loadGeneration));
      while (!live.isEmpty()) {
        Thread.sleep(Math.max(1000, live.get(0).targetDurationMs));
        for (HlsMediaPlaylist playlist : live) {
          if (playing) {
            playlist.loadSegments(playlist.readPlaylist());
          }
        }
      }
    } catch (InterruptedException e) {
      // Loading was cancelled.
    } catch (Exception e) {
      if (Thread.currentThread().isInterrupted() || released) {
        return;
      }
      applicationHandler.post(() -> callback.onLoadError(loadGeneration, e));
    }
  }

  /** Loads one item; for an HLS item, its playlist (whose loading may go on while it is live). */
  @Nullable
  private HlsMediaPlaylist loadOnce(MediaSource source, int loadGeneration) throws IOException {
    if (!(source instanceof BaseMediaSource)) {
      return null;
    }
    DataSource.Factory factory = ((BaseMediaSource) source).getDataSourceFactory();
    MediaItem.LocalConfiguration configuration = source.getMediaItem().localConfiguration;
    if (factory == null || configuration == null) {
      return null;
    }
    if (!(source instanceof HlsMediaSource)) {
      read(factory, configuration.uri, 0);
      return null;
    }
    HlsMediaPlaylist playlist = new HlsMediaPlaylist(factory, configuration.uri);
    List<Uri> segments = playlist.readPlaylist();
    long durationUs = playlist.ended ? playlist.durationUs : C.TIME_UNSET;
    applicationHandler.post(() -> callback.onDurationKnown(loadGeneration, source, durationUs));
    playlist.loadSegments(segments);
    return playlist;
  }

  /** Opens uri through a new DataSource of factory, reads it to the end and returns its first keep bytes. */
  private byte[] read(DataSource.Factory factory, Uri uri, int keep) throws IOException {
    DataSource dataSource = factory.createDataSource();
    dataSource.addTransferListener(bandwidthMeter);
    loadingDataSource = dataSource;
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    try {
      dataSource.open(new DataSpec(uri));
      byte[] buffer = new byte[16 * 1024];
      int length;
      while ((length = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException();
        }
        head.write(buffer, 0, Math.min(length, keep - head.size()));
      }
    } finally {
      loadingDataSource = null;
      dataSource.close();
    }
    return head.toByteArray();
  }

  /** One HLS item: its media playlist and the media sequence of the next segment to load. */
  private final class HlsMediaPlaylist {
    private static final int TS_PACKET_SIZE = 188;
    private final DataSource.Factory factory;
    private Uri uri;
    private long nextSequence = Long.MIN_VALUE;
    private long mediaSequence;
    long targetDurationMs;
    long durationUs;
    boolean ended;

    HlsMediaPlaylist(DataSource.Factory factory, Uri uri) {
      this.factory = factory;
      this.uri = uri;
    }

    /** Reads and parses the media playlist (a master playlist's first variant); its segments in order. */
    List<Uri> readPlaylist() throws IOException {
      String text = new String(read(factory, uri, Integer.MAX_VALUE), StandardCharsets.UTF_8);
      if (!text.trim().startsWith("#EXTM3U")) {
        throw ParserException.createForMalformedManifest("Input does not start with the #EXTM3U header.", null);
      }
      ArrayList<Uri> segments = new ArrayList<>();
      long segmentDurationUs = 0;
      boolean variantNext = false;
      durationUs = 0;
      ended = false;
      try {
        for (String rawLine : text.split("\\r?\\n")) {
          String line = rawLine.trim();
          String value = line.substring(line.indexOf(':') + 1).trim();
          if (line.isEmpty()) {
            continue;
          } else if (variantNext && !line.startsWith("#")) {
            uri = Uri.parse(URI.create(uri.toString()).resolve(line).toString());
            return readPlaylist();
          } else if (line.startsWith("#EXT-X-STREAM-INF")) {
            variantNext = true;
          } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
            targetDurationMs = Math.round(Double.parseDouble(value) * 1000);
          } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
            mediaSequence = Long.parseLong(value);
          } else if (line.startsWith("#EXTINF:")) {
            int comma = value.indexOf(',');
            segmentDurationUs = Math.round(Double.parseDouble(comma < 0 ? value : value.substring(0, comma)) * 1e6);
          } else if (line.startsWith("#EXT-X-ENDLIST")) {
            ended = true;
          } else if (!line.startsWith("#")) {
            segments.add(Uri.parse(URI.create(uri.toString()).resolve(line).toString()));
            durationUs += segmentDurationUs;
            segmentDurationUs = 0;
          }
        }
      } catch (IllegalArgumentException e) {
        throw ParserException.createForMalformedManifest(e.getMessage(), e);
      }
      return segments;
    }

    /** Reads, in order, the segments not loaded yet (by media sequence). */
    void loadSegments(List<Uri> segments) throws IOException {
      for (int index = 0; index < segments.size(); index++) {
        if (mediaSequence + index < nextSequence) {
          continue;
        }
        Uri segment = segments.get(index);
        byte[] head = read(factory, segment, 3 * TS_PACKET_SIZE + 1);
        String path = segment.getPath() == null ? "" : segment.getPath().toLowerCase(Locale.US);
        if (path.endsWith(".ts") && head.length > 0 && syncBytePosition(head) < 0) {
          throw ParserException.createForMalformedContainer(
              "Cannot find sync byte. Most likely not a Transport Stream.", null);
        }
        nextSequence = mediaSequence + index + 1;
      }
    }

    /** The first offset within two packets holding the sync byte 0x47, again a packet later if read; else -1. */
    private int syncBytePosition(byte[] head) {
      for (int offset = 0; offset <= Math.min(2 * TS_PACKET_SIZE, head.length - 1); offset++) {
        if (head[offset] == 0x47 && (offset + TS_PACKET_SIZE >= head.length || head[offset + TS_PACKET_SIZE] == 0x47)) {
          return offset;
        }
      }
      return -1;
    }
  }

  static int playerStateAfterLoad(Timeline timeline) {
    return timeline.isEmpty() ? Player.STATE_ENDED : Player.STATE_READY;
  }
}
