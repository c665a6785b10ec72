package movex.geo

/**
 * Snapshot of diagnostics: why the background tracking stops (permissions,
 * battery saving, OEM, Play Services), and how many fixes are waiting for
 * delivery.
 */
data class Diagnostics(
    val permissions: Permissions.State,
    /** The app is exempt from Doze (battery optimizations removed). */
    val batteryOptimizationsIgnored: Boolean,
    /** The device manufacturer has vendor-specific settings relevant
     * to background: meaning a "protected apps/autostart" screen matters. */
    val hasOemBatterySettings: Boolean,
    /** Location provider in use, if any. */
    val locationProvider: String?,
    /** Google Play Services location provider is available. */
    val gmsAvailable: Boolean,
    /** Huawei Mobile Services location provider was found. */
    val hmsAvailable: Boolean,
    /** Tracking is restarted after boot. */
    val autostartOnBoot: Boolean,
    /** Number of buffered location fixes. */
    val bufferedFixCount: Int,
    val manufacturer: String,
    val model: String,
    val sdkVersion: String,
)
