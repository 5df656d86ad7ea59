/*
 * Stand-in for media3's androidx.media3.exoplayer.analytics.PlayerId, written for this project:
 * only the members the app's code reaches (media3 is not served here).
 */
package androidx.media3.exoplayer.analytics;

public final class PlayerId {
  public static final PlayerId UNSET = new PlayerId("");

  public final String name;

  public PlayerId(String playerName) {
    this.name = playerName;
  }
}
