package movex.geo

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Motion-detection tuning.
 */
data class MotionConfig(
    val stopTimeout: Duration = 5.toDuration(DurationUnit.MINUTES),
    val motionTriggerDelay: Duration = 30.toDuration(DurationUnit.SECONDS),
    val stationaryRadius: Float = 150f,
    val minActivityConfidence: Int = 75,
    val activityPollInterval: Duration = 10.toDuration(DurationUnit.SECONDS),
    val disableStopDetection: Boolean = false,
    val stopDetectionDistance: Float = 50f,
    val stopDetectionFixCount: Int = 3,
)
