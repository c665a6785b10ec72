package movex.geo

import movex.geo.internal.FixedLocation

/**
 * Field-for-field rename only; no value, including the timestamp string, is converted.
 */
internal fun FixedLocation.toLocationFix(): LocationFix = LocationFix(
    latitude = lat,
    longitude = lng,
    accuracyMeters = accuracyM,
    timestampUtc = timestampIso,
    speedMetersPerSecond = speedMps,
    headingDegrees = headingDeg,
    headingAccuracyDegrees = headingAccuracyDeg,
    source = source,
)
