package app.foreground;

/**
 * Subclasses s3.j_2 without adding or overriding any member.
 */
public final class EmptyHandler extends s3.j_2 {
}
