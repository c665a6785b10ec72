package movex.geo.internal

import kotlinx.serialization.Serializable

/** One entry in a [LocationsBatchPayload]. */
@Serializable
internal data class LocationsBatchItem(
    val userId: String,
    val location: LocationPayload,
    val replayedFrom: String? = null,
)
