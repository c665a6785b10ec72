/*
 * Decides whether a location fix should be emitted, passing it once enough time has elapsed or
 * enough distance has been covered since the last emitted fix. That last time and position persist
 * through Settings, so a passing check commits the new fix, and reset makes the next check pass.
 */
package movex.geo.internal

import android.content.Context
import android.location.Location
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal object AdaptiveGate {

    fun checkAndCommit(context: Context, loc: Location): Boolean {
        val cfg = AdaptiveConfig(
            Settings.adaptiveDistanceM(context),
            Settings.adaptiveIntervalMs(context),
        )

        val last = Settings.lastEmit(context)
        // Falls back to the wall clock when the fix carries no positive timestamp.
        val now = loc.time.takeIf { it > 0 } ?: System.currentTimeMillis()

        // A zero timestamp means nothing emitted yet or after reset, so this fix passes.
        if (last.tsMs == 0L) {
            Settings.setLastEmit(context, now, loc.latitude, loc.longitude)
            return true
        }

        val dtMs = now - last.tsMs
        val d = haversineMeters(last.lat, last.lng, loc.latitude, loc.longitude)
        // Either threshold suffices, e.g. 30 m moved against a 25 m setting passes early.
        val pass = dtMs >= cfg.intervalMs || d >= cfg.distanceM

        if (pass) Settings.setLastEmit(context, now, loc.latitude, loc.longitude)
        return pass
    }

    fun reset(context: Context) {
        Settings.setLastEmit(context, 0L, 0.0, 0.0)
    }

    // ---- local types & helpers ----
    private data class AdaptiveConfig(val distanceM: Float, val intervalMs: Long)

    private fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val R = 6_371_000.0
        val φ1 = Math.toRadians(lat1); val φ2 = Math.toRadians(lat2)
        val dφ = Math.toRadians(lat2 - lat1); val dλ = Math.toRadians(lng2 - lng1)
        val a = sin(dφ / 2) * sin(dφ / 2) + cos(φ1) * cos(φ2) * sin(dλ / 2) * sin(dλ / 2)
        /**
         * Great-circle distance on a sphere of 6,371 km radius.
         */
        return 2 * R * atan2(sqrt(a), sqrt(1 - a))
    }
}
