/*
 * Drives the HMS fused location client only through reflection, so each HMS class is looked up by
 * name when the provider is built, and that construction throws if one is missing. A single fix
 * comes from the task that getLastLocation returns. Dynamic-proxy listeners on that task resume a
 * suspended coroutine. Flows and background tracking both register a PendingIntent aimed at
 * LocationUpdateReceiver, built from a TrackingPreset. Each flow chains its own sink onto the
 * receiver's static inProcessSink and restores the previous one when it closes.
 */
package movex.geo.internal

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import movex.geo.TrackingPreset

internal class HmsLocationProvider(
    private val context: Context
) : LocationProvider {

    companion object {
        private const val HMS_LOCATION_SERVICES = "com.huawei.hms.location.LocationServices"
        private const val HMS_FLP_CLIENT = "com.huawei.hms.location.FusedLocationProviderClient"
        private const val HMS_LOCATION_REQUEST = "com.huawei.hms.location.LocationRequest"
        private const val HMS_ON_SUCCESS_LISTENER = "com.huawei.hmf.tasks.OnSuccessListener"
        private const val HMS_ON_FAILURE_LISTENER = "com.huawei.hmf.tasks.OnFailureListener"

        /**
         * Passed unchanged to setPriority, and buildRequest picks one per preset.
         */
        private const val HMS_PRIORITY_HIGH_ACCURACY = 100
        private const val HMS_PRIORITY_BALANCED = 102
        private const val HMS_PRIORITY_LOW_POWER = 104

        /**
         * Lives in the companion, so it is shared by every instance, and each collect call takes
         * the next value: 1, then 2, and so on. Because the intents share one component and
         * action, a distinct request code is what keeps FLAG_UPDATE_CURRENT from handing two flows
         * the same PendingIntent.
         */
        private val collectRequestCodes = AtomicInteger()
    }

    override val name: String = "HMS"
    private val clientCls = Class.forName(HMS_FLP_CLIENT)
    private val locationRequestCls = Class.forName(HMS_LOCATION_REQUEST)

    /**
     * The lookup runs once per provider and invoke gets a null receiver because the factory is
     * static, and a null client fails construction through error().
     */
    private val client: Any = run {
        val servicesCls = Class.forName(HMS_LOCATION_SERVICES)
        val m = servicesCls.getMethod("getFusedLocationProviderClient", Context::class.java)
        m.invoke(null, context) ?: error("HMS getFusedLocationProviderClient returned null")
    }

    @SuppressLint("MissingPermission")
    override suspend fun requestSingle(highAccuracy: Boolean): FixedLocation =
        suspendCancellableCoroutine { cont ->

            val m = clientCls.getMethod("getLastLocation")
            // The answer is whatever the task delivers from getLastLocation, and the highAccuracy
            // argument does not reach this call.
            val taskObj = m.invoke(client)

            if (taskObj == null) {
                cont.resumeWithException(IllegalStateException("HMS getLastLocation returned null task"))
                return@suspendCancellableCoroutine
            }

            val taskCls = taskObj.javaClass 
            val onSuccessCls = Class.forName(HMS_ON_SUCCESS_LISTENER)
            val onFailureCls = Class.forName(HMS_ON_FAILURE_LISTENER)

            // The handler acts only on onSuccess, and a missing or non-Location first argument
            // resumes the caller with an exception instead of a fix.
            val onSuccess: Any = Proxy.newProxyInstance(
                javaClass.classLoader,
                arrayOf(onSuccessCls)
            ) { _, method, args ->
                if (method.name == "onSuccess") {
                    val loc = args?.getOrNull(0) as? Location
                    if (loc == null) {
                        cont.resumeWithException(IllegalStateException("HMS location unavailable"))
                    } else {
                        cont.resume(loc.toFixedLocation(context))
                    }
                }
                null
            }

            val onFailure: Any = Proxy.newProxyInstance(
                javaClass.classLoader,
                arrayOf(onFailureCls)
            ) { _, method, args ->
                if (method.name == "onFailure") {
                    // A first argument that is not a Throwable is replaced by a generic exception,
                    // so the caller still gets a failure.
                    val err = args?.getOrNull(0) as? Throwable
                        ?: IllegalStateException("HMS onFailure")

                    cont.resumeWithException(err)
                }
                null
            }

            // Add listeners on returned Task
            try {
                // Any reflection error here, for example a missing method, resumes the coroutine
                // with that error instead of leaving it suspended.
                val addOnSuccess = taskCls.getMethod("addOnSuccessListener", onSuccessCls)
                addOnSuccess.invoke(taskObj, onSuccess)

                val addOnFailure = taskCls.getMethod("addOnFailureListener", onFailureCls)
                addOnFailure.invoke(taskObj, onFailure)
            } catch (t: Throwable) {
                cont.resumeWithException(t)
            }
        }

    @SuppressLint("MissingPermission")
    override fun collect(preset: TrackingPreset): Flow<FixedLocation> = callbackFlow {
        // Each flow registers an intent of its own, so closing it leaves the background updates
        // and other flows' registrations in place.
        val pi = PendingIntent.getBroadcast(
            context, collectRequestCodes.incrementAndGet(),
            Intent(context, LocationUpdateReceiver::class.java).setAction(LocationUpdateReceiver.ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )

        val previousSink = LocationUpdateReceiver.inProcessSink
        // The previous sink runs first and its errors are swallowed, so one faulty sink can't stop
        // this flow from getting the fix. trySend does not block the caller.
        val sink: (FixedLocation) -> Unit = { fix->
			runCatching { previousSink?.invoke(fix) }
			trySend(fix)
        }
        // The sink is installed before updates are requested, so the first broadcast already finds
        // it.
        LocationUpdateReceiver.inProcessSink = sink

        val request = buildRequest(preset)
        invokeRequestLocationUpdatesPI(request, pi)

        awaitClose {
            // Removal errors are ignored so that restoring the previous sink always runs. A sink
            // installed since, which chains this one, stays.
            runCatching { invokeRemoveLocationUpdatesPI(pi) }
            // The identity check keeps a newer sink in place and restores the old one only if this
            // flow's sink is still current.
            if (LocationUpdateReceiver.inProcessSink === sink) LocationUpdateReceiver.inProcessSink = previousSink
        }
    }

    @SuppressLint("MissingPermission")
    override fun startBackgroundUpdates(preset: TrackingPreset): PendingIntent {
        // The shared intent is returned so the caller can later hand it to stopBackgroundUpdates.
        val pi = backgroundPendingIntent()

        val request = buildRequest(preset)
        invokeRequestLocationUpdatesPI(request, pi)
        return pi
    }

    override fun stopBackgroundUpdates(pi: PendingIntent) {
        // Removal failures are ignored, so stopping never throws.
        runCatching { invokeRemoveLocationUpdatesPI(pi) }
    }

	/**
	 * startBackgroundUpdates registers this shared intent; each collect flow registers its own.
	 */
	override fun backgroundPendingIntent(): PendingIntent = SharedBackgroundPendingIntent.get(context)

	override fun cancelBackgroundPendingIntent() {
		runCatching {
			// When existing returns null there is nothing to remove. Otherwise updates are removed
			// before the intent is cancelled.
			val pi = SharedBackgroundPendingIntent.existing(context)
			if (pi != null) { invokeRemoveLocationUpdatesPI(pi); pi.cancel() }
		}
	}

    // Helpers reflective calls

    private fun invokeRequestLocationUpdatesPI(request: Any, pi: PendingIntent) {
        // The method is looked up again on every call, and a lookup or invoke failure propagates
        // to the caller.
        val m = clientCls.getMethod(
            "requestLocationUpdates",
            locationRequestCls,
            PendingIntent::class.java
        )
        m.invoke(client, request, pi)
    }

    private fun invokeRemoveLocationUpdatesPI(pi: PendingIntent) {
        val m = clientCls.getMethod(
            "removeLocationUpdates",
            PendingIntent::class.java
        )
        m.invoke(client, pi)
    }

    private fun buildRequest(preset: TrackingPreset): Any {
        // Dev mode is read on every build, so a change applies to the next request without a new
        // provider.
        val devMode = Settings.devMode(context)
        val req: Any = locationRequestCls.getDeclaredConstructor().newInstance()

        // Priority per preset
        val priority = when (preset) {
            TrackingPreset.EFFICIENT -> HMS_PRIORITY_LOW_POWER
            TrackingPreset.RESPONSIVE -> HMS_PRIORITY_BALANCED
            TrackingPreset.CONTINUOUS, TrackingPreset.ADAPTIVE -> HMS_PRIORITY_HIGH_ACCURACY
        }

        // Interval per preset
        val intervalMs = when (preset) {
            // For example, EFFICIENT outside dev mode gives a 180 s interval, a 60 s fastest
            // interval, a 600 s max wait and 100 m displacement.
            TrackingPreset.EFFICIENT -> if (devMode) 30_000L else 180_000L
            TrackingPreset.RESPONSIVE -> if (devMode) 3_000L else 15_000L
            // CONTINUOUS and ADAPTIVE ignore dev mode and use the same values in both modes.
            TrackingPreset.CONTINUOUS, TrackingPreset.ADAPTIVE -> 1000L
        }

        val fastestIntervalMs = when (preset) {
            TrackingPreset.EFFICIENT -> if (devMode) 10_000L else 60_000L
            TrackingPreset.RESPONSIVE -> if (devMode) 1_000L else 5_000L
            TrackingPreset.CONTINUOUS, TrackingPreset.ADAPTIVE -> 1000L
        }

        val maxWaitMs = when (preset) {
            TrackingPreset.EFFICIENT -> if (devMode) 60_000L else 600_000L
            TrackingPreset.RESPONSIVE -> if (devMode) 6_000L else 120_000L
            TrackingPreset.CONTINUOUS, TrackingPreset.ADAPTIVE -> 2000L
        }

        val displacementM = when (preset) {
            TrackingPreset.EFFICIENT -> if (devMode) 0f else 100f
            TrackingPreset.RESPONSIVE -> if (devMode) 0f else 25f
            TrackingPreset.CONTINUOUS, TrackingPreset.ADAPTIVE -> 0f
        }

        // Each setter runs in its own runCatching, and .let { req } drops the Result so the next
        // step works on req again. A setter that is missing or throws is skipped, that field keeps
        // the request's default, and req is always returned.
        return runCatching { locationRequestCls.getMethod("setPriority", Int::class.java).invoke(req, priority); req }
            .getOrElse { req }
            .runCatching { locationRequestCls.getMethod("setInterval", Long::class.java).invoke(this, intervalMs) }
            .let { req }
            .runCatching { locationRequestCls.getMethod("setFastestInterval", Long::class.java).invoke(this, fastestIntervalMs) }
            .let { req }
            .runCatching { locationRequestCls.getMethod("setMaxWaitTime", Long::class.java).invoke(this, maxWaitMs) }
            .let { req }
            .runCatching { locationRequestCls.getMethod("setSmallestDisplacement", Float::class.java).invoke(this, displacementM) }
            .let { req }
            .runCatching { locationRequestCls.getMethod("setNeedAddress", Boolean::class.java).invoke(this, false) }
            .let { req }
    }
}
