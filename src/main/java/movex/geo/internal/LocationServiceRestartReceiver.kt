package movex.geo.internal

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import movex.geo.TrackingPreset

/**
 * Restart-after-task-removal receiver.
 *
 * Re-spawns `LocationService` with the persisted preset so tracking
 * recovers without waiting for the next host-app process boot.
 *
 * On API 34+ the respawn is skipped when `ACCESS_BACKGROUND_LOCATION`
 * is not granted. A `SecurityException` from starting the foreground
 * service is caught and logged so the host doesn't crash.
 */
class LocationServiceRestartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored, so a stray intent never respawns the
        // service.
        if (intent.action != ACTION) return
        val app = context.applicationContext

        // API 34+: relaunching without background location permission
        // is skipped instead of attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (app.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.w(
                    TAG,
                    "restart: ACCESS_BACKGROUND_LOCATION not granted on API 34+ — skipping respawn",
                )
                return
            }
        }

        // A missing preset means the host stopped tracking; respawning here would restart tracking
        // the host turned off.
        val presetName = Settings.preset(app)
        if (presetName == null) {
            Log.i(TAG, "restart: no persisted preset — host stopped tracking, skipping respawn")
            return
        }
        // valueOf throws for an unknown name; runCatching turns that into null, so a stale stored
        // name ends the restart instead of crashing the receiver.
        val preset = runCatching { TrackingPreset.valueOf(presetName) }.getOrNull()
        if (preset == null) {
            Log.w(TAG, "restart: persisted preset '$presetName' is not a valid TrackingPreset")
            return
        }

        Log.i(TAG, "restart: respawning LocationService for $preset (post-task-removal)")
        // Only SecurityException is caught; any other failure from start still propagates.
        try {
            LocationService.start(app, preset)
        } catch (e: SecurityException) {
            Log.e(TAG, "restart: startForegroundService denied — ${e.message}")
        }
    }

    companion object {
        /** Logcat tag — separate from LocationUpdateReceiver's so
         *  restart events can be filtered on their own. */
        private const val TAG = "MovexGeoFGSRestart"

        /** Broadcast action this receiver handles. */
        const val ACTION = "movex.geo.LOCATION_SERVICE_RESTART"
    }
}
