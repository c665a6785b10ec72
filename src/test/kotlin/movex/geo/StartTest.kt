package movex.geo

import movex.geo.internal.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : SdkTest() {

    @Test
    fun `initialize keeps device id, persists key and endpoints, verifies, and works again after close`() {
        initialize()
        val id = MovexGeo.deviceId()
        assertEquals("pk_paid", Settings.publishableKey(app))
        assertEquals(Triple(server.url, server.url, server.url), Settings.endpoints(app))
        eventually { Settings.tier(app) == "PAID" }

        MovexGeo.close()
        Settings.setTier(app, null)
        initialize()
        assertEquals(id, MovexGeo.deviceId())
        eventually { Settings.tier(app) == "PAID" }
    }

    @Test
    fun `a changed key drops the cached tier`() {
        initialize()
        eventually { Settings.tier(app) == "PAID" }
        server.stop()
        initialize("pk_other")
        Thread.sleep(200)
        assertNull(Settings.tier(app))
    }
}
