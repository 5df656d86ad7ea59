/*
 * Marker interface with no members, implemented by Sentinel.
 */
package app.foreground;

public interface SentinelKind {
}
