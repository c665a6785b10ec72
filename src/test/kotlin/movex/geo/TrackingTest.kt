/*
 * Drives tracking end to end through Robolectric shadows: which presets start LocationService and
 * which register background updates directly, in-process collection for CONTINUOUS,
 * LocationUpdateReceiver posting, buffering and gating fixes, the service's notification and
 * restart broadcast, the motion machine inside the service, and restarts from boot, task removal
 * and initialize. Starts are read from the shadow application's started-service queue and
 * registrations from the LocationManager shadow's pending intents, while broadcasts are delivered
 * by idling the main looper.
 */
package movex.geo

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import kotlin.time.Duration.Companion.milliseconds
import movex.geo.internal.BootReceiver
import movex.geo.internal.LocationService
import movex.geo.internal.LocationServiceRestartReceiver
import movex.geo.internal.LocationUpdateReceiver
import movex.geo.internal.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 5, 6, 10, 11 and 12: presets, background fixes, the service, motion and restarts. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest : SdkTest() {

    private val lm get() = app.getSystemService(LocationManager::class.java)

    /**
     * Takes the next intent off the shadow's started-service queue, so a second call returns null
     * unless another start was queued.
     */
    private fun startedService(): Intent? = shadowOf(app).nextStartedService

    /** The host's part of a started foreground service. */
    private fun runService(intent: Intent) = Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun `presets start the service or background updates, and stopTracking tears everything down`() {
        grantLocation()
        initialize()
        // RESPONSIVE starts the foreground service and persists the preset name.
        MovexGeo.startTracking(TrackingPreset.RESPONSIVE)
        val intent = startedService()!!
        assertEquals(LocationService::class.java.name, intent.component!!.className)
        assertEquals("RESPONSIVE", Settings.preset(app))
        MovexGeo.startTracking(TrackingPreset.ADAPTIVE) // ignored while tracking
        assertNull(startedService())
        assertEquals("RESPONSIVE", Settings.preset(app))
        // Only once the service runs does it register background updates as one pending intent and
        // set the receiver's in-process sink.
        val service = runService(intent)
        assertEquals(1, shadowOf(lm).locationUpdatePendingIntents.size)
        assertNotNull(LocationUpdateReceiver.inProcessSink)

        // stopTracking only requests the stop; the registration goes when the service is
        // destroyed, after which the preset and the sink are both cleared.
        MovexGeo.stopTracking()
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertTrue(shadowOf(lm).locationUpdatePendingIntents.isEmpty())
        assertNull(Settings.preset(app))
        assertNull(LocationUpdateReceiver.inProcessSink)

        MovexGeo.startTracking(TrackingPreset.ADAPTIVE)
        assertEquals("ADAPTIVE", Settings.preset(app))
        assertNotNull(startedService())
        MovexGeo.stopTracking()

        // With the network provider enabled, EFFICIENT registers one pending intent directly and
        // starts no service.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        MovexGeo.startTracking(TrackingPreset.EFFICIENT)
        assertNull(startedService())
        assertEquals(1, shadowOf(lm).locationUpdatePendingIntents.size)
        MovexGeo.stopTracking()
        assertTrue(shadowOf(lm).locationUpdatePendingIntents.isEmpty())
    }

    @Test
    fun `CONTINUOUS collects in-process on a local key and starts the service on a paid key`() {
        grantLocation()
        // On a local key, CONTINUOUS adds a GPS listener in the app process instead of starting
        // the service; the listener appears asynchronously, hence the wait before the device fix.
        initialize("pk_local")
        val fixes = mutableListOf<LocationFix>()
        MovexGeo.onLocations { synchronized(fixes) { fixes += it } }
        MovexGeo.startTracking(TrackingPreset.CONTINUOUS)
        eventually { shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        deviceFix(47.0, 8.0)
        eventually { synchronized(fixes) { fixes.isNotEmpty() } }
        assertEquals(47.0, fixes[0].lat, 1e-9)
        assertNull(startedService())
        MovexGeo.stopTracking()
        eventually { shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty() }

        MovexGeo.close()
        initialize("pk_paid")
        MovexGeo.startTracking(TrackingPreset.CONTINUOUS)
        eventually { startedService() != null }
    }

    @Test
    fun `a background fix is posted with the user and snapshot, reaches listeners, or is buffered`() {
        grantLocation()
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        initialize()
        MovexGeo.setUserId("bg-user")
        eventually { Settings.tier(app) == "PAID" }
        val fixes = mutableListOf<LocationFix>()
        MovexGeo.onLocations { synchronized(fixes) { fixes += it } }
        deviceFix(52.2, 13.1, LocationManager.NETWORK_PROVIDER)
        MovexGeo.startTracking(TrackingPreset.EFFICIENT)
        eventually { server.pings.isNotEmpty() } // the first fix startTracking takes
        val before = server.pings.size

        // An activity update as Play services broadcasts it.
        app.sendBroadcast(
            Intent("movex.geo.ACTIVITY_UPDATE").putExtra(
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                ActivityRecognitionResult(DetectedActivity(DetectedActivity.WALKING, 88), 1L, 2L),
            ),
        )
        // Idling the main looper delivers the broadcast; its activity type and confidence are then
        // stored in Settings.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(DetectedActivity.WALKING to 88, Settings.latestActivity(app))

        // This fix is posted with the user id and the stored activity as the string walking.
        deviceFix(52.3, 13.1, LocationManager.NETWORK_PROVIDER)
        eventually { server.pings.size == before + 1 }
        val ping = server.pings.last()
        assertEquals("bg-user", ping.userId)
        assertEquals(52.3, ping.lat, 1e-9)
        assertEquals("walking", ping.activity)
        eventually { synchronized(fixes) { fixes.any { it.lat == 52.3 } } }

        server.stop()
        // EFFICIENT asks for a fix every 3 minutes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(4))
        // With the server stopped and the clock moved past one interval, this fix goes to the
        // buffer.
        deviceFix(52.4, 13.1, LocationManager.NETWORK_PROVIDER)
        eventually { kotlinx.coroutines.runBlocking { MovexGeo.bufferedCount() } == 1 }
    }

    @Test
    fun `receiver buffers on network errors but not on auth errors, and ADAPTIVE gates close early fixes`() {
        initialize("pk_revoked")
        fun deliver(lat: Double, time: Long) {
            // Each fix carries an explicit time, which the ADAPTIVE gate below compares.
            val loc = android.location.Location("gps").apply { latitude = lat; longitude = 13.0; this.time = time }
            app.sendBroadcast(
                Intent(app, LocationUpdateReceiver::class.java).setAction(LocationUpdateReceiver.ACTION)
                    .putExtra(LocationManager.KEY_LOCATION_CHANGED, loc),
            )
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        deliver(52.0, 1_000)
        // Gives the receiver's background post time to finish before the count is read; the auth
        // failure leaves the buffer empty.
        Thread.sleep(500)
        assertEquals(0, kotlinx.coroutines.runBlocking { MovexGeo.bufferedCount() })

        MovexGeo.close()
        initialize("pk_paid")
        // ADAPTIVE is set directly in Settings, with no service, so only the receiver's gate is
        // under test.
        Settings.setPreset(app, "ADAPTIVE")
        MovexGeo.setAdaptiveConfig(distanceMeters = 100f, intervalMs = 60_000)
        // A fix passes when it is beyond 100 m or 60 000 ms from the last one that passed: the
        // second is under both limits, the third passes on distance, and the fourth, at the same
        // spot, on time, 67 000 ms after the third.
        deliver(52.0, 1_000)
        deliver(52.0001, 2_000) // 11 m and 1 s later: gated
        deliver(52.01, 3_000) // 1.1 km: passes
        deliver(52.01, 70_000) // a minute later: passes
        eventually { server.pings.size == 3 }
        Thread.sleep(200)
        // Sorted because the three posts may reach the server in any order; the 200 ms sleep lets
        // a wrongly passed fourth fix arrive first.
        assertEquals(listOf(52.0, 52.01, 52.01), server.pings.map { it.lat }.sorted())
    }

    @Test
    fun `the service posts the stored notification and asks for a restart when its task is removed`() {
        grantLocation()
        initialize()
        // Stored before the service starts, so the service reads it when it builds its foreground
        // notification and channel.
        MovexGeo.setNotificationConfig(NotificationConfig(title = "Riding", text = "Shared with dispatch", channelId = "rides", channelName = "Rides"))
        val controller = runService(Intent(app, LocationService::class.java).putExtra("movex.geo.extra.PRESET", "RESPONSIVE"))
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val n = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Riding", shadowOf(n).contentTitle)
        assertEquals("Shared with dispatch", shadowOf(n).contentText)
        assertEquals("rides", n.channelId)
        assertEquals("Rides", nm.getNotificationChannel("rides").name)

        // Removing the task broadcasts LocationServiceRestartReceiver.ACTION, the intent the
        // restart test below feeds to that receiver.
        controller.get().onTaskRemoved(null)
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals(LocationServiceRestartReceiver.ACTION, sent.action)
        controller.destroy()
    }

    @Test
    fun `with the machine on, activity, fixes and ticks drive it and its effects are carried out`() {
        grantLocation()
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        initialize("pk_local")
        // Zero delay and zero timeout let one activity signal start motion, and three static fixes
        // plus a tick stop it; activity is polled every 50 ms.
        MovexGeo.setMotionConfig(
            MotionConfig(motionTriggerDelay = 0.milliseconds, stopTimeout = 0.milliseconds, activityPollInterval = 50.milliseconds),
        )
        MovexGeo.startTracking(TrackingPreset.RESPONSIVE)
        val controller = runService(startedService()!!)
        val gps = LocationManager.GPS_PROVIDER
        fun activity(type: Int) = app.sendBroadcast(
            Intent("movex.geo.ACTIVITY_UPDATE").putExtra(
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                ActivityRecognitionResult(DetectedActivity(type, 95), 1L, 2L),
            ),
        )
        // The service owns the background updates from its start.
        shadowOf(lm).getLocationUpdatePendingIntents(gps).let { assertEquals(1, it.size) }
        // A vehicle signal drives the machine towards Moving.
        activity(DetectedActivity.IN_VEHICLE)
        // Once moving, three static fixes and a tick past stopTimeout: Stationary stops the updates.
        eventually {
            // Each check feeds the fix sink one more identical fix, so the static-fix count builds
            // up across polls until the updates are removed.
            LocationService.getFsmFixSink()!!.invoke(52.0, 13.0)
            shadowOf(lm).getLocationUpdatePendingIntents(gps).isEmpty()
        }
        // Running starts motion again, and with it the background updates.
        activity(DetectedActivity.RUNNING)
        eventually { shadowOf(lm).getLocationUpdatePendingIntents(gps).isNotEmpty() }
        controller.destroy()
        assertNull(LocationService.getFsmFixSink())
    }

    @Test
    fun `boot and task-removal restarts follow the persisted preset and the permission rules`() {
        // Receivers are called directly; any start they make lands on the queue that
        // startedService reads.
        val boot = BootReceiver()
        val restart = LocationServiceRestartReceiver()
        fun bootUp() = boot.onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        fun taskRemoved() = restart.onReceive(app, Intent(LocationServiceRestartReceiver.ACTION))

        Settings.setPreset(app, "RESPONSIVE")
        bootUp() // autostart off
        grantLocation()
        Settings.setAutostartOnBoot(app, true)
        bootUp() // no background location on API 35
        taskRemoved()
        // Checks that neither boot nor task removal has queued a start so far.
        assertNull(startedService())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        Settings.setPreset(app, "EFFICIENT")
        bootUp()
        // EFFICIENT runs without the service, so boot starts nothing for it.
        assertNull(startedService())
        Settings.setPreset(app, "ADAPTIVE")
        bootUp()
        assertEquals(LocationService::class.java.name, startedService()!!.component!!.className)
        taskRemoved()
        assertNotNull(startedService())
        Settings.setPreset(app, null)
        bootUp()
        taskRemoved()
        assertNull(startedService())
    }

    @Test
    fun `initialize resumes a persisted preset only with fine location`() {
        Settings.setPreset(app, "RESPONSIVE")
        initialize()
        // Without the location grant, the resume queues no start.
        assertNull(startedService())
        MovexGeo.close() // stops tracking, which clears the preset
        Settings.setPreset(app, "RESPONSIVE")
        grantLocation()
        initialize()
        assertNotNull(startedService())
        // startTracking() adds what the resume leaves out, such as the buffer drain.
        MovexGeo.startTracking()
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)!!
        eventually { shadowOf(cm).networkCallbacks.isNotEmpty() }
    }
}
