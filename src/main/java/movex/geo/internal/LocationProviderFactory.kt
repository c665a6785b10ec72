/*
 * Selects one location provider per process and caches it: GMS when available, otherwise HMS,
 * otherwise AOSP, each built with the application context. Double-checked locking means only the
 * first call pays for the availability checks.
 */
package movex.geo.internal

import android.content.Context
import android.util.Log
import androidx.annotation.VisibleForTesting

/**
 * Picks + caches the active [LocationProvider] implementation based on device capabilities.
 * The choice is made once per process.
 */
internal object LocationProviderFactory {
    private const val TAG = "MovexGeo"

    /**
     * Volatile so the unlocked first check sees a provider published by another thread.
     */
    @Volatile
    private var cached: LocationProvider? = null

    fun create(context: Context): LocationProvider {
        cached?.let { return it }
        synchronized(this) {
            // Rechecked under the lock, so threads that raced past the first check still create
            // only one provider.
            cached?.let { return it }
            val app = context.applicationContext
            val hasGms = ServiceAvailability.isGmsAvailable(app)
            val hasHms = ServiceAvailability.isHmsAvailable(app)
            val provider: LocationProvider = when {
                hasGms -> GmsLocationProvider(app)
                hasHms -> HmsLocationProvider(app)
                else -> AospLocationProvider(app)
            }
            Log.i(TAG, "location provider = ${provider.name} (gms=$hasGms hms=$hasHms)")
            cached = provider
            return provider
        }
    }

    @VisibleForTesting
    internal fun resetForTest() {
        // Clears the cache so the next create call chooses a provider again.
        cached = null
    }
}
