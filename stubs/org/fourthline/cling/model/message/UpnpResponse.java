// Stand-in for cling's org.fourthline.cling.model.message.UpnpResponse (not served by any
// registry): only the members the app and the other stand-ins call.
package org.fourthline.cling.model.message;

public class UpnpResponse {
    private final int statusCode;
    private final String statusMessage;

    public UpnpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** A status of 300 or more is a failure. */
    public boolean isFailed() {
        return statusCode >= 300;
    }

    public String getResponseDetails() {
        return getStatusCode() + " " + getStatusMessage();
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + getResponseDetails();
    }
}
