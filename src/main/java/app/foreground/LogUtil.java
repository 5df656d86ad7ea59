package app.foreground;

import android.util.Log;

public abstract class LogUtil {
    /**
     * Always 0, set in the static block next to a LogSetup built with 0.
     */
    public static final int DEFAULT_LEVEL;

    static {
        DEFAULT_LEVEL = 0;
        new LogSetup(0);
    }

    /**
     * The memory-pressure log: XhtApplication passes each trim level, and -1 for onLowMemory,
     * with the callback it came from.
     */
    public static void log(int i2, String str) {
        String details = "level=" + i2 + " source=" + str;
        Log.i("MemoryPressureLog", details);
    }
}
