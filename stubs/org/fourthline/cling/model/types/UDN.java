// Stand-in for cling's org.fourthline.cling.model.types.UDN (not served by any registry):
// only the members the app and the other stand-ins call.
package org.fourthline.cling.model.types;

public class UDN {
    public static final String PREFIX = "uuid:";

    private final String identifierString;

    public UDN(String identifierString) {
        this.identifierString = identifierString;
    }

    public String getIdentifierString() {
        return identifierString;
    }

    /** Accepts "uuid:xyz" or "xyz". */
    public static UDN valueOf(String udnString) {
        String s = udnString.trim();
        return new UDN(s.startsWith(PREFIX) ? s.substring(PREFIX.length()) : s);
    }

    @Override
    public String toString() {
        return PREFIX + identifierString;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && identifierString.equals(((UDN) o).identifierString);
    }

    @Override
    public int hashCode() {
        return identifierString.hashCode();
    }
}
