/*
 * Checks the monthly and yearly statistics from Summaries, the hourly spread from Time.addByHour
 * and the daily totals that UsageHistory.record saves, under Robolectric. The helpers build
 * DayRecords and local timestamps. Each expected number follows from the minutes that the helpers
 * place.
 */
package app.renriria

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** The branches of Summaries and UsageHistory that the statistics pages rest on. */
@RunWith(RobolectricTestRunner::class)
class SummariesTest {
    private val min = 60_000L
    /**
     * The day's whole total lands in one hour slot, 9 by default, so the peak hour follows from
     * where each day's minutes are placed.
     */
    private fun day(apps: Map<String, Long>, opens: Map<String, Int> = emptyMap(), hour: Int = 9) =
        DayRecord(apps.toMutableMap(), opens.toMutableMap(), LongArray(24).also { it[hour] = apps.values.sum() })
    /**
     * The month is 1-based here and Calendar's is 0-based. clear() zeroes the seconds and
     * milliseconds, so the result is an exact local instant.
     */
    private fun time(y: Int, m: Int, d: Int, h: Int = 12) = Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, 0) }.timeInMillis

    @Test fun monthBarsFollowTheCalendarAndChangeNeedsAPreviousMonth() {
        // February 2024 has 29 days. Day 2 is empty, so it counts as tracked but not active: 3
        // tracked days and 2 active ones.
        val feb = MonthData(days = hashMapOf(1 to day(mapOf("a" to 30 * min), mapOf("a" to 2)), 29 to day(mapOf("a" to 10 * min, "b" to 20 * min), hour = 22), 2 to day(emptyMap())))
        // Total 60 min against 40 min the month before gives a change of (60-40)/40 = 0.5. The
        // average is 60/3 = 20 min.
        val r = Summaries.month(2024, 2, feb, 40 * min, time(2024, 3, 5))
        assertEquals("2024-02", r.key)
        assertEquals(29, r.bars.size)
        assertEquals(30 * min, r.bars[28].second)
        assertEquals(60 * min, r.total)
        assertEquals(3, r.trackedDays); assertEquals(2, r.activeDays); assertEquals(20 * min, r.avgPerDay)
        assertEquals(0.5, r.change!!, 1e-9)
        assertEquals(listOf("a", "b"), r.apps.map { it.pkg })
        assertEquals(2, r.opens)
        // Hour 9 and hour 22 hold 30 min each, and hour 9 is expected.
        assertEquals(9, r.peakHour)
        assertEquals(30 * min, r.busiest!!.second)
        assertNull(Summaries.month(2024, 2, feb, 0, time(2024, 3, 5)).change)
        assertEquals(30, Summaries.month(2023, 4, MonthData(), 0, time(2024, 3, 5)).bars.size)
        assertNull(Summaries.month(2023, 4, MonthData(), 0, time(2024, 3, 5)).peakHour)
    }

    @Test fun estimateOnlyMonthsAndTheYear() {
        val est = MonthData(estimate = hashMapOf("a" to 310 * min))
        // With only an estimate, January's 310 min spread over 31 tracked days gives 10 min a day
        // and no active days.
        val past = Summaries.month(2024, 1, est, 0, time(2024, 6, 1))
        assertTrue(past.estimated)
        assertEquals(31, past.trackedDays); assertEquals(10 * min, past.avgPerDay); assertEquals(0, past.activeDays)
        // In the current month, only the days up to the 10th count as tracked.
        assertEquals(10, Summaries.month(2024, 6, est, 0, time(2024, 6, 10)).trackedDays)

        val june = MonthData(days = hashMapOf(3 to day(mapOf("b" to 50 * min))))
        // January's 310 min plus June's 50 min make 360 min. Against 720 min the year before, the
        // change is -0.5.
        val y = Summaries.year(2024, (1..12).associateWith { mapOf(1 to est, 6 to june)[it] ?: MonthData() }, 720 * min, time(2024, 6, 10))
        assertEquals(12, y.bars.size)
        assertEquals(360 * min, y.total)
        assertTrue(y.estimated)
        assertEquals(-0.5, y.change!!, 1e-9)
        assertEquals(y.bars[0], y.busiest)
        assertEquals(50 * min, y.busiestDay!!.second)
        assertFalse(Summaries.year(2024, mapOf(6 to june), 0, time(2024, 6, 10)).estimated)
    }

    @Test fun sessionSpreadsOverTheHoursItSpans() {
        val hours = LongArray(24)
        // The session from 9:30 to 11:15 gives hour 9 30 min, hour 10 60 min and hour 11 15 min.
        Time.addByHour(time(2024, 3, 5, 9) + 30 * min, time(2024, 3, 5, 11) + 15 * min, hours, Calendar.getInstance())
        assertEquals(listOf(0L, 30 * min, 60 * min, 15 * min, 0L), hours.slice(8..12))
    }

    @Test fun todayIsRecordedPartlyThenWhole() {
        val ctx = Device.app
        Device.grant(); Device.noon()
        val today = Time.startOfDay(System.currentTimeMillis())
        val h = UsageHistory(ctx)
        Device.use("com.video", today + 9 * 60 * min, today + 10 * 60 * min)
        // Recording at 9:30 counts the session only up to then, even though the log already holds
        // its 10:00 end.
        h.record(today + 9 * 60 * min + 30 * min)
        val key = UsageHistory.monthKey(today)
        val dom = UsageHistory.dayOfMonth(today)
        assertEquals(30 * min, h.load(key).days.getValue(dom).total)
        h.record(today + 11 * 60 * min)
        assertEquals(60 * min, h.load(key).days.getValue(dom).total)
        assertEquals(60 * min, h.load(key).days.getValue(dom).hours[9])
    }
}
