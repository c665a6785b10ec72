/*
 * Room entity for one stored location sample per row of the buffered_pings table. Each row holds a
 * user id, position with accuracy, source, event time in milliseconds, and optional speed,
 * heading, battery, power and activity readings. Nullable columns carry unknown values as SQL
 * NULL.
 */
package movex.geo.internal

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The rowId default of 0 with autoGenerate lets Room assign a new key on insert, so callers never
 * set it.
 */
@Entity(tableName = "buffered_pings")
internal data class BufferedPing(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    @ColumnInfo(name = "user_id") val userId: String,
    @ColumnInfo(name = "lat") val lat: Double,
    @ColumnInfo(name = "lng") val lng: Double,
    @ColumnInfo(name = "accuracy_m") val accuracyM: Double,
    @ColumnInfo(name = "speed_mps") val speedMps: Double?,
    // Heading and its accuracy in degrees; null when not known.
    @ColumnInfo(name = "heading_deg") val headingDeg: Double? = null,
    @ColumnInfo(name = "heading_accuracy_deg") val headingAccuracyDeg: Double? = null,
    @ColumnInfo(name = "source") val source: String,
    @ColumnInfo(name = "ts_event_ms") val tsEventMs: Long,
    @ColumnInfo(name = "battery_pct") val batteryPct: Int? = null,
    @ColumnInfo(name = "charging") val charging: Boolean? = null,
    @ColumnInfo(name = "power_save") val powerSave: Boolean? = null,
    // Detected activity, stored as text, and its confidence; null when not known.
    @ColumnInfo(name = "activity") val activity: String? = null,
    @ColumnInfo(name = "activity_confidence") val activityConfidence: Int? = null,
    @ColumnInfo(name = "is_moving") val isMoving: Boolean? = null,
)
