/*
 * Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartMessenger, written for
 * this project: the in-process messenger of one engine. Each channel registers its handler here
 * under its name. There is no Dart here, so:
 *  - what the app sends (MethodChannel.invokeMethod, EventSink events, BasicMessageChannel.send) is
 *    handed to the one process-wide DartSide that the start program or a test sets (dartSide); an
 *    invokeMethod can be answered through the Result it is given, or left unanswered (with no
 *    DartSide set it stays unanswered);
 *  - the harness plays Dart through callFromDart, listenFromDart, cancelFromDart and
 *    messageFromDart, and reads the answer from the Reply they return.
 * Nothing is encoded to bytes: messages and replies are the channels' plain objects (MethodCodec).
 */
package io.flutter.embedding.engine.dart;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DartMessenger implements BinaryMessenger {

  /** The Dart side as the start program or a test plays it. Every method has a no-op default. */
  public interface DartSide {
    /** The app called invokeMethod on channel; answer through result, or leave it unanswered. */
    default void onMethodCall(
        DartMessenger messenger, String channel, MethodCall call, MethodChannel.Result result) {}

    /** An EventSink.success on an event channel that Dart listens to. */
    default void onEvent(DartMessenger messenger, String channel, Object event) {}

    /** An EventSink.error on an event channel that Dart listens to. */
    default void onEventError(
        DartMessenger messenger, String channel, String code, String message, Object details) {}

    /** An EventSink.endOfStream on an event channel that Dart listens to. */
    default void onEndOfStream(DartMessenger messenger, String channel) {}

    /** A BasicMessageChannel.send; reply may be answered or left unanswered. */
    default void onMessage(
        DartMessenger messenger,
        String channel,
        Object message,
        BasicMessageChannel.Reply<Object> reply) {}
  }

  /** What Dart got back for a call it sent: filled when the app answers (maybe later). */
  public static final class Reply {
    public boolean replied;
    public boolean notImplemented;
    public Object result;
    public String errorCode;
    public String errorMessage;
    public Object errorDetails;

    public boolean isError() {
      return errorCode != null;
    }

    @Override
    public String toString() {
      if (!replied) return "(no reply)";
      if (notImplemented) return "notImplemented";
      if (isError()) return "error(" + errorCode + ", " + errorMessage + ", " + errorDetails + ")";
      return "success(" + result + ")";
    }
  }

  /** The process-wide Dart side; null means nothing answers and nothing is recorded. */
  public static volatile DartSide dartSide;

  private final Map<String, BinaryMessageHandler> messageHandlers = new HashMap<>();
  private final Set<String> listenedStreams = new HashSet<>();
  private boolean detached;

  /** The messenger of engine, for the harness. */
  public static DartMessenger of(FlutterEngine engine) {
    return (DartMessenger) engine.getDartExecutor().getBinaryMessenger();
  }

  @Override
  public void send(String channel, Object message) {
    send(channel, message, null);
  }

  @Override
  public void send(String channel, Object message, final BinaryReply callback) {
    DartSide side = dartSide;
    boolean stream;
    synchronized (this) {
      if (detached) return;
      stream = listenedStreams.contains(channel);
    }
    if (side == null) return;
    if (stream) {
      if (message == null) {
        side.onEndOfStream(this, channel);
      } else if (message instanceof FlutterException) {
        FlutterException e = (FlutterException) message;
        side.onEventError(this, channel, e.code, e.getMessage(), e.details);
      } else {
        side.onEvent(this, channel, ((List<?>) message).get(0));
      }
    } else if (message instanceof MethodCall) {
      side.onMethodCall(
          this,
          channel,
          (MethodCall) message,
          new MethodChannel.Result() {
            @Override
            public void success(Object result) {
              if (callback != null) {
                callback.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(result));
              }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
              if (callback != null) {
                callback.reply(
                    StandardMethodCodec.INSTANCE.encodeErrorEnvelope(
                        errorCode, errorMessage, errorDetails));
              }
            }

            @Override
            public void notImplemented() {
              if (callback != null) callback.reply(null);
            }
          });
    } else {
      side.onMessage(
          this,
          channel,
          message,
          reply -> {
            if (callback != null) callback.reply(reply);
          });
    }
  }

  @Override
  public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      messageHandlers.remove(channel);
    } else {
      messageHandlers.put(channel, handler);
    }
  }

  /** Dart calls method on the method channel named channel. */
  public Reply callFromDart(String channel, String method, Object arguments) {
    final Reply reply = new Reply();
    deliver(
        channel,
        new MethodCall(method, arguments),
        envelope -> {
          reply.replied = true;
          if (envelope == null) {
            reply.notImplemented = true;
          } else {
            try {
              reply.result = StandardMethodCodec.INSTANCE.decodeEnvelope(envelope);
            } catch (FlutterException e) {
              reply.errorCode = e.code;
              reply.errorMessage = e.getMessage();
              reply.errorDetails = e.details;
            }
          }
        });
    return reply;
  }

  /** Dart starts listening on the event channel named channel. */
  public Reply listenFromDart(String channel, Object arguments) {
    synchronized (this) {
      listenedStreams.add(channel);
    }
    return callFromDart(channel, "listen", arguments);
  }

  /** Dart stops listening on the event channel named channel. */
  public Reply cancelFromDart(String channel, Object arguments) {
    Reply reply = callFromDart(channel, "cancel", arguments);
    synchronized (this) {
      listenedStreams.remove(channel);
    }
    return reply;
  }

  /** Dart sends message on the basic message channel named channel; result is the plain reply. */
  public Reply messageFromDart(String channel, Object message) {
    final Reply reply = new Reply();
    deliver(
        channel,
        message,
        answer -> {
          reply.replied = true;
          reply.result = answer;
        });
    return reply;
  }

  private void deliver(String channel, Object message, BinaryReply reply) {
    BinaryMessageHandler handler;
    synchronized (this) {
      handler = detached ? null : messageHandlers.get(channel);
    }
    if (handler == null) {
      // As in Flutter: with no handler registered the sender gets an empty reply.
      reply.reply(null);
      return;
    }
    handler.onMessage(message, reply);
  }

  /** The engine was destroyed: handlers are dropped and nothing more is delivered. */
  synchronized void onDetachedFromJNI() {
    detached = true;
    messageHandlers.clear();
    listenedStreams.clear();
  }

  /** A task queue that runs its tasks one at a time on an executor. */
  public static class SerialTaskQueue {
    public final Executor executor;
    public final ConcurrentLinkedQueue<Runnable> queue;
    public final AtomicBoolean isRunning;

    SerialTaskQueue(Executor executor) {
      this.executor = executor;
      this.queue = new ConcurrentLinkedQueue<>();
      this.isRunning = new AtomicBoolean(false);
    }
  }
}
