/*
 * Drives the launcher activity under Robolectric through first-run permission setup, the admin PIN
 * lifecycle and the dashboard, checking both what the screen shows and what RuleStore and Admin
 * hold afterwards. Each test starts from a locked admin and a fresh device at noon, opens
 * MainActivity through open(), then taps labels and answers the PIN dialogs with enterPin. The
 * setup test grants nothing and so sees the permission rows, while the other tests call
 * Device.grant() first.
 */
package app.renriria

import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Setup, the admin PIN and the dashboard, from the launcher activity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx get() = Device.app
    /**
     * Formats a string resource with the given arguments, so the expected texts are built the same
     * way the app builds the texts it shows.
     */
    private fun s(id: Int, vararg args: Any) = ctx.getString(id, *args)

    /**
     * Admin is reached statically, so without this its unlock state and the device state from the
     * previous test would carry over into the next one.
     */
    @Before fun reset() { Admin.lock(); Device.fresh(); Device.noon() }

    /**
     * Waits until the loading text is gone so that assertions read loaded content; settle's result
     * is ignored here, so a timeout only shows up as a later assertion failure.
     */
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { a -> settle({ s(R.string.loading) !in a.screen() }) }

    @Test fun setupShowsPermissionRowsAndFallsBackToAdbHelp() {
        val a = open()
        val shown = a.screen()
        // All four permission rows must be listed on the setup screen.
        for (id in listOf(R.string.perm_usage, R.string.perm_overlay, R.string.perm_notif, R.string.perm_battery))
            assertTrue(s(id) in shown)
        // A Settings screen that opens is started.
        a.tap(s(R.string.perm_usage))
        // Robolectric records the started intent, so the usage-access row must issue exactly the
        // usage-access Settings action.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // One that can't open leaves the adb help.
        shadowOf(ctx).checkActivities(true)   // nothing here resolves the Settings intents
        a.tap(s(R.string.perm_overlay))
        // The dialog lines are joined so that the command text, which may span several lines, can
        // be matched as one string.
        val help = dialog()!!.screen().joinToString("\n")
        assertTrue(help.contains(s(R.string.adb_title)))
        // The help has to carry the adb commands built for this app's own package name.
        assertTrue(help.contains(Perms.adbCommands(ctx.packageName)))
    }

    @Test fun adminPinSetLockWrongLockoutChangeRemove() {
        Device.grant()
        val store = RuleStore(ctx)
        val a = open()
        // Set, with a mismatching confirmation first.
        a.tap(s(R.string.set_pin))
        // The first entry chooses the PIN and the second is a wrong confirmation; the single
        // further entry below is enough to finish, so after a mismatch the dialog keeps asking to
        // confirm the first choice.
        enterPin("1234"); enterPin("9999")
        assertTrue(s(R.string.pin_mismatch) in dialog()!!.screen())
        enterPin("1234")
        assertTrue(store.hasPin())
        assertEquals(PinResult.OK, store.checkPin("1234"))
        // Lock now: the locked screen asks for the PIN.
        a.tap(s(R.string.lock_now))
        assertTrue(s(R.string.locked_text) in a.screen())
        // A single wrong entry only reports that the PIN is wrong.
        enterPin("0000")
        assertTrue(s(R.string.pin_wrong) in dialog()!!.screen())
        // Four more wrong entries, five in all, reach the lockout message, and the admin stays
        // locked.
        repeat(4) { enterPin("0000") }
        assertTrue(s(R.string.pin_locked_out) in dialog()!!.screen())
        assertFalse(Admin.isUnlocked())
    }

    @Test fun changeAndRemovePin() {
        Device.grant()
        val store = RuleStore(ctx)
        // The PIN is stored directly and the admin unlocked, which skips the set-PIN dialogs.
        store.setPin("1234"); Admin.unlock()
        // These are PIN-dependent settings that removing the PIN must clear: two per-app PIN locks
        // and an enabled schedule.
        store.save(AppRule("com.video", pinLocked = true))
        store.save(AppRule("com.game", dailyLimitMin = 30, pinLocked = true))
        store.setPinSchedule(PinSchedule(enabled = true))
        val a = open()
        a.tap(s(R.string.change_pin))
        // The order is the current PIN, then the new PIN, then its confirmation.
        enterPin("1234"); enterPin("5678"); enterPin("5678")
        assertEquals(PinResult.OK, store.checkPin("5678"))
        a.tap(s(R.string.remove_pin))
        enterPin("5678")
        assertFalse(store.hasPin())
        // A rule whose only setting was its PIN lock is removed entirely, while com.game keeps its
        // 30-minute limit and loses only the lock.
        assertNull(store.rule("com.video"))
        assertEquals(AppRule("com.game", dailyLimitMin = 30), store.rule("com.game"))
        assertFalse(store.pinSchedule().enabled)
        assertTrue(s(R.string.set_pin) in a.screen())
    }

    @Test fun dashboardTotalsChartAndAppsByUse() {
        Device.grant()
        Device.install("com.video", "Video")
        Device.install("com.game", "Game")
        Device.install("com.books", "Books")
        val now = System.currentTimeMillis()
        val today = Time.startOfDay(now)
        // Ten minutes of use starting 1 ms after today's midnight.
        Device.use("com.video", today + 1, today + 1 + 10 * 60_000)            // 10 min today
        // One hour of use yesterday, from 01:00 to 02:00, calculated as midnight today minus
        // 86,400,000 ms plus 3,600,000 ms.
        Device.use("com.game", today - 86_400_000 + 3_600_000, today - 86_400_000 + 3_600_000 + 60 * 60_000) // 1 h yesterday
        val a = open()
        val shown = a.screen()
        assertTrue(s(R.string.today_total, formatDuration(10 * 60_000)) in shown)
        // The week total is 60 + 10 = 70 minutes.
        assertTrue(s(R.string.week_total, formatDuration(70 * 60_000), formatDuration(10 * 60_000)) in shown)
        // The chart has one bar for each of 7 days, and the last bar is today with its 10 minutes.
        val chart = a.window.decorView.all<BarChartView>().first()
        assertEquals(7, chart.data.size)
        assertEquals(10 * 60_000L, chart.data.last().second)
        // Video, the only app used today, is listed first, and Game, used only yesterday, comes
        // before Books, which was never used.
        assertEquals(listOf("Video", "Game", "Books"), shown.filter { it in setOf("Video", "Game", "Books") })
        // A long press on the row, two parents up from its label, starts an intent aimed at the
        // app's own package.
        find(a.window.decorView, "Video")!!.let { it.parent.parent as android.view.View }.performLongClick()
        assertEquals("com.video", shadowOf(a).nextStartedActivity.component!!.packageName)
        // A plain tap opens AppDetailActivity with the package in the "pkg" extra.
        a.tap("Video")
        val next = shadowOf(a).nextStartedActivity
        assertEquals(AppDetailActivity::class.java.name, next.component!!.className)
        assertEquals("com.video", next.getStringExtra("pkg"))
    }
}
