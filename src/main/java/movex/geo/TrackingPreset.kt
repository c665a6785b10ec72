package movex.geo

/**
 * Tracking-engine mode presets.
 */
enum class TrackingPreset { EFFICIENT, RESPONSIVE, CONTINUOUS, ADAPTIVE }
