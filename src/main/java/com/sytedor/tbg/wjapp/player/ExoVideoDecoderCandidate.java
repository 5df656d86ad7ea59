/*
 * Value object for one video decoder choice: its name, its hardware and software-only flags, and
 * its position in the list it came from. supportLevel maps the two flags to a DecoderType. equals,
 * hashCode and toString cover all four fields.
 */
package com.sytedor.tbg.wjapp.player;

import androidx.annotation.NonNull;

/**
 * One video decoder candidate with its original list position.
 */
public final class ExoVideoDecoderCandidate {
  public final int originalIndex;
  @NonNull
  public final String name;
  public final boolean hardwareAccelerated;
  public final boolean softwareOnly;

  public ExoVideoDecoderCandidate(
      int originalIndex,
      @NonNull String name,
      boolean hardwareAccelerated,
      boolean softwareOnly) {
    this.originalIndex = originalIndex;
    this.name = name;
    this.hardwareAccelerated = hardwareAccelerated;
    this.softwareOnly = softwareOnly;
  }

  /**
   * softwareOnly is checked first, so a decoder with both flags set is SOFTWARE. A decoder with
   * neither flag set is UNKNOWN.
   */
  @NonNull
  public DecoderType supportLevel() {
    if (softwareOnly) {
      return DecoderType.SOFTWARE;
    }
    if (hardwareAccelerated) {
      return DecoderType.HARDWARE;
    }
    return DecoderType.UNKNOWN;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ExoVideoDecoderCandidate)) {
      return false;
    }
    ExoVideoDecoderCandidate that = (ExoVideoDecoderCandidate) o;
    // originalIndex is part of equality, so the same decoder name at two list positions gives two
    // unequal candidates.
    return originalIndex == that.originalIndex
        && name.equals(that.name)
        && hardwareAccelerated == that.hardwareAccelerated
        && softwareOnly == that.softwareOnly;
  }

  @Override
  public int hashCode() {
    int result = originalIndex;
    result = 31 * result + name.hashCode();
    result = 31 * result + Boolean.hashCode(hardwareAccelerated);
    result = 31 * result + Boolean.hashCode(softwareOnly);
    return result;
  }

  @Override
  public String toString() {
    return "ExoVideoDecoderCandidate(originalIndex="
        + originalIndex
        + ", name="
        + name
        + ", hardwareAccelerated="
        + hardwareAccelerated
        + ", softwareOnly="
        + softwareOnly
        + ")";
  }
}
