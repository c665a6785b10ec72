/*
 * Runs location tracking as a sticky foreground service. onStartCommand picks a preset from its
 * intent or from Settings, posts the ongoing notification and starts background updates through a
 * LocationProvider, keeping the returned PendingIntent so onDestroy can stop them. When Settings
 * enables it, a MotionStateMachine receives activity signals, periodic ticks, distances between
 * fixes and geofence or significant-motion callbacks. Each input goes through feed, and apply
 * carries out the returned effects, all under machineLock. Fixes reach the machine through the
 * static fsmFixSink, which is set when the machine starts and cleared in onDestroy.
 */
package movex.geo.internal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import movex.geo.MotionConfig
import movex.geo.MovexGeo
import movex.geo.TrackingPreset

/**
 * Sticky foreground service for the RESPONSIVE, ADAPTIVE and server-side CONTINUOUS presets. It
 * posts the tracking notification, owns the background location updates and, when enabled, runs
 * the [MotionStateMachine] and carries out its effects.
 */
internal class LocationService : Service() {

    /**
     * SupervisorJob keeps a failure in one coroutine (the activity relay or the tick loop) from
     * cancelling the other. onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var provider: LocationProvider? = null
    /**
     * The preset whose background updates are current. onStartCommand compares against it, so a
     * repeated start with the same preset does not register updates again.
     */
    private var preset: TrackingPreset? = null
    /**
     * PendingIntent returned by startBackgroundUpdates. It is needed later to unregister exactly
     * those updates.
     */
    private var updates: PendingIntent? = null

    // Every call into the machine, and the effects it returns, run under this lock.
    private val machineLock = Any()
    private var machine: MotionStateMachine? = null
    private var stationaryFence: StationaryGeofence? = null
    private var significantMotion: SignificantMotionWatcher? = null
    /**
     * Coordinates of the previous fix, read and written under machineLock. onFix uses them for
     * distance deltas, and apply uses them as the fence centre when an ArmStationaryFence effect
     * gives none.
     */
    private var lastFix: Pair<Double, Double>? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers no intent; the persisted preset is used then.
        val requested = (intent?.getStringExtra(EXTRA_PRESET) ?: Settings.preset(this))
            ?.let { runCatching { TrackingPreset.valueOf(it) }.getOrNull() }
            ?: TrackingPreset.RESPONSIVE
        // startForeground runs on every start, before any provider work, and declares the location
        // service type. A service launched through startForegroundService must call it promptly.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
        // Example: a first start with ADAPTIVE finds preset null and registers. A second ADAPTIVE
        // start skips this block, while a later RESPONSIVE start registers again.
        if (requested != preset) {
            // The provider is created once per service instance and reused for later preset
            // changes and for the machine's start and stop effects.
            val p = provider ?: LocationProviderFactory.create(this).also { provider = it }
            preset = requested
            updates = p.startBackgroundUpdates(requested)
            Log.i(TAG, "background updates started for $requested via ${p.name}")
        }
        // The machine starts at most once per service instance. The setting is read only here, so
        // turning it on takes effect at a later start while machine is still null.
        if (machine == null && Settings.isMotionStateMachineEnabled(this)) startMotionStateMachine()
        return START_STICKY
    }

    /**
     * When the user removes the app's task, an explicit broadcast carrying
     * LocationServiceRestartReceiver.ACTION is sent to that receiver.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        sendBroadcast(
            Intent(this, LocationServiceRestartReceiver::class.java)
                .setAction(LocationServiceRestartReceiver.ACTION),
        )
    }

    /**
     * Teardown order matters. Coroutines are cancelled first so no new tick or activity input
     * arrives, and the fix sink is cleared so provider callbacks stop reaching onFix. Only then is
     * the machine dropped and are both watchers disarmed under the lock, so a feed already waiting
     * on the lock finds machine null and returns.
     */
    override fun onDestroy() {
        scope.cancel()
        fsmFixSink = null
        synchronized(machineLock) {
            machine = null
            stationaryFence?.disarm()
            significantMotion?.disarm()
        }
        val p = provider
        val pi = updates
        // Updates are stopped only when both a provider and a registered PendingIntent exist. A
        // service destroyed before any registration skips this step.
        if (p != null && pi != null) p.stopBackgroundUpdates(pi)
        updates = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Each notification field comes from Settings, with a built-in default. On API 26 and later
     * the channel is created at low importance, and creating a channel that already exists does
     * not add a second one.
     */
    private fun buildNotification(): Notification {
        val channelId = Settings.notificationChannelId(this) ?: DEFAULT_CHANNEL_ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                Settings.notificationChannelName(this) ?: DEFAULT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW,
            )
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        // A stored icon id of 0 counts as unset, so the platform location icon is used.
        val icon = Settings.notificationIconRes(this).takeIf { it != 0 }
            ?: android.R.drawable.ic_menu_mylocation
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(Settings.notificationTitle(this) ?: DEFAULT_TITLE)
            .setContentText(Settings.notificationText(this) ?: DEFAULT_TEXT)
            .setSmallIcon(icon)
            .setOngoing(true)
            .build()
    }

    /**
     * The machine, both watchers and the initial effects are set up inside one locked block, so
     * feed calls from other threads wait until the initial effects are in place. After that the
     * fix sink is published and two coroutines start: one relays activity signals, the other sends
     * a Tick every activityPollInterval.
     */
    private fun startMotionStateMachine() {
        val config = Settings.motionConfig(this) ?: MotionConfig()
        synchronized(machineLock) {
            val m = MotionStateMachine(config)
            machine = m
            stationaryFence = StationaryGeofence(this)
            significantMotion = SignificantMotionWatcher(this)
            apply(m.initialEffects)
        }
        fsmFixSink = { lat, lng -> onFix(lat, lng) }
        scope.launch {
            MovexGeo.collectActivitySignals { kind, confidence ->
                feed(MotionInput.ActivitySignal(kind, confidence))
            }
        }
        scope.launch {
            while (isActive) {
                // delay is cancellable, so cancelling scope in onDestroy ends this loop even in
                // the middle of a wait.
                delay(config.activityPollInterval)
                feed(MotionInput.Tick(System.currentTimeMillis()))
            }
        }
    }

    /**
     * Turns consecutive fixes into the distance between them in metres. The first fix after
     * startup only records lastFix and feeds nothing. Example: (52.5300, 13.4050) followed by
     * (52.5200, 13.4050) gives a delta of about 1.1 km.
     */
    private fun onFix(lat: Double, lng: Double) {
        val delta = synchronized(machineLock) {
            val previous = lastFix
            lastFix = lat to lng
            // synchronized is inline, so this return leaves onFix entirely, and the first fix
            // never reaches feed.
            previous ?: return
            val out = FloatArray(1)
            Location.distanceBetween(previous.first, previous.second, lat, lng, out)
            out[0].toDouble()
        }
        // The lock is released before feed is called; feed takes it again itself.
        feed(MotionInput.FixWithinDistanceFilter(delta))
    }

    /**
     * Inputs that arrive before the machine exists, or after onDestroy cleared it, are dropped.
     * Only the effects list, the second element of the pair that handle returns, is used.
     */
    private fun feed(input: MotionInput) {
        synchronized(machineLock) {
            val m = machine ?: return
            apply(m.handle(input).second)
        }
    }

    /**
     * Callers always hold machineLock. An effect whose prerequisites are missing is skipped with
     * continue, and the rest of the list still runs. That happens when there is no provider for
     * start or stop, or when there is neither an effect centre nor an earlier fix for a fence.
     */
    private fun apply(effects: List<MotionEffect>) {
        for (effect in effects) {
            when (effect) {
                MotionEffect.StartLocationUpdates -> {
                    val p = provider ?: continue
                    // Registers again for the current preset, or for RESPONSIVE if none is set,
                    // and keeps the new PendingIntent for the next stop.
                    updates = p.startBackgroundUpdates(preset ?: TrackingPreset.RESPONSIVE)
                }
                MotionEffect.StopLocationUpdates -> {
                    val p = provider ?: continue
                    updates?.let { p.stopBackgroundUpdates(it) }
                }
                is MotionEffect.ArmStationaryFence -> {
                    // Each coordinate falls back separately: first the effect's value, then the
                    // matching lastFix value; if neither exists, the effect is skipped.
                    val lat = effect.centreLat ?: lastFix?.first ?: continue
                    val lng = effect.centreLng ?: lastFix?.second ?: continue
                    // Leaving the fence and a significant-motion trigger both come back as machine
                    // inputs through feed, which takes the lock again.
                    stationaryFence?.arm(lat, lng, effect.radiusM) { feed(MotionInput.GeofenceExit) }
                }
                MotionEffect.DisarmStationaryFence -> stationaryFence?.disarm()
                MotionEffect.ArmSignificantMotion ->
                    significantMotion?.arm { feed(MotionInput.SignificantMotion) }
                MotionEffect.DisarmSignificantMotion -> significantMotion?.disarm()
            }
        }
    }

    companion object {
        private const val TAG = "MovexGeoFGS"
        private const val EXTRA_PRESET = "movex.geo.extra.PRESET"
        private const val NOTIFICATION_ID = 0x4D58
        private const val DEFAULT_CHANNEL_ID = "movex_geo_tracking"
        private const val DEFAULT_CHANNEL_NAME = "Location tracking"
        private const val DEFAULT_TITLE = "Location tracking"
        private const val DEFAULT_TEXT = "Your location is being tracked"

        /**
         * Volatile, so a sink set or cleared on one thread is seen by the threads that deliver
         * fixes. It lives in the companion object and is shared by the whole process, not by each
         * instance.
         */
        @Volatile private var fsmFixSink: ((Double, Double) -> Unit)? = null

        /** Takes each fix's lat/lng while the motion state machine runs; null otherwise. */
        fun getFsmFixSink(): ((Double, Double) -> Unit)? = fsmFixSink

        /**
         * Passes the preset by name; onStartCommand parses it back with valueOf and falls back to
         * RESPONSIVE on an unknown name.
         */
        fun start(context: Context, preset: TrackingPreset) {
            val intent = Intent(context, LocationService::class.java)
                .putExtra(EXTRA_PRESET, preset.name)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            // stopService leads to onDestroy, which stops the background updates and removes the
            // notification.
            context.stopService(Intent(context, LocationService::class.java))
        }
    }
}
