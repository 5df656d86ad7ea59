/*
 * CallResult variant with no payload, exposed as one shared INSTANCE.
 */
package app.foreground;

public final class EmptyResult extends CallResult {
    public static final EmptyResult INSTANCE = new EmptyResult();
}
