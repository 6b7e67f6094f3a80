/*
 * Rebuilds per-app foreground time from the device usage event log over a time window. compute
 * walks the events in order, keeping each package's open activity names and session start, and
 * passes every finished session to close, which clips it to the window and adds it to the totals.
 * computeDetailed passes a callback into compute to also count session opens and fill hourly
 * buckets. dailyTotals calls compute once per calendar day.
 */
package app.renriria

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import java.util.Calendar

/**
 * Foreground usage computed from the raw event log ([UsageStatsManager.queryEvents]).
 * Sessions are rebuilt from resume/pause events and clipped to the requested window.
 */
class UsageTracker(ctx: Context) {

    private val usm = ctx.getSystemService(UsageStatsManager::class.java)

    class Snapshot(
        val start: Long,
        val end: Long,
        /** package → foreground time in millis within [start, end] */
        val perApp: Map<String, Long>,
        /** a package still in the foreground at the end of the log; null if none */
        val foreground: String?,
    ) {
        // Packages not in pkgs add 0, and names in pkgs with no usage are simply absent from
        // perApp.
        fun total(pkgs: Set<String>): Long = perApp.entries.sumOf { (k, v) -> if (k in pkgs) v else 0L }
    }

    /** Per-app totals, session opens and hourly totals from one pass over a window. */
    class Detail(
        val perApp: Map<String, Long>,
        /** package → number of sessions that began inside the window (new foregrounds). */
        val opens: Map<String, Int>,
        /** 24 hourly buckets of foreground millis, filled by [Time.addByHour]. */
        val hours: LongArray,
    )

    /**
     * One pass over the event log: per-app totals, opens counted per package, and
     * each session spread over the hour buckets it spans.
     */
    fun computeDetailed(start: Long, end: Long): Detail {
        val hours = LongArray(24)
        val opens = HashMap<String, Int>()
        /**
         * One Calendar is reused across every callback call instead of being created per session.
         */
        val cal = Calendar.getInstance()
        /**
         * The callback runs inside compute for every clipped session and fills the opens and hours
         * captured here, so both are complete only after compute returns.
         */
        val snap = compute(start, end) { pkg, from, to, isOpen ->
            if (isOpen) opens[pkg] = (opens[pkg] ?: 0) + 1
            Time.addByHour(from, to, hours, cal)
        }
        return Detail(snap.perApp, opens, hours)
    }

    /**
     * The computation. [onSession] fires for every closed session: package, its
     * start and end clipped to the window, and whether the session began inside
     * the window.
     */
    fun compute(
        start: Long,
        end: Long,
        onSession: ((pkg: String, from: Long, to: Long, isOpen: Boolean) -> Unit)? = null,
    ): Snapshot {
        val perApp = HashMap<String, Long>()
        // Open activities per package; a package stays in the foreground until
        // all of its activities have paused.
        val openActivities = HashMap<String, HashSet<String>>()
        val openStart = HashMap<String, Long>()
        // When each package's last open activity paused: its session ends there unless the
        // package resumes before anything else comes to the front.
        val pausedAt = HashMap<String, Long>()
        // The query starts before the window so a resume before start can still open a session. If
        // usm is null, an empty Snapshot is returned.
        val events = usm?.queryEvents(start - LOOKBACK, end)
            ?: return Snapshot(start, end, emptyMap(), null)
        // One Event object is refilled by each getNextEvent call instead of being allocated per
        // event.
        val ev = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(ev)
            // Events without a package name are skipped.
            val pkg = ev.packageName ?: continue
            val time = ev.timeStamp
            when (ev.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED,
                UsageEvents.Event.MOVE_TO_FOREGROUND -> {
                    // A package coming to the front ends every other open session.
                    for (other in openStart.keys.toList()) if (other != pkg) {
                        close(openActivities, openStart, start, end, perApp, onSession, other, pausedAt[other] ?: time)
                    }
                    pausedAt.remove(pkg)
                    val acts = openActivities.getOrPut(pkg) { HashSet() }
                    // The start time is set only for the first open activity, so a second activity
                    // of the same package does not reset it.
                    if (acts.isEmpty() && pkg !in openStart) openStart[pkg] = time
                    // A null class name is stored as "", matching the key the pause branch removes
                    // for a null name.
                    acts.add(ev.className ?: "")
                }
                UsageEvents.Event.ACTIVITY_PAUSED, UsageEvents.Event.MOVE_TO_BACKGROUND -> {
                    // A pause for a package with no open set does nothing.
                    val acts = openActivities[pkg]
                    acts?.remove(ev.className ?: "")
                    // The session ends here only once the last open activity of the package has
                    // paused and no activity of it resumes next (moving between its screens).
                    if (acts != null && acts.isEmpty()) {
                        pausedAt[pkg] = time
                    }
                }
                UsageEvents.Event.SCREEN_NON_INTERACTIVE, UsageEvents.Event.DEVICE_SHUTDOWN -> {
                    for (p in openStart.keys.toList())
                        close(openActivities, openStart, start, end, perApp, onSession, p, pausedAt[p] ?: time)
                }
            }
        }
        // Each resume closes every other package, so at most one package is still open here; one
        // whose activities have all paused is not in front.
        val fg = openStart.keys.firstOrNull { it !in pausedAt }
        // Sessions still open when the log ends are closed at the window end.
        for (pkg in openStart.keys.toList()) close(openActivities, openStart, start, end, perApp, onSession, pkg, pausedAt[pkg] ?: end)
        return Snapshot(start, end, perApp, fg)
    }

    private fun close(
        openActivities: MutableMap<String, HashSet<String>>,
        openStart: MutableMap<String, Long>,
        start: Long, end: Long,
        perApp: MutableMap<String, Long>,
        onSession: ((String, Long, Long, Boolean) -> Unit)?,
        pkg: String, time: Long,
    ) {
        // The activity set is dropped so the next resume starts a new session.
        openActivities.remove(pkg)
        val s = openStart.remove(pkg) ?: return
        val from = maxOf(s, start)
        val to = minOf(time, end)
        // Sessions entirely outside the window, or of zero length after clipping, add nothing and
        // fire no callback.
        if (to <= from) return
        perApp[pkg] = (perApp[pkg] ?: 0L) + (to - from)
        // For example, s = start − 1h and time = start + 30min give from = start and 30 minutes
        // counted, with isOpen false because the session began before start.
        onSession?.invoke(pkg, from, to, s >= start)
    }

    fun dailyTotals(days: Int, now: Long = System.currentTimeMillis()): List<Snapshot> {
        val out = ArrayList<Snapshot>()
        // The list runs oldest day first and ends with today. days = 3 gives two days ago,
        // yesterday, then today. days ≤ 0 gives an empty list.
        for (i in (days - 1) downTo 0) {
            val dayStart = Time.startOfDay(now, -i)
            // Today's window ends at now, not at midnight.
            val dayEnd = if (i == 0) now else Time.startOfDay(now, -i + 1)
            out.add(compute(dayStart, dayEnd))
        }
        return out
    }

    companion object {
        // 3h look-back so sessions that began before the window are still seen.
        private const val LOOKBACK = 10_800_000L
    }
}
