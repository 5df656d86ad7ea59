/*
 * Stand-in for the Flutter embedding's io.flutter.embedding.engine.systemchannels.KeyEventChannel,
 * written for this project with only the member the app's code calls: the handler of the
 * framework's answer to a key event.
 */
package io.flutter.embedding.engine.systemchannels;

public class KeyEventChannel {
  public interface EventResponseHandler {
    void onFrameworkResponse(boolean isEventHandled);
  }
}
