package com.sytedor.tbg.wjapp.player;

/** Callback object bound to a {@link NativePlayerBackend}. */
public final class PlayerCallbackAdapter implements kotlin.Function {
  public final NativePlayerBackend player;

  /**
   * Keeps only the player this adapter was created for.
   */
  public PlayerCallbackAdapter(NativePlayerBackend player) {
    this.player = player;
  }
}
