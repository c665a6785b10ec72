/*
 * Stores the SDK's settings as named entries in SharedPreferences: identity, endpoints, tracking
 * tuning, the last emitted fix, notification text, the latest activity reading and
 * motion-state-machine settings. Every getter and setter goes through prefs(), which opens the
 * encrypted file once and caches it. If that fails, prefs() returns a separate plain file and
 * tries the encrypted file again on the next call. Setters write with apply(), so changes are
 * visible to later reads at once but reach disk asynchronously. Getters return fixed defaults or
 * null for entries that were never written.
 */
package movex.geo.internal

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import movex.geo.MotionConfig

/**
 * Encrypted settings backed by EncryptedSharedPreferences (AES256-GCM values,
 * AES256-SIV keys), with an unencrypted fallback.
 */
internal object Settings {
    private const val FILE = "movex_geo_settings"

    /**
     * These strings are the stored entry names, so renaming one leaves earlier saved values
     * unreachable under the new name.
     */
    private const val KEY_USER_ID = "user_external_id"
    private const val KEY_PRESET = "tracking_preset"
    private const val KEY_PUB_KEY = "publishable_key"
    private const val KEY_ENDPOINT_INGEST = "endpoint_ingest"
    private const val KEY_ENDPOINT_AUTH = "endpoint_auth"
    private const val KEY_ENDPOINT_EVENTS = "endpoint_events"
    private const val KEY_DEV_MODE = "dev_mode_override"
    private const val KEY_AUTOSTART_ON_BOOT = "autostart_on_boot"
    private const val KEY_TIER = "resolved_tier"
    private const val KEY_ADAPTIVE_DISTANCE_M = "adaptive_distance_m"
    private const val KEY_ADAPTIVE_INTERVAL_MS = "adaptive_interval_ms"
    private const val KEY_LAST_EMIT_TS_MS = "last_emit_ts_ms"
    private const val KEY_LAST_EMIT_LAT = "last_emit_lat"
    private const val KEY_LAST_EMIT_LNG = "last_emit_lng"
    private const val KEY_NOTIF_TITLE = "notif_title"
    private const val KEY_NOTIF_TEXT = "notif_text"
    private const val KEY_NOTIF_CHANNEL_ID = "notif_channel_id"
    private const val KEY_NOTIF_CHANNEL_NM = "notif_channel_name"
    private const val KEY_NOTIF_ICON_RES = "notif_icon_res"
    private const val KEY_ACTIVITY_TYPE = "activity_type"
    private const val KEY_ACTIVITY_CONFIDENCE = "activity_confidence"
    private const val KEY_ACTIVITY_TS_MS = "activity_ts_ms"

    // MotionStateMachine settings
    private const val KEY_MSM_ENABLED = "motion_state_machine_enabled"
    /**
     * The WebSocket toggle sits beside the motion-state-machine keys but is read and written on
     * its own.
     */
    private const val KEY_WS_ENABLED = "websocket_enabled"
    private const val KEY_MSM_STOP_TIMEOUT_MS = "msm_stop_timeout_ms"
    private const val KEY_MSM_TRIGGER_DELAY_MS = "msm_trigger_delay_ms"
    private const val KEY_MSM_STATIONARY_R = "msm_stationary_radius_m"
    private const val KEY_MSM_MIN_AR_CONF = "msm_min_activity_confidence"
    private const val KEY_MSM_ACTIVITY_POLL_MS = "msm_activity_poll_ms"
    private const val KEY_MSM_DISABLE_STOP_DET = "msm_disable_stop_detection"
    /**
     * This key marks that setMotionConfig has run, because the individual fields alone cannot tell
     * stored values apart from defaults.
     */
    private const val KEY_MSM_HAS_CONFIG = "msm_has_config"

    fun userId(context: Context): String? = prefs(context).getString(KEY_USER_ID, null)

    /**
     * Both null and "" remove the entry, so userId returns null rather than an empty string.
     */
    fun setUserId(context: Context, value: String?) {
        prefs(context).edit().apply {
            if (value.isNullOrEmpty()) remove(KEY_USER_ID) else putString(KEY_USER_ID, value)
        }.apply()
    }

    fun preset(context: Context): String? = prefs(context).getString(KEY_PRESET, null)

    /**
     * Only null removes the entry; an empty string is stored and read back as "".
     */
    fun setPreset(context: Context, value: String?) {
        prefs(context).edit().apply {
            if (value == null) remove(KEY_PRESET) else putString(KEY_PRESET, value)
        }.apply()
    }

    fun publishableKey(context: Context): String? = prefs(context).getString(KEY_PUB_KEY, null)

    fun setPublishableKey(context: Context, value: String?) {
        prefs(context).edit().apply {
            if (value.isNullOrEmpty()) remove(KEY_PUB_KEY) else putString(KEY_PUB_KEY, value)
        }.apply()
    }

    /**
     * The three endpoints are ingest, auth and events, in that order; each is null until
     * setEndpoints runs.
     */
    fun endpoints(context: Context): Triple<String?, String?, String?> {
        val p = prefs(context)
        return Triple(
            p.getString(KEY_ENDPOINT_INGEST, null),
            p.getString(KEY_ENDPOINT_AUTH, null),
            p.getString(KEY_ENDPOINT_EVENTS, null),
        )
    }

    /**
     * All three endpoints go in one edit, so a reader never sees a mix of old and new values.
     */
    fun setEndpoints(context: Context, ingest: String, auth: String, events: String) {
        prefs(context).edit().apply {
            putString(KEY_ENDPOINT_INGEST, ingest)
            putString(KEY_ENDPOINT_AUTH, auth)
            putString(KEY_ENDPOINT_EVENTS, events)
        }.apply()
    }

    /** Effective devMode = host APK is `debuggable` AND the toggle is on. */
    fun devMode(context: Context): Boolean {
        // The debuggable check comes first, so a stored true has no effect in a non-debuggable
        // build: release host plus toggle on gives false.
        if (!isHostAppDebuggable(context)) return false
        return prefs(context).getBoolean(KEY_DEV_MODE, false)
    }

    fun setDevMode(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_DEV_MODE, value).apply()
    }

    private fun isHostAppDebuggable(context: Context): Boolean {
        val flags = context.applicationInfo.flags
        // The result is nonzero only when the host app's ApplicationInfo carries the
        // FLAG_DEBUGGABLE bit.
        return (flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    fun tier(context: Context): String? = prefs(context).getString(KEY_TIER, null)

    /**
     * As with setPreset, only null clears the tier and an empty string is kept.
     */
    fun setTier(context: Context, value: String?) {
        prefs(context).edit().apply {
            if (value == null) remove(KEY_TIER) else putString(KEY_TIER, value)
        }.apply()
    }

    /**
     * If the app never saved a distance, this returns DEFAULT_ADAPTIVE_DISTANCE_M, which is 10 m.
     */
    fun adaptiveDistanceM(context: Context): Float =
        prefs(context).getFloat(KEY_ADAPTIVE_DISTANCE_M, DEFAULT_ADAPTIVE_DISTANCE_M)

    fun adaptiveIntervalMs(context: Context): Long =
        prefs(context).getLong(KEY_ADAPTIVE_INTERVAL_MS, DEFAULT_ADAPTIVE_INTERVAL_MS)

    /**
     * Distance and interval are written in one edit, so they always change together.
     */
    fun setAdaptiveConfig(context: Context, distanceM: Float, intervalMs: Long) {
        prefs(context).edit()
            .putFloat(KEY_ADAPTIVE_DISTANCE_M, distanceM)
            .putLong(KEY_ADAPTIVE_INTERVAL_MS, intervalMs)
            .apply()
    }

    data class LastEmit(val tsMs: Long, val lat: Double, val lng: Double)

    /**
     * If nothing was saved, this returns tsMs 0 with lat and lng 0.0, because long bits 0 decode
     * to 0.0.
     */
    fun lastEmit(context: Context): LastEmit {
        val p = prefs(context)
        return LastEmit(
            tsMs = p.getLong(KEY_LAST_EMIT_TS_MS, 0),
            // Doubles stored via long bits to avoid float precision loss.
            lat = java.lang.Double.longBitsToDouble(p.getLong(KEY_LAST_EMIT_LAT, 0)),
            lng = java.lang.Double.longBitsToDouble(p.getLong(KEY_LAST_EMIT_LNG, 0)),
        )
    }

    fun setLastEmit(context: Context, tsMs: Long, lat: Double, lng: Double) {
        // The raw long bits decode back through longBitsToDouble to the exact same double.
        prefs(context).edit()
            .putLong(KEY_LAST_EMIT_TS_MS, tsMs)
            .putLong(KEY_LAST_EMIT_LAT, java.lang.Double.doubleToRawLongBits(lat))
            .putLong(KEY_LAST_EMIT_LNG, java.lang.Double.doubleToRawLongBits(lng))
            .apply()
    }

    /**
     * These are public constants that serve as the getters' fallback values.
     */
    const val DEFAULT_ADAPTIVE_DISTANCE_M = 10f
    const val DEFAULT_ADAPTIVE_INTERVAL_MS = 5_000L

    fun autostartOnBoot(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTOSTART_ON_BOOT, false)

    fun setAutostartOnBoot(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTOSTART_ON_BOOT, value).apply()
    }

    /**
     * Each value is null when never set or when setNotificationConfig was given null or an empty
     * string.
     */
    fun notificationTitle(context: Context): String? = prefs(context).getString(KEY_NOTIF_TITLE, null)
    fun notificationText(context: Context): String? = prefs(context).getString(KEY_NOTIF_TEXT, null)
    fun notificationChannelId(context: Context): String? = prefs(context).getString(KEY_NOTIF_CHANNEL_ID, null)
    fun notificationChannelName(context: Context): String? = prefs(context).getString(KEY_NOTIF_CHANNEL_NM, null)
    /**
     * A result of 0 means no icon is stored, because setNotificationConfig never stores 0.
     */
    fun notificationIconRes(context: Context): Int = prefs(context).getInt(KEY_NOTIF_ICON_RES, 0)

    /**
     * Persist the latest activity observation together with the current time.
     */
    fun setLatestActivity(context: Context, type: Int, confidence: Int) {
        // The timestamp is the wall-clock time of this write, not of the observation itself.
        prefs(context).edit()
            .putInt(KEY_ACTIVITY_TYPE, type)
            .putInt(KEY_ACTIVITY_CONFIDENCE, confidence)
            .putLong(KEY_ACTIVITY_TS_MS, System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns the last activity if it was observed within [freshnessMs],
     * otherwise null.
     */
    fun latestActivity(context: Context, freshnessMs: Long = 5 * 60_000L): Pair<Int, Int>? {
        val p = prefs(context)
        val ts = p.getLong(KEY_ACTIVITY_TS_MS, 0)
        // A timestamp of 0 means no activity was ever recorded.
        if (ts == 0L) return null
        // With the default freshness of 300000 ms, a reading stored 360000 ms ago is dropped,
        // while one exactly 300000 ms old is kept. A clock moved backwards gives a negative age,
        // which passes.
        if (System.currentTimeMillis() - ts > freshnessMs) return null
        val type = p.getInt(KEY_ACTIVITY_TYPE, -1)
        val conf = p.getInt(KEY_ACTIVITY_CONFIDENCE, -1)
        // A missing type reads as -1 and gives null, but a missing confidence still comes back as
        // -1.
        if (type < 0) return null
        // The pair holds (type, confidence).
        return type to conf
    }

    fun setNotificationConfig(
        context: Context,
        title: String?,
        text: String?,
        channelId: String?,
        channelName: String?,
        iconRes: Int?,
    ) {
        // Each field is set or removed on its own, so one call can clear some values and overwrite
        // others.
        prefs(context).edit().apply {
            if (title.isNullOrEmpty()) remove(KEY_NOTIF_TITLE) else putString(KEY_NOTIF_TITLE, title)
            if (text.isNullOrEmpty()) remove(KEY_NOTIF_TEXT) else putString(KEY_NOTIF_TEXT, text)
            if (channelId.isNullOrEmpty()) remove(KEY_NOTIF_CHANNEL_ID) else putString(KEY_NOTIF_CHANNEL_ID, channelId)
            if (channelName.isNullOrEmpty()) remove(KEY_NOTIF_CHANNEL_NM) else putString(KEY_NOTIF_CHANNEL_NM, channelName)
            // A null icon and a 0 icon are treated alike, and both clear the entry.
            if (iconRes == null || iconRes == 0) remove(KEY_NOTIF_ICON_RES) else putInt(KEY_NOTIF_ICON_RES, iconRes)
        }.apply()
    }

    // MARK: - MotionStateMachine Config

    /**
     * True (default) when MotionStateMachine is active.
     */
    fun isMotionStateMachineEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MSM_ENABLED, true)

    fun setMotionStateMachineEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_MSM_ENABLED, enabled).apply()
    }

    /**
     * True when the WebSocket is enabled; false by default.
     */
    fun isWebSocketEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_WS_ENABLED, false)

    fun setWebSocketEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_WS_ENABLED, enabled).apply()
    }

    /** Stores a MotionConfig in SharedPreferences. */
    fun setMotionConfig(context: Context, config: MotionConfig) {
        // Durations are stored as whole milliseconds, so anything below 1 ms is lost. The
        // has-config flag is set in the same edit.
        prefs(context).edit().apply {
            putLong(KEY_MSM_STOP_TIMEOUT_MS, config.stopTimeout.inWholeMilliseconds)
            putLong(KEY_MSM_TRIGGER_DELAY_MS, config.motionTriggerDelay.inWholeMilliseconds)
            putFloat(KEY_MSM_STATIONARY_R, config.stationaryRadius)
            putInt(KEY_MSM_MIN_AR_CONF, config.minActivityConfidence)
            putLong(KEY_MSM_ACTIVITY_POLL_MS, config.activityPollInterval.inWholeMilliseconds)
            putBoolean(KEY_MSM_DISABLE_STOP_DET, config.disableStopDetection)
            putBoolean(KEY_MSM_HAS_CONFIG, true)
        }.apply()
    }

    /** Returns the stored MotionConfig, or null if none has been set. */
    fun motionConfig(context: Context): MotionConfig? {
        val p = prefs(context)
        // Without the marker this returns null even if some fields happen to exist.
        if (!p.getBoolean(KEY_MSM_HAS_CONFIG, false)) return null
        // The defaults cover each key that is missing on its own.
        val defaults = MotionConfig()
        // For example, a stored stop timeout of 120000 becomes 120000.toDuration(MILLISECONDS),
        // which is two minutes.
        return MotionConfig(
            stopTimeout = p.getLong(KEY_MSM_STOP_TIMEOUT_MS, defaults.stopTimeout.inWholeMilliseconds).toDuration(DurationUnit.MILLISECONDS),
            motionTriggerDelay = p.getLong(KEY_MSM_TRIGGER_DELAY_MS, defaults.motionTriggerDelay.inWholeMilliseconds).toDuration(DurationUnit.MILLISECONDS),
            stationaryRadius = p.getFloat(KEY_MSM_STATIONARY_R, defaults.stationaryRadius),
            minActivityConfidence = p.getInt(KEY_MSM_MIN_AR_CONF, defaults.minActivityConfidence),
            activityPollInterval = p.getLong(KEY_MSM_ACTIVITY_POLL_MS, defaults.activityPollInterval.inWholeMilliseconds).toDuration(DurationUnit.MILLISECONDS),
            disableStopDetection = p.getBoolean(KEY_MSM_DISABLE_STOP_DET, defaults.disableStopDetection),
        )
    }

    /** The encrypted store once it has opened, so a later keystore error doesn't switch files. */
    @Volatile
    private var encryptedPrefs: SharedPreferences? = null

    /**
     * Builds MasterKey and EncryptedSharedPreferences until they open once, then keeps that
     * instance. On any Throwable it falls back to a separate plain file, so values written to one
     * file are not seen in the other.
     */
    private fun prefs(context: Context): SharedPreferences = encryptedPrefs ?: try {
        // Building the master key uses the Android keystore and can throw; that is caught below.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // The instance is cached only when the file opens successfully. Callers racing here may
        // each build one, and the last write to the volatile field wins.
        EncryptedSharedPreferences.create(
            context,
            FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).also { encryptedPrefs = it }
    } catch (e: Throwable) {
        // The plain file is not cached, so every later call tries the encrypted file again and
        // switches to it once it opens. Catching Throwable also covers Errors, not just
        // Exceptions.
        Log.w("MovexGeo", "encrypted settings unavailable, using the plain file: ${e.message}")
        // Fallback for environments where Jetpack Security is unavailable.
        context.getSharedPreferences("${FILE}_unencrypted", Context.MODE_PRIVATE)
    }
}
