/*
 * Stand-in for the error event the video_player plugin's player listener queues on its
 * QueuingEventSink (the app's build sets only its message), written for this project: the sink
 * hands it to Dart as an error with the plugin's code "VideoError".
 */
package io.flutter.plugins.videoplayer;

public final class PlayerErrorEvent {
  public String code = "VideoError";
  public String message;
  public Object details;
}
