package movex.geo.internal

/**
 * The four operating states of motion detection.
 */
internal sealed class MotionState {
    /** Baseline: no movement detected. Entry state of every engage cycle. */
    object Stationary : MotionState()

    /**
     * Movement suspected; waiting for the `motionTriggerDelay` to pass.
     * [since] is the wall time the start signal was seen.
     */
    data class PendingStart(val since: Long) : MotionState()

    /**
     * Location updates active. [staticFixCount] counts consecutive static fixes
     * for stop detection; the epoch is [since].
     */
    data class Moving(
        val since: Long,
        val staticFixCount: Int = 0,
    ) : MotionState()

    /** Stop suspected; waiting for the `stopTimeout` to pass. [since] is the anchor. */
    data class PendingStop(val since: Long) : MotionState()
}
