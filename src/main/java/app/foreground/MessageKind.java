/*
 * The two message kinds, SEARCH and NOTIFY, that openSocket receives and stores on each
 * DlnaDiscoverySocket.
 */
package app.foreground;

public enum MessageKind {
    SEARCH,
    NOTIFY
}
