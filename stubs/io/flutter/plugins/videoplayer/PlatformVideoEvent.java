/*
 * Stand-in for the video_player plugin's pigeon event base class (PlatformVideoEvent), written for
 * this project: the base of the player events the plugin's event listener queues for Dart.
 */
package io.flutter.plugins.videoplayer;

public abstract class PlatformVideoEvent {
  protected PlatformVideoEvent() {}
}
