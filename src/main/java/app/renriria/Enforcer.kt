/*
 * Decides from plain values whether a launch must be redirected and why, whether a password gate
 * applies, whether a minute falls in a minute-of-day window, and whether an unlocked session
 * survives a tick. evaluate runs the rule's flags through inWindow in a fixed order, so the first
 * matching reason wins. pinRequired applies the same per-app password window and then the
 * account-wide schedule.
 */
package app.renriria

/**
 * Pure decision logic, kept free of device, clock and service dependencies.
 */
object Enforcer {

    /**
     * Why a launch of [rule] should be redirected, or null to let it through.
     *
     * Order: missing or default rule → override → hard block → outside hours →
     * daily limit → forced break → password. An active [overrideUntil] returns
     * before anything else runs.
     */
    fun evaluate(
        rule: AppRule?,
        usedTodayMs: Long,
        minuteOfDay: Int,
        now: Long,              // wall clock, for override/break checks
        breakUntil: Long,
        overrideUntil: Long,
        sessionUnlocked: Boolean,
        /** Whether the account-wide schedule requires a password for this app. */
        schedulePin: Boolean = false,
    ): BlockReason? {
        // Without a rule (or with the default one), only the schedule's
        // password applies.
        if (rule == null || rule.isDefault) {
            return if (schedulePin && !sessionUnlocked) BlockReason.PIN_LOCKED else null
        }
        // An override suppresses everything, including the password.
        if (overrideUntil > now) return null

        if (rule.blocked) return BlockReason.BLOCKED
        // Unlimited rules skip the hours, limit and break checks but still reach the password
        // check.
        if (!rule.unlimited) {
            // Hours are checked before the limit, so a launch outside hours reports OUTSIDE_HOURS
            // even when the limit is also spent.
            if (!inAllowedWindow(rule, minuteOfDay)) return BlockReason.OUTSIDE_HOURS
            // Only a positive limit is enforced.
            if (rule.dailyLimitMin > 0 && usedTodayMs >= rule.dailyLimitMin * 60_000L) {
                // E.g. a 45-minute limit trips once 2,700,000 ms have been used today.
                return BlockReason.LIMIT_REACHED
            }
            if (rule.hasBreaks && breakUntil > now) return BlockReason.ON_BREAK
        }
        // By the grouping, the per-app flag needs its own window (or none), while schedulePin
        // alone also triggers the gate.
        if (rule.pinLocked &&
            (!rule.hasPinWindow ||
                inWindow(rule.pinFromMin, rule.pinToMin, minuteOfDay)) || schedulePin) {
            if (!sessionUnlocked) return BlockReason.PIN_LOCKED
        }
        return null
    }

    /** Inside the allowed window right now? No window → always allowed. */
    fun inAllowedWindow(rule: AppRule, minuteOfDay: Int): Boolean =
        !rule.hasWindow ||
            inWindow(rule.allowedFromMin, rule.allowedToMin, minuteOfDay)

    /**
     * Is this app locked behind a password right now?
     *
     * The per-app flag applies within its own window; the account-wide
     * schedule covers whatever it lists. A negative [dayOfWeek] checks only the
     * schedule's time window.
     */
    fun pinRequired(
        rule: AppRule?, schedule: PinSchedule?, pkg: String,
        minuteOfDay: Int, dayOfWeek: Int = -1,
    ): Boolean {
        // The per-app flag is tried first, so the schedule is consulted only when that flag does
        // not apply now.
        if (rule?.pinLocked == true &&
            (!rule.hasPinWindow ||
                inWindow(rule.pinFromMin, rule.pinToMin, minuteOfDay))) return true
        // When a day of week is given, the schedule's activeAt decides instead of its bare time
        // window.
        return schedule?.enabled == true && schedule.covers(pkg) &&
            if (dayOfWeek < 0) inWindow(schedule.fromMin, schedule.toMin, minuteOfDay)
            else schedule.activeAt(minuteOfDay, dayOfWeek)
    }

    /** from==to means "no window" (all day); from>to wraps midnight. */
    fun inWindow(from: Int, to: Int, minuteOfDay: Int): Boolean =
        if (from == to) true
        else if (from < to) minuteOfDay in from until to
        else minuteOfDay >= from || minuteOfDay < to

    /** A live session survives only while the screen stayed on, the tick gap
     *  stayed below [SLEEP_GAP_MS], and the foreground was ours or the
     *  unlocked app's (or unknown). */
    const val SLEEP_GAP_MS = 30_000L

    /**
     * E.g. with an unlocked package, the screen kept on, a 12,000 ms gap and our own package in
     * front, the unlock holds; a 30,000 ms gap drops it because the bound is strict.
     */
    fun keepUnlock(
        unlockedPkg: String?, fg: String?, selfPkg: String,
        screenWentOff: Boolean, tickGapMs: Long,
    ): Boolean = unlockedPkg != null && !screenWentOff &&
        tickGapMs < SLEEP_GAP_MS && (fg == null || fg == selfPkg || fg == unlockedPkg)
}
