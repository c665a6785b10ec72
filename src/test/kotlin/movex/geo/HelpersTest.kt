/*
 * Robolectric tests for the SDK helpers, using the SdkTest base's app, server, initialize,
 * grantLocation, deviceFix and eventually. The tests cover dev-mode timing in debuggable and
 * non-debuggable hosts, the diagnose report, and permission lists with background-location
 * planning. They also cover the choice of battery-optimisation screens with their fallbacks and
 * the routing of calls to separate endpoints. Device state is arranged through Robolectric
 * shadows; assertions check SDK results and the intents recorded by the shadow application.
 */
package movex.geo

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.location.LocationManager
import android.os.PowerManager
import android.provider.Settings as AndroidSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import stubs.backend.BackendStandIn

/** Jobs 13, 14, 16, 17 and 18: settings, diagnose, and the permission, battery and endpoint helpers. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest : SdkTest() {

    /**
     * Starts EFFICIENT tracking, reads the interval of the one request on the network provider,
     * then stops. single() fails if zero or several requests are registered, so every start here
     * is paired with a stop.
     */
    private fun efficientIntervalMs(): Long {
        MovexGeo.startTracking(TrackingPreset.EFFICIENT)
        val lm = app.getSystemService(LocationManager::class.java)
        val interval = shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).single().intervalMillis
        MovexGeo.stopTracking()
        return interval
    }

    @Test
    fun `dev timings apply only in a debuggable host`() {
        grantLocation()
        // The interval is read from the network provider, so that provider is enabled and given a
        // fix first.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        deviceFix(50.0, 8.0, LocationManager.NETWORK_PROVIDER)
        initialize()
        MovexGeo.setDevMode(true)
        // With FLAG_DEBUGGABLE cleared, dev mode alone leaves the interval at 180000 ms.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        assertEquals(180_000L, efficientIntervalMs())
        // With the flag set back, dev mode shortens the interval to 30000 ms.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertEquals(30_000L, efficientIntervalMs())
    }

    @Test
    fun `diagnose reports live state`() {
        grantLocation()
        // This manufacturer is one with vendor battery settings, so hasOemBatterySettings becomes
        // true. Ignoring battery optimisations is granted on the shadow PowerManager.
        ShadowBuild.setManufacturer("Xiaomi")
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        initialize()
        MovexGeo.setAutostartOnBoot(true)
        // Waits until the tier stored after initialisation reads PAID, then stops the server. The
        // following trackOnce therefore cannot deliver, and its fix stays buffered, which the
        // bufferedFixCount of 1 checks.
        eventually { movex.geo.internal.Settings.tier(app) == "PAID" }
        server.stop()
        deviceFix(50.0, 8.0)
        runBlocking { MovexGeo.trackOnce() }

        val d = runBlocking { MovexGeo.diagnose() }
        assertTrue(d.permissions.foregroundLocation)
        assertFalse(d.permissions.backgroundLocation)
        assertTrue(d.batteryOptimizationsIgnored)
        assertTrue(d.hasOemBatterySettings)
        assertEquals("AOSP", d.locationProvider)
        assertFalse(d.gmsAvailable)
        assertTrue(d.autostartOnBoot)
        assertEquals(1, d.bufferedFixCount)
        assertEquals("Xiaomi", d.manufacturer)
        assertEquals(0, MovexGeo.registeredFenceCount())
        assertEquals("AOSP", MovexGeo.locationProviderName())
    }

    @Test
    fun `permission lists follow scope, SDK level and the host manifest`() {
        // These counts pin each list per scope and SDK level, so adding or removing a permission
        // for a level must change these numbers.
        assertEquals(2, Permissions.required(Permissions.Scope.MANDATORY, 35).size)
        assertEquals(2, Permissions.required(Permissions.Scope.ALL, 28).size)
        assertEquals(4, Permissions.required(Permissions.Scope.ALL, 29).size)
        assertEquals(5, Permissions.required(Permissions.Scope.ALL, 33).size)
        assertTrue(Manifest.permission.ACTIVITY_RECOGNITION in Permissions.requiredForHost(app, Permissions.Scope.ALL))

        // Narrowing the host manifest to fine location drops activity recognition from the host
        // list. Background location stays, and the mandatory list equals FOREGROUND_LOCATION.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions =
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        val forHost = Permissions.requiredForHost(app, Permissions.Scope.ALL)
        assertFalse(Manifest.permission.ACTIVITY_RECOGNITION in forHost)
        assertTrue(Manifest.permission.ACCESS_BACKGROUND_LOCATION in forHost)
        assertArrayEquals(Permissions.FOREGROUND_LOCATION, Permissions.requiredForHost(app, Permissions.Scope.MANDATORY))
    }

    @Test
    fun `background location plan and snapshot follow the grants`() {
        assertEquals(Permissions.BackgroundLocationOutcome.NeedsForegroundFirst, Permissions.planBackgroundLocationRequest(app))
        // Below API 29 too, foreground location comes first.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 28)
        try {
            assertEquals(Permissions.BackgroundLocationOutcome.NeedsForegroundFirst, Permissions.planBackgroundLocationRequest(app))
        } finally {
            // SDK_INT is a static field shared with later tests, so finally restores it to 35 even
            // when the assertion fails.
            ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 35)
        }
        grantLocation()
        // Foreground granted but background not gives NeedsSettings; granting background as well
        // gives Granted.
        assertEquals(Permissions.BackgroundLocationOutcome.NeedsSettings, Permissions.planBackgroundLocationRequest(app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(Permissions.BackgroundLocationOutcome.Granted, Permissions.planBackgroundLocationRequest(app))
        val state = Permissions.snapshot(app)
        assertTrue(state.foregroundLocation && state.backgroundLocation)
        assertFalse(state.activityRecognition || state.notification)
        assertArrayEquals(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), Permissions.missing(app, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION)))
    }

    /**
     * Registers a resolvable activity for an intent. With checkActivities(true), starting an
     * intent that has no such entry fails, and that is how the helpers' fallbacks are exercised
     * here.
     */
    private fun resolvable(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(
        intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Screen" } },
    )

    @Test
    fun `vendor screens are chosen by manufacturer and tried before the generic fallbacks`() {
        shadowOf(app).checkActivities(true)
        // With this brand no vendor screen is known, so both calls report false. Changing only the
        // brand makes hasOemSettings true.
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setBrand("google")
        assertFalse(BatteryOptimization.hasOemSettings(app))
        assertFalse(BatteryOptimization.openOemSettings(app))
        ShadowBuild.setBrand("Redmi")
        assertTrue(BatteryOptimization.hasOemSettings(app))

        // Vendor screens missing on this device: the generic list, then the app's details.
        val details = Intent(AndroidSettings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:${app.packageName}"))
        // Each resolvable call enables one more fallback. First only the app-details screen
        // resolves; then the generic list resolves too and is preferred. The order of attempts is
        // therefore vendor screen, generic list, app details.
        resolvable(details)
        assertTrue(BatteryOptimization.openOemSettings(app))
        assertEquals(AndroidSettings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        resolvable(Intent(AndroidSettings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        assertTrue(BatteryOptimization.openOemSettings(app))
        assertEquals(AndroidSettings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Once the vendor activity exists in the package manager, it is started ahead of both
        // generic screens.
        val hidden = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.PowerHideModeActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(hidden)
        assertTrue(BatteryOptimization.openOemSettings(app))
        assertEquals(hidden, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun `the exemption request falls back to the generic list`() {
        // With nothing resolvable the request fails. Once the generic list resolves, it is used.
        // Once the direct request carrying the package URI also resolves, that one wins. The final
        // null shows no extra activity was started.
        assertFalse(BatteryOptimization.isIgnoringBatteryOptimizations(app))
        shadowOf(app).checkActivities(true)
        assertFalse(BatteryOptimization.requestIgnoreBatteryOptimizations(app))
        resolvable(Intent(AndroidSettings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        assertTrue(BatteryOptimization.requestIgnoreBatteryOptimizations(app))
        assertEquals(AndroidSettings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        resolvable(Intent(AndroidSettings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, android.net.Uri.parse("package:${app.packageName}")))
        assertTrue(BatteryOptimization.requestIgnoreBatteryOptimizations(app))
        assertEquals(AndroidSettings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun `each call goes to its configured endpoint`() {
        // Endpoints compares by value: unified puts the same URL into all three slots.
        assertEquals(Endpoints("u", "u", "u"), Endpoints.unified("u"))
        assertEquals(Endpoints.production(), Endpoints.staging())
        val ingest = BackendStandIn().start()
        try {
            grantLocation()
            deviceFix(51.0, 7.0)
            // Only ingest points at the second server, while auth and events stay on the base
            // server. verify must therefore succeed on the base server, and the ping must land
            // only on the ingest server.
            MovexGeo.initialize(app, "pk_paid", Endpoints(ingest = ingest.url, auth = server.url, events = server.url))
            assertTrue(runBlocking { MovexGeo.verify() }.isSuccess)
            assertTrue(runBlocking { MovexGeo.trackOnce() }.isSuccess)
            assertEquals(1, ingest.pings.size)
            assertTrue(server.pings.isEmpty())
        } finally {
            // The extra server is stopped in finally, so a failed assertion does not leave it
            // running.
            ingest.stop()
        }
    }
}
