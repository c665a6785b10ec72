package movex.geo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import movex.geo.internal.FixedLocation

/** Converts each collected fix to a [LocationFix] and notifies every
 * registered listener. Per-listener failures are swallowed so a single
 * crashing listener can't tear down the collector coroutine.
 */
private class StartTrackingLocationCollector(
    private val scope: CoroutineScope,
) : FlowCollector<FixedLocation> {
    override suspend fun emit(value: FixedLocation) {
        // Converted once per fix and shared by every listener.
        val loc = value.toLocationFix()
        for (listener in MovexGeo.locationListeners) {
            // A failing listener is skipped, and the remaining listeners still get this fix.
            scope.runCatching { listener(loc) }
        }
    }
}
