/*
 * Immutable pair of a physical identity and the service holder registered as its driver, with
 * value equality over both fields.
 */
package app.foreground;

public final class DriverRegistration {
    public final ServiceHolder driver;
    public final PhysicalIdentity identity;

    public DriverRegistration(PhysicalIdentity physicalIdentity, ServiceHolder movieDownloadForegroundGuard) {
        this.identity = physicalIdentity;
        this.driver = movieDownloadForegroundGuard;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DriverRegistration)) {
            return false;
        }
        DriverRegistration driverRegistration = (DriverRegistration) obj;
        if (!java.util.Objects.equals(this.identity, driverRegistration.identity)) {
            return false;
        }
        if (!java.util.Objects.equals(this.driver, driverRegistration.driver)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Unlike equals, this requires both fields to be non-null. For example, a driver hash of 5
        // and an identity hash of 2 give 5 + 2 * 31 = 67.
        return this.driver.hashCode() + (this.identity.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "DriverRegistration(identity=" + this.identity + ", driver=" + this.driver + ")";
    }
}
