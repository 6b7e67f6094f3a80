/*
 * Opens StatsActivity from the dashboard and checks its month and year pages, which are built from
 * usage seeded last month and today. Usage for last month is recorded through UsageHistory before
 * the page opens. The long test then pages back and forth, uses the month picker and switches
 * between year and month, calling waitLoaded after each move; it waits up to 10 seconds for the
 * loading text to go.
 */
package app.renriria

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** Statistics of this device, opened from the dashboard. */
@RunWith(RobolectricTestRunner::class)
class StatsActivityTest {
    private val ctx get() = Device.app
    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)
    private val min = 60_000L

    @Before fun reset() {
        Admin.lock(); Device.grant(); Device.noon()
        Device.install("com.video", "Video"); Device.install("com.game", "Game")
    }

    private fun open(): StatsActivity = fromDashboard(s(R.string.stats_open), StatsActivity::class.java).also { it.waitLoaded() }

    private fun StatsActivity.waitLoaded() = settle({ s(R.string.loading) !in screen() }, ms = 10_000)

    @Test fun monthAndYearPagesFromTheRecordedHistory() {
        val now = System.currentTimeMillis()
        val thisMonth = UsageHistory.monthKey(now)
        val (py, pm) = UsageHistory.parseMonth(UsageHistory.shiftMonth(thisMonth, -1))!!
        // Builds a timestamp in last month; pm is 1-based while Calendar months are 0-based.
        fun day(d: Int, hour: Int) = Calendar.getInstance().apply { clear(); set(py, pm - 1, d, hour, 0) }.timeInMillis
        // Last month: 90 min of Video and 30 of Game over two days; this month: 20 min today.
        Device.use("com.video", day(10, 9), day(10, 9) + 60 * min)
        // Game goes from one of its screens to another 10 minutes in: still one open.
        Device.use("com.game", day(10, 20), day(10, 20) + 10 * min)
        // The second piece starts exactly where the first ends, which gives Game 30 minutes; last
        // month totals 90 minutes for Video and 120 minutes overall.
        Device.use("com.game", day(10, 20) + 10 * min, day(10, 20) + 30 * min)
        Device.use("com.video", day(11, 9), day(11, 9) + 30 * min)
        // This adds 20 minutes of use today, the only use in this month.
        Device.use("com.video", now - 60 * min, now - 40 * min)
        // The guard recorded last month as it went.
        UsageHistory(ctx).record(day(11, 23))

        val a = open()
        val dom = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        var shown = a.screen()
        assertTrue(formatDuration(20 * min) in shown)
        val bars = a.window.decorView.all<BarChartView>()
        // The month chart has one bar per day of the month, with today's bar at index dom − 1; the
        // second chart has 24 bars.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), bars[0].data.size)
        assertEquals(20 * min, bars[0].data[dom - 1].second)
        assertEquals(24, bars[1].data.size)
        // The average spreads today's 20 minutes over the dom days elapsed so far.
        assertTrue(s(R.string.stats_avg, formatDuration(20 * min / dom)) in shown.joinToString())
        // Going from 120 to 20 minutes is a change of −83.3 %, shown as −83 %.
        assertTrue(s(R.string.stats_change_month, "▼ -83%") in shown)
        assertTrue(shown.any { it.startsWith("•  " + s(R.string.stats_sum_top, "Video", formatDuration(20 * min), 100)) })

        // For last month, Video has 90 of the 120 minutes, which is 75 %, and no change line
        // appears because there is no earlier month to compare with.
        a.tap("‹"); a.waitLoaded()
        shown = a.screen()
        assertTrue(formatDuration(120 * min) in shown)
        assertTrue(listOf("Video", "Game").all { it in shown })
        assertTrue("•  " + s(R.string.stats_sum_top, "Video", formatDuration(90 * min), 75) in shown)
        assertTrue(shown.none { it.startsWith(s(R.string.stats_change_month, "")) })
        // Game has 25 % of the time, and its back-to-back pieces count as one open.
        assertTrue(s(R.string.stats_app_share, 25) + "  ·  " + ctx.resources.getQuantityString(R.plurals.stats_opens, 1, 1) in shown)

        a.tap("›"); a.waitLoaded()
        assertTrue(formatDuration(20 * min) in a.screen())

        // The picker goes to any month with data; the year page sums its months.
        a.tap(a.screen().let { it[it.indexOf("‹") + 1] }); pick(dialogItems().last()); a.waitLoaded()
        assertTrue(formatDuration(120 * min) in a.screen())
        // Year and back before the year has loaded: the same month again.
        val title = a.screen().let { it[it.indexOf("‹") + 1] }
        // Both buttons are clicked without waiting, so "month" is requested before the year page
        // has loaded.
        for (p in listOf(R.string.stats_year, R.string.stats_month)) find(a.window.decorView, s(p))!!.performClick()
        assertTrue(settle({ a.screen().containsAll(listOf(title, formatDuration(120 * min))) }))
        a.tap(s(R.string.stats_year)); a.waitLoaded()
        // The year holds 120 + 20 minutes unless last month falls in the previous year.
        val yearTotal = if (py == Calendar.getInstance().get(Calendar.YEAR)) 140 * min else 120 * min
        assertTrue(formatDuration(yearTotal) in a.screen())
        val lastMonth = java.text.SimpleDateFormat("MMM").format(Calendar.getInstance().apply { clear(); set(py, pm - 1, 1) }.time)
        assertTrue("•  " + s(R.string.stats_sum_busiest_month, lastMonth, formatDuration(120 * min)) in a.screen())
    }

    @Test fun emptyPeriodSaysSo() {
        // With no usage seeded at all, the page says it is empty.
        assertTrue(s(R.string.stats_empty) in open().screen())
    }

    /**
     * Reads the picker's entries from the alert dialog's list adapter.
     */
    private fun dialogItems(): List<String> {
        val list = (dialog() as android.app.AlertDialog).listView
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }
}
