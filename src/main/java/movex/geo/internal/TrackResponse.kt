/*
 * Maps snake_case JSON keys onto camelCase properties for serialization.
 */
package movex.geo.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing nearby_fences key decodes as null through the default value.
 */
@Serializable
internal data class TrackResponse(
    @SerialName("ping_id")        val pingId: String,
    @SerialName("ts_received")    val tsReceived: String,
    @SerialName("nearby_fences")  val nearbyFences: List<NearbyFence>? = null,
)
