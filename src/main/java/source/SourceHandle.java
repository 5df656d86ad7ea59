package source;

/**
 * The handle app.fetch.SourceWrapper keeps. Nothing in the app builds or reads a SourceWrapper, so
 * nothing shows what this handle does; it declares no members.
 */
public interface SourceHandle {
}
