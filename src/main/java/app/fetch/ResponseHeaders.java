/*
 * Finds a header by case-insensitive name and returns its last non-blank value, trimmed, or null.
 */
package app.fetch;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class ResponseHeaders {
    public static final Pattern CURRENCY_CODE_PATTERN = Pattern.compile("^[A-Z]{3}$");
    public static final Pattern TOKEN_PATTERN = Pattern.compile("^[A-Z0-9_-]{1,32}$");

    public static String findHeaderValue(String n, Map<String, List<String>> h) {
        for (Map.Entry<String, List<String>> e : h.entrySet()) {
            if (e.getKey() != null && n.equalsIgnoreCase(e.getKey())) {
                List<String> v = e.getValue();
                if (v != null) {
                    // Scanning backwards makes the last value win: ["a", " b ", " "] gives "b".
                    for (int i = v.size() - 1; i >= 0; i--) {
                        String s = v.get(i);
                        if (s != null && !s.trim().isEmpty()) {
                            return s.trim();
                        }
                    }
                }
                // Stops at the first matching key even if all its values are blank.
                break;
            }
        }
        return null;
    }
}
