/*
 * Stand-in for media3's androidx.media3.common.AudioAttributes, written for this project: only the
 * members the app's code calls (media3 is not served here).
 */
package androidx.media3.common;

import androidx.annotation.Nullable;

public final class AudioAttributes {
  public static final AudioAttributes DEFAULT = new Builder().build();

  public final int contentType;
  public final int flags;
  public final int usage;
  public final int allowedCapturePolicy;
  public final int spatializationBehavior;

  private AudioAttributes(int contentType, int flags, int usage, int allowedCapturePolicy,
      int spatializationBehavior) {
    this.contentType = contentType;
    this.flags = flags;
    this.usage = usage;
    this.allowedCapturePolicy = allowedCapturePolicy;
    this.spatializationBehavior = spatializationBehavior;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (!(obj instanceof AudioAttributes)) {
      return false;
    }
    AudioAttributes other = (AudioAttributes) obj;
    return contentType == other.contentType && flags == other.flags && usage == other.usage
        && allowedCapturePolicy == other.allowedCapturePolicy
        && spatializationBehavior == other.spatializationBehavior;
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 31 * result + contentType;
    result = 31 * result + flags;
    result = 31 * result + usage;
    result = 31 * result + allowedCapturePolicy;
    return 31 * result + spatializationBehavior;
  }

  /**
   * This builder has setters only for content type and usage. Media3's builder also sets flags,
   * allowed capture policy and spatialization behavior, which here always keep their defaults.
   */
  public static final class Builder {
    private int contentType = 0;
    private int flags = 0;
    private int usage = C.USAGE_MEDIA;
    private int allowedCapturePolicy = 1;
    private int spatializationBehavior = 0;

    public Builder setContentType(int contentType) {
      this.contentType = contentType;
      return this;
    }

    public Builder setUsage(int usage) {
      this.usage = usage;
      return this;
    }

    public AudioAttributes build() {
      return new AudioAttributes(contentType, flags, usage, allowedCapturePolicy, spatializationBehavior);
    }
  }
}
