// Stand-in for cling's org.fourthline.cling.model.types.ServiceType (not served by any registry):
// only the members the app and the other stand-ins call.
package org.fourthline.cling.model.types;

/**
 * Unlike cling's ServiceType, equals is not overridden, so two instances with the same namespace,
 * type and version are still unequal.
 */
public class ServiceType {
    private final String namespace;
    private final String type;
    private final int version;

    public ServiceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public String getNamespace() {
        return namespace;
    }

    /** The short type, e.g. "AVTransport". */
    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    /** Parses "urn:NAMESPACE:service:TYPE:VERSION". */
    public static ServiceType valueOf(String s) {
        String[] parts = s.trim().split(":");
        if (parts.length == 5 && parts[0].equals("urn") && parts[2].equals("service")) {
            int version;
            try {
                version = Integer.parseInt(parts[4]);
            } catch (NumberFormatException e) {
                version = 1;
            }
            return new ServiceType(parts[1], parts[3], version);
        }
        // Throws IllegalArgumentException here, whereas cling's valueOf throws
        // InvalidValueException for input it can't parse.
        throw new IllegalArgumentException("Can't parse service type string (namespace/type/version): " + s);
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }
}
