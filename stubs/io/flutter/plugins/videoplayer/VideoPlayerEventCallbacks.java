/*
 * Stand-in for the video_player plugin's io.flutter.plugins.videoplayer.VideoPlayerEventCallbacks,
 * written for this project with only the member the app's code uses: the queuing sink that the
 * plugin's event listener in the tree appends its events to.
 */
package io.flutter.plugins.videoplayer;

public final class VideoPlayerEventCallbacks {
  public final QueuingEventSink eventSink;

  public VideoPlayerEventCallbacks(QueuingEventSink eventSink) {
    this.eventSink = eventSink;
  }
}
