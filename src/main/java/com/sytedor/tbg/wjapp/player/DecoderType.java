package com.sytedor.tbg.wjapp.player;

/**
 * Category of a video decoder.
 */
public enum DecoderType {
  HARDWARE,
  SOFTWARE,
  /**
   * A candidate with neither the software-only flag nor the hardware flag is reported as UNKNOWN.
   */
  UNKNOWN,
}
