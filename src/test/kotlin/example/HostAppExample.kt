/*
 * Drives the SDK end to end on a Robolectric device against a local test server. The test grants
 * location, initialises with one unified endpoint, registers listeners and a user id, and takes
 * one-off fixes at two simulated positions. It then runs EFFICIENT tracking briefly, drains the
 * buffer and prints diagnostics before shutting down. Results are printed, not asserted.
 */
package example

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import kotlinx.coroutines.runBlocking
import movex.geo.Endpoints
import movex.geo.MovexGeo
import movex.geo.TrackingPreset
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

/** A host app's part, with Robolectric as the device and the backend stand-in as the server. */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {

    @Test
    fun run() = runBlocking {
        val server = BackendStandIn().start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        // Each call pushes a GPS fix with 6 m accuracy and the current time into the shadow
        // LocationManager, where later requests find it.
        fun deviceAt(lat: Double, lng: Double) = shadowOf(locationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 6f; time = System.currentTimeMillis() },
        )

        MovexGeo.initialize(app, "pk_paid", Endpoints.unified(server.url))
        println("verify: ${MovexGeo.verify()}")
        MovexGeo.onLocations { println("location: $it") }
        MovexGeo.onEvents { println("event: ${it.eventType} ${it.geofenceId} at ${it.tsEvent}") }
        MovexGeo.setUserId("driver-42")

        deviceAt(52.5300, 13.4050)
        println("trackOnce: ${MovexGeo.trackOnce()}")
        // The second position is 0.01 degrees of latitude further south, roughly 1.1 km from the
        // first.
        deviceAt(52.5200, 13.4050)
        println("trackOnce: ${MovexGeo.trackOnce()}")
        MovexGeo.startTracking(TrackingPreset.EFFICIENT)
        // Twenty rounds of idling the main looper with 50 ms sleeps, about one second in all, give
        // tracking callbacks time to run before stopping.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        MovexGeo.stopTracking()

        println("drainBuffer: ${MovexGeo.drainBuffer()} sent, ${MovexGeo.bufferedCount()} left")
        println("diagnose: ${MovexGeo.diagnose()}")
        MovexGeo.close()
        server.stop()
    }
}
