package app.fetch;

public abstract class PlayerDefaults {
  /**
   * Single shared instance, created once at class load and reused by all callers.
   */
  public static final Y1.s_2 defaultLoader =
      new Y1.s_2(new unnamed.f_2(1));
}
