package app.foreground;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * Reply callbacks by kind. Kind 1 takes Dart's answer to "backgroundTimeout" on the owner channel
 * of the given registration; the event stays pending in the gate until Dart sends ackTimeout, so
 * the answer itself changes nothing.
 *
 * Kinds 14, 18, 19, 21, 24 and 25 take Dart's reply to a WebViewClient callback that the
 * webview_flutter plugin sent on a pigeon channel (onReceivedHttpError, onReceivedClientCertRequest,
 * requestLoading, onReceivedRequestError, onFormResubmission, onReceivedSslError). The plugin hands
 * the reply, as a Result, to the callback that the owner holds; that callback ignores it, so the
 * reply changes nothing.
 */
public final class ReplyHandler implements MethodChannel.Result, BasicMessageChannel.Reply<Object> {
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

    @Override
    public void reply(Object reply) {
    }
}
