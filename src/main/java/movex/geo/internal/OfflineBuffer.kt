package movex.geo.internal

import android.content.Context
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException

/**
 * Device-level bounded ping queue. The `userId` column records which
 * user was signed in when each fix was captured.
 *
 * Cap is enforced on insert: when full, removes just enough of the
 * oldest rows to make room, in a single delete.
 */
internal class OfflineBuffer(
  context: Context,
  private val maxEntries: Int = 10_000,
) {
  private val dao = MovexGeoDatabase.get(context).pingDao()

  suspend fun enqueue(loc: FixedLocation, userId: String?) {
    val current = dao.count()
    // With maxEntries 10000, a count of 10000 deletes 1 row and a count of 10005 deletes 6,
    // leaving 9999 before the insert.
    if (current >= maxEntries) {
      // Drop the overflowing oldest rows in one delete.
      dao.deleteOldest(current - maxEntries + 1)
    }
    dao.insert(
      BufferedPing(
        userId = userId.orEmpty(),
        lat = loc.lat,
        lng = loc.lng,
        accuracyM = loc.accuracyM,
        speedMps = loc.speedMps,
        headingDeg = loc.headingDeg,
        headingAccuracyDeg = loc.headingAccuracyDeg,
        source = loc.source,
        tsEventMs = parseIsoMs(loc.timestampIso),
        batteryPct = loc.batteryPct,
        charging = loc.charging,
        powerSave = loc.powerSave,
        activity = loc.activity,
        activityConfidence = loc.activityConfidence,
        isMoving = loc.isMoving,
      ),
    )
  }

  suspend fun count(): Int = dao.count()

  /**
   * Drain the queue by repeatedly pulling batches of [batchSize] rows and
   * calling [post] on each; rows whose id is returned in the result
   * get deleted. Returns the number of rows acked.
   */
  suspend fun drain(
    batchSize: Int = 100,
    post: suspend (List<BufferedPing>) -> List<Long>,
  ): Int {
    var totalAcked = 0
    // Keeps looping only while every batch is fully acked; an empty or partly acked batch ends it.
    while (true) {
      val batch = dao.oldest(batchSize)
      if (batch.isEmpty()) return totalAcked
      // A throwing post counts as no acks, so the rows stay queued and the drain stops;
      // cancellation still propagates.
      val ackedIds = runCatching { post(batch) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrDefault(emptyList())
      if (ackedIds.isNotEmpty()) {
        dao.deleteByIds(ackedIds)
      }
      totalAcked += ackedIds.size
      // If not every row of the batch was acked, stop so we don't spin
      // on the same rows.
      if (ackedIds.size < batch.size) return totalAcked
    }
  }

  /**
   * A bad timestamp becomes the enqueue time instead of failing the insert.
   */
  private fun parseIsoMs(iso: String): Long {
    // Tolerant decode, fall back to now.
    return runCatching { Instant.parse(iso).toEpochMilli() }
      .getOrElse { System.currentTimeMillis() }
  }
}
