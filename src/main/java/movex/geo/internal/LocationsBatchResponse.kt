package movex.geo.internal

import kotlinx.serialization.Serializable

/**
 * Response envelope for a batch of uploaded location fixes.
 *
 * `rejected` carries the fixes that were not accepted.
 */
@Serializable
internal data class LocationsBatchResponse(
    val accepted: Int = 0,
    val rejected: List<LocationsBatchRejected> = emptyList(),
)
