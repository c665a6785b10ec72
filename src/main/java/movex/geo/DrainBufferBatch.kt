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
internal suspend fun drainBatch(batch: List<BufferedPing>): List<Long> {
    val items = batch.map { ping ->
        val fixed = ping.toFixed()
        // ts is the fix time, while replayedFrom is read at send time, separately for each item.
        LocationsBatchItem(
            userId = ping.userId,
            location = LocationPayload(
                lat = fixed.lat,
                lng = fixed.lng,
                accuracy = fixed.accuracyM,
                ts = fixed.timestampIso,
                speed = fixed.speedMps,
                heading = fixed.headingDeg,
                headingAccuracy = fixed.headingAccuracyDeg,
                source = fixed.source,
                batteryPct = fixed.batteryPct,
                charging = fixed.charging,
                powerSave = fixed.powerSave,
                activity = fixed.activity,
                activityConfidence = fixed.activityConfidence,
                isMoving = fixed.isMoving,
            ),
            replayedFrom = Instant.now().toString(),
        )
    }
    // If this throws, no row ids are returned for any ping in the batch.
    MovexGeo.api.locations(items)
    // Returns one id per ping in batch order, covering every ping sent.
    return batch.map { it.rowId }
}
