/*
 * Holds a shared instance and a method codec built over the video player's Pigeon message codec.
 */
package app.fetch;

public abstract class PlayerDefaults {
  /** The interface's companion instance (PlayerConstants.DEFAULTS). */
  public static final PlayerDefaults INSTANCE = new PlayerDefaults() {};

  public static final io.flutter.plugin.common.StandardMethodCodec defaultLoader =
      new io.flutter.plugin.common.StandardMethodCodec(new io.flutter.plugins.videoplayer.MessagesPigeonCodec());
}
