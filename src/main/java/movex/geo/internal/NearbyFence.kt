package movex.geo.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One nearby geofence: centre point and radius in metres. */
@Serializable
internal data class NearbyFence(
  val id: String,
  val lat: Double,
  val lng: Double,
  @SerialName("radius_m") val radiusM: Int,
)
