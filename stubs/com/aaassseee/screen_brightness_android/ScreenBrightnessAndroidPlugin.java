/*
 * Stand-in for the screen_brightness_android plugin's
 * com.aaassseee.screen_brightness_android.ScreenBrightnessAndroidPlugin (Kotlin there), written for
 * this project with only the members that the plugin's brightness-change callback, merged into
 * app.foreground.ActionDispatcher, uses: the systemBrightness property as Kotlin compiles it (its
 * Delegates.notNull delegate and the class's $$delegatedProperties), changedBrightness and
 * getSystemBrightness. They are private in the plugin; here they are public so the merged callback
 * reaches them.
 */
package com.aaassseee.screen_brightness_android;

import android.content.Context;
import android.provider.Settings;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class ScreenBrightnessAndroidPlugin {
  public static final KProperty[] $$delegatedProperties = {
    new MutablePropertyReference1Impl(
        ScreenBrightnessAndroidPlugin.class, "systemBrightness", "getSystemBrightness()F", 0)
  };

  /** The system brightness between 0 and 1. */
  public final ReadWriteProperty<Object, Float> systemBrightness$delegate = Delegates.INSTANCE.notNull();

  /** The brightness the app set on its window, or null while none is set. */
  public Float changedBrightness;

  /** The plugin divides by the screen's maximum brightness (PowerManager's BRIGHTNESS_ON, else 255); here it is 255. */
  public float getSystemBrightness(Context context) throws Settings.SettingNotFoundException {
    return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
  }
}
