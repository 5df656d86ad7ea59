/*
 * Exposes the shared DefaultLoaderSettings instance as a constant.
 */
package app.fetch;

public interface LoaderDefaults {

    public static final DefaultLoaderSettings DEFAULT = DefaultLoaderSettings.INSTANCE;
}
