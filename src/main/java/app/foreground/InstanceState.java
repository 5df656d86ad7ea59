/*
 * Instance lifecycle states, from absent through created to destroyed.
 */
package app.foreground;

public enum InstanceState {
    ABSENT,
    CREATED,
    DESTROY_REQUESTED,
    DESTROYED
}
