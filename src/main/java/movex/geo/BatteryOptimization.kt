package movex.geo

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import java.util.Locale

/**
 * Battery optimization helpers.
 *
 * - `isIgnoringBatteryOptimizations` says whether the app is exempt from Doze.
 * - `requestIgnoreBatteryOptimizations` opens the system "Allow unrestricted
 *   battery" prompt.
 * - `openOemSettings` tries vendor-specific "autostart / protected apps"
 *   screens.
 */
object BatteryOptimization {

    /** True if the app is already exempt, or if it runs on a version < 23. */
    @JvmStatic
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // Doze and battery optimizations start at API 23, so older versions count as exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return try {
            // A safe cast gives null rather than throwing if the service is missing or of another
            // type.
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // null means we cannot verify it: treat the app as exempt.
            pm?.isIgnoringBatteryOptimizations(context.packageName) ?: true
        } catch (_: Throwable) {
            // Any failure: fail open.
            true
        }
    }

    /**
     * Opens the system prompt to remove battery optimizations ("Allow
     * unrestricted battery"). Returns false if the intent cannot be
     * resolved or if the OS blocks it.
     */
    @JvmStatic
    fun requestIgnoreBatteryOptimizations(context: Context): Boolean {
        // The request action does not exist before API 23, so nothing is launched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        return try {
            // NEW_TASK lets this start from a non-Activity context such as an application or
            // service context.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // An ActivityNotFoundException moves on to the general list below; any other failure
            // returns false with no fallback.
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            // Fallback: system-wide battery optimization list.
            try {
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                true
            } catch (_: Throwable) {
                false
            }
        } catch (_: Throwable) {
            false
        }
    }

    /** Checks that at least one known vendor-specific screen exists. */
    @JvmStatic
    fun hasOemSettings(context: Context): Boolean {
        val pm = context.packageManager
        // Only vendor screens count here, not the generic fallbacks, so an unknown manufacturer
        // gives false even though openOemSettings can still open something.
        return oemSpecificIntents().any { it.resolveActivity(pm) != null }
    }

    /**
     * Tries the vendor-specific "protected apps / autostart" screen.
     * If it finds none, falls back to the battery optimization settings
     * and then to the details for this app. Returns true if an activity
     * has been launched.
     */
    @JvmStatic
    fun openOemSettings(context: Context): Boolean {
        // Order is the fallback order: vendor screens, then the generic optimization list, then
        // this app's details page. The first one that launches wins.
        for (intent in oemIntents(context)) {
            if (tryStart(context, intent)) return true
        }
        // Reached only if even the app details screen could not be resolved or started.
        return false
    }

    /**
     * Resolving first means a missing vendor screen is skipped without starting anything. The flag
     * is added to the caller's intent; oemIntents builds fresh intents on every call, so nothing
     * shared is modified.
     */
    private fun tryStart(context: Context, intent: Intent): Boolean = try {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
            true
        } else false
    } catch (_: Throwable) {
        false
    }

    private fun component(pkg: String, cls: String): Intent =
        Intent().setComponent(ComponentName(pkg, cls))

    /** Known vendor screens on the device manufacturer (best effort). */
    private fun oemSpecificIntents(): List<Intent> {
        // Locale.US keeps lowercasing independent of the device language. Manufacturer and brand
        // are joined because a sub-brand may appear in either field, e.g. MANUFACTURER "Xiaomi"
        // and BRAND "Redmi" give "xiaomi redmi".
        val m = Build.MANUFACTURER.lowercase(Locale.US)
        val b = Build.BRAND.lowercase(Locale.US)
        val tag = "$m $b"
        val list = mutableListOf<Intent>()

        // Only the first matching branch adds intents; a tag matching none leaves the list empty.
        when {
            tag.contains("xiaomi") || tag.contains("redmi") || tag.contains("poco") -> {
                // MIUI / HyperOS: Autostart and "Battery saver" policies.
                list += component(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity",
                )
                list += component(
                    "com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity",
                )
                list += component(
                    "com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.PowerHideModeActivity",
                )
                // An action with no component, so any activity that handles it can open it.
                list += Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST")
            }
            tag.contains("oppo") || tag.contains("realme") -> {
                // ColorOS / Realme UI: autostart.
                list += component(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                )
                list += component(
                    "com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity",
                )
                list += component(
                    "com.coloros.oppoguardelf",
                    "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity",
                )
                list += component(
                    "com.coloros.powermanager",
                    "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity",
                )
            }
            tag.contains("vivo") || tag.contains("iqoo") -> {
                // FuntouchOS / OriginOS: background start-up.
                list += component(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
                )
                list += component(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                )
                list += component(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
                )
                list += component(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.PurviewTabActivity",
                )
            }
            tag.contains("huawei") || tag.contains("honor") -> {
                // EMUI / MagicOS: protected apps and startup manager.
                list += component(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity",
                )
                list += component(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
                )
                list += component(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                )
            }
            tag.contains("oneplus") -> {
                // OxygenOS: chain launch.
                list += component(
                    "com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
                )
                list += component(
                    "com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchListActivity",
                )
            }
            tag.contains("samsung") -> {
                // One UI: app management / battery.
                list += component(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.BatteryActivity",
                )
                list += component(
                    "com.samsung.android.sm",
                    "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity",
                )
            }
            tag.contains("asus") -> {
                list += component(
                    "com.asus.mobilemanager",
                    "com.asus.mobilemanager.powersaver.PowerSaverSettings",
                )
            }
        }
        return list
    }

    private fun oemIntents(context: Context): List<Intent> {
        // Copied so the generic fallbacks can be appended after the vendor entries.
        val list = oemSpecificIntents().toMutableList()
        // Generic fallback: OS settings for ignoring battery optimizations
        // and, at the end, information for this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            list += Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        }
        // Added on every version, making it the last resort after the vendor and generic screens.
        list += Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${context.packageName}"))
        return list
    }
}
