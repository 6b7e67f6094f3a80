/*
 * Holds one day's per-package screen time and open counts plus a 24-slot hourly foreground array,
 * and round-trips them through compact JSON keyed "a", "o" and "h".
 */
package app.renriria

import org.json.JSONArray
import org.json.JSONObject

/** What one day looked like: screen time per app, pickups per app, and
 *  foreground time in each clock hour.
 *
 *  [apps] and [opens] key on packages; [hours] holds 24 entries. */
class DayRecord(
    val apps: MutableMap<String, Long>,
    val opens: MutableMap<String, Int>,
    val hours: LongArray,    // 24 × foreground ms
) {
    /**
     * Summed from apps on every read, so it follows later edits to the map.
     */
    val total: Long get() = apps.values.sum()

    fun toJson(): JSONObject = JSONObject()
        .put("a", JSONObject(apps))
        .put("o", JSONObject(opens))
        .put("h", JSONArray(hours.toList()))

    companion object {
        fun fromJson(j: JSONObject): DayRecord {
            val apps = HashMap<String, Long>()
            j.optJSONObject("a")?.let { a ->
                for (k in a.keys()) apps[k] = a.optLong(k)
            }
            val opens = HashMap<String, Int>()
            j.optJSONObject("o")?.let { o ->
                for (k in o.keys()) opens[k] = o.optInt(k)
            }
            // A missing or short "h" leaves the trailing hours at zero and extra entries past 24
            // are dropped; missing "a" or "o" give empty maps instead of failing.
            val hours = LongArray(24)
            j.optJSONArray("h")?.let { h ->
                for (i in 0 until minOf(24, h.length())) hours[i] = h.optLong(i)
            }
            return DayRecord(apps, opens, hours)
        }
    }
}
