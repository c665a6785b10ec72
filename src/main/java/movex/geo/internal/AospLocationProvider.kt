/*
 * Supplies location fixes from the platform LocationManager alone, in three modes: a one-shot
 * suspend request, a flow of updates, and background updates delivered to a shared PendingIntent.
 * requestSingle may answer from the last known GPS or network fix before it registers a
 * single-update listener. collect and startBackgroundUpdates register each enabled provider named
 * by configFor for the preset. Registrations end through removeUpdates, which awaitClose,
 * coroutine cancellation, stopBackgroundUpdates and cancelBackgroundPendingIntent call; configFor
 * reads dev mode on each call, so a changed setting only affects later registrations.
 */
package movex.geo.internal

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import movex.geo.TrackingPreset
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Plain AOSP fallback.
 * Uses stock LocationManager only.
 */
internal class AospLocationProvider(private val context: Context) : LocationProvider {

    override val name: String = "AOSP"

    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @SuppressLint("MissingPermission")
    override suspend fun requestSingle(highAccuracy: Boolean): FixedLocation =
        suspendCancellableCoroutine { cont ->
            // Fast path: if the cached fix is recent enough, return it immediately without
            // waiting for a fresh update.
            if (!highAccuracy) {
                // runCatching turns a thrown error into null; a fix stamped 12 s ago is returned
                // at once, while one 45 s old falls through to a fresh request.
                val gpsLast = runCatching { manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
                val netLast = runCatching { manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
                val fresh = pickFreshest(gpsLast, netLast)
                if (fresh != null && System.currentTimeMillis() - fresh.time < 30_000L) {
                    cont.resume(fresh.toFixedLocation(context))
                    return@suspendCancellableCoroutine
                }
            }

            // Cached fix, used as a fallback if the single update request fails
            val gpsLast = runCatching { manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
            val netLast = runCatching { manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
            // This candidate has no age limit and is used only when requestSingleUpdate throws.
            val candidate = pickFreshest(gpsLast, netLast)

            // GPS comes first only for high accuracy; otherwise network is preferred, so with
            // accuracy off and only GPS enabled, GPS is still chosen.
            val provider = when {
                highAccuracy && manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                else -> {
                    cont.resumeWithException(IllegalStateException("no enabled location providers"))
                    return@suspendCancellableCoroutine
                }
            }

            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Unregisters before resuming so no further callback reaches the continuation
                    // after it has been resumed.
                    manager.removeUpdates(this)
                    cont.resume(location.toFixedLocation(context))
                }
                override fun onProviderDisabled(p: String) {}
                override fun onProviderEnabled(p: String) {}
                @Deprecated("legacy API") override fun onStatusChanged(p: String, status: Int, extras: Bundle?) {}
            }
            // Registered before the request so that cancelling the caller's coroutine also
            // unregisters the listener.
            cont.invokeOnCancellation { runCatching { manager.removeUpdates(listener) } }
            // Callbacks run on the main looper; if the request throws at once, the cached
            // candidate is returned, else the caller gets that error.
            runCatching { manager.requestSingleUpdate(provider, listener, Looper.getMainLooper()) }
                .onFailure {
                    // Last resort: return cached if single update fails immediately
                    if (candidate != null) cont.resume(candidate.toFixedLocation(context))
                    else cont.resumeWithException(it)
                }
        }

    @SuppressLint("MissingPermission")
    override fun collect(preset: TrackingPreset): Flow<FixedLocation> = callbackFlow {
        val cfg = configFor(preset)
        // The trySend result is ignored, so a fix the channel cannot accept is dropped instead of
        // blocking the main thread.
        val listener = LocationListener { loc -> trySend(loc.toFixedLocation(context)) }
        // Holds only providers whose request did not throw; disabled or failing providers are
        // skipped without logging.
        val registered = mutableListOf<String>()
        for (p in cfg.providers) {
            if (manager.isProviderEnabled(p)) {
                runCatching {
                    manager.requestLocationUpdates(p, cfg.minTimeMs, cfg.minDistanceM, listener, Looper.getMainLooper())
                    registered += p
                }
            }
        }
        // With no provider registered, the flow ends with this error; awaitClose below still runs
        // its cleanup.
        if (registered.isEmpty()) close(IllegalStateException("no enabled providers (AOSP fallback)"))
        // Suspends until the collector cancels or the channel closes, then removes the single
        // listener from every provider it was registered with.
        awaitClose { runCatching { manager.removeUpdates(listener) } }
    }

    @SuppressLint("MissingPermission")
    override fun startBackgroundUpdates(preset: TrackingPreset): PendingIntent {
        // Per-provider failures are only logged, and the intent is returned even when no provider
        // accepted it.
        val pi = backgroundPendingIntent()
        val cfg = configFor(preset)
        cfg.providers.forEach { p ->
            if (manager.isProviderEnabled(p)) {
                runCatching {
                    manager.requestLocationUpdates(p, cfg.minTimeMs, cfg.minDistanceM, pi)
                }.onFailure {
                    Log.w(TAG, "AOSP requestLocationUpdates failed for $p: ${it.message}")
                }
            }
        }
        return pi
    }

    override fun stopBackgroundUpdates(pi: PendingIntent) {
        runCatching { manager.removeUpdates(pi) }
    }

    override fun backgroundPendingIntent(): PendingIntent =
        SharedBackgroundPendingIntent.get(context)

    /**
     * Does nothing unless existing returns an intent; updates are removed before the intent is
     * cancelled, and any error is swallowed.
     */
    override fun cancelBackgroundPendingIntent() {
        runCatching {
            SharedBackgroundPendingIntent.existing(context)?.let {
                manager.removeUpdates(it)
                it.cancel()
            }
        }
    }

    /**
     * Ties go to the first argument, so a GPS and a network fix with equal times yield the GPS
     * fix.
     */
    private fun pickFreshest(a: Location?, b: Location?): Location? = when {
        a == null -> b
        b == null -> a
        a.time >= b.time -> a
        else -> b
    }

    /**
     * Outside dev mode, EFFICIENT uses network at 180 s / 100 m and RESPONSIVE uses network plus
     * GPS at 15 s / 25 m; dev mode lowers these to 30 s and 3 s with 0 m, and CONTINUOUS and
     * ADAPTIVE use GPS at 1 s / 0 m either way.
     */
    private fun configFor(preset: TrackingPreset): AospConfig {
        val dev = Settings.devMode(context)
        return when (preset) {
            TrackingPreset.EFFICIENT ->
                AospConfig(providers = listOf(LocationManager.NETWORK_PROVIDER), minTimeMs = if (dev) 30_000L else 180_000L, minDistanceM = if (dev) 0f else 100f)
            TrackingPreset.RESPONSIVE ->
                AospConfig(
                    providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER),
                    minTimeMs = if (dev) 3_000L else 15_000L,
                    minDistanceM = if (dev) 0f else 25f,
                )
            TrackingPreset.CONTINUOUS, TrackingPreset.ADAPTIVE ->
                AospConfig(
                    providers = listOf(LocationManager.GPS_PROVIDER),
                    minTimeMs = 1000L,
                    minDistanceM = 0f,
                )
        }
    }

    /**
     * Holds the provider list and the minimum time and distance passed unchanged to
     * requestLocationUpdates for each provider.
     */
    private data class AospConfig(val providers: List<String>, val minTimeMs: Long, val minDistanceM: Float)

    companion object { private const val TAG = "MovexGeo" }
}
