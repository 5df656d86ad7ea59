package streaming;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A media source's hold on a shared cache; released once, when building the source fails or the
 * player it is bound to is released.
 */
public final class CacheLease {
    public final AtomicBoolean released = new AtomicBoolean(false);

    public void release() {
        released.set(true);
    }
}
