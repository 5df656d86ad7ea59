package streaming;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A media source's hold on a shared cache; released once, when building the source fails or the
 * source is replaced, cleared or released with its player.
 */
public final class CacheLease {
    public final AtomicBoolean released = new AtomicBoolean(false);

    public void release() {
        released.set(true);
    }
}
