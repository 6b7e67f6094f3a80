/*
 * Shows and edits a PIN schedule, a daily time window with chosen weekdays that applies either to
 * every app or to a ticked set, kept locally in RuleStore or on a saved remote device over
 * RemoteClient. load fills the fields schedule, hasPin, apps and rules once, and every edit then
 * goes through save or handOverToSchedule, which store the result and call render. render rebuilds
 * the whole page from those fields on each change, and focusTag, set by each clicked control, puts
 * focus back on that control after the rebuild. Remote mode is chosen by EXTRA_REMOTE and needs a
 * saved remote, otherwise the activity closes at once.
 */
package app.renriria

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import java.util.concurrent.Executors
import org.json.JSONObject

class PinScheduleActivity : Activity() {

    /**
     * One worker thread for all loads and saves; onDestroy shuts it down with shutdownNow, so
     * queued work is dropped and running work is interrupted.
     */
    private val bg = Executors.newSingleThreadExecutor()
    /**
     * Null in local mode, and also null when the extra asks for remote but no remote is saved; it
     * reads store, so it must not be touched before onCreate assigns store.
     */
    private val remote by lazy {
        if (!intent.getBooleanExtra(EXTRA_REMOTE, false)) return@lazy null
        store.savedRemote()?.let { RemoteClient(it.host, it.token) }
    }

    private lateinit var store: RuleStore
    private lateinit var page: LinearLayout
    private var loaded = false
    private var schedule = PinSchedule()
    private var hasPin = false
    /**
     * Sorted by lowercased label once loaded, and that order is the row order on the page.
     */
    private var apps: List<Triple<String, String, Drawable?>> = emptyList()   // (pkg, label, icon)
    private var rules: Map<String, AppRule> = emptyMap()                      // every saved rule, local or remote
    /**
     * Tag of the last clicked setting or row; render looks it up after rebuilding and falls back
     * to the master switch.
     */
    private var focusTag: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // store is assigned before remote is first read here, since the lazy block calls
        // store.savedRemote.
        store = RuleStore(this)
        // A remote request without a saved remote cannot be served, so the activity finishes
        // before any view is built.
        if (intent.getBooleanExtra(EXTRA_REMOTE, false) && remote == null) { finish(); return }
        page = newPage().second
        load()
    }

    // The local page closes again while a PIN is set and the admin session is locked.
    override fun onResume() {
        super.onResume()
        // Admin.touch runs only for the local page and only when it stays open.
        if (remote == null && store.hasPin() && !Admin.isUnlocked()) finish() else if (remote == null) Admin.touch()
    }

    override fun onDestroy() { bg.shutdownNow(); super.onDestroy() }

    // ---- Data --------------------------------------------------------------

    private class Loaded(
        val schedule: PinSchedule,
        val hasPin: Boolean,
        val apps: List<Triple<String, String, Drawable?>>,
        val rules: Map<String, AppRule>,
    )

    /**
     * Puts a loading line on the page, fetches everything, then sets loaded and renders; on
     * failure showError replaces the page with a retry button because loaded is still false.
     */
    private fun load() {
        page.removeAllViews()
        page.addView(text(getString(R.string.loading), 15f, Palette.MUTED))
        /**
         * The lazy property is copied into a local value so it can be smart-cast to non-null
         * inside the lambdas.
         */
        val remote = remote
        io(this, bg, {
            if (remote != null) {
                // Remote mode needs two requests: /pinschedule gives the schedule and hasPin,
                // /state gives the app list with each app's rule.
                val s = remote.get("/pinschedule")
                val arr = remote.get("/state").optJSONArray("apps")
                // When "apps" is missing, the range is 0 until 0 and the map body with arr!! never
                // runs.
                val apps = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
                // Only apps carrying a "rule" object enter the rule map, keyed by their "pkg"
                // string.
                Loaded(
                    pinScheduleFromJson(s.optJSONObject("schedule") ?: JSONObject()),
                    s.optBoolean("hasPin"),
                    apps.map { a ->
                        Triple(a.optString("pkg"), a.optString("label"),
                            decodeIcon(this, if (a.isNull("icon")) null else a.optString("icon")))
                    },
                    apps.mapNotNull { a -> a.optJSONObject("rule")?.let { a.optString("pkg") to ruleFromJson(a.optString("pkg"), it) } }.toMap())
            } else {
                val home = Apps.homePackages(this)
                Loaded(
                    store.pinSchedule(), store.hasPin(),
                    Apps.launchable(this)
                        .filter { it.pkg != packageName && it.pkg !in home }
                        .map { Triple(it.pkg, it.label, it.icon) },
                    store.allRules())
            }
        }, { showError(it) }) {
            schedule = it.schedule; hasPin = it.hasPin
            apps = it.apps.sortedBy { a -> a.second.lowercase() }
            rules = it.rules
            loaded = true
            render()
        }
    }

    private fun save(s: PinSchedule) {
        val remote = remote
        // Locally the store write is synchronous, so the field and page update at once with no
        // round trip.
        if (remote == null) { store.setPinSchedule(s); schedule = s; render(); return }
        io(this, bg, { remote.put("/pinschedule", pinScheduleToJson(s)) }, { showError(it) }) { r ->
            schedule = r.optJSONObject("schedule")?.let { pinScheduleFromJson(it) } ?: s
            render()
        }
    }

    /** Listed apps whose own rule is PIN-locked. */
    private fun ownPinApps() = apps.filter { rules[it.first]?.pinLocked == true }

    /**
     * Moves the given apps off their own PIN lock and ticks them in this schedule's app list.
     */
    private fun handOverToSchedule(conflicts: List<Triple<String, String, Drawable?>>) {
        // Each conflicting app's rule loses its own PIN lock and window (from and to set to -1)
        // before sanitizeRule; apps with no entry in rules are skipped.
        val moved = conflicts.mapNotNull { rules[it.first] }.map { sanitizeRule(it.copy(pinLocked = false, pinFromMin = -1, pinToMin = -1)) }
        // With allApps on, the moved apps are covered already, so the schedule is left as it is.
        val next = if (schedule.allApps) schedule else schedule.copy(pkgs = schedule.pkgs + conflicts.map { it.first })
        val remote = remote
        if (remote == null) {
            // Rules are saved and reread first; save then stores the schedule and renders, so the
            // warning box rebuilds against the new rules.
            moved.forEach { store.save(it) }; rules = store.allRules(); save(next); return
        }
        io(this, bg, {
            // Rules are sent one by one, then the schedule; the success block runs only after all
            // of these requests.
            moved.forEach { remote.put("/rule/${it.pkg}", ruleToJson(it)) }
            remote.put("/pinschedule", pinScheduleToJson(next))
        }, { showError(it) }) { r ->
            rules = rules.toMutableMap().also { m -> moved.forEach { if (it.isDefault) m.remove(it.pkg) else m[it.pkg] = it } }
            schedule = r.optJSONObject("schedule")?.let { pinScheduleFromJson(it) } ?: next
            render()
        }
    }

    private fun ownPinText(rule: AppRule): String =
        if (rule.hasPinWindow) getString(R.string.pin_sched_own_window, "${formatClock(rule.pinFromMin)}–${formatClock(rule.pinToMin)}")
        else getString(R.string.pin_sched_own_always)

    /** Runs [then] once a PIN exists, asking for a new one first if there is none yet. */
    private fun withPin(then: () -> Unit) {
        // When a PIN exists the action runs right away with no prompt.
        if (hasPin) { then(); return }
        PinPad.choose(this) { pin ->
            val remote = remote
            if (remote == null) {
                // Admin.unlock is called alongside, since onResume closes the local page whenever
                // a PIN is set and the session is locked.
                store.setPin(pin); Admin.unlock(); hasPin = true; then()
            } else {
                io(this, bg, { remote.post("/pin", JSONObject().put("pin", pin)) }, { showError(it) }) {
                    hasPin = true; then()
                }
            }
        }
    }

    private fun showError(e: RemoteException) {
        // Status 401 and 404 get their own messages, status 0 gets the unreachable text with the
        // saved host, and other codes show the exception message or "Error" and the code.
        val msg = when (e.status) {
            401 -> getString(R.string.remote_unpaired)
            404 -> getString(R.string.pin_sched_old_tv)
            0 -> getString(R.string.remote_unreachable, store.savedRemote()?.host ?: "")
            else -> e.message ?: "Error ${e.status}"
        }
        // Before the first successful load the page holds only the message and a refresh button
        // that reruns load; later errors leave the page intact and go through info.
        if (!loaded) {
            page.removeAllViews()
            page.addView(text(msg, 15f, Palette.WARN))
            page.addView(button(getString(R.string.refresh)) { load() },
                lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = dp(12)))
        } else info(getString(R.string.remote_error), msg)
    }

    // ---- UI ----------------------------------------------------------------

    private fun render() {
        // Builds every view from scratch on each call, so each edit redraws the full page.
        page.removeAllViews()
        val s = schedule

        page.addView(text(getString(R.string.pin_sched_title), 26f, bold = true))
        if (remote != null)
            page.addView(text(store.savedRemote()?.name ?: "", 14f, Palette.MUTED), lp(top = dp(2)))
        page.addView(text(getString(R.string.pin_sched_intro), 14f, Palette.MUTED),
            lp(top = dp(6), bottom = dp(14)))

        // Master switch — turning it on asks for a PIN first if none exists yet.
        page.addView(
            tickRow("enabled", getString(R.string.pin_sched_enabled), null, s.enabled, true) {
                // Turning the switch off needs no PIN, while turning it on goes through withPin
                // and reads schedule again, since a PIN prompt may come first.
                if (s.enabled) save(s.copy(enabled = false))
                else withPin { save(schedule.copy(enabled = true)) }
            }, lp(bottom = dp(8)))

        // Window: half-hour steps.
        val times = (0 until 48).map { it * 30 }   // 00:00…23:30
        // Index i of the picker maps to i*30 minutes, so index 17 becomes fromMin 510.
        val timeLabels = times.map { formatClock(it) }
        page.addView(buttonRow(
            settingButton("from", "${getString(R.string.pin_from)}:  ${formatClock(s.fromMin)}") {
                pickFrom(this@PinScheduleActivity, getString(R.string.pin_from), timeLabels) { save(schedule.copy(fromMin = times[it])) }
            },
            settingButton("until", "${getString(R.string.pin_until)}:  ${formatClock(s.toMin)}") {
                pickFrom(this@PinScheduleActivity, getString(R.string.pin_until), timeLabels) { save(schedule.copy(toMin = times[it])) }
            }))

        // Which days: seven toggles, then presets; a hint follows for a window past midnight
        // that doesn't cover every day.
        page.addView(text(getString(R.string.pin_sched_days), 14f, Palette.MUTED),
            lp(top = dp(14), bottom = dp(4)))
        // One button per weekday in weekOrder order; a chosen day gets a tick, bold text and the
        // accent color.
        page.addView(buttonRow(*weekOrder().map { day ->
            val on = day in s.days
            settingButton("day:$day", (if (on) "✓ " else "") + shortDayName(day)) {
                // Toggles the clicked day in the current days set: removes it when present, adds
                // it otherwise.
                schedule.days.let { d -> save(schedule.copy(days = if (day in d) d - day else d + day)) }
            }.apply { setTextColor(if (on) Palette.ACCENT else Palette.MUTED); typeface = if (on) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
        }.toTypedArray()))
        page.addView(buttonRow(
            settingButton("days:all", getString(R.string.days_every)) { save(schedule.copy(days = PinSchedule.ALL_DAYS)) },
            settingButton("days:weekdays", getString(R.string.days_weekdays)) { save(schedule.copy(days = PinSchedule.WEEKDAYS)) },
            settingButton("days:weekend", getString(R.string.days_weekend)) { save(schedule.copy(days = PinSchedule.WEEKEND)) }),
            lp(top = dp(6)))
        // A window such as 1320 to 420 minutes crosses midnight; the hint shows unless every day
        // is chosen.
        if (s.fromMin > s.toMin && !s.days.containsAll(PinSchedule.ALL_DAYS))
            page.addView(text(getString(R.string.pin_sched_days_midnight, formatClock(s.toMin)), 13f, Palette.MUTED),
                lp(top = dp(6)))

        // One plain-words sentence: what happens, and when.
        page.addView(
            text(windowText(s),
                13f, if (s.enabled && s.days.isNotEmpty()) Palette.ACCENT else if (s.enabled) Palette.WARN else Palette.MUTED),
            lp(top = dp(10)))

        // Apps with their own PIN rule, with a button that moves them onto this schedule.
        val conflicts = ownPinApps()
        // The warning lists apps whose own rule is PIN-locked, as each such app has its own lock
        // besides this schedule.
        if (conflicts.isNotEmpty()) {
            val warn = vbox().apply {
                background = GradientDrawable().apply { setColor(Palette.CARD); cornerRadius = dpf(14f); setStroke(dp(2), Palette.WARN) }
                setPadding(dp(16), dp(14), dp(16), dp(14))
            }
            warn.addView(text(resources.getQuantityString(R.plurals.pin_sched_conflict_title, conflicts.size, conflicts.size), 16f, Palette.WARN, true))
            warn.addView(text(getString(R.string.pin_sched_conflict_body), 14f), lp(top = dp(4)))
            // At most twelve apps are named; a thirteenth or more gives one "…" line.
            // rules.getValue cannot miss, as every conflict came from a rules entry.
            conflicts.take(12).forEach { (pkg, label, _) ->
                warn.addView(text("•  $label — ${ownPinText(rules.getValue(pkg))}", 14f, Palette.MUTED), lp(top = dp(4)))
            }
            if (conflicts.size > 12) warn.addView(text("•  …", 14f, Palette.MUTED))
            warn.addView(settingButton("handover", getString(R.string.pin_sched_conflict_fix)) {
                handOverToSchedule(conflicts)
            }, lp(top = dp(10)))
            page.addView(warn, lp(top = dp(14)))
        }

        // Who: every app, all at once, or hand-ticked
        page.addView(text(getString(R.string.pin_sched_apps), 20f, bold = true),
            lp(top = dp(22), bottom = dp(8)))
        page.addView(
            tickRow("all", getString(R.string.pin_sched_all), getString(R.string.pin_sched_all_d), s.allApps, true) {
                // Flips allApps; the ticked pkgs are kept, so turning it off again brings back the
                // earlier choice.
                save(schedule.copy(allApps = !schedule.allApps))
            }, lp(bottom = dp(8)))

        // The bulk buttons, count and per-app rows exist only while allApps is off.
        if (!s.allApps) {
            // Bulk ticks.
            page.addView(buttonRow(
                settingButton("tickall", getString(R.string.pin_sched_tick_all)) {
                    // Replaces the set with every listed app rather than adding to it.
                    save(schedule.copy(pkgs = apps.map { it.first }.toSet()))
                },
                settingButton("ticknone", getString(R.string.pin_sched_tick_none)) {
                    save(schedule.copy(pkgs = emptySet()))
                }), lp(bottom = dp(6)))
            page.addView(text(resources.getQuantityString(R.plurals.pin_sched_count, s.pkgs.size, s.pkgs.size), 13f, Palette.MUTED),
                lp(bottom = dp(8)))
            apps.forEach { (pkg, label, icon) ->
                val own = rules[pkg]?.takeIf { it.pinLocked }
                // An app with its own PIN lock shows that lock as the row's subtitle.
                page.addView(tickRow("app:$pkg", label, own?.let { ownPinText(it) }, pkg in s.pkgs, false, icon) {
                    schedule.pkgs.let { p -> save(schedule.copy(pkgs = if (pkg in p) p - pkg else p + pkg)) }
                }, lp(bottom = dp(6)))
            }
        }

        // The "enabled" row is always built, so the fallback always finds a view.
        val target = focusTag?.let { page.findViewWithTag<View>(it) } ?: page.findViewWithTag("enabled")
        target.requestFocus()
    }

    /**
     * Enabled with no days gives only the no-days message; the day list is left out when all seven
     * days are chosen; the disabled text gives the window only and leaves out who it covers.
     */
    private fun windowText(s: PinSchedule): String {
        if (s.enabled && s.days.isEmpty()) return getString(R.string.pin_sched_no_days)
        val window = "${formatClock(s.fromMin)} – ${formatClock(s.toMin)}" +
            if (s.days.containsAll(PinSchedule.ALL_DAYS)) "" else " (${daysText(this, s.days)})"
        val who = if (s.allApps) getString(R.string.pin_sched_who_all)
            else resources.getQuantityString(R.plurals.pin_sched_who_some, s.pkgs.size, s.pkgs.size)
        return if (s.enabled) getString(R.string.pin_sched_active, who, window)
            else getString(R.string.pin_sched_inactive, window)
    }

    /**
     * The tag is stored before onClick, so the render that onClick may trigger puts focus back on
     * this button.
     */
    private fun settingButton(tag: String, label: String, onClick: () -> Unit) =
        button(label) { focusTag = tag; onClick() }.apply { this.tag = tag }

    /** A tick row; the whole row toggles, so the checkbox itself is feedback only. */
    private fun tickRow(tag: String, title: String, sub: String?, checked: Boolean, bold: Boolean, icon: Drawable? = null, onToggle: () -> Unit): View = hbox().apply {
        // The whole row is the focus and click target; its tag lets render find it again.
        background = this@PinScheduleActivity.focusBg(radius = 14f)
        isFocusable = true; isClickable = true; this.tag = tag
        setPadding(dp(14), dp(10), dp(14), dp(10))
        setOnClickListener { focusTag = tag; onToggle() }
        addView(CheckBox(this@PinScheduleActivity).apply {
            // The checkbox takes no clicks or focus, so every tap reaches the row's listener.
            isChecked = checked; isClickable = false; isFocusable = false
            buttonTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Palette.ACCENT, Palette.MUTED))
        })
        if (icon != null)
            // The icon's layout params are cast to LinearLayout.LayoutParams to set a start
            // margin.
            addView(this@PinScheduleActivity.icon(icon, 32).also { (it.layoutParams as LinearLayout.LayoutParams).marginStart = dp(6) })
        addView(this@PinScheduleActivity.vbox().apply {
            addView(this@PinScheduleActivity.text(title, 16f, bold = bold).apply { maxLines = 1 })
            if (sub != null) addView(this@PinScheduleActivity.text(sub, 13f, Palette.MUTED))
        }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) })
    }

    /**
     * EXTRA_REMOTE is read both by the lazy remote and by onCreate, and only as a boolean
     * defaulting to false.
     */
    companion object {
        /** Manage the TV saved in [RuleStore.savedRemote] instead. */
        const val EXTRA_REMOTE = "remote"
    }
}
