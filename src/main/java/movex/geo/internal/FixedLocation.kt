package movex.geo.internal

/**
 * Internal struct for emitting a fix from anywhere in the SDK to the buffer.
 *
 * Also carries optional status snapshot fields (battery / charging /
 * power-save / activity / isMoving), each null when not available.
 */
internal data class FixedLocation(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double,
    val timestampIso: String,
    val speedMps: Double? = null,
    val headingDeg: Double? = null,
    val headingAccuracyDeg: Double? = null,
    val source: String = "fused",
    // Status snapshot.
    val batteryPct: Int? = null,
    val charging: Boolean? = null,
    val powerSave: Boolean? = null,
    val activity: String? = null,
    val activityConfidence: Int? = null,
    val isMoving: Boolean? = null,
)
