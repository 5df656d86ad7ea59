/*
 * Stand-in for media3's androidx.media3.common.BasePlayer, written for this project: only the
 * members the app's code and the stand-in player use (media3 is not served here). The app's code
 * reads the window field, so it is public here.
 */
package androidx.media3.common;

public abstract class BasePlayer implements Player {
  public final Timeline.Window window;

  protected BasePlayer() {
    window = new Timeline.Window();
  }

  @Override
  public final boolean isPlaying() {
    return getPlaybackState() == Player.STATE_READY && getPlayWhenReady() && getPlaybackSuppressionReason() == 0;
  }

  @Override
  public final void seekTo(int mediaItemIndex, long positionMs) {
    seekTo(mediaItemIndex, positionMs, Player.COMMAND_SEEK_TO_MEDIA_ITEM, false);
  }

  public final void seekTo(long positionMs) {
    seekTo(getCurrentMediaItemIndex(), positionMs, Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, false);
  }

  public final void play() {
    setPlayWhenReady(true);
  }

  public final void pause() {
    setPlayWhenReady(false);
  }

  public abstract int getPlaybackSuppressionReason();

  public abstract void seekTo(int mediaItemIndex, long positionMs, int seekCommand, boolean isRepeatingCurrentItem);
}
