/*
 * Forwards each collected pair, a detected activity kind and an integer, to onSignal.
 */
package movex.geo

import kotlinx.coroutines.flow.FlowCollector
import movex.geo.internal.DetectedActivityKind

internal class ActivitySignalCollector(
    private val onSignal: (DetectedActivityKind, Int) -> Unit,
) : FlowCollector<Pair<DetectedActivityKind, Int>> {
    override suspend fun emit(value: Pair<DetectedActivityKind, Int>) {
        // Exceptions from onSignal are caught here, so they never end the collection.
        runCatching { onSignal(value.first, value.second) }
    }
}
