/*
 * Streaming protocols, each with a fixed integer code from 0 to 2.
 */
package app.fetch;

public enum StreamingProtocol {
  DASH(0),
  HLS(1),
  SS(2);

  public static final PigeonEnumCompanion byValue = new PigeonEnumCompanion(16);
  public final int code;

  StreamingProtocol(int code) {
    this.code = code;
  }
}
