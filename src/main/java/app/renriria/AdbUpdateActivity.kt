/*
 * Installs this app on the TV over adb from the phone: connects to the TV's adb (the TV asks its
 * user to allow this phone the first time), shows the version on each side, sends this app's own
 * APK or one the user picks with progress, and grants the TV app its permissions with the
 * commands Perms.adbCommands names. One connection serves the whole page; all adb work runs on
 * one background thread.
 */
package app.renriria

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executors

class AdbUpdateActivity : Activity() {
    private val bg = Executors.newSingleThreadExecutor()
    private lateinit var store: RuleStore
    private lateinit var status: TextView
    private lateinit var versions: TextView
    private lateinit var actions: View
    @Volatile private var adb: AdbClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = RuleStore(this)
        val (_, page) = newPage()
        page.addView(text(getString(R.string.adb_update_title), 26f, bold = true))
        page.addView(text(getString(R.string.adb_update_intro), 15f, Palette.MUTED), lp(top = dp(8)))
        page.addView(text(getString(R.string.adb_update_help), 14f, Palette.MUTED), lp(top = dp(6), bottom = dp(14)))
        page.addView(button(getString(R.string.adb_update_address)) { askAddress() }, lp(WRAP, WRAP))
        status = text("", 15f, Palette.ACCENT)
        page.addView(status, lp(top = dp(14)))
        versions = text("", 15f)
        page.addView(versions, lp(top = dp(8)))
        actions = buttonRow(
            button(getString(R.string.adb_update_send_self)) { sendSelf() },
            button(getString(R.string.adb_update_pick)) {
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType(APK_TYPE), PICK)
            },
            button(getString(R.string.adb_update_grant)) { grant() },
        ).apply { visibility = View.GONE }
        page.addView(actions, lp(top = dp(14)))
        TvAdb.address(this)?.let { (host, port) -> connect(host, port) } ?: askAddress()
    }

    override fun onDestroy() {
        bg.shutdownNow()
        Thread { adb?.close() }.start()
        super.onDestroy()
    }

    private fun askAddress() {
        prompt(getString(R.string.adb_update_address), getString(R.string.adb_update_help),
            store.adbAddress() ?: store.savedRemote()?.host ?: "", false) { typed ->
            val address = AdbClient.parseAddress(typed)
            if (address == null) show(getString(R.string.adb_update_bad_address), true)
            else { store.setAdbAddress(typed); connect(address.first, address.second) }
        }
    }

    private fun show(message: String, problem: Boolean = false) {
        status.text = message
        status.setTextColor(if (problem) Palette.WARN else Palette.ACCENT)
    }

    /** Runs [work] with the connection on the background thread; an adb failure is shown. */
    private fun withAdb(work: (AdbClient) -> Unit) = bg.execute {
        val client = adb ?: return@execute
        try {
            work(client)
        } catch (e: Exception) {
            runOnUiThread { show(getString(R.string.adb_update_failed, e.message ?: e.javaClass.simpleName), true) }
        }
    }

    private fun connect(host: String, port: Int) {
        show(getString(R.string.adb_update_connecting, "$host:$port"))
        actions.visibility = View.GONE
        bg.execute {
            adb?.close(); adb = null
            try {
                adb = AdbClient.connect(this, host, port) { runOnUiThread { show(getString(R.string.adb_update_allow)) } }
                runOnUiThread { show(""); actions.visibility = View.VISIBLE }
                withAdb(::readVersions)
            } catch (e: Exception) {
                runOnUiThread { show(e.message ?: e.javaClass.simpleName, true) }
            }
        }
    }

    /** The version the TV holds of this app (from its package manager) beside this phone's. */
    private fun readVersions(client: AdbClient) {
        val tv = Regex("versionName=(\\S+)").find(client.shell("dumpsys package $packageName"))?.groupValues?.get(1) ?: "—"
        val phone = packageManager.getPackageInfo(packageName, 0).versionName ?: "—"
        runOnUiThread {
            versions.text = getString(R.string.adb_update_tv_version, tv) + "\n" + getString(R.string.adb_update_phone_version, phone)
        }
    }

    private fun sendSelf() {
        val apk = File(applicationInfo.sourceDir)
        install({ apk.inputStream() }, apk.length())
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri: Uri = data?.data?.takeIf { requestCode == PICK && resultCode == RESULT_OK } ?: return
        val size = contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: return
        install({ contentResolver.openInputStream(uri)!! }, size)
    }

    private fun install(open: () -> InputStream, size: Long) {
        show(getString(R.string.adb_update_installing))
        withAdb { client ->
            val out = open().use { input ->
                client.install(input, size) { sent ->
                    runOnUiThread { show(getString(R.string.adb_update_progress, (sent * 100 / size.coerceAtLeast(1)).toInt())) }
                }
            }
            runOnUiThread {
                when {
                    out.startsWith("Success") -> show(getString(R.string.adb_update_done))
                    "VERSION_DOWNGRADE" in out -> show(getString(R.string.adb_update_downgrade), true)
                    "UPDATE_INCOMPATIBLE" in out || "signatures do not match" in out -> show(getString(R.string.adb_update_sig_mismatch), true)
                    else -> show(getString(R.string.adb_update_failed, out), true)
                }
            }
            readVersions(client)
        }
    }

    /** Runs the permission commands that Perms.adbCommands lists for the TV app. */
    private fun grant() {
        show(getString(R.string.adb_update_granting))
        withAdb { client ->
            TvAdb.run(client, Perms.adbCommands(packageName))
            runOnUiThread { show(getString(R.string.adb_update_granted)) }
        }
    }

    companion object {
        private const val PICK = 1
        private const val APK_TYPE = "application/vnd.android.package-archive"
    }
}
