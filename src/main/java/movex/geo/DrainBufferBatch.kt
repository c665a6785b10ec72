package movex.geo

import java.time.Instant
import movex.geo.internal.BufferedPing
import movex.geo.internal.LocationPayload
import movex.geo.internal.LocationsBatchItem
import movex.geo.internal.toFixed

/**
 * Push a slice of buffered pings to the server in a single call and
 * return the row ids of the whole batch once the upload went through.
 *
 * Failures from the api's `locations` call propagate to the caller.
 */
private suspend fun drainBatch(batch: List<BufferedPing>): List<Long> {
    val items = batch.map { ping ->
        val fixed = ping.toFixed()
        // timestamp is the fix time, while clientTimestamp is read at send time, separately for
        // each item.
        LocationsBatchItem(
            userId = ping.userId,
            location = LocationPayload(
                lat = fixed.lat,
                lng = fixed.lng,
                accuracyM = fixed.accuracyM,
                timestamp = fixed.timestampIso,
                speedMps = fixed.speedMps,
                headingDeg = fixed.headingDeg,
                headingAccuracyDeg = fixed.headingAccuracyDeg,
                source = fixed.source,
                batteryPct = fixed.batteryPct,
                charging = fixed.charging,
                powerSave = fixed.powerSave,
                activity = fixed.activity,
                activityConfidence = fixed.activityConfidence,
                isMoving = fixed.isMoving,
            ),
            clientTimestamp = Instant.now().toString(),
        )
    }
    // If this throws, no row ids are returned for any ping in the batch.
    MovexGeo.api.locations(items)
    // Returns one id per ping in batch order, covering every ping sent.
    return batch.map { it.rowId }
}
