package movex.geo.internal

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import movex.geo.TrackingPreset

/**
 * BootReceiver — fires on the boot-completed / quickboot broadcasts so the SDK
 * can resume background tracking after a device reboot.
 *
 * The decision to restart reads the autostart flag and the last-requested
 * preset from [Settings]. If the flag is off or no preset is stored (host
 * stopped tracking before reboot), the receiver exits. It also requires the
 * fine-location permission (and background location on API 34+), and skips
 * the EFFICIENT preset.
 */
internal class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // Any other broadcast delivered to this receiver is ignored.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON"
            && action != "com.htc.intent.action.QUICKBOOT_POWERON"
        ) return

        // The application context is used because it outlives this receiver.
        val app = context.applicationContext
        if (!Settings.autostartOnBoot(app)) {
            Log.i(TAG, "boot ignored: autostart-on-boot is off")
            return
        }
        val savedPresetName = Settings.preset(app)
        if (savedPresetName == null) {
            // Host stopped tracking before reboot — nothing to restore.
            Log.i(TAG, "boot ignored: no persisted preset (host stopped before reboot)")
            return
        }
        // A stored name that no longer matches a TrackingPreset constant ends boot handling
        // instead of throwing.
        val preset = runCatching { TrackingPreset.valueOf(savedPresetName) }.getOrNull()
        if (preset == null) {
            Log.w(TAG, "boot: persisted preset '$savedPresetName' is not a valid TrackingPreset")
            return
        }

        // Autostart requires the fine-location permission.
        if (!hasFineLocation(app)) {
            Log.w(TAG, "boot: ACCESS_FINE_LOCATION not granted — cannot autostart")
            return
        }
        // On API 34 and above, background location is also required to autostart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            !hasBackgroundLocation(app)
        ) {
            Log.w(TAG, "boot: ACCESS_BACKGROUND_LOCATION not granted on API 34+ — cannot autostart")
            return
        }
        if (preset == TrackingPreset.EFFICIENT) {
            // EFFICIENT does not run a foreground service.
            Log.i(TAG, "boot: EFFICIENT preset skipped (no FGS to autostart)")
            return
        }

        Log.i(TAG, "boot: autostarting LocationService for $preset")
        // Only SecurityException is caught; tracking then stays stopped until the host starts it
        // again.
        try {
            LocationService.start(app, preset)
        } catch (t: SecurityException) {
            Log.e(TAG, "boot: startForegroundService denied — ${t.message}")
        }
    }

    private fun hasFineLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    private fun hasBackgroundLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    companion object { private const val TAG = "MovexGeoBoot" }
}
