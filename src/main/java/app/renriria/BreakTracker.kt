/*
 * Counts each package's foreground time tick by tick and reports when a forced break falls due; it
 * keeps only streaks and last-seen times, so the caller must hold on to the returned break end.
 */
package app.renriria

/**
 * Pure forced-break state machine, tracking each app's unbroken foreground
 * streak in memory.
 *
 * Reset rules:
 *  - The streak resets once the app has been away for at least the break
 *    length, and after each forced break falls due.
 *  - NO reset on a shorter away (a few seconds bouncing elsewhere and back).
 */
class BreakTracker {
    private val streak = HashMap<String, Long>()   // accumulated foreground ms
    private val lastSeen = HashMap<String, Long>()

    /**
     * Call whenever a break-capable app was in the foreground for a tick.
     * Returns the wall-clock time the forced break ends when one is due, on the
     * tick where the streak reaches the limit; the streak then resets.
     */
    fun tick(pkg: String, rule: AppRule?, now: Long, dtMs: Long): Long? {
        if (rule == null || rule.unlimited || !rule.hasBreaks) return null
        val awayMs = rule.breakForMin * 60_000L
        // An away gap of at least the break length counts as a break taken; e.g. breakForMin 5
        // clears the streak once 300,000 ms pass between ticks.
        lastSeen[pkg]?.let { if (now - it >= awayMs) streak[pkg] = 0L }
        lastSeen[pkg] = now

        val s = (streak[pkg] ?: 0L) + dtMs
        // E.g. breakEveryMin 30: a 1,799,000 ms streak plus a 1,000 ms tick reaches 1,800,000, so
        // the break is due.
        return if (s >= rule.breakEveryMin * 60_000L) {
            streak[pkg] = 0L
            now + awayMs
        } else {
            streak[pkg] = s
            null
        }
    }

    /** Accumulated unbroken screen time. */
    fun streakMs(pkg: String) = streak[pkg] ?: 0L
}
