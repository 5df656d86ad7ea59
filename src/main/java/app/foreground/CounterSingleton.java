/*
 * Holds the single shared CounterCallback instance, created eagerly in the static initializer so
 * every reader of instance gets the same object.
 */
package app.foreground;

import java.util.concurrent.atomic.AtomicInteger;

public final class CounterSingleton implements CounterCallback {
    public static final CounterSingleton instance;

    static {
        CounterSingleton counterSingleton = new CounterSingleton();
        instance = counterSingleton;
        new AtomicInteger(0);
        new AtomicInteger(0);
        new AtomicInteger(0);
        new AtomicInteger(0);
        new AtomicInteger(0);
    }
}
