package movex.geo.internal

import com.google.android.gms.location.DetectedActivity

/**
 * Map a Play services [DetectedActivity] type to the internal vocabulary.
 * Unlisted types map to [DetectedActivityKind.UNKNOWN].
 */
internal fun Int.toDetectedActivityKind(): DetectedActivityKind = when (this) {
    // Because UNKNOWN counts as neither moving nor still, an unlisted Play services type can never
    // move the state machine.
    DetectedActivity.IN_VEHICLE -> DetectedActivityKind.IN_VEHICLE
    DetectedActivity.ON_BICYCLE -> DetectedActivityKind.ON_BICYCLE
    DetectedActivity.ON_FOOT -> DetectedActivityKind.ON_FOOT
    DetectedActivity.STILL -> DetectedActivityKind.STILL
    DetectedActivity.WALKING -> DetectedActivityKind.WALKING
    DetectedActivity.RUNNING -> DetectedActivityKind.RUNNING
    else -> DetectedActivityKind.UNKNOWN
}
