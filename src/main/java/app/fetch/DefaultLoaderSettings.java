package app.fetch;

/**
 * Companion object of the video_player pigeon API interface LoaderDefaults (the shared
 * instance LoaderDefaults.DEFAULT).
 */
public final class DefaultLoaderSettings {
    public static final DefaultLoaderSettings INSTANCE = new DefaultLoaderSettings();

    private DefaultLoaderSettings() {
    }
}
