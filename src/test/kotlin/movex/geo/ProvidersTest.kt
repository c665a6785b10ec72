/*
 * Robolectric tests for one-off positions and the location providers. They cover
 * captureCurrentPosition without initialisation and the AOSP provider's cache freshness, provider
 * preference and listener cleanup. They also cover the HMS provider's background and in-process
 * delivery through LocationUpdateReceiver, the once-per-process provider choice, and how a
 * Location becomes a fixed location and device snapshot. Fixes are injected through the shadow
 * LocationManager and delivered by idling the main looper; eventually waits for a listener or sink
 * to appear, so no fix is sent before anything listens.
 */
package movex.geo

import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import com.google.android.gms.location.DetectedActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import movex.geo.internal.DeviceState
import movex.geo.internal.LocationProviderFactory
import movex.geo.internal.LocationUpdateReceiver
import movex.geo.internal.Settings
import movex.geo.internal.toFixedLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 4 and 15: one-off positions and the AOSP and HMS providers. */
@RunWith(RobolectricTestRunner::class)
class ProvidersTest : SdkTest() {

    /**
     * A getter, so each use fetches the service from the current test's application.
     */
    private val lm get() = app.getSystemService(LocationManager::class.java)
    private val gps = LocationManager.GPS_PROVIDER
    private val network = LocationManager.NETWORK_PROVIDER

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /**
     * A package with this name makes LocationProviderFactory pick HMS the next time it chooses.
     */
    private fun installHmsCore() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.hwid" })

    @Test
    fun `captureCurrentPosition returns the device's fix without initialize, fails when denied or timed out`() = runBlocking {
        val denied = MovexGeo.captureCurrentPosition(app).exceptionOrNull()
        assertTrue(denied is MovexGeoError.PermissionDenied)

        grantLocation()
        shadowOf(lm).setProviderEnabled(gps, true)
        // GPS is enabled but no fix is ever sent, so the 200 ms timeout surfaces as BadRequest
        // with code location_timeout.
        val timeout = MovexGeo.captureCurrentPosition(app, PositionOptions(timeoutMs = 200)).exceptionOrNull()
        assertEquals("location_timeout", (timeout as MovexGeoError.BadRequest).code)

        // Runs on IO so this runBlocking thread stays free to simulate the fix; the fix is sent
        // only once a GPS listener exists.
        val pending = async(Dispatchers.IO) { MovexGeo.captureCurrentPosition(app) }
        eventually { shadowOf(lm).getLocationUpdateListeners(gps).isNotEmpty() }
        shadowOf(lm).simulateLocation(Location(gps).apply { latitude = 46.6; longitude = 6.7; accuracy = 4f; speed = 3f; bearing = 90f; time = 0 })
        idle()
        val fix = pending.await().getOrThrow()
        // A time of 0 formats as the epoch in UTC. Accuracy, speed and bearing become the doubles
        // 4.0, 3.0 and 90.0, and the source is the GPS provider name.
        assertEquals(LocationFix(46.6, 6.7, 4.0, "1970-01-01T00:00:00Z", 3.0, 90.0, null, gps), fix)
    }

    @Test
    fun `AOSP uses a fresh cached fix, else waits on the preferred provider, and fails with none enabled`() = runBlocking {
        grantLocation()
        shadowOf(lm).setProviderEnabled(gps, false)
        shadowOf(lm).setProviderEnabled(network, false)
        val aosp = LocationProviderFactory.create(app)
        assertEquals("AOSP", aosp.name)
        // With both providers disabled, a single request and the first collected fix both fail
        // with IllegalStateException.
        assertTrue(runCatching { aosp.requestSingle(false) }.exceptionOrNull() is IllegalStateException)
        assertTrue(runCatching { aosp.collect(TrackingPreset.CONTINUOUS).first() }.exceptionOrNull() is IllegalStateException)

        shadowOf(lm).setProviderEnabled(gps, true)
        shadowOf(lm).setProviderEnabled(network, true)
        // A cached GPS fix 20 s old is returned directly, while one 45 s old is not and the
        // provider waits for a new fix. The freshness cutoff therefore lies between 20 and 45
        // seconds.
        shadowOf(lm).setLastKnownLocation(gps, Location(gps).apply { latitude = 1.0; time = System.currentTimeMillis() - 20_000 })
        assertEquals(1.0, aosp.requestSingle(false).lat, 0.0)

        shadowOf(lm).setLastKnownLocation(gps, Location(gps).apply { latitude = 1.0; time = System.currentTimeMillis() - 45_000 })
        val waiting = async(Dispatchers.IO) { aosp.requestSingle(false) }
        eventually { shadowOf(lm).getLocationUpdateListeners(network).isNotEmpty() }
        // A non-precise wait listens on the network provider only, and its listener is removed
        // once the fix arrives.
        assertTrue(shadowOf(lm).getLocationUpdateListeners(gps).isEmpty())
        shadowOf(lm).simulateLocation(Location(network).apply { latitude = 2.0; time = System.currentTimeMillis() })
        idle()
        assertEquals(2.0, waiting.await().lat, 0.0)
        assertTrue(shadowOf(lm).getLocationUpdateListeners(network).isEmpty())

        // A precise request registers on GPS instead. It is cancelled because no fix is ever sent
        // to it.
        val precise = async(Dispatchers.IO) { aosp.requestSingle(true) }
        eventually { shadowOf(lm).getLocationUpdateListeners(gps).isNotEmpty() }
        precise.cancel()
    }

    @Test
    fun `AOSP collect streams fixes and unregisters when cancelled`() = runBlocking {
        grantLocation()
        shadowOf(lm).setProviderEnabled(gps, true)
        val aosp = LocationProviderFactory.create(app)
        // first() ends the collection after one fix, which must unregister the GPS listener; the
        // last line checks that.
        val first = async(Dispatchers.IO) { aosp.collect(TrackingPreset.ADAPTIVE).first() }
        eventually { shadowOf(lm).getLocationUpdateListeners(gps).isNotEmpty() }
        shadowOf(lm).simulateLocation(Location(gps).apply { latitude = 3.0 })
        idle()
        assertEquals(3.0, withTimeout(5_000) { first.await() }.lat, 0.0)
        eventually { shadowOf(lm).getLocationUpdateListeners(gps).isEmpty() }
    }

    @Test
    fun `with HMS Core installed the SDK tracks through HMS`() = runBlocking {
        installHmsCore()
        grantLocation()
        deviceFix(52.52, 13.40)
        initialize()
        assertEquals("HMS", MovexGeo.locationProviderName())
        assertTrue(MovexGeo.trackOnce().isSuccess)
        assertEquals(52.52, server.pings.single().lat, 0.0)

        val hms = LocationProviderFactory.create(app)
        // Background updates register one PendingIntent on GPS. After five seconds of looper time,
        // the next fix must reach the server as a second ping.
        hms.startBackgroundUpdates(TrackingPreset.ADAPTIVE)
        assertEquals(1, shadowOf(lm).getLocationUpdatePendingIntents(gps).size)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        deviceFix(52.53, 13.40)
        eventually { server.pings.size == 2 }
        assertEquals(52.53, server.pings.last().lat, 0.0)

        val next = async(Dispatchers.IO) { hms.collect(TrackingPreset.ADAPTIVE).first() }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        // An in-process collect publishes a sink on LocationUpdateReceiver, and waiting for it
        // ensures the next fix reaches the flow.
        eventually { LocationUpdateReceiver.inProcessSink != null }
        deviceFix(52.54, 13.40)
        eventually { next.isCompleted }
        assertEquals(52.54, withTimeout(5_000) { next.await() }.lat, 0.0)
        // The closed flow leaves the background updates registered.
        assertEquals(1, shadowOf(lm).getLocationUpdatePendingIntents(gps).size)
        // cancelBackgroundPendingIntent is what removes the background registration.
        hms.cancelBackgroundPendingIntent()
        assertTrue(shadowOf(lm).getLocationUpdatePendingIntents(gps).isEmpty())

        // Overlapping flows: cancelling the first leaves the second's fixes coming.
        val firstFlow = launch(Dispatchers.IO) { hms.collect(TrackingPreset.ADAPTIVE).collect {} }
        eventually { LocationUpdateReceiver.inProcessSink != null }
        val firstSink = LocationUpdateReceiver.inProcessSink
        val second = async(Dispatchers.IO) { hms.collect(TrackingPreset.ADAPTIVE).first() }
        // A sink different from firstSink shows that the second collect has replaced the shared
        // one.
        eventually { LocationUpdateReceiver.inProcessSink !== firstSink }
        // Cancelling the first flow must not cut off the second. The next fix still completes
        // second, and once it finishes, no PendingIntent remains on GPS.
        firstFlow.cancelAndJoin()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        deviceFix(52.55, 13.40)
        eventually { second.isCompleted }
        assertEquals(52.55, withTimeout(5_000) { second.await() }.lat, 0.0)
        assertTrue(shadowOf(lm).getLocationUpdatePendingIntents(gps).isEmpty())
    }

    @Test
    fun `provider choice falls back from HMS to AOSP`() {
        assertEquals("AOSP", LocationProviderFactory.create(app).name)
        installHmsCore()
        assertEquals("AOSP", LocationProviderFactory.create(app).name) // chosen once per process
        // resetForTest clears the cached choice, so the factory checks for the package again.
        LocationProviderFactory.resetForTest()
        assertEquals("HMS", LocationProviderFactory.create(app).name)
    }

    @Test
    fun `fixes carry bearing, speed, provider and the device snapshot`() {
        // A sticky battery broadcast with status FULL is what makes charging true. The stored
        // ON_FOOT activity at confidence 70 becomes walking, moving, confidence 70.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL))
        Settings.setLatestActivity(app, DetectedActivity.ON_FOOT, 70)
        val loc = Location("network").apply {
            // A time of 1000 ms is one second after the epoch, hence 00:00:01Z.
            latitude = 1.5; longitude = 2.5; speed = 4f; bearing = 180f; bearingAccuracyDegrees = 5f; time = 1_000
        }
        val fix = loc.toFixedLocation(app)
        assertEquals(180.0, fix.headingDeg!!, 0.0)
        assertEquals(5.0, fix.headingAccuracyDeg!!, 0.0)
        assertEquals(4.0, fix.speedMps!!, 0.0)
        assertEquals("network", fix.source)
        assertEquals("1970-01-01T00:00:01Z", fix.timestampIso)
        assertEquals(true, fix.charging)
        assertEquals("walking", fix.activity)
        assertEquals(70, fix.activityConfidence)
        assertEquals(true, fix.isMoving)
        // A Location with an empty provider name and no speed gives a null speed and the source
        // fused.
        assertNull(Location("").toFixedLocation(app).speedMps)
        assertEquals("fused", Location("").toFixedLocation(app).source)
    }

    @Test
    fun `activity types map to the snapshot's names`() {
        // Stores an activity type at confidence 50 and reads the snapshot back.
        fun snap(type: Int) = Settings.setLatestActivity(app, type, 50).let { DeviceState.snapshot(app) }
        assertEquals("in_vehicle" to true, snap(DetectedActivity.IN_VEHICLE).let { it.activity to it.isMoving })
        assertEquals("tilting" to false, snap(DetectedActivity.TILTING).let { it.activity to it.isMoving })
        assertEquals("still" to false, snap(DetectedActivity.STILL).let { it.activity to it.isMoving })
        // An unrecognised type such as 42 maps to unknown and not moving.
        assertEquals("unknown" to false, snap(42).let { it.activity to it.isMoving })
        // Type -1 at confidence 0 leaves no activity: the name is null, and isMoving is null or
        // false.
        Settings.setLatestActivity(app, -1, 0)
        assertFalse(DeviceState.snapshot(app).isMoving ?: false)
        assertNull(DeviceState.snapshot(app).activity)
    }
}
