package movex.geo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object Permissions {

    // Foreground location, the permission set every scope needs.
    val FOREGROUND_LOCATION = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
    )

    @JvmStatic
    @JvmOverloads
    fun required(scope: Scope, sdkInt: Int = Build.VERSION.SDK_INT): Array<String> = when (scope) {
        Scope.MANDATORY -> FOREGROUND_LOCATION
        Scope.ALL -> buildList {
            addAll(FOREGROUND_LOCATION)
            // Worked example: ALL yields two permissions at sdkInt 28, four at 29 and five at 33.
            if (sdkInt >= Build.VERSION_CODES.Q) {
                add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                add(Manifest.permission.ACTIVITY_RECOGNITION) // android 10+
            }
            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.toTypedArray()
    }

    // The permissions the host should request, filtered by what it declares in its own
    // manifest: ACTIVITY_RECOGNITION is dropped unless declared. The mandatory
    // foreground-location set is returned as-is.
    @JvmStatic
    @JvmOverloads
    fun requiredForHost(
        context: Context,
        scope: Scope,
        sdkInt: Int = Build.VERSION.SDK_INT,
    ): Array<String> {
        val theoretical = required(scope, sdkInt)
        // MANDATORY skips the manifest lookup, so foreground location is returned even when the
        // host does not declare it.
        if (scope == Scope.MANDATORY) return theoretical
        val declared = declaredPermissions(context)
        // Only ACTIVITY_RECOGNITION is checked against the manifest. Background location and
        // notifications pass through whether declared or not.
        return theoretical.filter { perm ->
            perm != Manifest.permission.ACTIVITY_RECOGNITION || perm in declared
        }.toTypedArray()
    }

    // Permissions requested in the host package's manifest.
    private fun declaredPermissions(context: Context): Set<String> = try {
        val pkg = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_PERMISSIONS,
        )
        // requestedPermissions is null when the manifest requests nothing.
        pkg.requestedPermissions?.toSet() ?: emptySet()
    } catch (t: Throwable) {
        // Any failure, including an unknown package, yields an empty set, which drops
        // ACTIVITY_RECOGNITION from the ALL result.
        emptySet() // failure => nothing declared
    }

    // BACKGROUND_LOCATION (API 29+) + POST_NOTIFICATIONS (API 33+).
    fun backgroundExtras(): Array<String> = buildList {
        // Reads the device level directly, unlike required(), so no other sdkInt can be passed in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }.toTypedArray()

    // The subset not yet granted (what to actually request).
    fun missing(context: Context, perms: Array<String>): Array<String> =
        perms.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
            .toTypedArray()

    fun hasForegroundLocation(context: Context): Boolean =
        missing(context, FOREGROUND_LOCATION).isEmpty()

    // Below API 29 there is no separate background-location permission.
    fun hasBackgroundLocation(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) hasForegroundLocation(context)
        else ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // Pre-33 there is no runtime notification permission (auto-granted).
    fun hasNotificationPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) true
        else ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    // Runtime permission for activity recognition (android 10+; below that it
    // was install-time, hence true).
    fun hasActivityRecognition(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) true
        else ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED

    sealed class BackgroundLocationOutcome {
        data object Granted : BackgroundLocationOutcome()
        data class CanRequestRuntime(val permission: String) : BackgroundLocationOutcome()
        data object NeedsSettings : BackgroundLocationOutcome()
        data object NeedsForegroundFirst : BackgroundLocationOutcome()
    }

    // Foreground location must be granted first; on API 29 background location can be
    // requested at runtime, on API 30+ the user has to be sent to Settings.
    fun planBackgroundLocationRequest(context: Context): BackgroundLocationOutcome = when {
        !hasForegroundLocation(context) -> BackgroundLocationOutcome.NeedsForegroundFirst
        // Below 29 background location comes with foreground location.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> BackgroundLocationOutcome.Granted
        hasBackgroundLocation(context) -> BackgroundLocationOutcome.Granted
        // Reached only when foreground is granted and background is not. API 30+ goes to Settings,
        // and only API 29 gets the runtime request.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> BackgroundLocationOutcome.NeedsSettings
        else -> BackgroundLocationOutcome.CanRequestRuntime(
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
    }

    /**
     * An empty result map counts as all granted.
     */
    fun allGranted(results: Map<String, Boolean>): Boolean = results.values.all { it }

    /**
     * Fills activityRecognition from the live check rather than the State default of false. sdkInt
     * keeps its device default.
     */
    fun snapshot(context: Context): State = State(
        foregroundLocation = hasForegroundLocation(context),
        backgroundLocation = hasBackgroundLocation(context),
        notification = hasNotificationPermission(context),
        activityRecognition = hasActivityRecognition(context),
    )

    /**
     * Snapshot of which permissions are currently granted.
     */
    data class State(
        val foregroundLocation: Boolean,
        val backgroundLocation: Boolean,
        val notification: Boolean,
        val sdkInt: Int = Build.VERSION.SDK_INT,
        val activityRecognition: Boolean = false,
    )

    // Which permission subset to request. MANDATORY is foreground location; ALL adds
    // background location, activity recognition and notifications.
    enum class Scope { MANDATORY, ALL }
}
