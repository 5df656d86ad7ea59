/*
 * Player states, each with a fixed integer code from 0 to 4 in declaration order.
 */
package app.fetch;

public enum PlayerState {
  IDLE(0),
  BUFFERING(1),
  READY(2),
  ENDED(3),
  UNKNOWN(4);

  public static final PigeonEnumCompanion byValue = new PigeonEnumCompanion(15);
  public final int code;

  PlayerState(int code) {this.code = code;}
}
