/*
 * Holds one month of screen time as per-day records, a fallback map of per-app totals and package
 * labels, and converts it to and from JSON. Sums are recomputed on every call. The estimate is
 * used only while no day is recorded, and launch counts exist only in day records.
 */
package app.renriria

import java.util.HashMap
import org.json.JSONObject

/**
 * Screen-time data for one month.
 *
 * `days` maps day-of-month -> [DayRecord]. [estimate] holds per-app totals
 * without a per-day breakdown; it is only used when [days] is empty.
 */
class MonthData(
    val days: MutableMap<Int, DayRecord> = HashMap(),
    val estimate: MutableMap<String, Long> = HashMap(),
    val labels: MutableMap<String, String> = HashMap(),
) {
    /** Total across all days (or the estimate fallback). */
    val total: Long
        get() = if (days.isNotEmpty()) days.values.sumOf { it.total } else estimate.values.sum()

    /** True when only the estimate is present, with no per-day detail. */
    val isEstimate: Boolean get() = days.isEmpty() && estimate.isNotEmpty()

    /** Per-package totals summed across all days. */
    fun perApp(): Map<String, Long> {
        // Returns the estimate map itself rather than a copy, so it reflects later changes to that
        // map.
        if (days.isEmpty()) return estimate
        val out = HashMap<String, Long>()
        // Adds each package's values across days, e.g. 10 on one day and 5 on another give 15.
        for (d in days.values) for ((p, m) in d.apps) out[p] = (out[p] ?: 0L) + m
        return out
    }

    /** Launch counts summed across all days (empty when only the estimate is present). */
    fun opens(): Map<String, Int> {
        val out = HashMap<String, Int>()
        for (d in days.values) for ((p, n) in d.opens) out[p] = (out[p] ?: 0) + n
        return out
    }

    fun toJson(): JSONObject {
        val daysJson = JSONObject()
        // JSON keys must be strings, so day 7 is written as "7".
        for ((day, rec) in days) daysJson.put(day.toString(), rec.toJson())
        return JSONObject()
            .put("v", 1)
            .put("days", daysJson)
            .put("est", JSONObject(estimate))
            .put("labels", JSONObject(labels))
    }

    companion object {
        /**
         * Keys that are not integers or not objects are skipped, absent sections become empty
         * maps, and the "v" field is not read.
         */
        fun fromJson(j: JSONObject): MonthData {
            val days = HashMap<Int, DayRecord>()
            j.optJSONObject("days")?.let { o ->
                for (k in o.keys()) {
                    val day = k.toIntOrNull() ?: continue
                    o.optJSONObject(k)?.let { days[day] = DayRecord.fromJson(it) }
                }
            }
            val est = HashMap<String, Long>()
            j.optJSONObject("est")?.let { for (k in it.keys()) est[k] = it.optLong(k) }
            val labels = HashMap<String, String>()
            j.optJSONObject("labels")?.let { for (k in it.keys()) labels[k] = it.optString(k) }
            return MonthData(days = days, estimate = est, labels = labels)
        }
    }
}
