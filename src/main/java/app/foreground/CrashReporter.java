/*
 * Starts the Umeng crash and analytics SDKs once per process and scrubs text before it goes into
 * crash reports. The static block builds ordered regex and replacement pairs and a list of
 * sensitive key words. sanitize applies every pair in turn and then caps the length. formatParams
 * turns a map into key=value text, dropping entries whose key contains a sensitive word and
 * sanitizing the rest. initialize uses double-checked locking on a volatile flag and passes
 * buildCrashConfig's log switches to UMCrash.initConfig before calling UMConfigure.init.
 */
package app.foreground;

import android.content.Context;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.umcrash.UMCrash;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class CrashReporter {
    public static final CrashReporter INSTANCE = new CrashReporter();
    public static final List redactionRules;
    public static final List sensitiveKeys;
    /**
     * The field is volatile so that the unlocked fast-path read in initialize sees a true value
     * set inside the lock by another thread.
     */
    public static volatile boolean initialized;

    static {
        Pair[] entries = new Pair[4];
        Pattern compile = Pattern.compile("https?://[^\\s\"'<>)]+", 66);
        entries[0] = new Pair(new Regex(compile), "<redacted-url>");
        entries[1] = new Pair(new Regex("(?i)\\bBearer\\s+[A-Za-z0-9._~+/=-]+"), "Bearer <redacted>");
        // The key word is kept through $1 and the value is replaced along with any quotes around
        // it, so token: "abc" becomes token=<redacted>. The value stops at a quote, comma,
        // whitespace, & or ;.
        entries[2] = new Pair(new Regex("(?i)\\b(authorization|token|access_token|refresh_token|password|passwd|pwd|sign|signature|auth)\\b\\s*[:=]\\s*[\"']?[^\"',\\s&;]+[\"']?"), "$1=<redacted>");
        // Matches 11-digit runs that start with 1 followed by 3 to 9 and are not part of a longer
        // digit run. For example, 13812345678 is replaced, but the digits inside 213812345678 are
        // not.
        entries[3] = new Pair(new Regex("(?<!\\d)1[3-9]\\d{9}(?!\\d)"), "<redacted-phone>");
        redactionRules = ArraysKt.asList(entries);
        // Each entry is tested as a substring of the lower-cased key, so "url" also hides keys
        // such as "imageUrl".
        sensitiveKeys = ArraysKt.asList(new String[]{"authorization", "password", "passwd", "phone", "pwd", "sign", "signature", "token", "url"});
    }

    /**
     * Turns on only Java, native and ANR crash capture; every other collector in the bundle is
     * switched off.
     */
    public static Bundle buildCrashConfig() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("enableJavaLog", true);
        bundle.putBoolean("enableNativeLog", true);
        bundle.putBoolean("enableANRLog", true);
        bundle.putBoolean("enablePaLog", false);
        bundle.putBoolean("enableLaunchLog", false);
        bundle.putBoolean("enableNetLog", false);
        bundle.putBoolean("enableH5PageLog", false);
        bundle.putBoolean("enableCodeLog", false);
        bundle.putBoolean("enablePowerLog", false);
        bundle.putBoolean("enableMemLog", false);
        bundle.putBoolean("enableMemLeakLog", false);
        return bundle;
    }

    /**
     * Each rule runs on the previous rule's output in list order, so a URL is redacted whole
     * before the token rules see it. If the result is longer than maxLength, the first maxLength
     * characters are kept and the 14-character "...[truncated]" marker is added. A capped result
     * can therefore be maxLength + 14 long.
     */
    public static String sanitize(int maxLength, String value) {
        String result = value;
        for (Pair rule : (List<Pair>) redactionRules) {
            Regex regex = (Regex) rule.getFirst();
            String replacement = (String) rule.getSecond();
            String result2 = regex.toPattern().matcher(result).replaceAll(replacement);
            result = result2;
        }
        if (result.length() <= maxLength) {
            return result;
        }
        return StringsKt.take(result, maxLength) + "...[truncated]";
    }

    /**
     * Returns "" for null or non-Map input. An entry is skipped if its key is null, its key is
     * blank after trimming, its key contains a sensitive word, or its value is null. Other entries
     * become key=value, with the key capped at 64 and the value at 256, joined by ";" in map
     * order. For example, {userId=7, token=x} gives "userId=7".
     */
    public static String formatParams(Object obj) {
        Map<?, ?> map;
        if (obj instanceof Map) {
            map = (Map<?, ?>) obj;
        } else {
            map = null;
        }
        if (map == null) {
            return "";
        }
        ArrayList arrayList = new ArrayList();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object key = entry.getKey();
            String formatted = null;
            if (key != null) {
                String keyText = key.toString();
                if (keyText != null) {
                    String trimmedKey = StringsKt.trim(keyText).toString();
                    String safeKey;
                    if (trimmedKey.length() == 0) {
                        safeKey = null;
                    } else {
                        String lowerCase = trimmedKey.toLowerCase(Locale.ROOT);
                        boolean sensitive = false;
                        for (String sensitiveKey : (List<String>) sensitiveKeys) {
                            if (StringsKt.contains(lowerCase, sensitiveKey, false)) {
                                sensitive = true;
                                break;
                            }
                        }
                        // Keys containing a sensitive word are left out entirely.
                        safeKey = sensitive ? null : sanitize(64, trimmedKey);
                    }
                    if (safeKey != null) {
                        Object value = entry.getValue();
                        if (value != null) {
                            formatted = safeKey + "=" + sanitize(256, value.toString());
                        }
                    }
                }
            }
            if (formatted != null) {
                arrayList.add(formatted);
            }
        }
        // A limit of -1 means no limit, so every kept entry is joined and the "..." marker is
        // never added.
        return CollectionsKt.joinToString(arrayList, ";", "", "", -1, "...", null);
    }

    /**
     * After the first success, calls return without taking the lock. Inside the lock the flag is
     * checked again, so only one thread runs the SDK setup.
     */
    public final void initialize(Context context) {
        if (initialized) {
            return;
        }
        synchronized (this) {
            if (!initialized) {
                Context applicationContext = context.getApplicationContext();
                try {
                    // The log, referrer and memory switches, the version and the crash config are
                    // all set before UMConfigure.init is called.
                    UMConfigure.setLogEnabled(false);
                    UMCrash.setDebug(false);
                    UMConfigure.enableInstallReferrerCollection(false);
                    UMCrash.enableMemoryMonitor(false);
                    UMConfigure.preInit(applicationContext, "YOUR_UMENG_APP_KEY", "official");
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
                    UMCrash.setAppVersion("4.1.7", "official", "4017");
                    UMCrash.initConfig(buildCrashConfig());
                    UMConfigure.init(applicationContext, "YOUR_UMENG_APP_KEY", "official", 1, "");
                    // The callback and the custom info are registered only after init has
                    // returned.
                    UMCrash.registerUMCrashCallback(new CrashInfoCallback());
                    UMCrash.addCustomInfo("app_channel", sanitize(256, "official"));
                    UMCrash.addCustomInfo("app_version", sanitize(256, "4.1.7"));
                    // The flag is set only after every call above has returned, so a failure part
                    // way through leaves it false.
                    initialized = true;
                } catch (Throwable th) {
                    // A Throwable is not rethrown; because the flag stays false, the next
                    // initialize call runs the whole sequence again.
                    th.getMessage();
                }
            }
        }
    }
}
