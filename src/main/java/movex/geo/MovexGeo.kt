package movex.geo

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.android.gms.location.Geofence
import java.time.Instant
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import movex.geo.internal.AdaptiveGate
import movex.geo.internal.ApiClient
import movex.geo.internal.Connectivity
import movex.geo.internal.DetectedActivityKind
import movex.geo.internal.DeviceId
import movex.geo.internal.EventPoller
import movex.geo.internal.FixedLocation
import movex.geo.internal.GeofenceReceiver
import movex.geo.internal.GeofencingManager
import movex.geo.internal.LocationProviderFactory
import movex.geo.internal.LocationService
import movex.geo.internal.LocationUpdateReceiver
import movex.geo.internal.MotionGate
import movex.geo.internal.MotionReceiver
import movex.geo.internal.OfflineBuffer
import movex.geo.internal.ServiceAvailability
import movex.geo.internal.Settings

object MovexGeo {

    fun interface Subscription { fun remove() }

    @Volatile private var initialized = false
    private lateinit var appContext: Context
    private lateinit var key: String
    internal lateinit var api: ApiClient
    private lateinit var deviceId: String
    private lateinit var buffer: OfflineBuffer
    private lateinit var connectivity: Connectivity
    private lateinit var motion: MotionGate
    private lateinit var fences: GeofencingManager

    /**
     * SupervisorJob keeps one failing launch from cancelling its siblings or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var trackingJob: Job? = null
    private var pollerJob: Job? = null
    private var drainJob: Job? = null

    @Volatile private var userId: String? = null
    @Volatile private var fgsStarted = false
    @Volatile private var motionStarted = false
    @Volatile private var fencesStarted = false
    @Volatile private var bgPendingIntent: PendingIntent? = null
    // Cached tier from verify() / ensureTier(), or restored from disk in
    // initialize(). Local-only tiers skip the cloud pipeline and fences.
    @Volatile private var cachedTier: Tier? = null

    /**
     * Listeners may be added/removed from any thread. `synchronizedList`
     * gives thread-safety without forcing the public API onto a single
     * dispatcher.
     */
    private val listeners: MutableList<(MovexGeoEvent) -> Unit> =
        Collections.synchronizedList(mutableListOf())
    internal val locationListeners: MutableList<(LocationFix) -> Unit> =
        Collections.synchronizedList(mutableListOf())

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    /**
     * Idempotent within the same process. Calling again with the same `key`
     * is a no-op; with a different `key` the catalog re-binds.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, publishableKey: String, endpoints: Endpoints = Endpoints()) {
        // The initialized check must come first: key is lateinit and would throw if read before
        // the first initialize(). A different key falls through and rebuilds the client, buffer
        // and managers below.
        if (initialized && key == publishableKey) return
        appContext = context.applicationContext
        // Key changed since the last initialize() (in this process or a previous one): drop the
        // persisted tier so it isn't reused for the new key.
        if (Settings.publishableKey(appContext) != publishableKey) {
            // Runs after appContext is assigned, and before the new key is persisted and the
            // restore below, so the restore reads null and the old key's tier is never reused.
            Settings.setTier(appContext, null)
        }
        key = publishableKey
        deviceId = DeviceId.getOrCreate(appContext)
        api = ApiClient(
            endpoints = endpoints,
            publishableKey = publishableKey,
            deviceId = deviceId,
        )
        buffer = OfflineBuffer(appContext)
        connectivity = Connectivity(appContext)
        motion = MotionGate(appContext)
        fences = GeofencingManager(appContext)
        cachedTier = null
        // Persist publishableKey + endpoints before any auto-resume path.
        Settings.setPublishableKey(appContext, publishableKey)
        Settings.setEndpoints(appContext, endpoints.ingest, endpoints.auth, endpoints.events)
        // Restore tier cache so that if the network is down later, ensureTier()
        // uses the persisted answer instead of throwing.
        cachedTier = Settings.tier(appContext)?.let { name ->
            runCatching { Tier.valueOf(name) }.getOrNull()
        }
        // Set before launching the probe, because verify() calls ensureInitialized() and would
        // throw IllegalState otherwise.
        initialized = true
        // Fire-and-forget auth probe — keeps initialize() non-blocking.
        // Failures are logged, not surfaced.
        scope.launch {
            // verify() already returns a Result. This outer catch only covers what escapes it, so
            // the launched job never fails.
            runCatching { verify() }
                .onSuccess { result ->
                    result.onSuccess { info ->
                        Log.i("MovexGeo", "auto-verify ok: project=${info.projectId} tier=${info.resolvedTier()}")
                    }.onFailure { e ->
                        Log.w("MovexGeo", "auto-verify failed: ${e::class.simpleName} ${e.message} (cachedTier=${cachedTier?.name ?: "null"} from disk)")
                    }
                }
                .onFailure { e ->
                    Log.w("MovexGeo", "auto-verify threw: ${e::class.simpleName} ${e.message}")
                }
        }

        // Auto-resume tracking if the host app had it on before a process
        // death. A missing ACCESS_FINE_LOCATION (e.g. revoked by the user)
        // is logged and skipped rather than crashing the host's onCreate.
        val persistedPreset = Settings.preset(appContext)
            ?.let { runCatching { TrackingPreset.valueOf(it) }.getOrNull() }
            ?: return
        // The persisted preset is kept, so a later initialize() with the permission granted
        // resumes tracking.
        if (!Permissions.hasForegroundLocation(appContext)) {
            Log.w(
                "MovexGeo",
                "auto-resume skipped: persisted preset=$persistedPreset but " +
                    "ACCESS_FINE_LOCATION is not granted",
            )
            return
        }
        when (persistedPreset) {
            // RESPONSIVE / ADAPTIVE: start the sticky FGS again and bind the
            // in-process sink so fixes are routed to local listeners.
            TrackingPreset.RESPONSIVE -> {
                Log.i("MovexGeo", "auto-resume: starting FGS for RESPONSIVE (sticky-survives-kill)")
                LocationService.start(appContext, TrackingPreset.RESPONSIVE)
                fgsStarted = true
                // A later startTracking() still starts geofencing, the motion gate, the poller and
                // the drain, which the resume leaves out.
                bgPendingIntent = LocationProviderFactory
                    .create(appContext)
                    .backgroundPendingIntent()
                wireReceiverBridge()
            }
            TrackingPreset.ADAPTIVE -> {
                Log.i("MovexGeo", "auto-resume: starting FGS for ADAPTIVE (sticky-survives-kill)")
                LocationService.start(appContext, TrackingPreset.ADAPTIVE)
                fgsStarted = true
                bgPendingIntent = LocationProviderFactory
                    .create(appContext)
                    .backgroundPendingIntent()
                wireReceiverBridge()
            }
            // EFFICIENT: just re-register the background PendingIntent so
            // subsequent OS-pushed fixes reach the receiver.
            TrackingPreset.EFFICIENT -> {
                Log.i("MovexGeo", "auto-resume: re-registering PendingIntent for EFFICIENT")
                bgPendingIntent = LocationProviderFactory
                    .create(appContext)
                    .startBackgroundUpdates(TrackingPreset.EFFICIENT)
                wireReceiverBridge()
            }
            // CONTINUOUS has no auto-resume. Its in-process collection needs a fresh
            // startTracking().
            TrackingPreset.CONTINUOUS -> Unit
        }
    }

    private fun wireReceiverBridge() {
        // Each listener and the FSM forward is isolated, so one throwing callback doesn't stop the
        // rest from getting the fix.
        LocationUpdateReceiver.inProcessSink = { fix ->
            val publicFix = fix.toLocationFix()
            // (1) local subscribers
            locationListeners.forEach { runCatching { it(publicFix) } }
            // (2) forward to the FSM sink, if one is set
            runCatching { LocationService.getFsmFixSink()?.invoke(fix.lat, fix.lng) }
        }
        LocationUpdateReceiver.inProcessFenceReconcile = { nearby ->
            runCatching { fences.reconcile(nearby) }
        }
    }

    /**
     * Persisted dev-mode override; effective only in debuggable host apps.
     */
    @JvmStatic
    fun setDevMode(enabled: Boolean) {
        ensureInitialized()
        Settings.setDevMode(appContext, enabled)
        Log.i("MovexGeo", "dev-mode override: $enabled (effective only in debuggable host apps)")
    }

    /**
     * Override the distance / interval gate used when the ADAPTIVE preset
     * is active. Values are persisted.
     *
     * @param distanceMeters minimum displacement between fixes; must be >= 0.
     * @param intervalMs minimum elapsed time between fixes; must be >= 0.
     */
    @JvmStatic
    fun setAdaptiveConfig(distanceMeters: Float, intervalMs: Long) {
        ensureInitialized()
        // Zero is allowed for both values.
        require(distanceMeters >= 0f) { "distanceMeters must be >= 0" }
        require(intervalMs >= 0L) { "intervalMs must be >= 0" }
        Settings.setAdaptiveConfig(appContext, distanceMeters, intervalMs)
        Log.i(
            "MovexGeo",
            "adaptive config: distance=${distanceMeters}m interval=${intervalMs}ms",
        )
    }

    /**
     * Override the foreground-service notification the SDK posts while
     * tracking. Persisted so the auto-resume path uses the same copy.
     */
    @JvmStatic
    fun setNotificationConfig(config: NotificationConfig) {
        ensureInitialized()
        Settings.setNotificationConfig(
            context = appContext,
            title = config.title,
            text = config.text,
            channelId = config.channelId,
            channelName = config.channelName,
            iconRes = config.smallIconRes,
        )
    }

    /**
     * Override the [MotionGate] tuning. Persisted immediately.
     */
    @JvmStatic
    fun setMotionConfig(config: MotionConfig) {
        ensureInitialized()
        Settings.setMotionConfig(appContext, config)
    }

    /**
     * Current persisted [MotionConfig], or null when not initialized.
     */
    @JvmStatic
    fun getMotionConfig(): MotionConfig? =
        if (!initialized) null
        else Settings.motionConfig(appContext)

    /**
     * Opt-in motion-state machine. Persisted; takes effect on the next
     * `startTracking(...)`.
     */
    @JvmStatic
    fun setMotionStateMachineEnabled(enabled: Boolean) {
        ensureInitialized()
        Settings.setMotionStateMachineEnabled(appContext, enabled)
        Log.i("MovexGeo", "motion-state-machine: enabled=$enabled (effective on next startTracking)")
    }

    /**
     * Opt-in server-paced control channel. Only the preference is stored
     * here; takes effect on the next `startTracking(...)`.
     */
    @JvmStatic
    fun setWebSocketEnabled(enabled: Boolean) {
        ensureInitialized()
        Settings.setWebSocketEnabled(appContext, enabled)
        Log.i("MovexGeo", "websocket: enabled=$enabled (effective on next startTracking)")
    }

    /**
     * Collects the [MotionGate]'s activity signal stream and forwards each
     * signal with its confidence to [onSignal].
     *
     * Suspends until the calling coroutine is cancelled.
     */
    internal suspend fun collectActivitySignals(
        onSignal: (DetectedActivityKind, Int) -> Unit,
    ) {
        // awaitCancellation() never returns normally, so the lateinit motion below is never read
        // before initialize().
        if (!initialized) {
            // Nothing to collect before initialize(); park so the caller's
            // launched job stays alive instead of erroring.
            awaitCancellation()
        }
        motion.signalWithConfidence.collect(ActivitySignalCollector(onSignal))
    }

    /**
     * Opt-in boot auto-resume. Persisted immediately.
     */
    @JvmStatic
    fun setAutostartOnBoot(enabled: Boolean) {
        ensureInitialized()
        Settings.setAutostartOnBoot(appContext, enabled)
    }

    @JvmStatic
    fun setUserId(externalId: String?) {
        ensureInitialized()
        userId = externalId
        // Persisted so it survives process death.
        Settings.setUserId(appContext, externalId)
    }

    @JvmStatic
    fun deviceId(): String {
        ensureInitialized()
        return deviceId
    }

    // ------------------------------------------------------------------
    // Verify — fetches project info and caches the tier.
    // ------------------------------------------------------------------

    @JvmStatic
    suspend fun verify(): Result<ProjectInfo> {
        ensureInitialized()
        return runCatching {
            val info = api.me()
            val t = info.resolvedTier()
            // Cached before persisting, so callers in this process see the new tier even if the
            // write fails.
            cachedTier = t
            // Persist so a future cold-start can hydrate `cachedTier` in
            // `initialize()`, and `ensureTier()` has an offline fallback.
            Settings.setTier(appContext, t.name)
            info
        }
    }

    // ------------------------------------------------------------------
    // Tracking
    // ------------------------------------------------------------------

    /**
     * One-shot location fix. Local listeners get the fix on local-only
     * tiers; server-side tiers send it to the backend (buffering it on
     * network errors).
     */
    @JvmStatic
    suspend fun trackOnce(): Result<Unit> {
        ensureInitialized()
        // Permission is the host's job; fail loudly when foreground
        // location is denied.
        if (!Permissions.hasForegroundLocation(appContext)) {
            return Result.failure(
                MovexGeoError.PermissionDenied(
                    permission = Manifest.permission.ACCESS_FINE_LOCATION,
                    message = "foreground location not granted",
                ),
            )
        }
        return runCatching {
            val tier = ensureTier()
            val provider = LocationProviderFactory.create(appContext)
            val loc = provider.requestSingle(highAccuracy = false)
            if (!tier.isServerSide) {
                // Local-only: fan out to in-process listeners; no cloud POST.
                val fix = loc.toLocationFix()
                locationListeners.forEach { runCatching { it(fix) } }
                // On local-only tiers the result is success with no POST and no fence reconcile.
                return@runCatching
            }
            try {
                val resp = api.track(loc, userId = userId)
                resp.nearbyFences?.let { fences.reconcile(it) }
            } catch (t: MovexGeoError.Network) {
                buffer.enqueue(loc, userId)
            }
        }
    }

    // ------------------------------------------------------------------
    // UI-triggered position capture.
    // ------------------------------------------------------------------

    /**
     * Captures a single position without sending it anywhere. Returns a
     * typed `Result`: permission denial and timeout both fail.
     */
    @JvmStatic
    @JvmOverloads
    suspend fun captureCurrentPosition(
        context: Context,
        options: PositionOptions = PositionOptions(),
    ): Result<LocationFix> {
        val app = context.applicationContext
        // This does not require initialize(). It uses the passed context, not appContext.
        if (!Permissions.hasForegroundLocation(app)) {
            return Result.failure(
                MovexGeoError.PermissionDenied(
                    permission = "ACCESS_FINE_LOCATION",
                    message = "captureCurrentPosition requires ACCESS_FINE_LOCATION " +
                        "(or ACCESS_COARSE_LOCATION). Grant via PermissionsAndroid / " +
                        "ActivityResultContracts before calling.",
                ),
            )
        }
        return runCatching {
            // The timeout also covers creating the provider. A TimeoutCancellationException from
            // here is mapped to BadRequest("location_timeout") below, and every other failure
            // passes through unchanged.
            val loc = withTimeout(options.timeoutMs) {
                val provider = LocationProviderFactory.create(app)
                provider.requestSingle(highAccuracy = options.enableHighAccuracy)
            }
            loc.toLocationFix()
        }.recoverCatching { t ->
            if (t is TimeoutCancellationException) {
                throw MovexGeoError.BadRequest(
                    code = "location_timeout",
                    message = "captureCurrentPosition timed out after ${options.timeoutMs}ms",
                )
            }
            throw t
        }
    }

    /**
     * Start tracking with the requested preset.
     *
     * RESPONSIVE / ADAPTIVE run the foreground service, EFFICIENT registers
     * a background PendingIntent, and CONTINUOUS collects in-process on
     * local-only tiers or uses the foreground service otherwise. Server-side
     * tiers also start geofencing and the offline-buffer drain.
     */
    @JvmStatic
    fun startTracking(preset: TrackingPreset = TrackingPreset.RESPONSIVE) {
        ensureInitialized()
        // Ignore re-entrant calls while tracking is already set up.
        if (trackingJob?.isActive == true) return
        // Two markers cover the presets. RESPONSIVE, ADAPTIVE and EFFICIENT set bgPendingIntent
        // synchronously, and CONTINUOUS sets trackingJob. A CONTINUOUS call on a server-side tier
        // sets bgPendingIntent only once its coroutine runs. A session resumed by initialize() has
        // bgPendingIntent but no pollerJob, so this call goes on to start what the resume left out.
        if (bgPendingIntent != null && pollerJob != null) return

        // Persist the chosen preset first so auto-resume after a process
        // death picks the right cadence.
        Settings.setPreset(appContext, preset.name)

        // RESPONSIVE / ADAPTIVE start the foreground service right away;
        // EFFICIENT / CONTINUOUS don't start it here.
        val needsFgsSynchronously = when (preset) {
            TrackingPreset.RESPONSIVE, TrackingPreset.ADAPTIVE -> true
            TrackingPreset.CONTINUOUS, TrackingPreset.EFFICIENT -> false
        }
        if (needsFgsSynchronously) {
            // RESPONSIVE and ADAPTIVE start the service before the tier is known, so it runs even
            // on a local-only tier.
            LocationService.start(appContext, preset)
            fgsStarted = true
        }

        // Activity recognition is only started when its permission is granted.
        val motionPermitted = Permissions.hasActivityRecognition(appContext)
        // motionStarted keeps the gate from starting twice across repeated startTracking() calls.
        if (motionPermitted && !motionStarted) {
            MotionReceiver.current = motion
            motion.start()
            motionStarted = true
        }

        // Bridge OS-pushed fixes and fence reconciles into this process.
        wireReceiverBridge()
        // RESPONSIVE / ADAPTIVE: the FGS owns the PendingIntent; its handle
        // is kept here as the "already tracking" marker for later calls.
        when (preset) {
            TrackingPreset.RESPONSIVE -> {
                Log.i("MovexGeo", "startTracking: RESPONSIVE → FGS owns PendingIntent (sticky-survives-kill)")
                bgPendingIntent = LocationProviderFactory.create(appContext)
                    .backgroundPendingIntent()
                scope.launch {
                    // When the tier can't be resolved and nothing is persisted, this falls back to
                    // PAID rather than skipping fences and the first fix.
                    val tier = runCatching { ensureTier() }.getOrDefault(Tier.PAID)
                    // fencesStarted stops a second registration if several start paths reach here.
                    // Only stopTracking() clears it.
                    if (tier.isServerSide && !fencesStarted) {
                        GeofenceReceiver.onTransition = { type, ids -> onOsGeofenceTransition(type, ids) }
                        fences.start()
                        fencesStarted = true
                    }
                    // This gives an immediate first fix. Its Result is ignored, and failures are
                    // handled inside trackOnce().
                    runCatching { trackOnce() }
                }
            }
            TrackingPreset.ADAPTIVE -> {
                // Same FGS-owned path as RESPONSIVE; the gate values come
                // from setAdaptiveConfig(...).
                val cfgDist = Settings.adaptiveDistanceM(appContext)
                val cfgInt = Settings.adaptiveIntervalMs(appContext)
                Log.i("MovexGeo", "startTracking: ADAPTIVE → FGS + OR-gate (distance=${cfgDist}m OR interval=${cfgInt}ms)")
                bgPendingIntent = LocationProviderFactory.create(appContext)
                    .backgroundPendingIntent()
                scope.launch {
                    val tier = runCatching { ensureTier() }.getOrDefault(Tier.PAID)
                    if (tier.isServerSide && !fencesStarted) {
                        GeofenceReceiver.onTransition = { type, ids -> onOsGeofenceTransition(type, ids) }
                        fences.start()
                        fencesStarted = true
                    }
                    runCatching { trackOnce() }
                }
            }
            TrackingPreset.EFFICIENT -> {
                // EFFICIENT has no FGS, so the app registers the background
                // updates itself.
                Log.i("MovexGeo", "startTracking: EFFICIENT → PendingIntent only (no FGS; will not survive hard kill)")
                bgPendingIntent = LocationProviderFactory.create(appContext)
                    .startBackgroundUpdates(preset)
                scope.launch {
                    val tier = runCatching { ensureTier() }.getOrDefault(Tier.PAID)
                    if (tier.isServerSide && !fencesStarted) {
                        GeofenceReceiver.onTransition = { type, ids -> onOsGeofenceTransition(type, ids) }
                        fences.start()
                        fencesStarted = true
                    }
                    runCatching { trackOnce() }
                }
            }
            TrackingPreset.CONTINUOUS -> {
                // Local-only tiers collect in-process; server-side tiers use
                // the FGS-owned PendingIntent path.
                trackingJob = scope.launch {
                    val tier = runCatching { ensureTier() }.getOrDefault(Tier.PAID)
                    if (!tier.isServerSide) {
                        Log.i("MovexGeo", "startTracking: CONTINUOUS LOCAL → in-process collect (no FGS, no server)")
                        val provider = LocationProviderFactory.create(appContext)
                        provider.collect(preset).collect { loc ->
                            // Local-only: fan out to local listeners; no cloud POST,
                            // no fence reconcile.
                            val fix = loc.toLocationFix()
                            locationListeners.forEach { runCatching { it(fix) } }
                        }
                        // Reached only if the provider flow completes. Otherwise collect suspends
                        // until stopTracking() cancels trackingJob.
                        return@launch
                    }
                    Log.i("MovexGeo", "startTracking: CONTINUOUS PAID/SHARED → FGS owns PendingIntent (sticky-survives-kill)")
                    // CONTINUOUS skipped the synchronous start above, so the FGS is started here
                    // only for server-side tiers.
                    if (!fgsStarted) {
                        LocationService.start(appContext, preset)
                        fgsStarted = true
                    }
                    bgPendingIntent = LocationProviderFactory.create(appContext)
                        .backgroundPendingIntent()
                    if (!fencesStarted) {
                        GeofenceReceiver.onTransition = { type, ids -> onOsGeofenceTransition(type, ids) }
                        fences.start()
                        fencesStarted = true
                    }
                    runCatching { trackOnce() }
                }
            }
        }

        // Event stream — the WebSocket opt-in is only logged; server-side tiers poll the events.
        pollerJob = scope.launch {
            val tier = runCatching { ensureTier() }.getOrDefault(Tier.PAID)
            if (tier.isServerSide && Settings.isWebSocketEnabled(appContext)) {
                Log.i(
                    "MovexGeo",
                    "event-stream: WebSocket opted in — connection starts in 2.1.0",
                )
            }
            if (tier.isServerSide) EventPoller(api).run { e -> listeners.forEach { runCatching { it(e) } } }
        }

        // Arm the offline buffer drain: drain on each network-up event.
        // Connectivity observation is skipped on local-only tiers.
        if (drainJob?.isActive != true) {
            // The isActive check keeps a second network-up collector from draining in parallel.
            drainJob = scope.launch {
                val tier = runCatching { ensureTier() }.getOrDefault(Tier.PAID)
                if (tier.isServerSide) {
                    // collect suspends for as long as drainJob lives. On local-only tiers the job
                    // ends at once, so drainJob goes inactive and a later startTracking() launches
                    // it again.
                    connectivity.networkUpEvents().collect { drainBufferQuietly() }
                }
            }
        }
    }

    @JvmStatic
    fun stopTracking() {
        trackingJob?.cancel()
        trackingJob = null
        pollerJob?.cancel()
        pollerJob = null
        drainJob?.cancel()
        drainJob = null
        // Clear the persisted preset so auto-resume doesn't restart a
        // session the user stopped.
        Settings.setPreset(appContext, null)
        if (fgsStarted) {
            LocationService.stop(appContext)
            fgsStarted = false
        }
        // Drop whichever background PendingIntent path was active.
        runCatching {
            // Wrapped so that a failure here still lets the rest of the teardown run.
            LocationProviderFactory.create(appContext)
                .cancelBackgroundPendingIntent()
        }
        bgPendingIntent = null
        LocationUpdateReceiver.inProcessSink = null
        LocationUpdateReceiver.inProcessFenceReconcile = null
        AdaptiveGate.reset(appContext)
        if (fencesStarted) {
            // The transition callback is cleared before the fences are stopped, so no late
            // transition reaches listeners.
            GeofenceReceiver.onTransition = null
            fences.stop()
            fencesStarted = false
        }
        if (motionStarted) {
            // The gate is stopped before the receiver's reference is cleared.
            motion.stop()
            MotionReceiver.current = null
            motionStarted = false
        }
    }

    @JvmStatic
    fun onEvents(listener: (MovexGeoEvent) -> Unit): Subscription {
        listeners.add(listener)
        // Removal goes by equality and drops one occurrence. If the same lambda was added twice,
        // it is still called once after one remove().
        return Subscription { listeners.remove(listener) }
    }

    @JvmStatic
    fun onLocations(listener: (LocationFix) -> Unit): Subscription {
        locationListeners.add(listener)
        return Subscription { locationListeners.remove(listener) }
    }

    // ------------------------------------------------------------------
    // Offline buffer
    // ------------------------------------------------------------------

    @JvmStatic
    suspend fun bufferedCount(): Int {
        ensureInitialized()
        return buffer.count()
    }

    @JvmStatic
    suspend fun drainBuffer(): Int {
        ensureInitialized()
        return drainBufferQuietly()
    }

    // ------------------------------------------------------------------
    // Diagnose
    // ------------------------------------------------------------------

    /**
     * Count of fences currently registered; `0` when not initialized.
     */
    @JvmStatic
    fun registeredFenceCount(): Int =
        if (!initialized) 0 else fences.registeredCount()

    /** Name of the location provider in use, or null when not initialized. */
    @JvmStatic
    fun locationProviderName(): String? =
        if (!initialized) null
        else LocationProviderFactory.create(appContext).name

    @JvmStatic
    suspend fun diagnose(): Diagnostics {
        ensureInitialized()
        return Diagnostics(
            permissions = Permissions.snapshot(appContext),
            batteryOptimizationsIgnored = BatteryOptimization.isIgnoringBatteryOptimizations(appContext),
            hasOemBatterySettings = BatteryOptimization.hasOemSettings(appContext),
            locationProvider = LocationProviderFactory.create(appContext).name,
            gmsAvailable = ServiceAvailability.isGmsAvailable(appContext),
            hmsAvailable = ServiceAvailability.isHmsAvailable(appContext),
            autostartOnBoot = Settings.autostartOnBoot(appContext),
            bufferedFixCount = buffer.count(),
            manufacturer = Build.MANUFACTURER ?: "",
            model = Build.MODEL ?: "",
            sdkVersion = "2.0.2",
        )
    }

    @JvmStatic
    fun close() {
        stopTracking()
        scope.coroutineContext.cancelChildren()
        listeners.clear()
        locationListeners.clear()
        cachedTier = null
        // With this false, the next initialize() rebinds everything even when the key is
        // unchanged.
        initialized = false
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    private suspend fun ensureTier(): Tier {
        // Any cached tier, including one restored from disk in initialize(), skips the network
        // call.
        cachedTier?.let { return it }
        val t = try {
            api.me().resolvedTier()
        } catch (e: Throwable) {
            // Offline: fall back to the tier persisted by the last
            // successful verify(); with nothing persisted, propagate the error.
            val fallback = Settings.tier(appContext)?.let { name ->
                runCatching { Tier.valueOf(name) }.getOrNull()
            } ?: throw e
            Log.w("MovexGeo", "ensureTier: api.me() failed (${e::class.simpleName}) — using persisted tier=$fallback from prior verify")
            // The fallback is already on disk, so it is only cached in memory.
            cachedTier = fallback
            return fallback
        }
        cachedTier = t
        Settings.setTier(appContext, t.name)
        return t
    }

    internal fun onOsGeofenceTransition(transitionType: Int, fenceIds: List<String>) {
        val typeStr = when (transitionType) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "user.entered_geofence"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "user.exited_geofence"
            Geofence.GEOFENCE_TRANSITION_DWELL -> "user.dwelled_in_geofence"
            else -> return
        }
        // One timestamp is shared by every event in this batch. The id is built per fence, e.g.
        // fence "f1" gives "ev_os_f1_" followed by the ISO-8601 instant.
        val now = Instant.now().toString()
        fenceIds.forEach { fid ->
            val e = MovexGeoEvent(
                eventId = "ev_os_${fid}_$now",
                eventType = typeStr,
                projectId = "",
                deviceId = deviceId,
                geofenceId = fid,
                lat = 0.0,
                lng = 0.0,
                accuracyM = 0.0,
                tsEvent = now,
                tsReceived = now,
            )
            listeners.forEach { runCatching { it(e) } }
        }
        scope.launch { trackOnceQuietly() }
        // Best-effort nudge the buffer drain too.
        scope.launch { drainBufferQuietly() }
    }

    /** Drain helper — swallows transport errors so the trigger stays alive. */
    internal suspend fun drainBufferQuietly(): Int =
        runCatching {
            // Any throw from the buffer or the batch POST reports 0, so the network-up collector
            // keeps running.
            buffer.drain { body ->
                drainBatch(body)
            }
        }.getOrDefault(0)

    private fun ensureInitialized() {
        if (!initialized) throw MovexGeoError.IllegalState(
            "MovexGeo.initialize(context, key) must be called first"
        )
    }

}

/**
 * Field-for-field rename only; no value, including the timestamp string, is converted.
 */
internal fun FixedLocation.toLocationFix(): LocationFix = LocationFix(
    lat = lat,
    lng = lng,
    accuracyM = accuracyM,
    tsEvent = timestampIso,
    speedMps = speedMps,
    headingDeg = headingDeg,
    headingAccuracyDeg = headingAccuracyDeg,
    source = source,
)
