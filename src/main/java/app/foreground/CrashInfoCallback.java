/*
 * Builds the text the crash SDK attaches to each crash report. The text is a semicolon-separated
 * line with the channel and version, each redacted and capped at 256 characters, plus the crash
 * type name.
 */
package app.foreground;

import com.umeng.umcrash.IUMCrashCallbackWithType;

public final class CrashInfoCallback implements IUMCrashCallbackWithType {
    @Override
    public final String onCallback(IUMCrashCallbackWithType.CrashType type) {
        CrashReporter crashReporter = CrashReporter.INSTANCE;
        return "channel=" + CrashReporter.sanitize(256, "official") + ";version=" + CrashReporter.sanitize(256, "4.1.7") + ";crashType=" + type.name();
    }
}
