package com.sytedor.tbg.wjapp.player;

/**
 * Selection policy for video decoders.
 */
public enum DecoderPreference {
  /**
   * There are only two policies. No hardware-only choice exists.
   */
  HARDWARE_PREFERRED,
  SOFTWARE_ONLY,
}
