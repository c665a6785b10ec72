/*
 * Exercises the public MovexGeo calls against the local backend server: verify and the tier it
 * persists, errors mapped from server replies, trackOnce posting or buffering by tier,
 * drainBuffer, draining when the network comes up, server events and OS geofence transitions. Each
 * test calls initialize, and some grant permission and set a device fix first. Stopping the server
 * turns server-side tracking into buffering, and a new BackendStandIn on the same port brings it
 * back.
 */
package movex.geo

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import movex.geo.internal.GeofenceReceiver
import movex.geo.internal.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

/** Jobs 2, 3, 7 and 8 against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest : SdkTest() {

    /**
     * Initializes with the given key and returns only the failure, or null when verify succeeds.
     */
    private fun verifyError(key: String): Throwable? {
        initialize(key)
        return runBlocking { MovexGeo.verify() }.exceptionOrNull()
    }

    @Test
    fun `verify resolves and persists the tier, which survives a restart with the server down`() {
        initialize("pk_shared")
        val info = runBlocking { MovexGeo.verify() }.getOrThrow()
        assertEquals("prj_shared", info.projectId)
        assertEquals(Tier.SHARED, info.resolvedTier())
        assertEquals("SHARED", Settings.tier(app))

        // Close, then stop the server so the second initialize cannot verify; the SHARED tier
        // persisted above is then the only source telling trackOnce that the key is server-side.
        MovexGeo.close()
        server.stop()
        grantLocation()
        deviceFix(52.0, 13.0)
        initialize("pk_shared")
        // Server-side tier from the cache: the fix is buffered instead of failing the call.
        assertTrue(runBlocking { MovexGeo.trackOnce() }.isSuccess)
        assertEquals(1, runBlocking { MovexGeo.bufferedCount() })
    }

    @Test
    fun `server errors come back as their MovexGeoError`() {
        assertTrue(verifyError("pk_unknown") is MovexGeoError.Auth.Invalid)
        assertTrue(verifyError("pk_suspended") is MovexGeoError.Auth.Suspended)
        assertTrue(verifyError("pk_revoked") is MovexGeoError.Auth.Revoked)

        // A position the server cannot take is a 400.
        grantLocation()
        // Latitude 95 lies outside the valid −90 to 90 range.
        deviceFix(95.0, 13.0)
        initialize("pk_paid")
        val bad = runBlocking { MovexGeo.trackOnce() }.exceptionOrNull()
        assertEquals("bad_request", (bad as MovexGeoError.BadRequest).code)

        // Port 0 lets the system pick a free port; every path answers 503 with no body, which
        // verify reports as Network.
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        failing.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        failing.start()
        try {
            MovexGeo.close()
            MovexGeo.initialize(app, "pk_paid", Endpoints.unified("http://127.0.0.1:${failing.address.port}"))
            assertTrue(runBlocking { MovexGeo.verify() }.exceptionOrNull() is MovexGeoError.Network)
        } finally {
            failing.stop(0)
        }
    }

    @Test
    fun `trackOnce posts on a paid key with the user id, and buffers when the server is down`() {
        grantLocation()
        deviceFix(52.52, 13.405)
        initialize("pk_paid")
        MovexGeo.setUserId("user-7")
        assertTrue(runBlocking { MovexGeo.trackOnce() }.isSuccess)
        assertEquals(1, server.pings.size)
        assertEquals("user-7", server.pings[0].userId)
        assertEquals(52.52, server.pings[0].lat, 1e-9)

        // Waits for the background verify started by initialize to persist PAID, so the tier is
        // cached before the server goes down.
        eventually { Settings.tier(app) == "PAID" }
        server.stop()
        assertTrue(runBlocking { MovexGeo.trackOnce() }.isSuccess)
        assertEquals(1, runBlocking { MovexGeo.bufferedCount() })
    }

    @Test
    fun `trackOnce on a local key reaches location listeners only, and needs permission`() {
        initialize("pk_local")
        // Before any location grant, trackOnce fails with PermissionDenied, even on a local key.
        val denied = runBlocking { MovexGeo.trackOnce() }.exceptionOrNull()
        assertTrue(denied is MovexGeoError.PermissionDenied)

        grantLocation()
        deviceFix(48.1, 11.5)
        val fixes = mutableListOf<LocationFix>()
        MovexGeo.onLocations { fixes += it }
        assertTrue(runBlocking { MovexGeo.trackOnce() }.isSuccess)
        assertEquals(48.1, fixes.single().lat, 1e-9)
        assertTrue(server.pings.isEmpty())
    }

    @Test
    fun `drainBuffer empties the buffer into the server and leaves rejected items out of its store`() {
        grantLocation()
        initialize("pk_paid")
        MovexGeo.setUserId("user-9")
        eventually { Settings.tier(app) == "PAID" }
        // The port is kept so a new BackendStandIn can come back on the same URL the SDK was
        // initialized with.
        val port = server.url.substringAfterLast(':').toInt()
        server.stop()
        deviceFix(52.0, 13.0)
        runBlocking { MovexGeo.trackOnce() }
        // Latitude 91 is out of range, so the server rejects this row.
        deviceFix(91.0, 13.0)
        runBlocking { MovexGeo.trackOnce() }
        assertEquals(2, runBlocking { MovexGeo.bufferedCount() })

        val back = BackendStandIn(port).start()
        try {
            // drainBuffer counts both rows as handled and empties the store, though the server
            // records only latitude 52.0; the rejected 91.0 row is dropped, not kept for retry.
            assertEquals(2, runBlocking { MovexGeo.drainBuffer() })
            assertEquals(0, runBlocking { MovexGeo.bufferedCount() })
            assertEquals(listOf(52.0), back.pings.map { it.lat })
            assertEquals("user-9", back.pings[0].userId)
        } finally {
            back.stop()
        }
    }

    @Test
    fun `the buffer drains when the network comes up`() {
        grantLocation()
        initialize("pk_paid")
        eventually { Settings.tier(app) == "PAID" }
        val port = server.url.substringAfterLast(':').toInt()
        server.stop()
        deviceFix(52.0, 13.0)
        runBlocking { MovexGeo.trackOnce() }
        val back = BackendStandIn(port).start()
        try {
            val cm = app.getSystemService(android.net.ConnectivityManager::class.java)!!
            MovexGeo.startTracking(TrackingPreset.EFFICIENT)
            // startTracking registers a network callback; calling onAvailable on each callback
            // plays the network coming up and should trigger the drain.
            eventually { shadowOf(cm).networkCallbacks.isNotEmpty() }
            shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
            eventually { runBlocking { MovexGeo.bufferedCount() } == 0 }
            assertTrue(back.pings.size >= 1)
        } finally {
            back.stop()
        }
    }

    @Test
    fun `server events reach onEvents once each and in order, until the subscription is removed`() {
        grantLocation()
        initialize("pk_paid")
        val events = mutableListOf<MovexGeoEvent>()
        val sub = MovexGeo.onEvents { synchronized(events) { events += it } }
        // Three fixes: outside, inside office, then inside station; the server turns them into
        // three geofence events.
        deviceFix(52.5300, 13.4050)
        runBlocking { MovexGeo.trackOnce() }
        deviceFix(52.5200, 13.4050) // into "office"
        runBlocking { MovexGeo.trackOnce() }
        deviceFix(52.5251, 13.3694) // out of "office", into "station"
        runBlocking { MovexGeo.trackOnce() }

        MovexGeo.startTracking(TrackingPreset.EFFICIENT)
        eventually { synchronized(events) { events.size >= 3 } }
        // Extra wait so a duplicate delivery would push the count past 3.
        Thread.sleep(300)
        val seen = synchronized(events) { events.map { it.eventType to it.geofenceId } }
        assertEquals("user.entered_geofence" to "office", seen[0])
        assertEquals(3, seen.size)
        // The exit and the entry come from the same fix, so their order relative to each other is
        // not checked.
        assertEquals(setOf("user.exited_geofence" to "office", "user.entered_geofence" to "station"), seen.drop(1).toSet())

        sub.remove()
        // With the subscription removed, an OS transition adds nothing to the list.
        MovexGeo.onOsGeofenceTransition(1, listOf("a", "b"))
        assertEquals(3, events.size)
    }

    @Test
    fun `an OS geofence transition gives one event per fence id`() {
        initialize("pk_paid")
        val events = mutableListOf<MovexGeoEvent>()
        MovexGeo.onEvents { synchronized(events) { events += it } }
        MovexGeo.startTracking(TrackingPreset.EFFICIENT)
        // startTracking installs the receiver's transition callback asynchronously, so the test
        // waits for it.
        eventually { GeofenceReceiver.onTransition != null }
        // Codes follow the Play services Geofence constants: 2 is exit and 4 is dwell, with one
        // event per fence id; 3 matches neither and yields nothing.
        GeofenceReceiver.onTransition!!.invoke(2, listOf("f1", "f2"))
        MovexGeo.onOsGeofenceTransition(4, listOf("f3"))
        MovexGeo.onOsGeofenceTransition(3, listOf("ignored"))
        assertEquals(listOf("f1", "f2", "f3"), events.map { it.geofenceId })
        assertEquals(listOf("user.exited_geofence", "user.exited_geofence", "user.dwelled_in_geofence"), events.map { it.eventType })
        assertEquals(MovexGeo.deviceId(), events[0].deviceId)
    }
}
