// Stand-in for cling's org.fourthline.cling.transport.RouterException (not served by any
// registry).
package org.fourthline.cling.transport;

public class RouterException extends Exception {
    public RouterException() {
    }

    public RouterException(String message) {
        super(message);
    }

    public RouterException(String message, Throwable cause) {
        super(message, cause);
    }
}
