package app.foreground;

/**
 * The log set-up that LogUtil's static block builds: the level it was set up with.
 */
public final class LogSetup {
    public final int level;

    public LogSetup(int level) {
        this.level = level;
    }
}
