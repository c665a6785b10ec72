/*
 * Supplies device locations from the fused location client in three ways: a one-shot suspend fix,
 * a Flow of updates that lasts as long as it is collected, and background updates delivered to a
 * PendingIntent. The continuous and background paths both build their request through
 * requestForPreset, and every fix passes through toFixedLocation with the stored context.
 * Background start, stop and cancel all work on the PendingIntent from
 * SharedBackgroundPendingIntent, so cancelling removes the same registration that start created.
 */
package movex.geo.internal

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import movex.geo.TrackingPreset

/**
 * [LocationProvider] backed by Google Play Services' [FusedLocationProviderClient].
 */
internal class GmsLocationProvider(private val context: Context) : LocationProvider {
    /**
     * The factory logs this value when it selects this provider.
     */
    override val name: String = "GMS"
    companion object { private const val TAG = "MovexGeoFLP" }

    /**
     * Looked up on every call rather than held in a field.
     */
    private fun client(): FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    @SuppressLint("MissingPermission")
    override suspend fun requestSingle(highAccuracy: Boolean): FixedLocation =
        suspendCancellableCoroutine { cont ->
            val cts = CancellationTokenSource()
            // Cancelling the coroutine also cancels the token, so the pending getCurrentLocation
            // request is abandoned as well.
            cont.invokeOnCancellation { cts.cancel() }
            val priority =
                if (highAccuracy) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY
            // A successful task with a null location becomes an IllegalStateException, so the
            // caller gets either a fix or an exception.
            client().getCurrentLocation(priority, cts.token)
                .addOnSuccessListener { loc ->
                    if (loc != null) cont.resume(loc.toFixedLocation(context))
                    else cont.resumeWithException(IllegalStateException("location unavailable"))
                }
                .addOnFailureListener { e -> cont.resumeWithException(e) }
        }

    @SuppressLint("MissingPermission")
    override fun collect(preset: TrackingPreset): Flow<FixedLocation> = callbackFlow {
        val request = requestForPreset(preset)
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only the newest location in each batch is forwarded; trySend does not block this
                // callback and drops the fix if the channel refuses it.
                result.lastLocation?.let { trySend(it.toFixedLocation(context)) }
            }
        }
        val c = client()
        // Callbacks are delivered on the main looper whatever thread collects the flow.
        c.requestLocationUpdates(request, callback, Looper.getMainLooper())
        // The flow stays open until the collector cancels, and the callback is unregistered then.
        awaitClose { c.removeLocationUpdates(callback) }
    }

    @SuppressLint("MissingPermission")
    override fun startBackgroundUpdates(preset: TrackingPreset): PendingIntent {
        val pi = backgroundPendingIntent()
        // Registration is asynchronous, so the PendingIntent is returned before the outcome is
        // known; success or failure is only logged.
        client().requestLocationUpdates(requestForPreset(preset), pi)
            .addOnSuccessListener { Log.i(TAG, "FLP requestLocationUpdates accepted preset=$preset") }
            .addOnFailureListener { e ->
                Log.e(TAG, "FLP requestLocationUpdates REJECTED preset=$preset reason=${e.javaClass.simpleName} msg=${e.message}", e)
            }
        return pi
    }

    override fun stopBackgroundUpdates(pi: PendingIntent) {
        // runCatching catches only exceptions thrown by the call itself; the result of the
        // returned task is not observed.
        runCatching { client().removeLocationUpdates(pi) }
    }

    override fun backgroundPendingIntent(): PendingIntent =
        SharedBackgroundPendingIntent.get(context)

    override fun cancelBackgroundPendingIntent() {
        runCatching {
            // A null result means there is nothing to remove. Updates are removed before the
            // intent itself is cancelled.
            SharedBackgroundPendingIntent.existing(context)?.let {
                client().removeLocationUpdates(it)
                it.cancel()
            }
        }
    }

    private fun requestForPreset(preset: TrackingPreset): LocationRequest {
        // In dev mode the EFFICIENT and RESPONSIVE presets use shorter intervals and no distance
        // filter.
        val dev = Settings.devMode(context)
        return when (preset) {
            // Outside dev mode this asks for a fix every 180000 ms, at most every 60000 ms,
            // batched for up to 600000 ms, and skips moves under 100 m.
            TrackingPreset.EFFICIENT ->
                LocationRequest.Builder(Priority.PRIORITY_LOW_POWER, if (dev) 30_000 else 3 * 60_000L)
                    .setMinUpdateIntervalMillis(if (dev) 10_000 else 60_000L)
                    .setMaxUpdateDelayMillis(if (dev) 60_000 else 10 * 60_000L)
                    .setMinUpdateDistanceMeters(if (dev) 0f else 100f)
                    .setWaitForAccurateLocation(false)
                    .build()

            // Outside dev mode this uses 15 s, 5 s, 2 min and 25 m; in dev mode 3 s, 1 s, 6 s and
            // 0 m.
            TrackingPreset.RESPONSIVE ->
                LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, if (dev) 3_000 else 15_000L)
                    .setMinUpdateIntervalMillis(if (dev) 1_000 else 5_000L)
                    .setMaxUpdateDelayMillis(if (dev) 6_000 else 2 * 60_000L)
                    .setMinUpdateDistanceMeters(if (dev) 0f else 25f)
                    .setWaitForAccurateLocation(false)
                    .build()

            // CONTINUOUS and ADAPTIVE ignore dev mode and differ only in whether they wait for an
            // accurate first fix.
            TrackingPreset.CONTINUOUS ->
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
                    .setMinUpdateIntervalMillis(1000L)
                    .setMaxUpdateDelayMillis(2_000L)
                    .setMinUpdateDistanceMeters(0f)
                    .setWaitForAccurateLocation(true)
                    .build()

            TrackingPreset.ADAPTIVE ->
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
                    .setMinUpdateIntervalMillis(1000L)
                    .setMaxUpdateDelayMillis(2_000L)
                    .setMinUpdateDistanceMeters(0f)
                    .setWaitForAccurateLocation(false)
                    .build()
        }
    }
}
