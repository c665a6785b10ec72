package movex.geo.internal

/**
 * Inputs fed to [MotionStateMachine.handle]: geofence exits, significant-motion
 * triggers, activity recognition updates, location fix distances and periodic ticks.
 */
internal sealed class MotionInput {
    /** A significant-motion trigger. */
    object SignificantMotion : MotionInput()

    /** An exit event from the stationary geofence. */
    object GeofenceExit : MotionInput()

    /** A Google Play services Activity Recognition activity update. */
    data class ActivitySignal(val type: DetectedActivityKind, val confidence: Int) : MotionInput() {
        /**
         * The when has no else branch, so a new DetectedActivityKind value will not compile until
         * it is classified here. Confidence is not checked here; callers compare it with
         * minActivityConfidence.
         */
        fun isMovingSignal(): Boolean = when (type) {
            DetectedActivityKind.WALKING,
            DetectedActivityKind.RUNNING,
            DetectedActivityKind.ON_FOOT,
            DetectedActivityKind.ON_BICYCLE,
            DetectedActivityKind.IN_VEHICLE,
            -> true

            DetectedActivityKind.STILL,
            DetectedActivityKind.UNKNOWN,
            -> false
        }

        /**
         * UNKNOWN is neither moving nor still, so it never causes a transition in either
         * direction.
         */
        fun isStillSignal(): Boolean = type == DetectedActivityKind.STILL
    }

    /**
     * A location fix with its distance [deltaM] in metres.
     * Feeds the distance leg of stop detection.
     */
    data class FixWithinDistanceFilter(val deltaM: Double) : MotionInput()

    /** A periodic wall-clock tick at [nowMs]. */
    data class Tick(val nowMs: Long) : MotionInput()
}
