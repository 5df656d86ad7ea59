/*
 * Stand-in for media3's androidx.media3.common.AuxEffectInfo, written for this project: only the
 * members the app's code reaches (media3 is not served here).
 */
package androidx.media3.common;

public final class AuxEffectInfo {
  public static final int NO_AUX_EFFECT_ID = 0;

  public final int effectId;
  public final float sendLevel;

  public AuxEffectInfo(int effectId, float sendLevel) {
    this.effectId = effectId;
    this.sendLevel = sendLevel;
  }
}
