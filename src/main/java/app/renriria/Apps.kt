/*
 * Wraps PackageManager queries and intents for listing, describing and launching apps and for
 * reaching the home screen. launchable gathers activities from both launcher categories into one
 * entry per package, then drops the packages homePackages reports and sorts by label. launch
 * prefers the Leanback intent and reports failure as false instead of throwing. openAppInfo and
 * goHome only build intents and pass them to tryStart.
 */
package app.renriria

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

object Apps {

    /** Apps the user can actually launch, de-duplicated, sorted by label. */
    fun launchable(ctx: Context): List<AppInfo> {
        val pm = ctx.packageManager
        val seen = mutableMapOf<String, AppInfo>() // pkg -> info (first activity wins)

        // We ask for both LEANBACK_LAUNCHER and LAUNCHER so TV-only apps show up too.
        for (category in listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER)) {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(category)
            for (ri in pm.queryIntentActivities(intent, 0)) {
                val pkg = ri.activityInfo.packageName
                // Skipping our own package keeps this app out of its own list.
                if (pkg == ctx.packageName) continue
                // Leanback is queried first, so an app with both categories keeps the label and
                // icon of its Leanback activity.
                if (pkg in seen) continue
                seen[pkg] = AppInfo(pkg, ri.loadLabel(pm).toString(), ri.loadIcon(pm))
            }
        }

        // The home launcher is filtered out of the main list.
        val home = homePackages(ctx)
        // Sorting on the lowercased label keeps "apple" ahead of "Zoom" regardless of case.
        return seen.values
            .filter { it.pkg !in home }
            .sortedBy { it.label.lowercase() }
    }

    fun homePackages(ctx: Context): Set<String> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // toSet collapses several home activities from one package into a single entry.
        return ctx.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.packageName }.toSet()
    }

    fun info(ctx: Context, pkg: String): AppInfo? = try {
        val pm = ctx.packageManager
        val ai = pm.getApplicationInfo(pkg, 0)
        AppInfo(pkg, pm.getApplicationLabel(ai).toString(), pm.getApplicationIcon(ai))
    } catch (e: PackageManager.NameNotFoundException) {
        // An uninstalled or unknown package yields null, so callers must handle a missing label
        // and icon.
        null
    }

    /** Launch an app's Leanback/launcher activity. Returns true on success. */
    fun launch(ctx: Context, pkg: String): Boolean {
        val pm = ctx.packageManager
        val intent = pm.getLeanbackLaunchIntentForPackage(pkg)
            ?: pm.getLaunchIntentForPackage(pkg)
            ?: return false
        // Starting an activity from a non-Activity context such as a service requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            ctx.startActivity(intent)
            true
        } catch (e: Exception) {
            // Any failure to start, not only a missing activity, is reported as false.
            false
        }
    }

    /** Open the system App Info screen for an app. */
    fun openAppInfo(ctx: Context, pkg: String) {
        // The "package:" scheme URI is the form the app-details settings action expects.
        val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
        ctx.tryStart(i)
    }

    /** Send the user to the home screen. */
    fun goHome(ctx: Context) {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        ctx.tryStart(intent)
    }
}

/** Starts [intent]; false when nothing can take it. */
fun Context.tryStart(intent: Intent): Boolean = try {
    startActivity(intent); true
} catch (e: Exception) {
    false
}

/** Starts the first of [intents] that something takes, the specific one before the general. */
fun tryStart(a: Activity, vararg intents: Intent): Boolean = intents.any { a.tryStart(it) }
