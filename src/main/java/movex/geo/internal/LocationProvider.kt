package movex.geo.internal

import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.os.Build
import java.time.Instant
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

internal fun Location.toFixedLocation(context: Context): FixedLocation {
    val snap = DeviceState.snapshot(context)
    val bearing = if (hasBearing()) bearing.toDouble() else null
    val bearingAccuracy =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasBearingAccuracy()) {
            bearingAccuracyDegrees.toDouble()
        } else null
    // Missing accuracy becomes 0.0, not null; a blank or null provider becomes "fused". Time is
    // ISO-8601 UTC, e.g. 0 ms gives 1970-01-01T00:00:00Z.
    return FixedLocation(
        lat = latitude,
        lng = longitude,
        accuracyM = if (hasAccuracy()) accuracy.toDouble() else 0.0,
        timestampIso = Instant.ofEpochMilli(time).toString(),
        speedMps = if (hasSpeed()) speed.toDouble() else null,
        headingDeg = bearing,
        headingAccuracyDeg = bearingAccuracy,
        source = provider?.takeIf { it.isNotBlank() } ?: "fused",
        batteryPct = snap.batteryPct,
        charging = snap.charging,
        powerSave = snap.powerSave,
        activity = snap.activity,
        activityConfidence = snap.activityConfidence,
        isMoving = snap.isMoving,
    )
}
