/*
 * Decides whether the device is moving by running a four-state machine over motion inputs and
 * returning side effects for the caller to carry out. handle passes the held state and the input
 * to transition, which picks one per-state function; each returns the next state plus an effect
 * list, and handle stores that state. Effects come only from entering Moving, which starts
 * location updates and disarms the stationary triggers, and from PendingStop timing out, which
 * stops updates and rearms them. Timers compare Tick.nowMs with a since stamp read from the
 * injected clock, so both must use the same time base.
 */
package movex.geo.internal

import movex.geo.MotionConfig

/**
 * Pure, single-threaded motion detection. [handle] is the only transition
 * authority: callers feed it inputs and apply the effect list it returns.
 *
 * Four states with explicit transitions. Ticks carry `nowMs` so timer-driven
 * transitions stay clock-driven and deterministic.
 */
internal class MotionStateMachine(
    private val config: MotionConfig,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Starts as Stationary, matching initialEffects; only handle reassigns it.
    private var current: MotionState = MotionState.Stationary

    val state: MotionState get() = current

    /**
     * Effects to apply when the engage cycle starts: arm the stationary fence
     * and significant-motion.
     */
    val initialEffects: List<MotionEffect> = listOf(
        MotionEffect.ArmStationaryFence(null, null, config.stationaryRadius),
        MotionEffect.ArmSignificantMotion,
    )

    /**
     * Feed [input]; returns the new state and any effects to apply. The new
     * state replaces [current].
     */
    fun handle(input: MotionInput): Pair<MotionState, List<MotionEffect>> {
        // The state is replaced before returning, so the caller sees the effects after the machine
        // has already moved on.
        val (next, effects) = transition(current, input)
        current = next
        return next to effects
    }

    private fun transition(
        state: MotionState,
        input: MotionInput,
    ): Pair<MotionState, List<MotionEffect>> = when (state) {
        is MotionState.Stationary -> fromStationary(input)
        is MotionState.PendingStart -> fromPendingStart(state, input)
        is MotionState.Moving -> fromMoving(state, input)
        is MotionState.PendingStop -> fromPendingStop(state, input)
    }

    // ---------- STATIONARY ----------
    private fun fromStationary(input: MotionInput): Pair<MotionState, List<MotionEffect>> {
        return when (input) {
            is MotionInput.ActivitySignal -> {
                // A moving type below minActivityConfidence is ignored; for example, with a
                // threshold of 75, WALKING at 60 keeps Stationary, and STILL or UNKNOWN never
                // start motion.
                if (input.isMovingSignal() && input.confidence >= config.minActivityConfidence) {
                    enterPendingStart()
                } else {
                    noChange(MotionState.Stationary)
                }
            }
            // Significant motion and fence exits start motion without any confidence check.
            MotionInput.SignificantMotion -> enterPendingStart()
            MotionInput.GeofenceExit -> enterPendingStart()
            is MotionInput.FixWithinDistanceFilter -> noChange(MotionState.Stationary)
            is MotionInput.Tick -> noChange(MotionState.Stationary)
        }
    }

    // No effects yet: location updates wait until the trigger delay has passed.
    private fun enterPendingStart(): Pair<MotionState, List<MotionEffect>> =
        MotionState.PendingStart(clock()) to emptyList()

    // ---------- PENDING START ----------
    private fun fromPendingStart(
        state: MotionState.PendingStart,
        input: MotionInput,
    ): Pair<MotionState, List<MotionEffect>> {
        return when (input) {
            is MotionInput.ActivitySignal -> {
                // A confident STILL drops back to Stationary without effects.
                if (input.isStillSignal() && input.confidence >= config.minActivityConfidence) {
                    MotionState.Stationary to emptyList()
                } else {
                    noChange(state)
                }
            }
            is MotionInput.Tick -> {
                // Only ticks advance; with since 10_000 and a 30 s delay, a tick at 40_000 gives
                // 30_000 >= 30_000 and enters Moving, while 39_999 waits.
                if (input.nowMs - state.since >= config.motionTriggerDelay.inWholeMilliseconds) {
                    enterMoving()
                } else {
                    noChange(state)
                }
            }
            // Repeated triggers keep the original since, so they do not extend the delay.
            MotionInput.GeofenceExit,
            MotionInput.SignificantMotion,
            is MotionInput.FixWithinDistanceFilter,
            -> noChange(state)
        }
    }

    private fun enterMoving(): Pair<MotionState, List<MotionEffect>> {
        // since comes from clock(), not from the tick that caused the move.
        return MotionState.Moving(since = clock(), staticFixCount = 0) to listOf(
            // Start location updates and disarm the stationary triggers.
            MotionEffect.StartLocationUpdates,
            MotionEffect.DisarmStationaryFence,
            MotionEffect.DisarmSignificantMotion,
        )
    }

    // ---------- MOVING ----------
    private fun fromMoving(
        state: MotionState.Moving,
        input: MotionInput,
    ): Pair<MotionState, List<MotionEffect>> {
        // disableStopDetection: never stop on its own — stay in Moving.
        if (config.disableStopDetection) return noChange(state)
        // Either a confident STILL or enough static fixes leads to PendingStop.
        return when (input) {
            is MotionInput.ActivitySignal -> {
                if (input.isStillSignal() && input.confidence >= config.minActivityConfidence) {
                    enterPendingStop()
                } else {
                    noChange(state)
                }
            }
            is MotionInput.FixWithinDistanceFilter -> {
                // Only strictly smaller deltas count as static: with distance 10 and count 3,
                // deltas 4, 6, 2 give counts 1, 2, 3 and enter PendingStop, while a delta of
                // exactly 10 resets.
                if (input.deltaM < config.stopDetectionDistance) {
                    val nextCount = state.staticFixCount + 1
                    if (nextCount >= config.stopDetectionFixCount) {
                        // Enough static fixes — enter PendingStop immediately.
                        enterPendingStop()
                    } else {
                        MotionState.Moving(since = state.since, staticFixCount = nextCount) to emptyList()
                    }
                } else {
                    // Movement continued: reset the static count.
                    if (state.staticFixCount == 0) {
                        // Returns the same instance when the count is already zero.
                        noChange(state)
                    } else {
                        MotionState.Moving(since = state.since, staticFixCount = 0) to emptyList()
                    }
                }
            }
            // Ticks are ignored here, so stopping needs a fix or activity input.
            MotionInput.GeofenceExit,
            MotionInput.SignificantMotion,
            is MotionInput.Tick,
            -> noChange(state)
        }
    }

    // ---------- PENDING STOP ----------
    private fun enterPendingStop(): Pair<MotionState, List<MotionEffect>> =
        MotionState.PendingStop(clock()) to emptyList()

    // Location updates keep running in PendingStop; every way back to Moving uses a fresh since
    // and a zero count, with no effects.
    private fun fromPendingStop(
        state: MotionState.PendingStop,
        input: MotionInput,
    ): Pair<MotionState, List<MotionEffect>> {
        // disableStopDetection: fall back to Moving on any input.
        if (config.disableStopDetection) return MotionState.Moving(clock(), 0) to emptyList()
        return when (input) {
            is MotionInput.ActivitySignal -> {
                if (input.isMovingSignal() && input.confidence >= config.minActivityConfidence) {
                    // Movement restarted — back to Moving.
                    MotionState.Moving(since = clock(), staticFixCount = 0) to emptyList()
                } else {
                    noChange(state)
                }
            }
            is MotionInput.Tick -> {
                // With since 50_000 and a 60 s stopTimeout, a tick at 110_000 enters Stationary.
                if (input.nowMs - state.since >= config.stopTimeout.inWholeMilliseconds) {
                    enterStationary()
                } else {
                    noChange(state)
                }
            }
            is MotionInput.FixWithinDistanceFilter -> {
                // Uses >=, the same boundary at which Moving resets its static count.
                if (input.deltaM >= config.stopDetectionDistance) {
                    MotionState.Moving(since = clock(), staticFixCount = 0) to emptyList()
                } else {
                    noChange(state)
                }
            }
            // Any fence exit or significant motion resumes Moving, whatever its confidence or
            // distance.
            MotionInput.GeofenceExit,
            MotionInput.SignificantMotion,
            -> MotionState.Moving(since = clock(), staticFixCount = 0) to emptyList()
        }
    }

    // Rearms the same triggers as initialEffects, so each return to Stationary repeats the engage
    // setup.
    private fun enterStationary(): Pair<MotionState, List<MotionEffect>> =
        MotionState.Stationary to listOf(
            MotionEffect.StopLocationUpdates,
            MotionEffect.ArmStationaryFence(null, null, config.stationaryRadius),
            MotionEffect.ArmSignificantMotion,
        )

    // Keeps the given state and returns no effects.
    private fun noChange(state: MotionState): Pair<MotionState, List<MotionEffect>> = state to emptyList()
}
