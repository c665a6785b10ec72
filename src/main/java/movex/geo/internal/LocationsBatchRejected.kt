package movex.geo.internal

import kotlinx.serialization.Serializable

/** A rejected batch entry, given by its [index] together with the [reason]. */
@Serializable
data class LocationsBatchRejected(val index: Int, val reason: String)
