package movex.geo.internal

import kotlinx.serialization.Serializable

/** Server error body: `error` message and an optional `code`. */
@Serializable
internal data class ServerError(val error: String, val code: String? = null)
