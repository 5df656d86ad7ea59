/*
 * Stand-in for media3's androidx.media3.exoplayer.PlayerMessage, written for this project: only the
 * members the app's code calls (media3 is not served here). The app's code holds the body of
 * ExoPlayerImplInternal's delivery on the target thread, which hands the message to its target and
 * then marks it processed.
 */
package androidx.media3.exoplayer;

import androidx.annotation.Nullable;

public final class PlayerMessage {

  /** A target for messages. */
  public interface Target {
    void handleMessage(int messageType, @Nullable Object message) throws ExoPlaybackException;
  }

  private final Target target;
  private final int type;
  @Nullable private final Object payload;
  private boolean isDelivered;
  private boolean isProcessed;

  public PlayerMessage(Target target, int type, @Nullable Object payload) {
    this.target = target;
    this.type = type;
    this.payload = payload;
  }

  public Target getTarget() {
    return target;
  }

  public int getType() {
    return type;
  }

  @Nullable
  public Object getPayload() {
    return payload;
  }

  public synchronized void markAsProcessed(boolean isDelivered) {
    this.isDelivered |= isDelivered;
    isProcessed = true;
    notifyAll();
  }
}
