/*
 * Builds the broadcast PendingIntent that delivers location updates to LocationUpdateReceiver. get
 * creates or updates it, and existing only looks it up. Both build the same component, action and
 * request code, so they refer to the same PendingIntent.
 */
package movex.geo.internal

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

internal object SharedBackgroundPendingIntent {

    /**
     * This fixed code is shared by both methods; changing it orphans a PendingIntent that was
     * registered earlier.
     */
    private const val REQUEST_CODE = 281075713

    fun get(context: Context): PendingIntent {
        val intent = Intent(context, LocationUpdateReceiver::class.java).setAction(LocationUpdateReceiver.ACTION)
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent and replaces its extras.
        // FLAG_MUTABLE lets the sender fill in extras when it fires.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
    }

    /**
     * Returns the existing PendingIntent without creating a new one;
     * FLAG_NO_CREATE makes this return null if none exists.
     */
    fun existing(context: Context): PendingIntent? {
        val intent = Intent(context, LocationUpdateReceiver::class.java).setAction(LocationUpdateReceiver.ACTION)
        val flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
    }
}
