package player;

/**
 * The value that PigeonHandler's accept kind (a media3 consumer the build merged into it) checks for
 * a payload. Which library class it came from is not known, so only what that code touches is here.
 */
public final class PlayerEvent {
    public Object payload;
}
