/*
 * Three driver states: ready, or unavailable with or without a live driver.
 */
package app.foreground;

public enum DriverAvailability {
    READY,
    UNAVAILABLE_WITH_LIVE_DRIVER,
    UNAVAILABLE_NO_LIVE_DRIVER;

}
