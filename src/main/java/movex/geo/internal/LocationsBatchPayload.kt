package movex.geo.internal

import kotlinx.serialization.Serializable

/** A batch of location entries. */
@Serializable
internal data class LocationsBatchPayload(val locations: List<LocationsBatchItem>)
