// Stand-in for seamless-util's org.seamless.util.Exceptions (cling's helper library, not served
// by any registry): only the member the app calls.
package org.seamless.util;

public class Exceptions {
    /** The innermost cause of the chain. */
    public static Throwable unwrap(Throwable throwable) throws IllegalArgumentException {
        if (throwable == null) {
            throw new IllegalArgumentException("Cannot unwrap null throwable");
        }
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            throwable = current;
        }
        return throwable;
    }
}
