package com.sytedor.tbg.wjapp.player;

/** Callback object bound to a {@link NativePlayerBackend}. */
public final class PlayerCallbackAdapter implements kotlin.Function {
  public final ExoPlayerBackend player;

  /**
   * Keeps only the player this adapter was created for.
   */
  public PlayerCallbackAdapter(ExoPlayerBackend player) {
    this.player = player;
  }
}
