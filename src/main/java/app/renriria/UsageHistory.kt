/*
 * Records per-day app usage into month files and serves statistics for a month or a year. record
 * walks day by day from the last recorded day to today, asks the tracker for each day's figures
 * and merges them into month data that is loaded once per month and saved once at the end. It then
 * updates the preference markers and, once only, fills older months with estimates. summary
 * records first, then loads the requested month or the twelve months of a year plus the previous
 * period's total, passes them to Summaries and adds navigation keys. All file and preference
 * access runs under the companion LOCK; save does not lock itself and is only reached from record,
 * which holds it.
 */
package app.renriria

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** Persists each day's usage so past days and periods can be compared.
 *
 *  Each day keeps its per-app foreground time, per-app opens and hourly buckets
 *  as a [DayRecord]. Records are stored as one JSON file per **calendar month**
 *  (`files/history/yyyy-MM.json`) whose `days` map holds each day by day-of-month.
 *  The file is rewritten whole via a temp-file rename. A year is read as twelve
 *  month files.
 *
 *  Months before the first stored one can be filled once from the system's
 *  monthly UsageStats as an estimate ([backfillMonths]). */
class UsageHistory(private val ctx: Context) {

    /**
     * The directory is created on construction, so save can write into it without checking first.
     */
    private val dir = File(ctx.filesDir, "history").apply { mkdirs() }
    /**
     * Holds the LAST_DAY, FIRST_DAY and BACKFILLED markers; clear wipes them, so the next record
     * behaves as a first run.
     */
    private val prefs = ctx.getSharedPreferences("renriria_history", Context.MODE_PRIVATE)
    private val tracker = UsageTracker(ctx)

    /** Record every day from the last recorded one (at the latest yesterday) up to [now]. */
    fun record(now: Long = System.currentTimeMillis()) = synchronized(LOCK) {
        val todayStart = Time.startOfDay(now)
        val yesterdayStart = Time.startOfDay(now, -1)
        // A stored 0 means nothing was ever recorded; turning it into null is what sets firstRun.
        val last = prefs.getLong(LAST_DAY, 0L).takeIf { it != 0L }
        val firstRun = last == null
        // On the first run start a week back; otherwise resume from the last
        // recorded day, but always refresh at least yesterday and today.
        var day = if (firstRun) Time.startOfDay(now, -BACKFILL_DAYS)
        else minOf(last!!, yesterdayStart)
        val excluded = excluded()
        // Each touched month is loaded once, filled across its days, and written once.
        val touched = HashMap<String, MonthData>()
        // The bound is inclusive, so today's partial day is recorded too.
        while (day <= todayStart) {
            // Past days span midnight to the next midnight; today ends at now, so a call at 14:30
            // covers today from midnight to 14:30.
            val endExclusive = if (day == todayStart) now else Time.startOfDay(day, 1)
            val d = tracker.computeDetailed(day, endExclusive)
            // Drop excluded packages and apps without usage.
            val apps = d.perApp.filterKeys { it !in excluded && it.isNotEmpty() }
                .filterValues { it > 0 }
            // Opens are kept only for apps that survived the filter, so every app with opens also
            // has a time.
            val rec = DayRecord(apps.toMutableMap(), d.opens.filterKeys { it in apps }.toMutableMap(), d.hours)
            // The lambda runs only when the month is not yet in the map, so a run that crosses a
            // month boundary loads each month file once.
            val month = touched.getOrPut(monthKey(day)) { load(monthKey(day)) }
            val dom = dayOfMonth(day)
            val stored = month.days[dom]
            // A stored day before yesterday is only replaced by a total at least
            // as large. On the first run, an empty day before yesterday is not
            // stored when nothing is stored for it yet.
            val skip = stored != null && day < yesterdayStart && rec.total < stored.total
            val emptyPlaceholder = firstRun && rec.total == 0L &&
                stored == null && day < yesterdayStart
            if (!skip && !emptyPlaceholder) {
                month.days[dom] = rec
            }
            // Labels are kept per month, resolved once per package.
            apps.forEach { (pkg, _) ->
                if (pkg !in month.labels) month.labels[pkg] = Apps.info(ctx, pkg)?.label ?: pkg
            }
            // Days advance by start of the next day rather than by adding 24 hours.
            day = Time.startOfDay(day, 1)
        }
        // Saving after the loop writes each touched month file exactly once per call.
        touched.forEach { (monthKey, month) -> save(monthKey, month) }
        // With today's start stored, the next call resumes at minOf(today, yesterday), i.e.
        // yesterday.
        prefs.edit().putLong(LAST_DAY, todayStart).apply()
        if (prefs.getLong(FIRST_DAY, 0L) == 0L) {
            // Set only once, and after the save, so firstRecordedDay sees the files just written.
            prefs.edit().putLong(FIRST_DAY, firstRecordedDay(now)).apply()
        }
        // Months before the first stored one are filled once from the system's
        // monthly usage stats as one combined estimate each.
        if (!prefs.getBoolean(BACKFILLED, false)) {
            try { backfillMonths(now) } catch (_: Throwable) { } // never break recording on it
            // The flag is set even when the backfill threw, so it is attempted only once.
            prefs.edit().putBoolean(BACKFILLED, true).apply()
        }
    }

    /** Launchers, this app and the system UI packages: kept out of all
     *  statistics and stored files. */
    private fun excluded(): Set<String> =
        Apps.homePackages(ctx) + ctx.packageName + "com.android.systemui" + "android"

    /** First day with a stored record, or the start of today when there is none. */
    private fun firstRecordedDay(now: Long): Long {
        // monthKeys is sorted ascending, so this is the oldest stored month.
        val jan = monthKeys().firstOrNull()
            ?: return Time.startOfDay(now)
        // A month that holds only an estimate has no day keys and falls back to today.
        val dom = load(jan).days.keys.minOrNull()
            ?: return Time.startOfDay(now)
        val (y, m) = parseMonth(jan)!!
        return Calendar.getInstance().apply {
            // clear() zeroes the time fields, giving midnight of that day in the default time
            // zone; Calendar months are zero-based, hence m - 1.
            clear(); set(y, m - 1, dom)
        }.timeInMillis
    }

    /** Fill months of the past year that lie before the first stored month with
     *  per-app monthly totals from UsageStats, stored as an estimate. Months that
     *  already have day records are left alone. */
    private fun backfillMonths(now: Long) {
        val usm = ctx.getSystemService(UsageStatsManager::class.java) ?: return
        // Keys compare as strings; zero-padded yyyy-MM sorts chronologically, e.g. "2023-09" <
        // "2023-10".
        val jan = monthKeys().firstOrNull() ?: monthKey(now) // first stored month
        val since = Calendar.getInstance().apply { timeInMillis = now; add(Calendar.MONTH, -12) }.timeInMillis
        val excluded = excluded()
        // Max, not sum, across samples of the same app within a month.
        val perMonth = HashMap<String, HashMap<String, Long>>()
        // Samples are assigned to a month by their firstTimeStamp; a null result adds nothing.
        usm.queryUsageStats(UsageStatsManager.INTERVAL_MONTHLY, since, now)?.forEach { st ->
            val storedKey = monthKey(st.firstTimeStamp)
            if (storedKey >= jan) return@forEach
            val pkg = st.packageName ?: return@forEach
            if (pkg in excluded || st.totalTimeInForeground <= 0) return@forEach
            perMonth.getOrPut(storedKey) { HashMap() }
                .let { it[pkg] = maxOf(it[pkg] ?: 0L, st.totalTimeInForeground) }
        }
        perMonth.forEach { (monthKey, raw) ->
            val existing = load(monthKey)
            // Only months with no day records get an estimate, and clear() replaces any earlier
            // estimate rather than merging.
            if (existing.days.isEmpty()) {
                existing.estimate.clear()
                existing.estimate.putAll(raw)
                raw.keys.forEach { pkg ->
                    if (pkg !in existing.labels) existing.labels[pkg] = Apps.info(ctx, pkg)?.label ?: pkg
                }
                save(monthKey, existing)
            }
        }
    }

    // ── Storage ─────────────────────────────────────────────────────────────

    /** The months that have a stored file, as `yyyy-MM`, oldest first. */
    fun monthKeys(): List<String> =
        (dir.list() ?: emptyArray())
            .filter { it.endsWith(".json") }
            .map { it.removeSuffix(".json") }
            .filter { parseMonth(it) != null }
            .sorted()

    /** One month's stored data. A missing or corrupt file reads as empty. */
    fun load(key: String): MonthData = synchronized(LOCK) {
        val f = File(dir, "$key.json")
        if (!f.exists()) return MonthData()
        return try {
            MonthData.fromJson(JSONObject(f.readText()))
        } catch (e: Exception) {
            // Any parse error reads as empty, so the next save of that month replaces the
            // unreadable file.
            MonthData()
        }
    }

    /**
     * Writes the whole month to a .tmp file, then renames it over the month file.
     */
    private fun save(key: String, m: MonthData) {
        val tmp = File(dir, "$key.json.tmp")
        tmp.writeText(m.toJson().toString())
        tmp.renameTo(File(dir, "$key.json"))
    }

    /** Delete all stored history and its preferences. */
    fun clear() = synchronized(LOCK) {
        // Deletes every file in the directory, including leftover .tmp files; the directory itself
        // stays.
        dir.listFiles()?.forEach { it.delete() }
        prefs.edit().clear().apply()
    }

    // ── Serving ─────────────────────────────────────────────────────────────

    /** The statistics document for one period as a JSON object, recording the
     *  latest days first. [key] picks the period: a `yyyy-MM` month, or a bare
     *  `yyyy` year; null means the current one.
     *
     *  The returned object also carries the period navigation (prev/next keys,
     *  stored months/years, tracking start) and readable summary lines. */
    fun summary(
        period: String,
        key: String?,
        withIcons: Boolean,
        now: Long = System.currentTimeMillis(),
    ): JSONObject {
        try { record(now) } catch (_: Throwable) { } // a failed recording must not blank the stats
        val tracked = monthKeys()
        // The current year is always listed, even with no stored file.
        val years = (tracked.map { it.substring(0, 4) } + yearKey(now)).distinct().sorted()
        val result = if (period == PERIOD_YEAR) {
            // Absent or unparsable keys fall back to the current year.
            val year = key?.toIntOrNull() ?: Calendar.getInstance()
                .apply { timeInMillis = now }.get(Calendar.YEAR)
            // Months without a file load as empty MonthData, so the map always has twelve entries.
            val months = (1..12).associateWith { m ->
                load("%04d-%02d".format(Locale.US, year, m))
            }
            // Total of the previous year, for the change figure.
            var prev = 0L
            for (m in 1..12) {
                prev += load("%04d-%02d".format(Locale.US, year - 1, m)).total
            }
            Summaries.year(year, months, prev, now)
        } else {
            // A key that does not parse as yyyy-MM falls back to the current month.
            val (y, m) = key?.let(::parseMonth) ?: parseMonth(monthKey(now))!!
            val thisKey = "%04d-%02d".format(Locale.US, y, m)
            // The previous month's total, found via shiftMonth, feeds the change figure.
            Summaries.month(y, m, load(thisKey), load(shiftMonth(thisKey, -1)).total, now)
        }
        val doc = toJson(result, withIcons)
        // Navigation: back no further than the first stored month/year, forward
        // no further than the current one.
        val first = tracked.firstOrNull() ?: monthKey(now)
        // org.json drops a key put with null, so when there is no earlier period prevKey is left
        // out rather than set to null.
        doc.put("prevKey",
            if (period == PERIOD_YEAR) {
                (result.key.toInt() - 1).toString().takeIf { it >= years.first() }
            } else {
                // The bound is the oldest stored month, or the current month when none is stored.
                shiftMonth(result.key, -1).takeIf { it >= first }
            })
        doc.put("nextKey",
            if (period == PERIOD_YEAR) {
                (result.key.toInt() + 1).toString().takeIf { it <= yearKey(now) }
            } else {
                // Example: viewing the current month, shiftMonth gives next month, which is beyond
                // monthKey(now), so nextKey is omitted.
                shiftMonth(result.key, 1).takeIf { it <= monthKey(now) }
            })
        // The current month is always listed, newest first.
        doc.put("months", JSONArray((tracked + monthKey(now)).distinct().sorted().reversed()))
        doc.put("years", JSONArray(years.reversed()))
        // 0 when record has never completed far enough to store FIRST_DAY.
        doc.put("trackingSince", prefs.getLong(FIRST_DAY, 0L))
        doc.put("device", Remote.deviceName(ctx))
        return doc
    }

    /** Serialise a computed [r] for the wire. Apps carry icons only when the
     *  caller asks. */
    private fun toJson(r: Summaries.Result, withIcons: Boolean): JSONObject {
        // Icon size: 40 dp in pixels, clamped to 40..96.
        val density = ctx.resources.displayMetrics.density
        // Example: density 2.0 gives 80 px; 3.0 gives 120, clamped to 96; 0.75 gives 30, raised to
        // 40.
        val iconPx = ((40 * density).toInt()).coerceIn(40, 96)
        val apps = JSONArray()
        for (a in r.apps) {
            val o = JSONObject().put("pkg", a.pkg).put("label", a.label)
                .put("ms", a.ms).put("opens", a.opens)
            if (withIcons) {
                // A missing icon or failed encoding is sent as JSON null, so the "icon" field is
                // always present when icons are requested.
                o.put("icon", Remote.iconToBase64(Apps.info(ctx, a.pkg)?.icon, iconPx) ?: JSONObject.NULL)
            }
            apps.put(o)
        }
        val bars = JSONArray()
        for ((label, ms) in r.bars) bars.put(JSONObject().put("label", label).put("ms", ms))
        return JSONObject()
            .put("period", r.period)
            .put("key", r.key)
            .put("title", r.title)
            .put("total", r.total)
            .put("avgPerDay", r.avgPerDay)
            .put("trackedDays", r.trackedDays)
            .put("activeDays", r.activeDays)
            .put("opens", r.opens)
            .put("change", r.change ?: JSONObject.NULL)
            .put("estimated", r.estimated)
            .put("bars", bars)
            .put("hours", JSONArray(r.hours.toList()))
            .put("apps", apps)
            .put("summary", JSONArray(summaryLines(r)))
    }

    /** The same numbers as short readable lines. Lines without data are omitted. */
    private fun summaryLines(r: Summaries.Result): List<String> {
        // A zero or negative total yields a single "nothing" line instead of the other lines.
        if (r.total <= 0) return listOf(ctx.getString(R.string.stats_nothing))
        val isYear = r.period == PERIOD_YEAR
        return buildList {
            add(ctx.getString(R.string.stats_sum_total,
                formatDuration(r.total), r.title, formatDuration(r.avgPerDay)))
            r.apps.firstOrNull()?.let {
                // Integer percent of the period total, e.g. 5 400 000 ms of 18 000 000 ms gives
                // 30.
                add(ctx.getString(R.string.stats_sum_top,
                    it.label, formatDuration(it.ms), (it.ms * 100 / r.total).toInt()))
            }
            // The runners-up line needs a second and a third app.
            if (r.apps.size >= 3) {
                add(ctx.getString(R.string.stats_sum_top3, r.apps[1].label, r.apps[2].label))
            }
            r.busiest?.let { (label, ms) ->
                add(ctx.getString(
                    if (isYear) R.string.stats_sum_busiest_month else R.string.stats_sum_busiest_day,
                    label, formatDuration(ms)))
            }
            // In a year view the busiest entry is a month, so the busiest single day gets its own
            // line; in a month view busiest is already a day.
            r.busiestDay?.takeIf { isYear }?.let { (label, ms) ->
                add(ctx.getString(R.string.stats_sum_busiest_day, label, formatDuration(ms)))
            }
            r.peakHour?.let {
                // The hour is converted to minutes; hour 23 gives 1380 and (24 % 24) * 60 = 0, so
                // the end wraps to midnight.
                add(ctx.getString(R.string.stats_sum_peak,
                    formatClock(it * 60), formatClock(((it + 1) % 24) * 60)))
            }
            if (r.opens > 0) add(ctx.getString(R.string.stats_sum_opens, r.opens))
            r.change?.let {
                // change is a fraction: 0.125 rounds to 13 and shows "+13%"; negatives carry their
                // own minus sign and zero shows "0%".
                val pct = (it * 100).roundToInt()
                add(ctx.getString(
                    if (isYear) R.string.stats_sum_change_year else R.string.stats_sum_change_month,
                    (if (pct > 0) "+" else "") + "$pct%"))
            }
            if (r.estimated) add(ctx.getString(R.string.stats_sum_estimated))
        }
    }

    companion object {
        /**
         * summary treats any period other than PERIOD_YEAR as a month.
         */
        const val PERIOD_MONTH = "month"
        const val PERIOD_YEAR = "year"

        /** Days recorded back on the first run (see [record]). */
        private const val BACKFILL_DAYS = 7

        /** Preference keys. */
        private const val FIRST_DAY = "first_day"
        private const val LAST_DAY = "last_day"
        private const val BACKFILLED = "backfilled"

        /** Guards the history files and preferences. */
        private val LOCK = Any()

        /** `yyyy-MM` key of the month containing [timeMs]. */
        fun monthKey(timeMs: Long): String = SimpleDateFormat("yyyy-MM", Locale.US).format(timeMs)

        /** `yyyy` key of the year containing [timeMs]. */
        fun yearKey(timeMs: Long): String = SimpleDateFormat("yyyy", Locale.US).format(timeMs)

        /**
         * Uses the default time zone, matching the Calendar used in firstRecordedDay.
         */
        fun dayOfMonth(timeMs: Long): Int =
            Calendar.getInstance().apply { timeInMillis = timeMs }.get(Calendar.DAY_OF_MONTH)

        /** Year and month (1..12) of a `yyyy-MM` key, or null when it is not one. */
        fun parseMonth(key: String): Pair<Int, Int>? {
            // Rejects keys such as "2024-1" or "2024/01" before parsing.
            if (key.length != 7 || key[4] != '-') return null
            val y = key.substring(0, 4).toIntOrNull() ?: return null
            val m = key.substring(5).toIntOrNull() ?: return null
            return if (m in 1..12) y to m else null
        }

        /** The month key [by] months from [key]; an unparsable key is returned as is. */
        fun shiftMonth(key: String, by: Int): String {
            val (y, m) = parseMonth(key) ?: return key
            // Example: shiftMonth("2024-01", -1) gives i = 2024*12 + 0 - 1 = 24287, so 24287 / 12
            // = 2023 and 24287 % 12 + 1 = 12, i.e. "2023-12".
            val i = y * 12 + (m - 1) + by
            return "%04d-%02d".format(Locale.US, i / 12, i % 12 + 1)
        }
    }
}
