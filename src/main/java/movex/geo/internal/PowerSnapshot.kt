package movex.geo.internal

/** Battery, power-save and activity state; every field is optional. */
internal data class PowerSnapshot(
    val batteryPct: Int? = null,
    val charging: Boolean? = null,
    val powerSave: Boolean? = null,
    val activity: String? = null,
    val activityConfidence: Int? = null,
    val isMoving: Boolean? = null,
)
