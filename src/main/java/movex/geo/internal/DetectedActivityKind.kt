/*
 * Enum of seven activity kinds, with UNKNOWN among them.
 */
package movex.geo.internal

/**
 * Internal activity vocabulary.
 */
internal enum class DetectedActivityKind {
    STILL,
    WALKING,
    RUNNING,
    ON_FOOT,
    ON_BICYCLE,
    IN_VEHICLE,
    UNKNOWN
}
