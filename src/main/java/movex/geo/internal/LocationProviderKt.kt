package movex.geo.internal

import android.content.Context
import android.location.Location
import android.os.Build
import java.time.Instant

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
