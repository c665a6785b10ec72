package movex.geo

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import movex.geo.internal.LocationProviderFactory
import movex.geo.internal.MovexGeoDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.backend.BackendStandIn

/** What every SDK test shares: a fresh SDK, the backend stand-in and the device's part. */
abstract class SdkTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val server: BackendStandIn = BackendStandIn().start()

    @org.junit.Before
    fun freshSdk() {
        runCatching { MovexGeo.close() }
        LocationProviderFactory.resetForTest()
        // The Room singleton belongs to the previous test's application.
        MovexGeoDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @org.junit.After
    fun stopServer() {
        runCatching { MovexGeo.close() }
        server.stop()
    }

    fun initialize(key: String = "pk_paid") = MovexGeo.initialize(app, key, Endpoints.unified(server.url))

    fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** The device's part: a fix the LocationManager reports as its last known and current one. */
    fun deviceFix(lat: Double, lng: Double, provider: String = LocationManager.GPS_PROVIDER): Location {
        val loc = Location(provider).apply {
            latitude = lat; longitude = lng; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(provider, true)
        shadowOf(lm).simulateLocation(loc)
        return loc
    }

    /** Waits for work on the SDK's background threads, running the main looper meanwhile. */
    fun eventually(timeoutMs: Long = 5_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in ${timeoutMs}ms")
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
