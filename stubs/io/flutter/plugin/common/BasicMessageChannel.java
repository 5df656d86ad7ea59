/*
 * Stand-in for the Flutter embedding's io.flutter.plugin.common.BasicMessageChannel, written for
 * this project with only the members the app's code calls. Messages and replies travel as the plain
 * objects they are; the codec is only carried.
 */
package io.flutter.plugin.common;

import android.util.Log;

public final class BasicMessageChannel<T> {
  private static final String TAG = "BasicMessageChannel#";

  private final BinaryMessenger messenger;
  private final String name;
  private final MessageCodec<T> codec;
  /**
   * Only kept and never passed to the messenger, where Flutter runs the channel's handler on this
   * queue.
   */
  private final BinaryMessenger.TaskQueue taskQueue;

  public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
    this(messenger, name, codec, null);
  }

  public BasicMessageChannel(
      BinaryMessenger messenger,
      String name,
      MessageCodec<T> codec,
      BinaryMessenger.TaskQueue taskQueue) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
    this.taskQueue = taskQueue;
  }

  public void send(T message) {
    send(message, null);
  }

  @SuppressWarnings("unchecked")
  public void send(T message, final Reply<T> callback) {
    // A reply callback that throws is not caught here, where Flutter's channel logs that
    // exception.
    messenger.send(name, message, callback == null ? null : reply -> callback.reply((T) reply));
  }

  @SuppressWarnings("unchecked")
  public void setMessageHandler(final MessageHandler<T> handler) {
    messenger.setMessageHandler(
        name,
        handler == null
            ? null
            : (message, reply) -> {
              try {
                handler.onMessage((T) message, r -> reply.reply(r));
              } catch (RuntimeException e) {
                Log.e(TAG + name, "Failed to handle message", e);
                reply.reply(null);
              }
            });
  }

  public interface MessageHandler<T> {
    void onMessage(T message, Reply<T> reply);
  }

  public interface Reply<T> {
    void reply(T reply);
  }
}
