/*
 * Shows one app's page: a header, the usage report, the rule editor and action rows, all rebuilt
 * by renderPage from the stored rule. onResume closes the page when a PIN exists and Admin is
 * locked. Otherwise it renders at once and runs the 7-day query on the background thread, whose
 * result lands in days and triggers a second render.
 */
package app.renriria

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Per-app page: usage report and per-app controls. */
class AppDetailActivity : Activity() {
    companion object { const val EXTRA_PKG = "pkg" }

    private lateinit var store: RuleStore
    private lateinit var tracker: UsageTracker

    private lateinit var pkg: String
    private var appInfo: AppInfo? = null

    private val bg: ExecutorService = Executors.newSingleThreadExecutor()   // the 7-day report — kept off the UI thread
    private var days: List<UsageTracker.Snapshot>? = null  // null until the report has loaded

    private lateinit var editor: RuleEditor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = RuleStore(this)
        tracker = UsageTracker(this)
        // Without a package extra the page closes at once, and return skips the rest of setup.
        pkg = intent.getStringExtra(EXTRA_PKG) ?: run { finish(); return }
        appInfo = Apps.info(this, pkg)   // resolved once: pkg's name/icon
        // Saving persists first, so the rebuilt page reads the new rule back from the store; a
        // successful PinPad runs Admin.unlock, then the editor's continuation.
        editor = RuleEditor(this, hasPin = { store.hasPin() }, createPin = { openPin ->
            PinPad.create(this, store) { Admin.unlock(); openPin() }
        }, onChange = { rule ->
            store.save(rule)
            renderPage()   // rebuild the page against the saved rule
        })
    }

    override fun onResume() {
        super.onResume()
        if (store.hasPin() && !Admin.isUnlocked()) { finish(); return }   // hard-locked: go back
        Admin.touch()
        renderPage()
        // The 7-day report needs the stats query, so it runs off the UI thread.
        bg.execute {
            val d = tracker.dailyTotals(7)
            // The activity may be gone by the time the query ends; days is only written on the UI
            // thread, where renderPage reads it.
            runOnUiThread { if (!isFinishing && !isDestroyed) { days = d; renderPage() } }
        }
    }

    override fun onDestroy() { bg.shutdownNow(); super.onDestroy() }

    /**
     * Rebuilds the whole page on each call and re-reads the rule, so it shows the store's current
     * state.
     */
    private fun renderPage() {
        val (_, page) = newPage()
        val rule = store.ruleOrDefault(pkg)

        // header: icon, label, package name
        page.addView(hbox().apply {
            addView(icon(appInfo?.icon, 64))
            addView(vbox().apply {
                addView(text(appInfo?.label ?: pkg, 24f, bold = true))
                addView(text(pkg, 13f, color = Palette.MUTED))
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(16) })
        })

        // usage report — at launch this shows "Loading…" until the background query returns
        val loaded = days
        if (loaded == null) {
            page.addView(text(getString(R.string.loading), 15f, color = Palette.MUTED), lp(top = dp(14)))
        } else {
            // Today is the last snapshot and the week is the sum of all of them; a package with no
            // entry counts as 0 ms.
            addUsageSummary(page, rule,
                loaded.last().perApp[pkg] ?: 0L,
                loaded.sumOf { it.perApp[pkg] ?: 0L },
                loaded.map { Time.dayLabel(it.start) to (it.perApp[pkg] ?: 0L) })
        }

        editor.addTo(page, rule)

        // device actions and rule reset
        page.addView(text(getString(R.string.actions_heading), 20f, bold = true), lp(top = dp(20), bottom = dp(8)))
        page.addView(editor.setting("open", getString(R.string.open_app), "") { Apps.launch(this, pkg) })
        page.addView(editor.setting("info", getString(R.string.app_info), "") { Apps.openAppInfo(this, pkg) })
        if (!rule.isDefault) {
            // AppRule(pkg) equals the default, so after the re-render isDefault is true and this
            // row is gone.
            page.addView(editor.setting("reset", getString(R.string.reset_rules), "") { store.save(AppRule(pkg)); renderPage() })
        }
        editor.restoreFocus(page)
    }

}

// Today/week totals, remaining budget and the 7-day bar chart.
fun Activity.addUsageSummary(page: LinearLayout, rule: AppRule, todayMs: Long, weekMs: Long, days: List<Pair<String, Long>>) {
    page.addView(text(getString(R.string.detail_today, formatDuration(todayMs)), 22f,
        color = Palette.ACCENT, bold = true), lp(top = dp(16)))
    // The average always divides by 7, so 14 h over the week shows 2 h.
    page.addView(text(getString(R.string.week_total, formatDuration(weekMs), formatDuration(weekMs / 7)),
        15f, color = Palette.MUTED))
    if (!rule.unlimited && rule.dailyLimitMin > 0) {
        // A 90-minute limit is 5,400,000 ms; after 4,000,000 ms today, 1,400,000 ms (about 23 min)
        // remain, while zero or less shows the used-up text in red.
        val remaining = rule.dailyLimitMin * 60_000L - todayMs
        page.addView(text(
            if (remaining > 0) getString(R.string.remaining, formatDuration(remaining)) else getString(R.string.limit_used_up),
            15f, color = if (remaining > 0) Palette.TEXT else Palette.DANGER), lp(top = dp(4)))
    }
    page.addView(BarChartView(this).apply { setData(days) }, lp(top = dp(12)))
}
