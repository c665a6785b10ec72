/*
 * Checks initialize: the device id survives close, the key and endpoints are stored, and verify
 * caches the tier in Settings. A changed key clears the cached tier at once, with or without close
 * first, and the tier is set again once a server is reachable.
 */
package movex.geo

import java.net.URI
import kotlinx.coroutines.runBlocking
import movex.geo.internal.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class StartTest : SdkTest() {

    @Test
    fun `initialize keeps device id, persists key and endpoints, verifies, and works again after close`() {
        initialize()
        val id = MovexGeo.deviceId()
        assertEquals("pk_paid", Settings.publishableKey(app))
        // Endpoints.unified uses one URL for all three endpoints.
        assertEquals(Triple(server.url, server.url, server.url), Settings.endpoints(app))
        eventually { Settings.tier(app) == "PAID" }

        MovexGeo.close()
        // Clearing the tier makes the next wait show that a fresh verify ran.
        Settings.setTier(app, null)
        initialize()
        assertEquals(id, MovexGeo.deviceId())
        eventually { Settings.tier(app) == "PAID" }
    }

    @Test
    fun `a changed key drops the cached tier, across close() and in the process`() {
        grantLocation()
        initialize()
        eventually { Settings.tier(app) == "PAID" }
        MovexGeo.close()
        server.stop()
        initialize("pk_local") // the backend is down, so only the paid key's tier could be read
        assertNull(Settings.tier(app))

        val backend = BackendStandIn(URI(server.url).port).start()
        val fixes = mutableListOf<LocationFix>()
        MovexGeo.onLocations { synchronized(fixes) { fixes += it } }
        deviceFix(47.0, 8.0)
        assertTrue(runBlocking { MovexGeo.trackOnce() }.isSuccess)
        assertEquals(47.0, synchronized(fixes) { fixes.single() }.lat, 1e-9)
        assertEquals(0, runBlocking { MovexGeo.bufferedCount() })
        assertEquals("LOCAL", Settings.tier(app))

        backend.stop()
        // Switching keys within the same process clears the LOCAL tier as well.
        initialize("pk_other")
        assertNull(Settings.tier(app))
    }
}
