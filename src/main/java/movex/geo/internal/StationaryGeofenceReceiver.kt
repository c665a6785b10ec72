package movex.geo.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

/**
 * `GeofencingEvent` callback receiver dedicated to the stationary-exit
 * fence armed by [StationaryGeofence.arm], which registers it at runtime.
 * Only exit transitions of the fence with
 * [StationaryGeofence.STATIONARY_FENCE_ID] invoke [onExit].
 */
internal object StationaryGeofenceReceiver : BroadcastReceiver() {

    /**
     * Optional callback invoked when the stationary fence is exited.
     * Exceptions it throws are swallowed.
     */
    @Volatile
    var onExit: (() -> Unit)? = null

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without geofencing data yield null and are ignored.
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) return
        if (event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) return
        // One event can report several fences. A null list counts as empty, so only an exit of the
        // stationary fence reaches onExit.
        val affectsUs = event.triggeringGeofences
            .orEmpty()
            .any { it.requestId == StationaryGeofence.STATIONARY_FENCE_ID }
        if (!affectsUs) return
        // The callback is null after disarm(), so a late event runs nothing.
        runCatching { onExit?.invoke() }
    }
}
