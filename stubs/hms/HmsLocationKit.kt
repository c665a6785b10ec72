// Stand-in for Huawei Mobile Services' location kit, which no registry here serves. Only the members
// that the SDK reaches by reflection, written from those calls; the work is handed on to Android's
// LocationManager. Test class path only.
package com.huawei.hms.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.huawei.hmf.tasks.Task

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class LocationRequest {
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
    var interval = 60_000L
    var smallestDisplacement = 0f

    fun setPriority(value: Int) = apply { priority = value }
    fun setInterval(value: Long) = apply { interval = value }
    /**
     * This setter and the next one, plus setNeedAddress, discard their argument in this stub,
     * unlike the HMS LocationRequest, which keeps each value and returns it through its getters.
     */
    fun setFastestInterval(value: Long) = this
    fun setMaxWaitTime(value: Long) = this
    fun setSmallestDisplacement(value: Float) = apply { smallestDisplacement = value }
    fun setNeedAddress(value: Boolean) = this

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)!!

    fun getLastLocation(): Task<Location?> = Task.of {
        manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    fun requestLocationUpdates(request: LocationRequest, callbackIntent: PendingIntent): Task<Void?> = Task.of {
        // This stub maps priority to a single Android provider, GPS for high accuracy and network
        // otherwise, unlike the HMS fused client, which blends location sources.
        val provider = if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER
        else LocationManager.NETWORK_PROVIDER
        manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, callbackIntent)
        null
    }

    fun removeLocationUpdates(callbackIntent: PendingIntent): Task<Void?> = Task.of {
        manager.removeUpdates(callbackIntent)
        null
    }
}

/** The fix that the LocationManager put in a PendingIntent's broadcast. */
class LocationResult private constructor(private val location: Location?) {
    fun getLastLocation(): Location? = location

    companion object {
        @JvmStatic
        fun hasResult(intent: Intent): Boolean = intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)

        @Suppress("DEPRECATION")
        @JvmStatic
        fun extractResult(intent: Intent): LocationResult? =
            if (hasResult(intent)) LocationResult(intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED)) else null
    }
}
