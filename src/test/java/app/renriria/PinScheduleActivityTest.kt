/*
 * Exercises PinScheduleActivity, opened from the dashboard, by checking that taps on its controls
 * end up in the PinSchedule that RuleStore keeps. Before each test the admin is locked,
 * permissions are granted and two apps are installed. store is a getter, so every read builds a
 * new RuleStore and sees what the activity has saved.
 */
package app.renriria

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PIN schedule on this device, opened from the dashboard. */
@RunWith(RobolectricTestRunner::class)
class PinScheduleActivityTest {
    private val ctx get() = Device.app
    private fun s(id: Int) = ctx.getString(id)
    private val store get() = RuleStore(ctx)

    @Before fun reset() {
        Admin.lock(); Device.grant(); Device.noon()
        Device.install("com.video", "Video"); Device.install("com.game", "Game")
    }

    private fun open() = fromDashboard(s(R.string.pin_sched_open), PinScheduleActivity::class.java)

    @Test fun enableAsksForPinThenWindowDaysAndApps() {
        val a = open()
        // With no PIN yet, turning the schedule on first asks the user to choose a PIN and confirm
        // it.
        a.tap(s(R.string.pin_sched_enabled)); enterPin("1357"); enterPin("1357")
        assertTrue(store.hasPin())
        assertTrue(store.pinSchedule().enabled)

        // Times are stored as minutes of the day: 20:00 becomes 20 × 60 = 1200 and 07:00 becomes
        // 420, so this window wraps past midnight.
        a.tap(s(R.string.pin_from)); pick("20:00")
        a.tap(s(R.string.pin_until)); pick("07:00")
        a.tap(s(R.string.days_weekdays))
        // This adds day 1 to the weekdays that were just selected, giving WEEKDAYS + 1 below.
        a.tap(shortDayName(1))
        // This turns all-apps off, and the next tap then picks Video as the only covered app.
        a.tap(s(R.string.pin_sched_all))
        a.tap("Video")
        val sched = store.pinSchedule()
        // The positional arguments are enabled, from, until, allApps, pkgs and days.
        assertEquals(PinSchedule(true, 1200, 420, false, setOf("com.video"), PinSchedule.WEEKDAYS + 1), sched)
        assertTrue(a.screen().any { it.startsWith(ctx.resources.getQuantityString(R.plurals.pin_sched_who_some, 1, 1)) })
    }

    @Test fun conflictBoxMovesOwnPinLocksOntoTheSchedule() {
        store.setPin("1357"); Admin.unlock()
        // com.game carries its own PIN window of 600–660, that is 10:00–11:00, while the enabled
        // schedule covers only the apps it picks, and this is reported as one conflict.
        store.save(AppRule("com.game", dailyLimitMin = 30, pinLocked = true, pinFromMin = 600, pinToMin = 660))
        store.setPinSchedule(PinSchedule(enabled = true, allApps = false))
        val a = open()
        val title = ctx.resources.getQuantityString(R.plurals.pin_sched_conflict_title, 1, 1)
        assertTrue(title in a.screen())
        a.tap(s(R.string.pin_sched_conflict_fix))
        // The fix strips the rule's own PIN lock but keeps its limit, adds the app to the
        // schedule's pkgs, and removes the conflict box.
        assertEquals(AppRule("com.game", dailyLimitMin = 30), store.rule("com.game"))
        assertEquals(setOf("com.game"), store.pinSchedule().pkgs)
        assertFalse(title in a.screen())
    }
}
