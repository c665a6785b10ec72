/*
 * Converts a stored ping into the FixedLocation that the API payloads are built from.
 */
package movex.geo.internal

import java.time.Instant

/**
 * The epoch-millisecond event time becomes an ISO-8601 UTC string.
 */
internal fun BufferedPing.toFixed(): FixedLocation = FixedLocation(
    lat = lat,
    lng = lng,
    accuracyM = accuracyM,
    timestampIso = Instant.ofEpochMilli(tsEventMs).toString(),
    speedMps = speedMps,
    headingDeg = headingDeg,
    headingAccuracyDeg = headingAccuracyDeg,
    source = source,
    batteryPct = batteryPct,
    charging = charging,
    powerSave = powerSave,
    activity = activity,
    activityConfidence = activityConfidence,
    isMoving = isMoving,
)
