package com.sytedor.tbg.wjapp.player;

/** Restore state used for native PiP close/reopen coordination. */
public enum NativePipRestoreState {
  /**
   * Constants are listed in restore order, and reordering them changes their ordinals.
   */
  IDLE,
  RESTORING_TO_FLUTTER_HOST,
  FLUTTER_HOST_RESUMED,
  FLUTTER_SURFACE_RESTORED,
  FINISHED,
}
