/*
 * Subclasses Q3.c_2 without adding or overriding any member.
 */
package app.foreground;

public final class EmptyAdapter extends Q3.c_2 {
}
