/*
 * Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger, written for this
 * project with only the members the app's code and the stand-in use. Nothing is encoded to bytes
 * here: messages and replies are the plain objects the channels hand over (see DartMessenger).
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {

  /** A task queue a channel may name; the stand-in runs every handler on the calling thread. */
  interface TaskQueue {}

  /** Receives the reply to a message sent to the other side; null means no handler answered. */
  interface BinaryReply {
    void reply(Object reply);
  }

  /** Handles the messages sent to one channel name. */
  interface BinaryMessageHandler {
    void onMessage(Object message, BinaryReply reply);
  }

  void send(String channel, Object message);

  void send(String channel, Object message, BinaryReply callback);

  void setMessageHandler(String channel, BinaryMessageHandler handler);
}
