package app.renriria

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** Installing this app on the TV over adb, against the adb stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class AdbUpdateActivityTest {
    private val ctx get() = Device.app
    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)
    private val ownApk = File("target/resources.ap_").absoluteFile

    @Before fun reset() { Device.grant(); ctx.applicationInfo.sourceDir = ownApk.path }
    @After fun stopStubs() = AdbStub.stopAll()

    private fun open(): AdbUpdateActivity {
        val finder = fromDashboard(s(R.string.remote_control_tv), RemoteActivity::class.java)
        finder.tap(s(R.string.adb_update_open))
        return Robolectric.buildActivity(AdbUpdateActivity::class.java, shadowOf(finder).nextStartedActivity).setup().get()
    }

    private fun Activity.waitFor(text: String) = assertTrue("no \"$text\" in ${screen()}",
        settle({ screen().any { it.startsWith(text) } }, ms = 20_000))

    /** An APK like this app's with another version, and optionally a signer's certificate. */
    private fun variant(versionCode: Int, signed: Boolean): File {
        val dir = Files.createTempDirectory("apk").toFile()
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="app.renriria" android:versionCode="$versionCode" android:versionName="9.$versionCode"/>""")
        val plain = File(dir, "plain.apk")
        assertEquals(0, ProcessBuilder("aapt", "package", "-M", File(dir, "AndroidManifest.xml").path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", plain.path).inheritIO().start().waitFor())
        if (!signed) return plain
        val out = File(dir, "signed.apk")
        ZipOutputStream(out.outputStream()).use { z ->
            ZipFile(plain).use { src -> src.entries().asSequence().forEach { e -> z.putNextEntry(ZipEntry(e.name)); src.getInputStream(e).copyTo(z) } }
            z.putNextEntry(ZipEntry("META-INF/CERT.RSA")); z.write(ByteArray(64) { it.toByte() })
        }
        return out
    }

    @Test fun firstConnectionAsksTheTvThenInstallsAndGrants() {
        val tv = AdbStub()
        val a = open()
        typeIn("127.0.0.1:abc")
        a.waitFor(s(R.string.adb_update_bad_address))
        a.tap(s(R.string.adb_update_address)); typeIn("127.0.0.1:${tv.port}")
        a.waitFor(s(R.string.adb_update_allow))
        tv.allow()
        a.waitFor(s(R.string.adb_update_tv_version, "—"))
        assertTrue(s(R.string.adb_update_phone_version, "1.5.0") in a.screen().joinToString("\n"))

        a.tap(s(R.string.adb_update_send_self))
        a.waitFor(s(R.string.adb_update_done))
        a.waitFor(s(R.string.adb_update_tv_version, "1.5.0"))
        a.tap(s(R.string.adb_update_grant))
        a.waitFor(s(R.string.adb_update_granted))
        val state = File(tv.data, "state.json").readText()
        assertTrue(state, "\"GET_USAGE_STATS\": \"allow\"" in state && "\"SYSTEM_ALERT_WINDOW\": \"allow\"" in state)

        // Later connections need no allow step.
        val again = open()
        again.waitFor(s(R.string.adb_update_tv_version, "1.5.0"))
        assertFalse(tv.lines.any { it.startsWith("allow?") })
    }

    @Test fun downgradeMismatchAndFailureGetTheirMessages() {
        /** Sends this app to a TV that holds [installed] and waits for [message]. */
        fun sendTo(installed: File, message: Int): AdbUpdateActivity {
            val tv = AdbStub("--installed", installed.path)
            RuleStore(ctx).setAdbAddress("127.0.0.1:${tv.port}")
            val a = open()
            tv.allow()
            a.waitFor(s(R.string.adb_update_tv_version, "9."))
            a.tap(s(R.string.adb_update_send_self))
            a.waitFor(s(message))
            return a
        }
        sendTo(variant(99, signed = false), R.string.adb_update_downgrade)
        val b = sendTo(variant(3, signed = true), R.string.adb_update_sig_mismatch)

        // A picked file that is no APK: the TV's reason is shown.
        b.tap(s(R.string.adb_update_pick))
        val notApk = Files.createTempFile("notes", ".apk").toFile().apply { writeText("not an apk") }
        shadowOf(b).receiveResult(shadowOf(b).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notApk)))
        b.waitFor(s(R.string.adb_update_failed, "Failure [INSTALL_PARSE_FAILED_NOT_APK"))
    }

    @Test fun unreachableTvGetsItsMessage() {
        RuleStore(ctx).setAdbAddress("127.0.0.1:9")
        open().waitFor("Can't reach 127.0.0.1:9")
    }
}
