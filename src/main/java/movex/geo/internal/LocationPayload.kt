package movex.geo.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serializable wire format for a location sample. */
@Serializable
internal data class LocationPayload(
    val lat: Double,
    val lng: Double,
    val accuracy: Double,
    val ts: String,
    val speed: Double? = null,
    val heading: Double? = null,
    val headingAccuracy: Double? = null,
    val source: String? = null,
    @SerialName("battery_pct") val batteryPct: Int? = null,
    val charging: Boolean? = null,
    @SerialName("power_save") val powerSave: Boolean? = null,
    val activity: String? = null,
    @SerialName("activity_confidence") val activityConfidence: Int? = null,
    @SerialName("is_moving") val isMoving: Boolean? = null,
)
