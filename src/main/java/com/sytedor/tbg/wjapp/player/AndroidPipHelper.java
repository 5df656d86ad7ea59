/*
 * Groups static calls to Android framework APIs for picture-in-picture parameters and actions,
 * text auto-sizing, font variation, receiver registration and tooltips. The class holds no state
 * and is abstract, so it is reached only through its static methods. Each method makes at most one
 * framework call and returns that call's result unchanged.
 */
package com.sytedor.tbg.wjapp.player;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Static wrappers around newer Android framework calls.
 */
public abstract class AndroidPipHelper {
  public static PictureInPictureParams.Builder newPipParamsBuilder() {
    return new PictureInPictureParams.Builder();
  }

  public static RemoteAction createRemoteAction(Icon icon, String title,
                                                String contentDescription, PendingIntent pendingIntent) {
    return new RemoteAction(icon, title, contentDescription, pendingIntent);
  }

  public static void noOp() {
  }

  /**
   * Sizes are given in pixels through COMPLEX_UNIT_PX. For example, min 12, max 24 and step 2 let
   * the text take 12, 14 and so on up to 24 px.
   */
  public static void setUniformAutoSizeText(TextView textView, int minPx, int maxPx, int stepGranularityPx) {
    textView.setAutoSizeTextTypeUniformWithConfiguration(
        minPx, maxPx, stepGranularityPx, TypedValue.COMPLEX_UNIT_PX);
  }

  public static void setFontVariation(TextView textView, String fontVariationSettings) {
    textView.setFontVariationSettings(fontVariationSettings);
  }

  public static void setAutoSizePresets(TextView textView, int[] sizesPx) {
    textView.setAutoSizeTextTypeUniformWithPresetSizes(sizesPx, TypedValue.COMPLEX_UNIT_PX);
  }

  public static void registerNotExportedReceiver(PipPlayerActivity activity, BroadcastReceiver receiver,
                                                 IntentFilter intentFilter) {
    // RECEIVER_NOT_EXPORTED keeps this receiver from getting broadcasts sent by other apps.
    activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
  }

  public static void setTooltip(CharSequence tooltip, View view) {
    view.setTooltipText(tooltip);
  }
}
