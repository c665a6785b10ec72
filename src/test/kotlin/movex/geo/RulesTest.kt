/*
 * Checks the SDK's internal rules directly: a MotionStateMachine under a test clock, an
 * OfflineBuffer with a small cap, an EventPoller fed by tracking against the local backend server,
 * and Tier parsing. The machine's clock lambda reads the mutable now field, while Tick inputs
 * carry their own time. Each handle call returns the new state paired with the effects to carry
 * out, and the tests check both.
 */
package movex.geo

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import movex.geo.internal.ApiClient
import movex.geo.internal.DetectedActivityKind
import movex.geo.internal.EventPoller
import movex.geo.internal.FixedLocation
import movex.geo.internal.MotionEffect
import movex.geo.internal.MotionInput
import movex.geo.internal.MotionState
import movex.geo.internal.MotionStateMachine
import movex.geo.internal.OfflineBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: the motion machine, the buffer, the event poller and tier parsing. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : SdkTest() {

    /**
     * Read by the machine's clock lambda; each test moves it forward by assignment before any
     * input that stamps a time.
     */
    private var now = 1_000L
    private val machine = MotionStateMachine(
        MotionConfig(motionTriggerDelay = 30_000.milliseconds, stopTimeout = 60_000.milliseconds, stopDetectionDistance = 10f, stopDetectionFixCount = 3),
    ) { now }

    private fun walk(conf: Int) = MotionInput.ActivitySignal(DetectedActivityKind.WALKING, conf)
    private val still = MotionInput.ActivitySignal(DetectedActivityKind.STILL, 90)

    @Test
    fun `motion machine starts after the trigger delay and stops after static fixes and the stop timeout`() {
        assertEquals(MotionState.Stationary, machine.handle(walk(60)).first)
        assertEquals(MotionState.PendingStart(1_000), machine.handle(walk(80)).first)
        // 30 999 − 1 000 = 29 999 ms is one short of the 30 000 ms delay; the tick at 31 000
        // reaches it exactly.
        assertEquals(MotionState.PendingStart(1_000), machine.handle(MotionInput.Tick(30_999)).first)
        now = 31_000
        val (moving, startEffects) = machine.handle(MotionInput.Tick(31_000))
        assertEquals(MotionState.Moving(31_000, 0), moving)
        assertEquals(listOf(MotionEffect.StartLocationUpdates, MotionEffect.DisarmStationaryFence, MotionEffect.DisarmSignificantMotion), startEffects)

        // Fixes below 10 are counted: 4.0 and 2.0 make two, while 10.0 is not below the limit and
        // resets the count to zero.
        machine.handle(MotionInput.FixWithinDistanceFilter(4.0))
        assertEquals(MotionState.Moving(31_000, 2), machine.handle(MotionInput.FixWithinDistanceFilter(2.0)).first)
        assertEquals(MotionState.Moving(31_000, 0), machine.handle(MotionInput.FixWithinDistanceFilter(10.0)).first)
        repeat(2) { machine.handle(MotionInput.FixWithinDistanceFilter(1.0)) }
        now = 40_000
        // The third small fix in a row reaches the count of 3 and stamps PendingStop with now.
        assertEquals(MotionState.PendingStop(40_000), machine.handle(MotionInput.FixWithinDistanceFilter(1.0)).first)
        // 59 999 ms after the stop began is short of the 60 000 ms timeout; the tick at 100 000
        // reaches it.
        assertEquals(MotionState.PendingStop(40_000), machine.handle(MotionInput.Tick(99_999)).first)
        val (stopped, stopEffects) = machine.handle(MotionInput.Tick(100_000))
        assertEquals(MotionState.Stationary, stopped)
        assertEquals(MotionEffect.StopLocationUpdates, stopEffects.first())
        assertEquals(machine.initialEffects, stopEffects.drop(1))
    }

    @Test
    fun `motion machine falls back on still or moving signals and honours disableStopDetection`() {
        machine.handle(MotionInput.SignificantMotion)
        assertEquals(MotionState.Stationary, machine.handle(still).first)
        machine.handle(MotionInput.GeofenceExit)
        now = 50_000
        // The exit came at now = 1 000, so this tick lies 49 000 ms later, past the delay; the
        // PendingStop asserted next shows the machine had reached Moving.
        machine.handle(MotionInput.Tick(50_000))
        assertTrue(machine.handle(still).first is MotionState.PendingStop)
        assertTrue(machine.handle(MotionInput.FixWithinDistanceFilter(25.0)).first is MotionState.Moving)

        // With zero delay, the tick right after a walking signal starts motion, and with stop
        // detection off nothing afterwards leaves Moving.
        val sticky = MotionStateMachine(MotionConfig(motionTriggerDelay = 0.milliseconds, disableStopDetection = true)) { now }
        sticky.handle(walk(99))
        sticky.handle(MotionInput.Tick(now))
        assertTrue(sticky.handle(still).first is MotionState.Moving)
        assertTrue(sticky.handle(MotionInput.FixWithinDistanceFilter(0.0)).first is MotionState.Moving)
    }

    private fun fix(lat: Double, ts: String = "2026-01-01T00:00:00Z") = FixedLocation(lat, 13.405, 5.0, ts)

    @Test
    fun `offline buffer drops the oldest at its cap and stops at a partial ack`() = runBlocking {
        // Cap of 3: of latitudes 1 to 5, only 3, 4 and 5 remain.
        val buffer = OfflineBuffer(app, maxEntries = 3)
        (1..5).forEach { buffer.enqueue(fix(it.toDouble()), "u") }
        assertEquals(3, buffer.count())
        val batches = mutableListOf<List<Double>>()
        // Only the first row of the batch [3.0, 4.0] is acknowledged, so drain returns 1 and sends
        // no further batch, keeping 4.0 and 5.0.
        val acked = buffer.drain(batchSize = 2) { batch -> batches += batch.map { it.lat }; listOf(batch.first().rowId) }
        assertEquals(1, acked)
        assertEquals(listOf(listOf(3.0, 4.0)), batches)
        assertEquals(2, buffer.count())
        // A sender that throws acknowledges nothing, and the rows stay stored.
        assertEquals(0, buffer.drain { error("offline") })
        assertEquals(2, buffer.drain { batch -> batch.map { it.rowId } })
        assertEquals(0, buffer.count())
    }

    @Test
    fun `event poller delivers each event once, oldest first, and moves its cursor on`() = runBlocking {
        val api = ApiClient(Endpoints.unified(server.url), "pk_paid", "dev-1")
        api.track(fix(52.53, "2026-01-01T00:00:00Z"), null)
        api.track(fix(52.52, "2026-01-01T00:01:00Z"), null) // enters "office"
        api.track(fix(52.53, "2026-01-01T00:02:00Z"), null) // leaves it
        val got = mutableListOf<String>()
        val job = launch { EventPoller(api, intervalMs = 20).run { synchronized(got) { got += it.eventType } } }
        withTimeout(5_000) { while (synchronized(got) { got.size } < 2) kotlinx.coroutines.delay(20) }
        api.track(fix(52.52, "2026-01-01T00:03:00Z"), null) // enters again
        withTimeout(5_000) { while (synchronized(got) { got.size } < 3) kotlinx.coroutines.delay(20) }
        // Extra wait so a repeated delivery would show up before the exact-list check.
        kotlinx.coroutines.delay(200)
        job.cancel()
        assertEquals(listOf("user.entered_geofence", "user.exited_geofence", "user.entered_geofence"), got)
    }

    @Test
    fun `tier strings resolve case-insensitively with PAID as the fallback`() {
        assertEquals(Tier.SHARED, Tier.fromString("Shared"))
        assertEquals(Tier.LOCAL, Tier.fromString("LOCAL"))
        assertEquals(Tier.PAID, Tier.fromString("enterprise"))
        assertTrue(!Tier.LOCAL.isServerSide && Tier.SHARED.isServerSide)
    }
}
