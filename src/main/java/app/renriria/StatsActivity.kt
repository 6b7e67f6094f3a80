/*
 * Shows screen-time statistics for one month or one year, read from local UsageHistory or, with a
 * saved remote device, fetched over RemoteClient. Every navigation path (month/year toggle,
 * previous/next buttons and media keys, the title picker, the per-month buttons in the year view)
 * only sets period and key and then calls load. load hands the lookup to io on the single-thread
 * executor bg and, on success, stores the JSON in last and rebuilds the content with render. The
 * next navigation reads last for prevKey, nextKey and the lists of available periods. period and
 * key survive recreation through the saved instance state.
 */
package app.renriria

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout

import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Usage statistics by month or by year, for this device or, with [EXTRA_REMOTE], for the saved
 * remote device.
 */
class StatsActivity : Activity() {
    /**
     * One worker thread, so loads run one at a time in the order they were started; onDestroy
     * shuts it down.
     */
    private val bg = Executors.newSingleThreadExecutor()

    /**
     * Non-null only when the activity was opened with EXTRA_REMOTE and a remote was saved. It
     * picks the remote path in load and icon decoding in appIcon.
     */
    private var remote: RemoteClient? = null
    /**
     * Either "month" or "year". The same string goes into the remote path and into
     * UsageHistory.summary.
     */
    private var period = "month"
    /**
     * Null asks the data source to choose the period. After every successful load it holds the
     * response's own "key", so it is always concrete once data has arrived.
     */
    private var key: String? = null
    /**
     * Last successful response. Until one arrives, the prev/next buttons, the picker and the
     * period carry-over in switchPeriod do nothing.
     */
    private var last: JSONObject? = null

    private lateinit var content: LinearLayout
    private lateinit var monthBtn: Button
    private lateinit var yearBtn: Button
    private lateinit var prevBtn: Button
    private lateinit var nextBtn: Button
    private lateinit var titleBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val device = if (intent.getBooleanExtra(EXTRA_REMOTE, false)) {
            val saved = RuleStore(this).savedRemote()
            // Without a saved remote the activity closes here, before any view is built or any
            // load starts.
            if (saved == null) { finish(); return }
            remote = RemoteClient(saved.host, saved.token)
            saved.name
        } else {
            Remote.deviceName(this)
        }
        // Restores the period and key so that a recreated activity reloads the same page.
        if (savedInstanceState != null) {
            period = savedInstanceState.getString(STATE_PERIOD) ?: period
            key = savedInstanceState.getString(STATE_KEY)
        }

        val (_, wrap) = newPage()
        wrap.addView(text(getString(R.string.stats_title), 26f, bold = true))
        wrap.addView(text(device, 14f, color = Palette.MUTED),
            lp(top = dp(2), bottom = dp(12)))

        // Period toggle: segmented Month / Year.
        monthBtn = button(getString(R.string.stats_month)) { switchPeriod("month") }
        yearBtn = button(getString(R.string.stats_year)) { switchPeriod("year") }
        wrap.addView(buttonRow(monthBtn, yearBtn))

        // Paging row: previous, a tappable title, next.
        titleBtn = button("…") { pickPeriod() }
        titleBtn.gravity = Gravity.CENTER
        titleBtn.textSize = 18f
        // Both an empty string and the text "null" count as no previous period, and then the click
        // does nothing. The next button below uses the same rule.
        prevBtn = button("‹") { last?.optString("prevKey")?.takeUnless { k -> k.isEmpty() || k == "null" }?.let(::go) }
        prevBtn.gravity = Gravity.CENTER
        prevBtn.textSize = 22f
        nextBtn = button("›") { last?.optString("nextKey")?.takeUnless { k -> k.isEmpty() || k == "null" }?.let(::go) }
        nextBtn.gravity = Gravity.CENTER
        nextBtn.textSize = 22f
        val nav = hbox()
        nav.addView(prevBtn, LinearLayout.LayoutParams(dp(56), WRAP_CONTENT))
        nav.addView(titleBtn, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
            marginStart = dp(8); marginEnd = dp(8)
        })
        nav.addView(nextBtn, LinearLayout.LayoutParams(dp(56), WRAP_CONTENT))
        wrap.addView(nav, lp(top = dp(10)))

        content = vbox()
        wrap.addView(content, lp(top = dp(6)))

        titleBtn.requestFocus()
        load()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // Saves the key as last resolved by a load, not the one the activity was opened with.
        out.putString(STATE_PERIOD, period); out.putString(STATE_KEY, key)
    }

    override fun onDestroy() { bg.shutdownNow(); super.onDestroy() }

    // Rewind / page up and fast forward / page down page through whichever period is on screen.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_PAGE_UP -> {
                // Reuses the button handlers, so a key press on the first or last period does
                // nothing, just like a tap.
                prevBtn.performClick(); return true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_PAGE_DOWN -> {
                nextBtn.performClick(); return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun switchPeriod(p: String) {
        if (p == period) return
        // Carry the selection over to the other period (a month <-> its year). A month key is kept
        // as it is: the last response is still a month's when the year never loaded.
        var target = last?.optString("key")
        if (target != null) {
            target = if (p == "year") target.take(4)
                else if (UsageHistory.monthKey(System.currentTimeMillis()).startsWith(target)) null
                else if (target.length > 4) target else "$target-12"
        }
        // Both fields must be set before load, because load copies them for the background work.
        period = p; key = target
        load()
    }

    private fun go(k: String) { key = k; load() }

    /** Opens a picker with every period the device has data for. */
    private fun pickPeriod() {
        // Needs the last response, whose "years" or "months" array lists every period that has
        // data.
        val j = last ?: return
        val arr = j.optJSONArray(if (period == "year") "years" else "months") ?: return
        val opts = (0 until arr.length()).map { arr.getString(it) }
        if (opts.isEmpty()) return
        // The titles keep the order of opts, so the picked index maps straight back to its key.
        val titles = opts.map { if (period == "year") it else monthLabel(it) }
        pickFrom(
            this,
            getString(if (period == "year") R.string.stats_pick_year else R.string.stats_pick_month),
            titles
        ) { go(opts[it]) }
    }

    private fun monthLabel(k: String): String {
        // A key that parseMonth rejects is shown as it is.
        val (y, m) = UsageHistory.parseMonth(k) ?: return k
        val cal = java.util.Calendar.getInstance()
        // Calendar months are zero-based, hence m - 1. "LLLL" is the standalone month name. The
        // first letter is capitalised because some locales write month names in lower case.
        cal.clear(); cal.set(y, m - 1, 1)   // .clear() first: set() keeps unset fields, i.e. today's time of day
        return java.text.SimpleDateFormat("LLLL yyyy", Locale.getDefault())
            .format(cal.timeInMillis).replaceFirstChar { it.titlecase() }
    }

    /**
     * Marks the active segment and replaces the content with a loading line until the result or an
     * error arrives.
     */
    private fun load() {
        styleSegment()
        content.removeAllViews()
        content.addView(text(getString(R.string.loading), 15f, color = Palette.MUTED),
            lp(top = dp(16)))

        // Copies the fields, so later changes cannot alter the request that is in flight. For
        // example, month with no key requests "/history/month", and with a key it requests
        // "/history/month/<key>".
        val p = period; val k = key
        val c = remote
        io(this, bg, {
            if (c != null) {
                val path = "/history/$p" + if (k == null) "" else "/$k"
                c.get(path)
            } else {
                UsageHistory(this).summary(p, k, false)
            }
        }, { e ->
            content.removeAllViews()
            // Status 0 means the remote could not be reached, 401 means pairing is no longer
            // accepted, and 404 gets the stats_old_tv message. Any other status shows the
            // exception message or the bare status number.
            val msg = when (e.status) {
                0 -> getString(R.string.remote_unreachable, "TV")
                401 -> getString(R.string.remote_unpaired)
                404 -> getString(R.string.stats_old_tv)
                else -> e.message ?: "Error ${e.status}"
            }
            content.addView(text(msg, 15f, color = Palette.WARN), lp(top = dp(16)))
        }) { j ->
            last = j
            // Replaces a null key with the resolved one, so paging and saved state work from a
            // concrete period.
            key = j.optString("key")
            render(j)
        }
    }

    private fun styleSegment() {
        // The active segment is teal and bold, the other grey and plain.
        for ((b, active) in listOf(monthBtn to (period == "month"), yearBtn to (period == "year"))) {
            b.setTextColor(if (active) Palette.ACCENT else Palette.MUTED)
            b.typeface = if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    /**
     * Rebuilds everything below the paging row from one response, in a fixed order: total card,
     * bar chart, hours chart, summary lines, apps.
     */
    private fun render(j: JSONObject) {
        content.removeAllViews()
        val year = j.optString("period") == "year"

        titleBtn.text = j.optString("title")
        val prev = j.optString("prevKey")
        val next = j.optString("nextKey")
        // A missing previous or next period disables its button and dims it to 35% opacity.
        val hasPrev = prev.isNotEmpty() && prev != "null"
        val hasNext = next.isNotEmpty() && next != "null"
        prevBtn.isEnabled = hasPrev; prevBtn.alpha = if (hasPrev) 1f else 0.35f
        nextBtn.isEnabled = hasNext; nextBtn.alpha = if (hasNext) 1f else 0.35f

        val total = j.optLong("total")
        content.addView(card().apply {
            addView(text(getString(R.string.stats_total), 13f, color = Palette.MUTED))
            addView(text(formatDuration(total), 34f, bold = true, color = Palette.ACCENT))
            val stats = mutableListOf(
                getString(R.string.stats_avg, formatDuration(j.optLong("avgPerDay")))
            )
            // Active days and opens are added only when positive, through plurals so the count
            // agrees with its noun.
            if (j.optInt("activeDays") > 0)
                stats += resources.getQuantityString(R.plurals.stats_active_days, j.optInt("activeDays"), j.optInt("activeDays"))
            if (j.optInt("opens") > 0)
                stats += resources.getQuantityString(R.plurals.stats_opens, j.optInt("opens"), j.optInt("opens"))
            addView(text(stats.joinToString("  ·  "), 14f, color = Palette.TEXT),
                lp(top = dp(4)))
            if (!j.isNull("change")) {
                // "change" is a fraction: 0.123 becomes 12 and reads "▲ +12%", and -0.004 rounds
                // to 0 and reads "0%". Only a rise is drawn in orange, while zero and falls stay
                // teal.
                val pct = Math.round(j.optDouble("change") * 100).toInt()
                // Rounds to 0%: no arrow, neither an increase nor a decrease.
                val label = getString(if (year) R.string.stats_change_year else R.string.stats_change_month,
                    (if (pct > 0) "▲ +" else if (pct < 0) "▼ " else "") + "$pct%")
                addView(text(label, 14f, bold = true,
                    color = if (pct > 0) Palette.WARN else Palette.ACCENT),
                    lp(top = dp(6)))
            }
            if (j.optBoolean("estimated"))
                addView(text(getString(R.string.stats_estimated_note), 13f, color = Palette.MUTED),
                    lp(top = dp(6)))
        }, lp(top = dp(12)))

        // With no usage, the total card stays on screen, but the charts, summary and apps are
        // skipped.
        if (total <= 0) {
            content.addView(text(getString(R.string.stats_empty), 15f, color = Palette.MUTED),
                lp(top = dp(16)))
            return
        }

        // Chart: days of the month, or months of the year.
        val bars = j.optJSONArray("bars")
        if (bars != null) {
            // Each bar becomes a pair of label and milliseconds, kept in the order the response
            // gives them.
            val data = (0 until bars.length()).map {
                val b = bars.getJSONObject(it); b.optString("label") to b.optLong("ms")
            }
            content.addView(card().apply {
                addView(text(getString(if (year) R.string.stats_per_month else R.string.stats_per_day), 16f, bold = true))
                val chart = BarChartView(this@StatsActivity).apply {
                    setData(data)
                    labelEvery = if (year) 1 else 5
                    showValues = year && !isNarrow()   // values only for the twelve months, and only on wide screens
                    highlight = currentIndex(j, year)
                }
                addView(chart, lp(top = dp(8)))
                // In the year view, each month with usage gets a button that opens that month.
                if (year) {
                    // Only months with usage get a button. The month number is the bar index plus
                    // one, padded with Locale.US so the digits stay ASCII: index 2 becomes
                    // "<year>-03". The period is set to month before go, so the reload asks for a
                    // month.
                    val opens = data.mapIndexedNotNull { i, (label, ms) ->
                        if (ms <= 0) null else button("$label  ${formatDuration(ms)}") {
                            period = "month"; go("%s-%02d".format(Locale.US, j.optString("key"), i + 1))
                        }
                    }
                    if (opens.isNotEmpty()) addView(buttonRow(*opens.toTypedArray()),
                        lp(top = dp(10)))
                }
            }, lp(top = dp(12)))
        }

        // Time of day: usage per hour.
        val hours = j.optJSONArray("hours")
        // The hours card appears only when some hour has usage. The chart always gets 24 entries,
        // and optLong yields 0 for hours missing from a shorter array.
        if (hours != null && (0 until hours.length()).any { hours.optLong(it) > 0 }) {
            val data = (0 until 24).map { it.toString() to hours.optLong(it) }
            val peak = data.indices.maxByOrNull { data[it].second } ?: -2   // -2: no bar highlighted
            content.addView(card().apply {
                addView(text(getString(R.string.stats_time_of_day), 16f, bold = true))
                addView(text(getString(R.string.stats_time_of_day_hint), 13f,
                    color = Palette.MUTED), lp(top = dp(2)))
                val chart = BarChartView(this@StatsActivity).apply {
                    setData(data)
                    labelEvery = 3
                    showValues = false
                    highlight = peak
                }
                addView(chart, lp(top = dp(8)))
            }, lp(top = dp(12)))
        }

        // Summary lines, one bullet each.
        val summary = j.optJSONArray("summary")
        if (summary != null && summary.length() > 0) {
            content.addView(card().apply {
                addView(text(getString(if (year) R.string.stats_year_summary else R.string.stats_summary),
                    16f, bold = true))
                for (i in 0 until summary.length())
                    addView(text("•  " + summary.optString(i), 14f), lp(top = dp(6)))
            }, lp(top = dp(12)))
        }

        // Apps.
        val apps = j.optJSONArray("apps")
        if (apps != null && apps.length() > 0) {
            content.addView(text(getString(R.string.stats_top_apps), 20f, bold = true),
                lp(top = dp(22), bottom = dp(8)))
            // The first app sets the full length of the relative bars. The coercion to at least 1
            // keeps the division in appRow from dividing by zero.
            val top = apps.getJSONObject(0).optLong("ms").coerceAtLeast(1)
            for (i in 0 until apps.length())
                content.addView(appRow(i + 1, apps.getJSONObject(i), total, top),
                    lp(bottom = dp(8)))
        }
    }

    /**
     * Returns the bar index for "now": in the year view of the current year, the zero-based
     * current month; in the current month, the day of the month minus one. Otherwise -2, which
     * matches no bar.
     */
    private fun currentIndex(j: JSONObject, year: Boolean): Int {
        val now = java.util.Calendar.getInstance()
        val k = j.optString("key")
        return when {
            year -> if (k == now.get(java.util.Calendar.YEAR).toString()) now.get(java.util.Calendar.MONTH) else -2
            k == UsageHistory.monthKey(now.timeInMillis) -> now.get(java.util.Calendar.DAY_OF_MONTH) - 1
            else -> -2
        }
    }

    private fun appRow(rank: Int, a: JSONObject, total: Long, top: Long): View {
        val ms = a.optLong("ms")
        return hbox().apply {
            background = focusBg(radius = 14f)
            isFocusable = true
            setPadding(dp(14), dp(10), dp(14), dp(10))
            addView(text(rank.toString(), 14f, color = Palette.MUTED).apply { minWidth = dp(22) })
            addView(icon(appIcon(a), 36))
            addView(vbox().apply {
                addView(hbox().apply {
                    addView(text(a.optString("label"), 16f, bold = true).apply { maxLines = 1 },
                        lp(0, WRAP_CONTENT, 1f))
                    addView(text(formatDuration(ms), 15f, bold = true, color = Palette.ACCENT))
                })
                // Relative bar: the leading app fills it.
                val frac = (ms.toFloat() / top).coerceIn(0.02f, 1f)
                addView(LinearLayout(context).apply {
                    background = GradientDrawable().apply { setColor(Palette.BG); cornerRadius = dpf(3f) }
                    addView(View(context).apply {
                        background = GradientDrawable().apply { setColor(Palette.ACCENT_DIM); cornerRadius = dpf(3f) }
                    }, LinearLayout.LayoutParams(0, dp(6), frac))
                    addView(View(context), LinearLayout.LayoutParams(0, dp(6), 1f - frac))
                }, lp(top = dp(6)))
                val opens = a.optInt("opens")
                // The share uses integer percent of the page total, so 45 minutes of 120 gives 37,
                // not 37.5. The opens count is appended only when positive.
                addView(
                    text(
                        getString(R.string.stats_app_share, (ms * 100 / total.coerceAtLeast(1)).toInt()) +
                            if (opens > 0) "  ·  " + resources.getQuantityString(R.plurals.stats_opens, opens, opens) else "",
                        12f, color = Palette.MUTED
                    ),
                    lp(top = dp(4))
                )
            }, lp(0, WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
        }
    }

    /** Remote rows carry encoded icons; local apps are looked up on the device. */
    private fun appIcon(a: JSONObject): Drawable? =
        if (remote != null) decodeIcon(this, a.optString("icon").takeIf { !a.isNull("icon") })
        else Apps.info(this, a.optString("pkg"))?.icon

    /**
     * The shared rounded dark panel that holds each section of the page.
     */
    private fun card() = vbox().apply {
        background = GradientDrawable().apply {
            setColor(Palette.CARD); cornerRadius = dpf(14f)
        }
        setPadding(dp(16), dp(14), dp(16), dp(14))
    }

    /**
     * Screen width in density-independent pixels. Below 420 the year chart omits the bar values.
     */
    private fun isNarrow(): Boolean =
        resources.displayMetrics.widthPixels / resources.displayMetrics.density < 420f

    companion object {
        /**
         * Boolean intent extra. When true, the statistics come from the saved remote device
         * instead of this one.
         */
        const val EXTRA_REMOTE = "remote"
        private const val STATE_PERIOD = "period"
        private const val STATE_KEY = "key"
    }
}
