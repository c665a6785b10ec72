/*
 * Both checks follow one path: load the vendor class by name, call its static getInstance, pass
 * the Context to the vendor check, and compare the Int result with 0. Any failure is logged, at
 * debug level when the class is absent and as a warning otherwise, and reported as false.
 */
package movex.geo.internal

import android.content.Context
import android.util.Log

/**
 * Reflective probing of GMS and HMS availability, with no compile dependency
 * on either vendor. A result code of 0 means SUCCESS.
 */
internal object ServiceAvailability {

    private const val TAG = "MovexGeo"
    private const val GMS_API_AVAILABILITY = "com.google.android.gms.common.GoogleApiAvailability"
    private const val HMS_API_AVAILABILITY = "com.huawei.hms.api.HuaweiApiAvailability"
    private const val SUCCESS = 0

    fun isGmsAvailable(context: Context): Boolean = runCatching {
        val clazz = Class.forName(GMS_API_AVAILABILITY)
        // Passing null as the receiver works because getInstance is invoked as a static method.
        val instance = clazz.getMethod("getInstance").invoke(null)
        val code = clazz.getMethod("isGooglePlayServicesAvailable", Context::class.java)
            .invoke(instance, context) as Int
        code == SUCCESS
    }.onFailure { e ->
        if (e is ClassNotFoundException) Log.d(TAG, "GMS not on classpath: ${e.message}")
        else Log.w(TAG, "GMS availability probe failed: ${e.javaClass.simpleName} ${e.message}")
    }.getOrDefault(false)

    fun isHmsAvailable(context: Context): Boolean = runCatching {
        val clazz = Class.forName(HMS_API_AVAILABILITY)
        val instance = clazz.getMethod("getInstance").invoke(null)
        // The cast throws ClassCastException if the call returns a non-Int, which runCatching
        // turns into false.
        val code = clazz.getMethod("isHuaweiMobileServicesAvailable", Context::class.java)
            .invoke(instance, context) as Int
        code == SUCCESS
    }.onFailure { e ->
        if (e is ClassNotFoundException) Log.d(TAG, "HMS not on classpath: ${e.message}")
        else Log.w(TAG, "HMS availability probe failed: ${e.javaClass.simpleName} ${e.message}")
    }.getOrDefault(false)
}
