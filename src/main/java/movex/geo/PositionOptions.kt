package movex.geo

/**
 * Options for a one-shot position request.
 *
 * @property enableHighAccuracy   Whether a high-accuracy fix is requested.
 * @property timeoutMs            Max milliseconds to wait for the fix.
 */
data class PositionOptions(
    val enableHighAccuracy: Boolean = true,
    val timeoutMs: Long = 10_000,
)
