package movex.geo.internal

import android.app.PendingIntent
import kotlinx.coroutines.flow.Flow
import movex.geo.TrackingPreset

/**
 * Single abstraction over the device location API (FLP/GMS, HMS FusedLocation, or AOSP
 * LocationManager). Callers must hold location permission before invoking methods.
 */
internal interface LocationProvider {
    /** Human-readable provider name surfaced in logs. */
    val name: String

    /** Returns one fix, preferring high accuracy when asked. */
    suspend fun requestSingle(highAccuracy: Boolean): FixedLocation

    /** Continuous updates while collecting, removed on cancellation. */
    fun collect(preset: TrackingPreset): Flow<FixedLocation>

    /** Registers background updates delivered by a PendingIntent.
     *  Returns the PendingIntent so the caller can later remove the registration. */
    fun startBackgroundUpdates(preset: TrackingPreset): PendingIntent

    /** Removes a background registration previously started with [startBackgroundUpdates]. */
    fun stopBackgroundUpdates(pi: PendingIntent)

    /** The PendingIntent background updates are delivered to. */
    fun backgroundPendingIntent(): PendingIntent

    /** Cancels pending background updates AND the underlying PendingIntent. */
    fun cancelBackgroundPendingIntent()
}
