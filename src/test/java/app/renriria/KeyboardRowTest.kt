package app.renriria

import android.Manifest
import android.content.Intent
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The keyboard row on the TV's dashboard, and the keyboard healed after an update. */
@RunWith(RobolectricTestRunner::class)
class KeyboardRowTest {
    private val ctx get() = Device.app
    private fun s(id: Int) = ctx.getString(id)
    private var keyboard: ServiceController<KeyboardService>? = null
    private val ime get() = "${ctx.packageName}/.KeyboardService"

    @Before fun reset() { Admin.lock(); Device.grant(); Device.tv(); RuleStore(ctx).setRemoteEnabled(true) }
    @After fun unbind() { keyboard?.destroy() }

    private val dash = Robolectric.buildActivity(MainActivity::class.java)
    private fun dashboard() = dash.setup().get().also { a -> settle({ s(R.string.loading) !in a.screen() }) }

    private fun row(a: MainActivity) = a.screen().first { it.startsWith(s(R.string.keyboard_tv_row)) }.substringAfter(":  ")

    @Test fun rowShowsOffStuckAndOnAndTurnsTheKeyboardOn() {
        shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)   // as `pm grant` over adb does
        val a = dashboard()
        assertEquals(s(R.string.off), row(a))
        assertTrue(s(R.string.keyboard_tv_hint) in a.screen())
        a.tap(s(R.string.keyboard_tv_row))
        settle(ms = 2000)
        assertEquals(ime, Settings.Secure.getString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD))
        assertEquals(s(R.string.keyboard_tv_stuck), row(a))
        assertTrue(s(R.string.keyboard_tv_stuck_hint) in a.screen())
        keyboard = Device.bindKeyboard()
        a.tap(s(R.string.refresh))
        assertEquals(s(R.string.on), row(a))
        assertTrue(s(R.string.keyboard_tv_adb) !in a.screen())
        // Closed before its delayed re-render, the dashboard renders nothing more.
        find(a.window.decorView, s(R.string.keyboard_tv_row))!!.performClick()
        dash.pause().stop().destroy()
        settle(ms = 2000)
    }

    @Test fun withoutSecureSettingsItOpensSettingsElseShowsAdbHelp() {
        shadowOf(ctx).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val a = dashboard()
        a.tap(s(R.string.keyboard_tv_row))
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(a).nextStartedActivity.action)
        shadowOf(ctx).checkActivities(true)
        a.tap(s(R.string.keyboard_tv_row))
        assertTrue(dialog()!!.screen().any { KeyboardService.adbCommands(ctx.packageName) in it })
    }

    @Test fun anUpdatePutsBackTheKeyboardThatWasInUse() {
        shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        KeyboardService.selfEnable(ctx)
        KeyboardService.heal(ctx)   // seen in use
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.other/.Ime")
        ctx.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        settle(ms = 300)
        assertEquals(ime, Settings.Secure.getString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD))
    }
}
