/*
 * Keeps the fences registered with the Play services geofencing client in step with a
 * caller-supplied list of nearby fences, and delivers their transitions as broadcasts to a
 * receiver registered at runtime. When no client could be created, every method except
 * registeredCount returns at once. start registers the receiver, and stop removes all fences and
 * unregisters it. reconcile compares the wanted list with the ids in registered and adds or
 * removes only the difference.
 */
package movex.geo.internal

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

/**
 * Owns the Google Geofencing lifecycle: which fences are registered, delivered via a
 * non-exported BroadcastReceiver.
 */
internal class GeofencingManager(private val context: Context) {

    /**
     * runCatching turns any exception from the availability check or client creation into null,
     * which leaves the whole manager inert.
     */
    private val client: GeofencingClient? = runCatching {
        if (ServiceAvailability.isGmsAvailable(context))
            LocationServices.getGeofencingClient(context) else null
    }.getOrNull()

    /**
     * Holds request ids believed to be registered; ids are added only after a successful add and
     * cleared on stop or an empty reconcile.
     */
    private val registered = mutableSetOf<String>()

    /**
     * One shared PendingIntent is used for adds and bulk removal, so
     * removeGeofences(pendingIntent) drops every fence added through it.
     */
    private val pendingIntent: PendingIntent by lazy {
        // GeofenceReceiver is registered at runtime, so the intent names the package, not the class.
        val intent = Intent(ACTION).setPackage(context.packageName)
        PendingIntent.getBroadcast(
            context, REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    fun start() {
        if (client == null) return
        val filter = IntentFilter(ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(GeofenceReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(context, GeofenceReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    fun stop() {
        val c = client ?: return
        // Each teardown step is wrapped separately, so one failing still lets the other run and
        // registered is still cleared.
        runCatching { c.removeGeofences(pendingIntent) }
        runCatching { context.unregisterReceiver(GeofenceReceiver) }
        registered.clear()
    }

    /** Converge registered fences towards [latest]. */
    @SuppressLint("MissingPermission")
    fun reconcile(latest: List<NearbyFence>) {
        val c = client ?: return
        if (latest.isEmpty()) {
            if (registered.isNotEmpty()) { c.removeGeofences(pendingIntent); registered.clear() }
            return
        }
        // Example: with registered {a, b} and latest [b, c], toRemove is [a] and toAdd is [c]; b
        // is left untouched.
        val want = latest.associateBy { it.id }
        val toAdd = latest.filter { it.id !in registered }
        val toRemove = registered.filter { it !in want.keys }
        if (toRemove.isNotEmpty()) {
            c.removeGeofences(toRemove)
            registered.removeAll(toRemove.toSet())
        }
        if (toAdd.isNotEmpty()) {
            // Each fence reports enter, exit and a dwell after 60 seconds inside, and never
            // expires.
            val fences = toAdd.map { f ->
                Geofence.Builder()
                    .setRequestId(f.id)
                    .setCircularRegion(f.lat, f.lng, f.radiusM.toFloat())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(
                        Geofence.GEOFENCE_TRANSITION_ENTER or
                            Geofence.GEOFENCE_TRANSITION_EXIT or
                            Geofence.GEOFENCE_TRANSITION_DWELL)
                    .setLoiteringDelay(60_000)
                    .build()
            }
            val request = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(fences)
                .build()
            // Ids enter registered only in the success callback, so a reconcile that runs before
            // this call completes will request the same fences again.
            c.addGeofences(request, pendingIntent)
                .addOnSuccessListener { registered.addAll(toAdd.map { f -> f.id }) }
                .addOnFailureListener { /* best-effort; next reconcile retries */ }
        }
    }

    fun registeredCount(): Int = registered.size

    companion object {
        private const val ACTION = "movex.geo.GEOFENCE_TRANSITION"
        private const val REQUEST_CODE = 1846411265
    }
}
