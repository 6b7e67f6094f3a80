/*
 * Turns stored month data into the figures of one statistics page: totals, averages, the change
 * against the period before, the bars, the hours, the top apps and the busiest times. A month
 * known only from the system's estimate has totals per app and nothing per day.
 */
package app.renriria

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object Summaries {

    class App(val pkg: String, val label: String, val ms: Long, val opens: Int)

    class Result(
        val period: String,
        val key: String,
        val title: String,
        val total: Long,
        val avgPerDay: Long,
        val trackedDays: Int,
        val activeDays: Int,
        val opens: Int,
        /** Fraction of change against the period before; null with nothing to compare. */
        val change: Double?,
        val estimated: Boolean,
        val bars: List<Pair<String, Long>>,
        val hours: LongArray,
        val apps: List<App>,
        val busiest: Pair<String, Long>?,
        val busiestDay: Pair<String, Long>?,
        val peakHour: Int?,
    )

    fun month(year: Int, month: Int, data: MonthData, prevTotal: Long, now: Long): Result {
        val dayLabels = (1..daysIn(year, month)).associateWith { label("d MMM", year, month, it) }
        val busiest = busiestDay(year, month, data)?.let { (d, ms) -> dayLabels.getValue(d) to ms }
        return build(
            UsageHistory.PERIOD_MONTH, "%04d-%02d".format(Locale.US, year, month),
            label("LLLL yyyy", year, month, 1).replaceFirstChar { it.titlecase() },
            listOf(data), trackedDays(year, month, data, now), prevTotal,
            dayLabels.keys.map { it.toString() to (data.days[it]?.total ?: 0L) },
            busiest, busiest,
        )
    }

    fun year(year: Int, months: Map<Int, MonthData>, prevTotal: Long, now: Long): Result {
        val bars = (1..12).map { m -> label("MMM", year, m, 1) to (months[m]?.total ?: 0L) }
        val busiestDay = months.entries.mapNotNull { (m, d) -> busiestDay(year, m, d)?.let { (day, ms) -> label("d MMM", year, m, day) to ms } }
            .maxByOrNull { it.second }
        return build(
            UsageHistory.PERIOD_YEAR, year.toString(), year.toString(), months.values.toList(),
            months.entries.sumOf { (m, d) -> trackedDays(year, m, d, now) }, prevTotal,
            bars, bars.maxByOrNull { it.second }, busiestDay,
        )
    }

    private fun build(
        period: String, key: String, title: String, months: List<MonthData>, tracked: Int, prevTotal: Long,
        bars: List<Pair<String, Long>>, busiest: Pair<String, Long>?, busiestDay: Pair<String, Long>?,
    ): Result {
        val perApp = HashMap<String, Long>()
        val opens = HashMap<String, Int>()
        val labels = HashMap<String, String>()
        val hours = LongArray(24)
        for (m in months) {
            m.perApp().forEach { (p, ms) -> perApp[p] = (perApp[p] ?: 0L) + ms }
            m.opens().forEach { (p, n) -> opens[p] = (opens[p] ?: 0) + n }
            labels.putAll(m.labels)
            for (d in m.days.values) for (h in 0 until 24) hours[h] += d.hours[h]
        }
        val total = months.sumOf { it.total }
        val apps = perApp.entries.filter { it.value > 0 }.sortedByDescending { it.value }
            .map { (p, ms) -> App(p, labels[p] ?: p, ms, opens[p] ?: 0) }
        return Result(
            period, key, title, total,
            avgPerDay = if (tracked > 0) total / tracked else 0L,
            trackedDays = tracked,
            activeDays = months.sumOf { m -> m.days.values.count { it.total > 0 } },
            opens = opens.values.sum(),
            change = if (prevTotal > 0) (total - prevTotal).toDouble() / prevTotal else null,
            estimated = months.any { it.isEstimate },
            bars = bars, hours = hours, apps = apps,
            busiest = busiest?.takeIf { it.second > 0 }, busiestDay = busiestDay?.takeIf { it.second > 0 },
            peakHour = hours.indices.maxByOrNull { hours[it] }?.takeIf { hours[it] > 0 },
        )
    }

    /** Days that count for the average: the recorded ones, or for an estimate every day of the
     *  month up to today. */
    private fun trackedDays(year: Int, month: Int, data: MonthData, now: Long): Int = when {
        data.days.isNotEmpty() -> data.days.size
        data.isEstimate -> {
            val c = Calendar.getInstance().apply { timeInMillis = now }
            val thisMonth = c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month - 1
            if (thisMonth) c.get(Calendar.DAY_OF_MONTH) else daysIn(year, month)
        }
        else -> 0
    }

    private fun busiestDay(year: Int, month: Int, data: MonthData): Pair<Int, Long>? =
        data.days.entries.filter { it.key in 1..daysIn(year, month) }.maxByOrNull { it.value.total }?.let { it.key to it.value.total }

    private fun daysIn(year: Int, month: Int): Int =
        Calendar.getInstance().apply { clear(); set(year, month - 1, 1) }.getActualMaximum(Calendar.DAY_OF_MONTH)

    private fun label(pattern: String, year: Int, month: Int, day: Int): String =
        SimpleDateFormat(pattern, Locale.getDefault())
            .format(Calendar.getInstance().apply { clear(); set(year, month - 1, day) }.timeInMillis)
}
