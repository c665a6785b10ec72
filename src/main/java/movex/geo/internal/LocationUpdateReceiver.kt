package movex.geo.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import movex.geo.Endpoints
import movex.geo.MovexGeoError
import movex.geo.TrackingPreset

/**
 * Location update receiver.
 *
 * Posts each received fix live and falls back to the offline buffer
 * when the POST isn't delivered.
 */
class LocationUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val location = extractLocation(intent) ?: return

        // Only the ADAPTIVE preset goes through the gate; the check runs
        // synchronously on the receiver thread before goAsync.
        val preset = Settings.preset(context.applicationContext)
        if (preset == TrackingPreset.ADAPTIVE.name) {
            if (!AdaptiveGate.checkAndCommit(context.applicationContext, location)) {
                return // gated; no POST, no enqueue
            }
        }

        // goAsync keeps the broadcast alive past onReceive until finish is called.
        val pending = goAsync()
        val ctxApp = context.applicationContext
        val deviceId = DeviceId.getOrCreate(ctxApp)
        val key = Settings.publishableKey(ctxApp)
        val (ingest, auth, events) = Settings.endpoints(ctxApp)
        val userId = Settings.userId(ctxApp)
        val fix = location.toFixedLocation(ctxApp)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // A throwing sink is swallowed so it can never block the POST or the enqueue.
                runCatching { inProcessSink?.invoke(fix) }

                var delivered = false
                // If any of the key or the three endpoints is null or empty, the POST is skipped
                // and the fix goes straight to the offline buffer.
                if (key.isNullOrEmpty() || ingest.isNullOrEmpty() || auth.isNullOrEmpty() || events.isNullOrEmpty()) {
                    Log.w(TAG, "no persisted endpoints/key — receiver enqueueing only (cold start before initialize?)")
                } else {
                    val client = ApiClient(
                        endpoints = Endpoints(ingest, auth, events),
                        publishableKey = key,
                        deviceId = deviceId,
                    )
                    runCatching {
                        client.track(
                            loc = fix,
                            userId = userId,
                        )
                    }
                        .onSuccess { resp ->
                            Log.i(TAG, "live POST ok device=$deviceId acc=${fix.accuracyM.toInt()}m fences=${resp.nearbyFences?.size ?: 0}")
                            delivered = true
                            // A failing fence hook is ignored; delivered is already true, so the
                            // fix is not buffered.
                            resp.nearbyFences?.let { runCatching { inProcessFenceReconcile?.invoke(it) } }
                        }
                        .onFailure { e ->
                            val enqueue = e !is MovexGeoError.Auth
                            Log.w(TAG, "live POST failed device=$deviceId reason=${e::class.simpleName} enqueue=$enqueue")
                            delivered = !enqueue
                        }
                }
                if (!delivered) {
                    OfflineBuffer(ctxApp).enqueue(fix, userId)
                }
            } finally {
                pending.finish()
            }
        }
    }

    /** Robust extraction — try GMS `LocationResult` first, then HMS, then
     * flat extras. Reflection over Huawei's class avoids a HMS dep. */
    private fun extractLocation(intent: Intent): Location? {
        if (LocationResult.hasResult(intent)) {
            return LocationResult.extractResult(intent)?.lastLocation
        }
        // Huawei HMS path.
        try {
            // Without HMS, Class.forName throws. Any reflection or cast failure is swallowed
            // below, and extraction falls through to the extra.
            val hmsLrClass = Class.forName("com.huawei.hms.location.LocationResult")
            val hasResult =
                hmsLrClass.getMethod("hasResult", Intent::class.java).invoke(null, intent) as Boolean
            if (hasResult) {
                val extract =
                    hmsLrClass.getMethod("extractResult", Intent::class.java).invoke(null, intent)
                if (extract != null) {
                    val getLastLocation = extract.javaClass.getMethod("getLastLocation")
                    // A null result or a non-Location result falls through to the extra instead of
                    // being returned.
                    val loc = getLastLocation.invoke(extract) as? Location
                    if (loc != null) return loc
                }
            }
        } catch (_: Throwable) {
            // HMS not present — ignore.
        }
        // Fall back to a Location passed directly under the "location" extra.
        @Suppress("DEPRECATION")
        return runCatching { intent.getParcelableExtra<Location>("location") }.getOrNull()
    }

    companion object {
        /** Logcat tag — check with `adb logcat -s MovexGeoReceiver`. */
        private const val TAG = "MovexGeoReceiver"

        /** Broadcast action this receiver handles. */
        const val ACTION = "movex.geo.LOCATION_UPDATE"

        /** In-process sink receiving every extracted fix. */
        @Volatile
        internal var inProcessSink: ((FixedLocation) -> Unit)? = null

        /** In-process hook receiving the nearby fences of a successful POST. */
        @Volatile
        internal var inProcessFenceReconcile: ((List<NearbyFence>) -> Unit)? = null
    }
}
