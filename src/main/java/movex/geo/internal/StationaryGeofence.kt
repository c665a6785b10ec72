package movex.geo.internal

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

/**
 * Thin wrapper over `GeofencingClient` that arms a single **exit-only**
 * circular fence, reserved for the stationary-exit case, with its own
 * request id and PendingIntent request code.
 *
 * Lifecycle:
 * 1. [arm] — registers an exit-only fence centered at `(lat, lng)`
 *    with radius `radiusM`, using the fixed [STATIONARY_FENCE_ID].
 * 2. [arm] also ensures the `StationaryGeofenceReceiver` is registered as a
 *    runtime receiver.
 * 3. [disarm] — removes the fence AND unregisters the receiver.
 */
internal class StationaryGeofence(private val context: Context) {

    companion object {
        const val STATIONARY_FENCE_ID = "_msm_stationary_fence_"

        private const val TAG = "MovexGeoStatFence"

        private const val ACTION = "movex.geo.STATIONARY_GEOFENCE_TRANSITION"

        // Fixed request code for this fence's PendingIntent.
        private const val REQUEST_CODE = 0x6E0E0002
    }

    /**
     * Without GMS the client is null, so arm() returns false and disarm() does nothing.
     */
    private val client: GeofencingClient? = runCatching {
        if (ServiceAvailability.isGmsAvailable(context)) {
            LocationServices.getGeofencingClient(context)
        } else {
            null
        }
    }.getOrNull()

    @Volatile
    private var receiverRegistered = false

    /**
     * The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across arms.
     * FLAG_MUTABLE lets Play services add the geofencing event extras that
     * GeofencingEvent.fromIntent reads.
     */
    private val pendingIntent: PendingIntent by lazy {
        // StationaryGeofenceReceiver is registered at runtime, so the intent names the package.
        val intent = Intent(ACTION).setPackage(context.packageName)
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
    }

    /**
     * Arm a stationary exit fence at [lat]/[lng]. [onExit] fires when the
     * device exits the radius. Returns `false` when GMS is unavailable or
     * `addGeofences` throws.
     */
    @SuppressLint("MissingPermission")
    fun arm(
        lat: Double,
        lng: Double,
        radiusM: Float,
        onExit: () -> Unit,
    ): Boolean {
        val c = client
        if (c == null) {
            Log.i(TAG, "arm: GMS unavailable — no-op")
            return false
        }
        ensureReceiverRegistered()
        // The callback is set before the fence is added, so an early exit broadcast finds it. The
        // receiver is a single object, so each arm replaces the previous callback.
        StationaryGeofenceReceiver.onExit = onExit
        // Reusing the same request id replaces any existing stationary fence instead of adding a
        // second one.
        val geofence = Geofence.Builder()
            .setRequestId(STATIONARY_FENCE_ID)
            .setCircularRegion(lat, lng, radiusM)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()
        val request = GeofencingRequest.Builder()
            // No initial trigger — only the actual exit transition fires.
            .setInitialTrigger(0)
            .addGeofence(geofence)
            .build()
        // This returns true once the request is submitted. An asynchronous failure is only logged,
        // so true does not confirm that the fence was registered.
        return runCatching {
            c.addGeofences(request, pendingIntent)
                .addOnSuccessListener {
                    Log.i(TAG, "arm: stationary fence registered lat=$lat lng=$lng radius=${radiusM}m")
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "arm: stationary fence registration failed: ${e::class.simpleName} ${e.message}")
                }
            true
        }.getOrElse { t ->
            Log.w(TAG, "arm: addGeofences threw", t)
            false
        }
    }

    /** Remove the stationary fence + unregister the receiver. Idempotent. */
    fun disarm() {
        val c = client ?: return
        // The callback is cleared first, so a broadcast that arrives while removal is pending does
        // nothing.
        StationaryGeofenceReceiver.onExit = null
        runCatching { c.removeGeofences(listOf(STATIONARY_FENCE_ID)) }
            .onSuccess { Log.i(TAG, "disarm: stationary fence removed") }
        if (receiverRegistered) {
            runCatching { context.unregisterReceiver(StationaryGeofenceReceiver) }
            // The flag is reset even if unregistering throws, so the next arm registers the
            // receiver again.
            receiverRegistered = false
        }
    }

    private fun ensureReceiverRegistered() {
        // This guard keeps repeated arm() calls from registering the same receiver object twice.
        if (receiverRegistered) return
        val filter = IntentFilter(ACTION)
        // Registered as not exported so only broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                StationaryGeofenceReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            ContextCompat.registerReceiver(
                context,
                StationaryGeofenceReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        }
        // The flag is set only after registration returns, so a throw leaves it false and the next
        // arm tries again.
        receiverRegistered = true
    }
}
