/*
 * Carries one device location event as a serializable record, mapping snake_case keys such as
 * event_id to Kotlin properties.
 */
package movex.geo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing lat, lng, accuracy_m or confidence keys decode as zero, indistinguishable from a real
 * zero; timestamps stay unparsed strings.
 */
@Serializable
data class MovexGeoEvent(
    @SerialName("event_id") val eventId: String,
    @SerialName("event_type") val eventType: String,
    @SerialName("project_id") val projectId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("user_external_id") val userExternalId: String? = null,
    @SerialName("geofence_id") val geofenceId: String? = null,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    @SerialName("accuracy_m") val accuracyM: Double = 0.0,
    val confidence: Int = 0,
    @SerialName("ts_event") val tsEvent: String,
    @SerialName("ts_received") val tsReceived: String,
)
