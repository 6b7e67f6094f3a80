/*
 * Plain JVM tests, without a Robolectric runner, of Enforcer.evaluate, Enforcer.inWindow,
 * BreakTracker.tick and PinSchedule.activeAt and covers. eval fixes "now" at 1,000,000 ms and by
 * default uses minute 720 with no use, no break, no override, a locked admin and the schedule PIN
 * off, so each case changes only what it tests.
 */
package app.renriria

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the guard rests on: Enforcer's order, BreakTracker's streaks, the PIN schedule's days. */
class RulesTest {
    private fun eval(rule: AppRule?, used: Long = 0, minute: Int = 720, breakUntil: Long = 0, override: Long = 0,
                     unlocked: Boolean = false, schedulePin: Boolean = false) =
        Enforcer.evaluate(rule, used, minute, 1_000_000L, breakUntil, override, unlocked, schedulePin)

    @Test fun evaluateTakesTheFirstReasonThatApplies() {
        val all = AppRule("p", dailyLimitMin = 30, blocked = true, allowedFromMin = 0, allowedToMin = 60,
            breakEveryMin = 30, breakForMin = 5, pinLocked = true)
        // BLOCKED wins even though the rule is also over its limit and on a break, since 2,000,000
        // is later than now.
        assertEquals(BlockReason.BLOCKED, eval(all, used = 3_600_000, breakUntil = 2_000_000))
        // Minute 720 lies outside the allowed window 0–60.
        assertEquals(BlockReason.OUTSIDE_HOURS, eval(all.copy(blocked = false), used = 3_600_000))
        // allowedFromMin = -1 switches hours off, and 1,800,000 ms is exactly the 30-minute limit.
        assertEquals(BlockReason.LIMIT_REACHED, eval(all.copy(blocked = false, allowedFromMin = -1), used = 1_800_000))
        assertEquals(BlockReason.ON_BREAK, eval(all.copy(blocked = false, allowedFromMin = -1), breakUntil = 2_000_000))
        assertEquals(BlockReason.PIN_LOCKED, eval(all.copy(blocked = false, allowedFromMin = -1)))
        assertNull(eval(all.copy(blocked = false, allowedFromMin = -1), unlocked = true))
        // Extra time lets everything through; unlimited skips hours, limit and breaks.
        assertNull(eval(all, override = 2_000_000))
        // 9,000,000 ms, or 150 minutes, is far over the limit, yet an unlimited rule still stops
        // only at its PIN lock.
        assertEquals(BlockReason.PIN_LOCKED, eval(all.copy(blocked = false, unlimited = true), used = 9_000_000))
        // Without a rule only the schedule's PIN applies.
        assertNull(eval(null))
        assertEquals(BlockReason.PIN_LOCKED, eval(AppRule("p"), schedulePin = true))
    }

    @Test fun windowsWrapMidnight() {
        // The window 1320–420 is 22:00–07:00, so minute 60 falls inside it and 720 falls outside;
        // equal ends, as in 600–600, count as inside.
        assertTrue(Enforcer.inWindow(1320, 420, 60))
        assertFalse(Enforcer.inWindow(1320, 420, 720))
        assertTrue(Enforcer.inWindow(600, 600, 0))
        val pinWindow = AppRule("p", pinLocked = true, pinFromMin = 600, pinToMin = 660)
        // Minute 700 is past the rule's PIN window end of 660, so no PIN is needed.
        assertNull(eval(pinWindow, minute = 700))
        assertEquals(BlockReason.PIN_LOCKED, eval(pinWindow, minute = 630))
    }

    @Test fun breakFallsDueAfterTheStreakAndAResetAwayClearsIt() {
        val b = BreakTracker()
        val rule = AppRule("p", breakEveryMin = 1, breakForMin = 1)
        // The streak grows by 30,000 + 20,000 + 10,000 = 60,000 ms, one full breakEveryMin, so the
        // call at 40,000 returns the break end 40,000 + 60,000 and resets the streak.
        assertNull(b.tick("p", rule, 0, 30_000))
        assertNull(b.tick("p", rule, 30_000, 20_000))
        assertEquals(40_000L + 60_000L, b.tick("p", rule, 40_000, 10_000))
        assertEquals(0L, b.streakMs("p"))
        // A short away keeps the streak, a break-length away resets it.
        b.tick("p", rule, 50_000, 30_000)
        b.tick("p", rule, 60_000, 5_000)
        assertEquals(35_000L, b.streakMs("p"))
        // The 140 seconds since the tick at 60,000 reach the one-minute break length, so the
        // streak restarts at 5,000 ms.
        assertNull(b.tick("p", rule, 200_000, 5_000))
        assertEquals(5_000L, b.streakMs("p"))
        // An unlimited rule gets no break even after 120,000 ms.
        assertNull(b.tick("p", rule.copy(unlimited = true), 210_000, 120_000))
    }

    @Test fun scheduleWindowPastMidnightBelongsToTheDayItStarts() {
        val fridayNights = PinSchedule(enabled = true, fromMin = 1320, toMin = 420, days = setOf(6))
        // The test uses activeAt(minute, day) with day 1 as Sunday; minute 60 on day 7 is still
        // day 6's window that ran past midnight, while minute 60 on day 6 is not part of it.
        assertTrue(fridayNights.activeAt(1400, 6))
        assertTrue(fridayNights.activeAt(60, 7))
        assertFalse(fridayNights.activeAt(60, 6))
        assertFalse(fridayNights.activeAt(1400, 7))
        val sundays = PinSchedule(fromMin = 600, toMin = 720, days = setOf(1))
        assertTrue(sundays.activeAt(650, 1)); assertFalse(sundays.activeAt(650, 2))
        // A window from 0 to 0 covers the whole day.
        assertTrue(PinSchedule(fromMin = 0, toMin = 0, days = setOf(7)).activeAt(5, 7))
        // With allApps off, only the packages listed in pkgs are covered.
        assertTrue(PinSchedule(allApps = false, pkgs = setOf("p")).covers("p"))
        assertFalse(PinSchedule(allApps = false, pkgs = setOf("p")).covers("q"))
    }
}
