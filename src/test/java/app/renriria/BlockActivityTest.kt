package app.renriria

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The block screen as the guard puts it up. */
@RunWith(RobolectricTestRunner::class)
class BlockActivityTest {
    private val ctx get() = Device.app
    private val store get() = RuleStore(ctx)
    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)

    @Before fun reset() {
        GuardState.unlockedPkg = null; Device.grant(); Device.noon(); Device.install("com.video", "Video")
    }

    private fun cover(reason: BlockReason) =
        Robolectric.buildActivity(BlockActivity::class.java, BlockActivity.intent(ctx, "com.video", reason)).setup().get()

    @Test fun eachReasonShowsItsTitleAndDetail() {
        store.save(AppRule("com.video", dailyLimitMin = 45, allowedFromMin = 480, allowedToMin = 1200))
        val expected = mapOf(
            BlockReason.BLOCKED to listOf(s(R.string.block_blocked), s(R.string.block_blocked_d)),
            BlockReason.OUTSIDE_HOURS to listOf(s(R.string.block_hours), s(R.string.block_hours_d, "08:00", "20:00")),
            BlockReason.LIMIT_REACHED to listOf(s(R.string.block_limit), s(R.string.block_limit_d, formatMinutes(45))),
            BlockReason.ON_BREAK to listOf(s(R.string.block_break), s(R.string.block_break_d)),
            BlockReason.PIN_LOCKED to listOf(s(R.string.block_pin), s(R.string.block_pin_d)),
        )
        for ((reason, lines) in expected) assertTrue(reason.name, cover(reason).screen().containsAll(lines + "Video"))
        store.save(AppRule("com.video", pinLocked = true))
        assertTrue(s(R.string.block_pin_own_always) in cover(BlockReason.PIN_LOCKED).screen())
    }

    @Test fun goHomeLeaves() {
        val a = cover(BlockReason.BLOCKED)
        a.tap(s(R.string.go_home))
        assertTrue(shadowOf(a).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(a.isFinishing)
    }

    @Test fun pinGivesExtraTimeAndWrongPinKeepsTheCover() {
        store.setPin("1234")
        val a = cover(BlockReason.LIMIT_REACHED)
        a.tap(s(R.string.pin_extra_time))
        enterPin("9999")
        assertTrue(s(R.string.pin_wrong) in dialog()!!.screen())
        assertFalse(a.isFinishing)
        enterPin("1234")
        val left = store.overrideUntil("com.video") - System.currentTimeMillis()
        assertTrue(left in 14 * 60_000L..15 * 60_000L)
        assertEquals("com.video", shadowOf(a).nextStartedActivity.component!!.packageName)
        assertTrue(a.isFinishing)
    }

    @Test fun pinOpensAPinLockedApp() {
        store.setPin("1234")
        val a = cover(BlockReason.PIN_LOCKED)
        a.tap(s(R.string.enter_pin)); enterPin("1234")
        assertEquals("com.video", GuardState.unlockedPkg)
        assertEquals(0L, store.overrideUntil("com.video"))
        assertTrue(a.isFinishing)
    }

    @Test fun breakCountdownRelaunchesTheAppWhenItEnds() {
        store.setBreakUntil("com.video", System.currentTimeMillis() + 2_500)
        val a = cover(BlockReason.ON_BREAK)
        assertTrue(a.screen().any { it.matches(Regex("0:0[0-3]")) })
        settle({ a.isFinishing }, ms = 6000)
        assertTrue(a.isFinishing)
        assertEquals("com.video", shadowOf(a).nextStartedActivity.component!!.packageName)
    }
}
