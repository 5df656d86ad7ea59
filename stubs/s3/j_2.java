package s3;

/**
 * The base class of app.foreground.EmptyHandler, which declares nothing and which nothing uses. It
 * is library code that the build merged in under this name; which class it was is not known, so it
 * is an empty base here.
 */
public class j_2 {
}
