/*
 * Stand-in for the video_player plugin's pigeon PlaybackStateChangeEvent, written for this
 * project: the event the plugin's listener queues when the player's state changes. The state is
 * the app's own copy of the plugin's state enum (app.fetch.PlayerState).
 */
package io.flutter.plugins.videoplayer;

import app.fetch.PlayerState;

public final class PlaybackStateChangeEvent extends PlatformVideoEvent {
  public final PlayerState state;

  public PlaybackStateChangeEvent(PlayerState state) {
    this.state = state;
  }
}
