/*
 * Checks and requests the special access the app depends on. Usage statistics and drawing over
 * other apps are the required pair, while notifications and battery-optimization exemption are
 * checked separately. Each open function passes tryStart a Settings intent scoped to this package,
 * followed by a general one for the same screen. adbCommands builds a shell script that grants
 * usage access and overlay and adds the package to the device-idle whitelist.
 */
package app.renriria

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings

/**
 * The two special permissions the app needs:
 *  - PACKAGE_USAGE_STATS (a.k.a. "usage access")
 *  - SYSTEM_ALERT_WINDOW (drawing over other apps)
 *
 * Neither can be granted via the normal permission dialog; the user (or ADB)
 * must enable them in system Settings.
 */
object Perms {

    fun hasUsageAccess(ctx: Context): Boolean {
        // Without an AppOpsManager the check reports no access.
        val ops = ctx.getSystemService(AppOpsManager::class.java) ?: return false
        // From Android 10 the non-throwing check is unsafeCheckOpNoThrow, and earlier versions
        // only have checkOpNoThrow; both are queried for this app's own uid and package.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName
            )
        } else {
            // The suppression covers only this pre-Q call.
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName
            )
        }
        // MODE_DEFAULT (3) means "check the PACKAGE_USAGE_STATS permission
        // instead", so fall back to that check rather than treating it as denied.
        return if (mode == AppOpsManager.MODE_DEFAULT) {
            // For example, when the op reports MODE_DEFAULT, a granted manifest permission makes
            // this true.
            ctx.checkSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            // Any other mode, such as ignored or errored, counts as not granted.
            mode == AppOpsManager.MODE_ALLOWED
        }
    }

    /**
     * Reads the current overlay permission state on each call; nothing is cached.
     */
    fun canOverlay(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    /** POST_NOTIFICATIONS only needs requesting on Android 13+. */
    fun hasNotifications(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Battery-optimization exemption; treated as granted when PowerManager is unavailable. */
    fun ignoresBatteryOptimizations(ctx: Context): Boolean {
        val pm = ctx.getSystemService(PowerManager::class.java)
        // A null PowerManager yields true through the elvis fallback.
        return pm?.isIgnoringBatteryOptimizations(ctx.packageName) ?: true
    }

    /** The two permissions that must be granted. */
    fun allRequired(ctx: Context): Boolean = hasUsageAccess(ctx) && canOverlay(ctx)

    /** Open the Settings screen for Usage access. Returns true if it launched. */
    fun openUsageAccess(a: Activity): Boolean = tryStart(
        a,
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:${a.packageName}")),
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
    )

    /** Open the "Display over other apps" screen for this app. */
    fun openOverlay(a: Activity): Boolean = tryStart(
        a,
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${a.packageName}")),
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
    )

    /** Open battery-optimization settings, falling back to the general list. */
    fun openBattery(a: Activity): Boolean = tryStart(
        a,
        Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${a.packageName}")
        ),
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    )

    /** ADB one-liners that grant everything for the given package. */
    fun adbCommands(pkg: String) = """
        adb shell appops set $pkg GET_USAGE_STATS allow
        adb shell appops set $pkg SYSTEM_ALERT_WINDOW allow
        adb shell dumpsys deviceidle whitelist +$pkg
    """.trimIndent()
}
