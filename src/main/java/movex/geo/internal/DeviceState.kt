/*
 * Builds a cheap power and activity snapshot from the last activity stored in Settings, the
 * BatteryManager capacity, the sticky battery broadcast and PowerManager. Each reader wraps its
 * work in runCatching, so a failing source leaves only its own field null.
 */
package movex.geo.internal

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import com.google.android.gms.location.DetectedActivity

/**
 * Лёгкий snapshot состояния устройства.
 *
 * Принцип: snapshot берётся дешёвыми API (last-known activity → sticky battery
 * Intent → PowerManager) без запуска новых сенсоров.
 */
internal object DeviceState {

  fun snapshot(context: Context): PowerSnapshot {
    val activity = activity(context)
    // isMoving is null without an activity, false for still, unknown or tilting, and true
    // otherwise, e.g. walking gives true.
    return PowerSnapshot(
      batteryPct = batteryPct(context),
      charging = charging(context),
      powerSave = powerSave(context),
      activity = activity?.first,
      activityConfidence = activity?.second,
      isMoving = activity?.first?.let { it != "still" && it != "unknown" && it != "tilting" },
    )
  }

  /** Последняя активность из [Settings] — null, если её нет или чтение не удалось. */
  private fun activity(context: Context): Pair<String, Int>? = runCatching {
    val last = Settings.latestActivity(context) ?: return null
    val (type, conf) = last
    val name = when (type) {
      DetectedActivity.ON_BICYCLE -> "on_bicycle"
      DetectedActivity.IN_VEHICLE -> "in_vehicle"
      DetectedActivity.TILTING -> "tilting"
      DetectedActivity.WALKING -> "walking"
      DetectedActivity.RUNNING -> "running"
      // ON_FOOT shares the walking label with WALKING.
      DetectedActivity.ON_FOOT -> "walking"
      DetectedActivity.STILL -> "still"
      else -> "unknown"
    }
    name to conf
  }.getOrNull()

  private fun batteryPct(context: Context): Int? = runCatching {
    val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return null
    val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    // Any capacity outside 0..100 is reported as null, not clamped.
    if (pct in 0..100) pct else null
  }.getOrNull()

  private fun charging(context: Context): Boolean? = runCatching {
    // A null receiver only reads the current sticky intent and registers nothing.
    val sticky = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    // A missing intent or extra yields -1, which falls to the null branch.
    val status = sticky?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
    when (status) {
      // A full battery counts as charging.
      BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_FULL -> true
      BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> false
      else -> null
    }
  }.getOrNull()

  private fun powerSave(context: Context): Boolean? = runCatching {
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    pm?.isPowerSaveMode
  }.getOrNull()
}
