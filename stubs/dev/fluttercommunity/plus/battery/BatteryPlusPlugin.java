/*
 * Stand-in for the battery_plus plugin's dev.fluttercommunity.plus.battery.BatteryPlusPlugin,
 * written for this project with only the member the app's code calls: the charging-status
 * converter its charging-state receiver uses (the app's code calls it statically).
 */
package dev.fluttercommunity.plus.battery;

import android.os.BatteryManager;

public class BatteryPlusPlugin {

  /** The Dart name of a BatteryManager status, or null for a status it does not know. */
  public static String convertBatteryStatus(int status) {
    switch (status) {
      case BatteryManager.BATTERY_STATUS_CHARGING:
        return "charging";
      case BatteryManager.BATTERY_STATUS_FULL:
        return "full";
      case BatteryManager.BATTERY_STATUS_DISCHARGING:
      case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
        return "discharging";
      case BatteryManager.BATTERY_STATUS_UNKNOWN:
        return "unknown";
      default:
        return null;
    }
  }
}
