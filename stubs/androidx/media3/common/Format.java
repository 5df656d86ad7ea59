/*
 * Stand-in for media3's androidx.media3.common.Format, written for this project: only the members
 * the app's code calls (media3 is not served here).
 */
package androidx.media3.common;

import androidx.annotation.Nullable;

/**
 * Unlike media3's Format, this class does not override equals or hashCode, so two formats with the
 * same fields compare as different objects.
 */
public final class Format {
  public static final int NO_VALUE = -1;

  @Nullable public final String id;
  @Nullable public final String label;
  @Nullable public final String language;
  public final int averageBitrate;
  public final int peakBitrate;
  public final int bitrate;
  @Nullable public final String codecs;
  @Nullable public final String containerMimeType;
  @Nullable public final String sampleMimeType;
  public final int width;
  public final int height;
  public final float frameRate;
  public final int channelCount;
  public final int sampleRate;
  public final int pcmEncoding;

  // media3 keeps this constructor private (Builder.build() calls it); the app's merged code calls it.
  public Format(Builder builder) {
    id = builder.id;
    label = builder.label;
    language = builder.language;
    averageBitrate = builder.averageBitrate;
    peakBitrate = builder.peakBitrate;
    bitrate = peakBitrate != NO_VALUE ? peakBitrate : averageBitrate;
    codecs = builder.codecs;
    containerMimeType = builder.containerMimeType;
    sampleMimeType = builder.sampleMimeType;
    width = builder.width;
    height = builder.height;
    frameRate = builder.frameRate;
    channelCount = builder.channelCount;
    sampleRate = builder.sampleRate;
    pcmEncoding = builder.pcmEncoding;
  }

  public Builder buildUpon() {
    return new Builder(this);
  }

  @Override
  public String toString() {
    return "Format(" + id + ", " + label + ", " + containerMimeType + ", " + sampleMimeType + ", " + codecs + ", "
        + bitrate + ", [" + width + ", " + height + ", " + frameRate + "], [" + channelCount + ", " + sampleRate
        + "])";
  }

  /**
   * The builder's fields are public here, so code can set them directly as well as through the
   * setters. In media3 they are private.
   */
  public static final class Builder {
    @Nullable public String id;
    @Nullable public String label;
    @Nullable public String language;
    public int averageBitrate = NO_VALUE;
    public int peakBitrate = NO_VALUE;
    @Nullable public String codecs;
    @Nullable public String containerMimeType;
    @Nullable public String sampleMimeType;
    public int width = NO_VALUE;
    public int height = NO_VALUE;
    public float frameRate = NO_VALUE;
    public int channelCount = NO_VALUE;
    public int sampleRate = NO_VALUE;
    public int pcmEncoding = NO_VALUE;

    public Builder() {}

    private Builder(Format format) {
      id = format.id;
      label = format.label;
      language = format.language;
      averageBitrate = format.averageBitrate;
      peakBitrate = format.peakBitrate;
      codecs = format.codecs;
      containerMimeType = format.containerMimeType;
      sampleMimeType = format.sampleMimeType;
      width = format.width;
      height = format.height;
      frameRate = format.frameRate;
      channelCount = format.channelCount;
      sampleRate = format.sampleRate;
      pcmEncoding = format.pcmEncoding;
    }

    public Builder setId(@Nullable String id) {
      this.id = id;
      return this;
    }

    public Builder setSampleMimeType(@Nullable String sampleMimeType) {
      this.sampleMimeType = sampleMimeType;
      return this;
    }

    public Builder setContainerMimeType(@Nullable String containerMimeType) {
      this.containerMimeType = containerMimeType;
      return this;
    }

    public Builder setCodecs(@Nullable String codecs) {
      this.codecs = codecs;
      return this;
    }

    public Builder setWidth(int width) {
      this.width = width;
      return this;
    }

    public Builder setHeight(int height) {
      this.height = height;
      return this;
    }

    public Builder setChannelCount(int channelCount) {
      this.channelCount = channelCount;
      return this;
    }

    public Builder setSampleRate(int sampleRate) {
      this.sampleRate = sampleRate;
      return this;
    }

    public Builder setPcmEncoding(int pcmEncoding) {
      this.pcmEncoding = pcmEncoding;
      return this;
    }

    public Format build() {
      return new Format(this);
    }
  }
}
