package movex.geo.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.GeofencingEvent

/**
 * Global singleton target for geofence transitions; forwards each
 * transition to the [onTransition] hook.
 */
internal object GeofenceReceiver : BroadcastReceiver() {

    /** Callback receiving the transition type and the triggering fence ids. */
    @Volatile var onTransition: ((transition: Int, ids: List<String>) -> Unit)? = null

    override fun onReceive(context: Context, intent: Intent) {
        // Intents carrying no geofencing event are ignored.
        val event = GeofencingEvent.fromIntent(intent) ?: return
        // Error events are dropped without calling the hook.
        if (event.hasError()) {
            return
        }
        val transition = event.geofenceTransition
        val ids = event.triggeringGeofences?.mapNotNull { it.requestId } ?: emptyList()
        // Transitions naming no fence ids are dropped, so the hook never receives an empty list.
        if (ids.isEmpty()) return
        onTransition?.invoke(transition, ids)
    }
}
