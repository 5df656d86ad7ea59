package com.sytedor.tbg.wjapp.player;

/**
 * Attach behavior for the native PiP surface.
 */
public enum NativePipAttachPolicy {
  ATTACH,
  DEFER_UNTIL_PIP_ACTIVE,
  IGNORE_CLOSING
}
