package movex.geo

import kotlinx.coroutines.flow.FlowCollector

/** Runs [MovexGeo.drainBufferQuietly] on every tick; the drain's result is ignored. */
private object StartTrackingDrainCollector : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Each tick waits for the drain to finish before the next emission is accepted.
        MovexGeo.drainBufferQuietly()
    }
}
