/*
 * Named steps of a discovery socket's life; openSocket reads back the last one reported and
 * returns it as the failed stage.
 */
package app.foreground;

public enum SocketStage {
    CREATE,
    REUSE_ADDRESS,
    RECEIVE_TIMEOUT,
    TTL,
    BIND,
    NETWORK_INTERFACE,
    JOIN_WITH_INTERFACE,
    JOIN_LEGACY,
    LEAVE_WITH_INTERFACE,
    LEAVE_LEGACY,
    TRANSFERRED,
    ROUND_FINALLY
}
