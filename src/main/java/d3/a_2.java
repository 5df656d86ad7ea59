/*
 * Compares two values for deep equality, recursing through lists and maps so nested structures
 * match by content. Reference identity and null are settled first, the four primitive array types
 * compare by content, and anything else falls back to equals.
 */
package d3;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The deep equality of the video_player pigeon messages (pigeon's deepEquals, outlined by R8 into
 * this class): lists and maps element by element, primitive arrays by content, anything else by
 * equals.
 */
public final class a_2 {
    private a_2() {
    }

    public static boolean p(Object a, Object b) {
        // The same reference, including both null, is equal; past this point one null side means
        // unequal.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Arrays need Arrays.equals because their own equals compares references; mismatched array
        // types fall through to that reference check.
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof int[] && b instanceof int[]) {
            return Arrays.equals((int[]) a, (int[]) b);
        }
        if (a instanceof long[] && b instanceof long[]) {
            return Arrays.equals((long[]) a, (long[]) b);
        }
        if (a instanceof double[] && b instanceof double[]) {
            return Arrays.equals((double[]) a, (double[]) b);
        }
        // Order matters: [1, [2]] equals [1, [2]] element by element, while [1, 2] and [2, 1]
        // differ.
        if (a instanceof List && b instanceof List) {
            List<?> left = (List<?>) a;
            List<?> right = (List<?>) b;
            if (left.size() != right.size()) {
                return false;
            }
            for (int i = 0; i < left.size(); i++) {
                if (!p(left.get(i), right.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> left = (Map<?, ?>) a;
            Map<?, ?> right = (Map<?, ?>) b;
            if (left.size() != right.size()) {
                return false;
            }
            for (Map.Entry<?, ?> entry : left.entrySet()) {
                // With equal sizes, every left key found on the right means both maps hold the
                // same keys; containsKey separates a missing key from one mapped to null, and keys
                // are matched by lookup, not deeply.
                if (!right.containsKey(entry.getKey()) || !p(entry.getValue(), right.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        return a.equals(b);
    }
}
