/*
 * Sealed set of effect values: start or stop location updates, and arm or disarm a stationary
 * fence or significant-motion trigger.
 */
package movex.geo.internal

internal sealed class MotionEffect {
    object StartLocationUpdates : MotionEffect()
    object StopLocationUpdates : MotionEffect()

    /**
     * Both centre coordinates are nullable, so this effect can be built without a known position.
     */
    data class ArmStationaryFence(
        val centreLat: Double?,
        val centreLng: Double?,
        val radiusM: Float,
    ) : MotionEffect()

    object DisarmStationaryFence : MotionEffect()

    object ArmSignificantMotion : MotionEffect()

    object DisarmSignificantMotion : MotionEffect()
}
