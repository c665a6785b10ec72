package movex.geo

/** One position fix. */
data class LocationFix(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double,
    val tsEvent: String,
    val speedMps: Double? = null,
    val headingDeg: Double? = null,
    val headingAccuracyDeg: Double? = null,
    val source: String = "fused",
)
