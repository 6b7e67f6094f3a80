package app.renriria

import android.app.NotificationManager
import android.content.Intent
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

/** The guard, started as MainActivity starts it, and its start at boot. */
@RunWith(RobolectricTestRunner::class)
class GuardServiceTest {
    private val ctx get() = Device.app
    private val store get() = RuleStore(ctx)
    private val now get() = System.currentTimeMillis()

    @Before fun reset() {
        Admin.lock(); GuardState.unlockedPkg = null; GuardState.blockVisible = false
        Device.grant(); Device.noon()
        Device.install("com.video", "Video")
        Device.install("com.home", "Home", Intent.CATEGORY_HOME)
    }

    /** Starts the guard as the launcher activity does and lets it tick. */
    private fun guard(): GuardService {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val start = shadowOf(ctx).nextStartedService
        assertEquals(GuardService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(GuardService::class.java, start).create().startCommand(0, 1).get()
        settle(ms = 1200)
        return service
    }

    /** The reason of the block screen the guard put up, or null when it put none up. */
    private fun blockReason(): String? {
        while (true) {
            val i = shadowOf(ctx).nextStartedActivity ?: return null
            if (i.component?.className == BlockActivity::class.java.name) return i.getStringExtra("reason")
        }
    }

    private fun covered(rule: AppRule?, usedMin: Int = 1): String? {
        rule?.let(store::save)
        Device.use("com.video", now - usedMin * 60_000L)
        guard()
        return blockReason()
    }

    @Test fun blockedAppIsCovered() = assertEquals("BLOCKED", covered(AppRule("com.video", blocked = true)))

    @Test fun appPastItsLimitIsCovered() =
        assertEquals("LIMIT_REACHED", covered(AppRule("com.video", dailyLimitMin = 30), usedMin = 40))

    @Test fun appOutsideItsHoursIsCovered() {
        val m = Time.minuteOfDay(now)
        assertEquals("OUTSIDE_HOURS", covered(AppRule("com.video", allowedFromMin = (m + 60) % 1440, allowedToMin = (m + 120) % 1440)))
    }

    @Test fun appOnABreakIsCovered() {
        store.setBreakUntil("com.video", now + 60_000)
        assertEquals("ON_BREAK", covered(AppRule("com.video", breakEveryMin = 30, breakForMin = 5)))
    }

    @Test fun pinScheduleCoversAppWithoutRule() {
        store.setPin("1234")
        store.setPinSchedule(PinSchedule(enabled = true, fromMin = 0, toMin = 0))
        assertEquals("PIN_LOCKED", covered(null))
    }

    @Test fun appWithoutRuleAndLauncherAreLeftAlone() {
        assertNull(covered(null))
        store.save(AppRule("com.home", blocked = true))
        Device.use("com.home", now - 1000)
        guard()
        assertNull(blockReason())
    }

    @Test fun extraTimeLetsTheAppRun() {
        store.setOverride("com.video", now + 15 * 60_000L)
        assertNull(covered(AppRule("com.video", dailyLimitMin = 30), usedMin = 40))
    }

    @Test fun warnsOnceBeforeTheLimitAndRecordsHistory() {
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        assertNull(covered(AppRule("com.video", dailyLimitMin = 30), usedMin = 27))
        val warnings = nm.allNotifications.filter { it.channelId == "alerts" }
        assertEquals(1, warnings.size)
        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        settle(ms = 2500)
        assertTrue(nm.allNotifications.none { it.channelId == "alerts" })
        settle({ UsageHistory(ctx).monthKeys().isNotEmpty() })
        assertTrue(UsageHistory(ctx).load(UsageHistory.monthKey(now)).perApp().getValue("com.video") >= 27 * 60_000L)
    }

    @Test fun pinUnlockEndsWhenTheScreenGoesOff() {
        store.setPin("1234")
        Admin.unlock(); GuardState.unlockedPkg = "com.video"
        guard()
        ctx.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        settle(ms = 300)
        assertNull(GuardState.unlockedPkg)
        assertFalse(Admin.isUnlocked())
    }

    @Test fun pinUnlockEndsWhenTheUserLeavesTheApp() {
        store.save(AppRule("com.video", pinLocked = true))
        store.setPin("1234")
        GuardState.unlockedPkg = "com.video"
        Device.use("com.video", now - 60_000, now - 30_000)
        Device.install("com.game", "Game")
        Device.use("com.game", now - 29_000)
        guard()
        assertNull(GuardState.unlockedPkg)
    }

    @Test fun bootStartsTheGuardOnlyWithPermissions() {
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        settle(ms = 300)
        assertEquals(GuardService::class.java.name, shadowOf(ctx).nextStartedService?.component?.className)
        Device.fresh()
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        settle(ms = 300)
        assertNull(shadowOf(ctx).nextStartedService)
    }
}
