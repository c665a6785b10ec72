/*
 * Serializable body that pairs a user identifier with one location payload.
 */
package movex.geo.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class TrackPayload(
    val userId: String,
    val location: LocationPayload,
)
