package app.foreground;

import io.flutter.plugin.common.MethodChannel;

/**
 * Reply callbacks by kind. Kind 1 takes Dart's answer to "backgroundTimeout" on the owner channel
 * of the given registration; the event stays pending in the gate until Dart sends ackTimeout, so
 * the answer itself changes nothing.
 */
public final class ReplyHandler implements MethodChannel.Result {
    public final int kind;
    public final Object owner;

    public ReplyHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void success(Object result) {
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
    }

    @Override
    public void notImplemented() {
    }
}
