/*
 * What the tests and the start command share: the user's side of the device (permissions granted
 * in Settings, the TV role, installed apps, the usage event log) and a way to read and tap what a
 * screen shows.
 */
package app.renriria

import android.app.Activity
import android.app.AppOpsManager
import android.app.Dialog
import android.app.UiModeManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

object Device {
    val app get() = RuntimeEnvironment.getApplication()

    /** Puts the device's clock at about noon local time, so a test's day has room on both sides. */
    fun noon() {
        val minutes = (43_200_000L - System.currentTimeMillis() % 86_400_000L) / 60_000L
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(
            "GMT%s%02d:%02d".format(if (minutes < 0) "-" else "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)))
    }

    /** A new device: usage access is not allowed until the user allows it. */
    fun fresh() {
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        shadowOf(app).denyPermissions(android.Manifest.permission.PACKAGE_USAGE_STATS)
    }

    /** The two required permissions, as a user allows them in Settings. */
    fun grant() {
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
    }

    fun tv() = shadowOf(app.getSystemService(UiModeManager::class.java))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)

    /** Installs an app with a launcher activity. */
    fun install(pkg: String, label: String, category: String = Intent.CATEGORY_LAUNCHER) {
        val pm = shadowOf(app.packageManager)
        val ai = ApplicationInfo().apply { packageName = pkg; name = label; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
        val cn = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category) })
        pm.addOrUpdateActivity(ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ai; nonLocalizedLabel = label })
    }

    /** As the system binds the keyboard the user selected. */
    fun bindKeyboard() = org.robolectric.Robolectric.buildService(KeyboardService::class.java).create()

    /** As the system starts input when [field] gets focus with [keyboard] as the current one. */
    fun focus(keyboard: KeyboardService, field: android.widget.EditText) {
        val info = android.view.inputmethod.EditorInfo()
        val ic = field.onCreateInputConnection(info)
        info.packageName = field.context.packageName
        android.inputmethodservice.InputMethodService::class.java.getDeclaredMethod("doStartInput",
            android.view.inputmethod.InputConnection::class.java, android.view.inputmethod.EditorInfo::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(keyboard, ic, info, false)
    }

    /** One session of [pkg] in front, as the usage event log records it. */
    fun use(pkg: String, from: Long, to: Long? = null) {
        val usm = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        usm.addEvent(event(pkg, from, UsageEvents.Event.ACTIVITY_RESUMED))
        if (to != null) usm.addEvent(event(pkg, to, UsageEvents.Event.ACTIVITY_PAUSED))
    }

    private fun event(pkg: String, t: Long, type: Int) =
        org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder.buildEvent()
            .setPackage(pkg).setClass("$pkg.Main").setTimeStamp(t).setEventType(type).build()
}

/** Runs the UI thread until [done] holds, giving background work the time it needs; says
 *  whether it came to hold. */
fun settle(done: () -> Boolean = { false }, ms: Long = 3000): Boolean {
    val end = System.nanoTime() + ms * 1_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        if (done()) return true
        if (System.nanoTime() > end) return false
        Thread.sleep(20)
    }
}

/** The texts a view tree shows, top to bottom. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.screen(): List<String> = texts(window.decorView)

/** Every view of type [T] in the tree under this one. */
inline fun <reified T : View> View.all(): List<T> = tree(this).filterIsInstance<T>()

fun tree(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())

fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun Dialog.screen(): List<String> = texts(window!!.decorView)

/** The shown view whose text is [label], else the first that starts with it. */
fun find(root: View, label: String): View? = find(root) { it == label } ?: find(root) { it.startsWith(label) }

private fun find(root: View, match: (String) -> Boolean): View? = when {
    root.visibility != View.VISIBLE -> null
    root is TextView && match(root.text.toString()) -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), match) }
    else -> null
}

/** Taps the row or button showing [label]: the nearest clickable view holding it. */
fun tap(root: View, label: String) {
    var v: View = find(root, label) ?: error("no \"$label\" in ${texts(root)}")
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    settle(ms = 300)
}

fun Activity.tap(label: String) = tap(window.decorView, label)

/** Types [digits] on the PIN pad that is showing. */
fun enterPin(digits: String) {
    for (d in digits) tap(dialog()!!.window!!.decorView, d.toString())
    settle(ms = 300)
}

/** Picks [item] in the list dialog that is showing. */
fun pick(item: String) {
    val d = dialog() as android.app.AlertDialog
    val list = d.listView
    val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
    shadowOf(list).performItemClick(i)
    settle(ms = 300)
}

/** Types [text] into the prompt that is showing and presses OK. */
fun typeIn(text: String) {
    val d = dialog() as android.app.AlertDialog
    d.window!!.decorView.all<android.widget.EditText>().first().setText(text)
    d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    settle(ms = 300)
}

/** Opens the screen that tapping [label] on the dashboard starts. */
fun <T : Activity> fromDashboard(label: String, cls: Class<T>): T {
    val main = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
    settle({ Device.app.getString(R.string.loading) !in main.screen() })
    main.tap(label)
    return org.robolectric.Robolectric.buildActivity(cls, shadowOf(main).nextStartedActivity).setup().get()
        .also { a -> settle({ Device.app.getString(R.string.loading) !in a.screen() }) }
}

/** The TV's adb daemon, the stand-in in stubs/: its port, what it prints, and its stdin for the
 *  TV user's answers. */
class AdbStub(vararg args: String) {
    val data: java.io.File = java.nio.file.Files.createTempDirectory("tv-adb").toFile()
    val lines = java.util.concurrent.LinkedBlockingQueue<String>()
    private val process: java.lang.Process = ProcessBuilder(listOf("python3", "stubs/adbd.py", "--port", "0", "--data", data.path) + args)
        .redirectErrorStream(true).start().also { running += it }
    val port: Int

    init {
        Thread { process.inputStream.bufferedReader().forEachLine { lines.put(it) } }.start()
        port = next { it.startsWith("listening on ") }.substringAfter("on ").toInt()
    }

    /** The next line it prints that [matches], waiting for it up to 20 s. */
    fun next(matches: (String) -> Boolean): String =
        generateSequence { lines.poll(20, java.util.concurrent.TimeUnit.SECONDS) ?: error("adbd said nothing") }.first(matches)

    /** The TV user answers the prompt to allow the phone. */
    fun allow() {
        next { it.startsWith("allow?") }
        process.outputStream.apply { write("y\n".toByteArray()); flush() }
    }

    companion object {
        private val running = mutableListOf<java.lang.Process>()
        fun stopAll() { running.forEach { it.destroy() }; running.clear() }
    }
}
