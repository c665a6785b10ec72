package movex.geo.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import movex.geo.MovexGeoEvent

/**
 * Internal page shape the events endpoint returns. Wire format is snake_case
 * (`next_cursor`).
 *
 * `internal` so consumers can't depend on this — it's a wire-protocol detail.
 */
@Serializable
internal data class EventsPage(
    val events: List<MovexGeoEvent> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
