/*
 * Keeps one static LinkedHashMap shared by the whole process and iterated in insertion order.
 */
package app.foreground;

import java.util.LinkedHashMap;

public abstract class RequestCache {
    public static final LinkedHashMap channels = new LinkedHashMap();
}
