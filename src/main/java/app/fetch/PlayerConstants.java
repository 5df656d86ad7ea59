/*
 * Exposes the PlayerDefaults singleton as a constant to every implementer.
 */
package app.fetch;

public interface PlayerConstants {
    public static final PlayerDefaults DEFAULTS = PlayerDefaults.INSTANCE;
}
