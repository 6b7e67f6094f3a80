/*
 * Runs a single activity that rebuilds its page on every resume and after most button taps,
 * choosing between a permission setup page, a PIN lock page and a usage dashboard. render() checks
 * Perms before the stored PIN and the Admin unlock state, so a missing permission always wins over
 * the lock. The dashboard reads seven days of totals, the launchable apps and all rules on one
 * background thread, then builds its rows on the UI thread. RuleStore and UsageTracker are created
 * in onCreate, and render() needs them. focusPkg and autoPinShown keep state across re-renders of
 * one activity instance.
 */
package app.renriria

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import java.util.concurrent.Executors

/**
 * Lobby + setup + dashboard, all in one screen that re-renders in place.
 *
 * Three states:
 *  - SETUP: required permission missing -> big status rows, tap to allow.
 *  - LOCKED (PIN set, not unlocked) -> app name and a PIN prompt.
 *  - DASHBOARD: weekly chart + per-app list; tap an app for its detail screen,
 *    long-press to launch it.
 */
class MainActivity : Activity() {
    /**
     * lateinit, so render() must not run before onCreate; the onCreate-then-onResume order
     * guarantees this.
     */
    private lateinit var store: RuleStore
    private lateinit var tracker: UsageTracker
    /**
     * A single thread means dashboard loads queue one after another and never overlap; onDestroy
     * shuts it down.
     */
    private val bg = Executors.newSingleThreadExecutor()

    /** Package of the last app opened from the dashboard, so focus can return to its row. */
    private var focusPkg: String? = null
    /** Auto-prompt for the PIN only once per activity instance, so it doesn't loop. */
    private var autoPinShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = RuleStore(this)
        tracker = UsageTracker(this)
    }

    /**
     * Re-rendering on every resume picks up permissions granted in system settings and PIN, rule
     * or schedule changes made on other screens.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    override fun onDestroy() {
        // shutdownNow drops any queued dashboard load; a load already posting to the UI thread is
        // stopped by the isFinishing/isDestroyed check.
        bg.shutdownNow()
        super.onDestroy()
    }

    private fun render() {
        if (Perms.allRequired(this)) GuardService.start(this)
        // Setup is tested before the PIN, so a missing permission is never hidden behind the lock
        // screen; Admin.touch() runs only on the dashboard path.
        when {
            !Perms.allRequired(this) -> showSetup()
            store.hasPin() && !Admin.isUnlocked() -> showLocked()
            else -> { Admin.touch(); showDashboard() }
        }
    }

    // ---- Setup --------------------------------------------------------------------

    private fun showSetup() {
        // Each screen builder starts from newPage() and adds its rows to the second element of the
        // returned pair.
        val (_, page) = newPage()
        page.addView(text(getString(R.string.setup_title), 28f, bold = true))
        page.addView(text(getString(R.string.setup_intro), 16f, Palette.MUTED),
            lp(top = dp(8), bottom = dp(16)))

        // When an open* helper returns false because the settings page couldn't be opened, the adb
        // help dialog is shown instead; the overlay and battery rows follow the same pattern.
        page.addView(permRow(getString(R.string.perm_usage), getString(R.string.perm_usage_desc),
            Perms.hasUsageAccess(this)) { if (!Perms.openUsageAccess(this)) showAdbHelp() })
        page.addView(permRow(getString(R.string.perm_overlay), getString(R.string.perm_overlay_desc),
            Perms.canOverlay(this)) { if (!Perms.openOverlay(this)) showAdbHelp() })
        // The notification row exists only on API 33+, where POST_NOTIFICATIONS is a runtime
        // permission; when the system dialog closes, the activity resumes and render() rebuilds
        // the row.
        if (Build.VERSION.SDK_INT >= 33) {
            page.addView(permRow(getString(R.string.perm_notif), getString(R.string.perm_notif_desc),
                Perms.hasNotifications(this)) {
                requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 1)
            })
        }
        page.addView(permRow(getString(R.string.perm_battery), getString(R.string.perm_battery_desc),
            Perms.ignoresBatteryOptimizations(this)) { if (!Perms.openBattery(this)) showAdbHelp() })

        // Android 13+ "Restricted settings": a sideloaded app may not be able to get
        // Usage access until it is allowed via its App info page.
        if (Build.VERSION.SDK_INT >= 33 && !isTv() && !Perms.hasUsageAccess(this)) {
            page.addView(text(getString(R.string.restricted_hint), 14f, Palette.MUTED),
                lp(top = dp(16)))
            page.addView(
                button(getString(R.string.restricted_button)) {
                    Apps.openAppInfo(this, packageName)
                }, lp(WRAP_CONTENT, WRAP_CONTENT, top = dp(8))
            )
        }

        page.addView(button(getString(R.string.adb_button)) { showAdbHelp() },
            lp(WRAP_CONTENT, WRAP_CONTENT, top = dp(16)))

        // Index 2 is the first permission row, after the title and intro text. Posting waits until
        // the page is laid out, and focus moves there only if nothing holds it yet, so D-pad users
        // have a starting point.
        page.post { if (page.findFocus() == null) page.getChildAt(2)?.requestFocus() }
    }

    /** A focusable status row: check mark when granted, otherwise tap to open the grant. */
    private fun permRow(title: String, desc: String, granted: Boolean, onGrant: () -> Unit): View {
        val row = hbox()
        row.background = focusBg(radius = 14f)
        row.isFocusable = true
        row.isClickable = true
        row.setPadding(dp(16), dp(14), dp(16), dp(14))
        // granted is captured when the row is built, so a tap after granting does nothing until
        // the next render refreshes the row.
        row.setOnClickListener { if (!granted) onGrant() }

        val left = vbox()
        left.addView(text(title, 17f, bold = true))
        left.addView(text(desc, 14f, Palette.MUTED), lp(top = dp(2)))
        // Zero width with weight 1 gives the text column all the space left beside the status
        // label.
        row.addView(left, lp(0, WRAP_CONTENT, 1f, end = dp(12)))

        row.addView(text(if (granted) "\u2713 Allowed" else "Tap to allow", 14f,
            if (granted) Palette.ACCENT else Palette.WARN, bold = true))
        row.layoutParams = lp(bottom = dp(10))
        return row
    }

    /**
     * Appends package-specific adb commands from Perms, so permissions can still be granted from a
     * computer when no settings page opens.
     */
    private fun showAdbHelp() {
        info(getString(R.string.adb_title),
            getString(R.string.adb_body) + "\n\n" + Perms.adbCommands(packageName))
    }

    // ---- Locked --------------------------------------------------------------------

    private fun showLocked() {
        val (_, page) = newPage()
        page.gravity = Gravity.CENTER_HORIZONTAL
        page.addView(text(getString(R.string.app_name), 28f, bold = true),
            lp(WRAP_CONTENT, WRAP_CONTENT, top = dp(40)))
        page.addView(text(getString(R.string.locked_text), 16f, Palette.MUTED),
            lp(WRAP_CONTENT, WRAP_CONTENT, top = dp(8)))
        val enter = button(getString(R.string.enter_pin)) { askAdminPin() }
        enter.gravity = Gravity.CENTER
        page.addView(enter, lp(WRAP_CONTENT, WRAP_CONTENT, top = dp(24)))
        // Focusing the button first lets a D-pad user reopen the PIN pad after dismissing the
        // automatic prompt.
        enter.requestFocus()
        // Prompt for the PIN automatically the first time this screen is shown.
        if (!autoPinShown) { autoPinShown = true; page.post { askAdminPin() } }
    }

    /**
     * The block is the verify callback. Unlocking before render() makes render's PIN check pass,
     * so the dashboard is shown.
     */
    private fun askAdminPin() {
        PinPad.verify(this, store, getString(R.string.enter_pin)) {
            Admin.unlock()
            render()
        }
    }

    // ---- Dashboard -----------------------------------------------------------------

    private fun showDashboard() {
        // The loading text appears at once; the slow queries run on bg, and their result replaces
        // it.
        val (_, page) = newPage()
        page.addView(text(getString(R.string.app_name), 26f, bold = true))
        val loading = text(getString(R.string.loading), 15f, Palette.MUTED)
        page.addView(loading, lp(top = dp(12)))

        bg.execute {
            // buildDashboard treats the last snapshot as today and divides the week total by 7.
            val days = tracker.dailyTotals(days = 7)
            val apps = Apps.launchable(this)
            val rules = store.allRules()
            runOnUiThread {
                // The activity may have finished while the queries ran; skipping avoids building
                // views for a page that is no longer shown.
                if (isFinishing || isDestroyed) return@runOnUiThread
                page.removeView(loading)
                buildDashboard(page, days, apps, rules)
            }
        }
    }

    /**
     * days must not be empty, because days.last() throws on an empty list.
     */
    private fun buildDashboard(page: LinearLayout, days: List<UsageTracker.Snapshot>,
                               apps: List<AppInfo>, rules: Map<String, AppRule>) {
        // Today, week and chart totals count only packages in the launchable list, so usage by
        // other packages is left out of every figure.
        val shown = apps.map { it.pkg }.toSet()
        val today = days.last()
        val todayTotal = today.total(shown)
        val weekTotal = days.sumOf { it.total(shown) }

        // Sum each app's usage over the whole week, for sorting and the per-row "week" figure.
        val weekPer = HashMap<String, Long>()
        // Example: an app with 30 min on Monday and 45 min today gets 75 min in weekPer. Packages
        // that aren't launchable are summed too but never looked up.
        for (d in days) for ((p, ms) in d.perApp) weekPer[p] = (weekPer[p] ?: 0L) + ms

        page.addView(text(getString(R.string.today_total, formatDuration(todayTotal)),
            30f, Palette.ACCENT, bold = true), lp(top = dp(10)))
        // The average always divides by 7, however many days had usage; for example, 14 h in the
        // week shows 2 h per day.
        page.addView(text(getString(R.string.week_total, formatDuration(weekTotal),
            formatDuration(weekTotal / 7)), 15f, Palette.MUTED), lp(top = dp(2)))

        page.addView(BarChartView(this).apply {
            setData(days.map { Time.dayLabel(it.start) to it.total(shown) })
        }, lp(top = dp(14)))

        // Changing an existing PIN first asks for the current one. Creating the first PIN also
        // unlocks; otherwise render() would see a PIN and no unlock and drop straight into the
        // locked screen.
        val pinBtn = button(getString(if (store.hasPin()) R.string.change_pin else R.string.set_pin)) {
            if (store.hasPin()) PinPad.verify(this, store, getString(R.string.enter_current_pin)) {
                PinPad.create(this, store) { render() }
            } else PinPad.create(this, store) { Admin.unlock(); render() }
        }
        val ctrlBtns = mutableListOf<View>(pinBtn)
        // Remove and lock-now appear only when a PIN exists. Lock-now clears the unlock, so
        // render() then shows the locked screen.
        if (store.hasPin()) {
            ctrlBtns += button(getString(R.string.remove_pin)) {
                PinPad.verify(this, store, getString(R.string.enter_current_pin)) {
                    store.clearPin(); render()
                }
            }
            ctrlBtns += button(getString(R.string.lock_now)) { Admin.lock(); render() }
        }
        ctrlBtns += button(getString(R.string.stats_open)) {
            startActivity(Intent(this, StatsActivity::class.java))
        }
        // PIN schedule entry, labelled with its current state.
        val sched = store.pinSchedule()
        // The summary shows only when the schedule is enabled and a PIN is set, and the day list
        // is left out when every day is selected. For example, fromMin 1260 and toMin 420 on all
        // days give just the two formatted times joined by an en dash.
        val pinSchedState = if (sched.enabled && store.hasPin())
            getString(R.string.pin_sched_summary_on,
                "${formatClock(sched.fromMin)}\u2013${formatClock(sched.toMin)}" +
                    if (sched.days.containsAll(PinSchedule.ALL_DAYS)) "" else ", ${daysText(this, sched.days)}")
        else getString(R.string.off)
        ctrlBtns += button(getString(R.string.pin_sched_open) + ":  $pinSchedState") {
            startActivity(Intent(this, PinScheduleActivity::class.java))
        }
        // Opens the setup page directly, bypassing render()'s permission check, so it can be
        // reviewed even when everything is granted.
        ctrlBtns += button(getString(R.string.permissions)) { showSetup() }
        ctrlBtns += button(getString(R.string.refresh)) { render() }
        page.addView(buttonRow(*ctrlBtns.toTypedArray()), lp(top = dp(14)))

        addRemoteSection(page)

        page.addView(text(getString(R.string.apps_heading), 20f, bold = true),
            lp(top = dp(22)))
        page.addView(text(getString(R.string.apps_hint), 13f, Palette.MUTED),
            lp(top = dp(2), bottom = dp(10)))

        // Order by today's time, then the week's, then alphabetical.
        val sorted = apps.sortedWith(
            compareByDescending<AppInfo> { today.perApp[it.pkg] ?: 0L }
                .thenByDescending { weekPer[it.pkg] ?: 0L }
                .thenBy { it.label.lowercase() }
        )

        // firstRow is the top of the sorted list; restored is the row for focusPkg, if that app is
        // still listed.
        var firstRow: View? = null
        var restored: View? = null
        for (app in sorted) {
            val d = today.perApp[app.pkg] ?: 0L
            val w = weekPer[app.pkg] ?: 0L
            val row = appRow(app, d, w, rules[app.pkg])
            page.addView(row)
            if (firstRow == null) firstRow = row
            if (app.pkg == focusPkg) restored = row
        }
        // Land focus on the app we just came back from; otherwise, on TV, the first row.
        (restored ?: firstRow.takeIf { isTv() })?.requestFocus()
    }

    // ---- Remote entry: phone/tablet -> remote UI, this TV -> show its pairing code ----

    private fun addRemoteSection(page: LinearLayout) {
        page.addView(text(getString(R.string.remote_heading), 20f, bold = true),
            lp(top = dp(22), bottom = dp(8)))

        // On TV the main button toggles whether this device accepts remote control; elsewhere it
        // opens RemoteActivity to control a TV.
        val tv = isTv()
        val openRemote = button(getString(R.string.remote_control_tv)) {
            startActivity(Intent(this, RemoteActivity::class.java))
        }
        // enabled is read once while building; the toggle stores its opposite and re-renders,
        // which rebuilds this whole section.
        val enabled = store.remoteEnabled()
        // Toggles whether this device may be remote-controlled; turning it on makes a new pairing code.
        val enableRemote = button(
            getString(R.string.remote_allow) + ":  " +
                getString(if (enabled) R.string.on else R.string.off)
        ) {
            store.setRemoteEnabled(!enabled)
            if (!enabled) store.newPairingCode()
            render()
        }
        if (tv) page.addView(enableRemote, lp(bottom = dp(8)))
        else page.addView(openRemote, lp(bottom = dp(8)))

        if (enabled) {
            // "?" is shown when Remote.localIp() returns null, so the how-to text still renders.
            val ip = Remote.localIp() ?: "?"
            // The code is split at index 3 for display and must be at least three characters long,
            // or substring throws; for example, 482915 shows as 482 915.
            val code = store.pairingCode()
            val card = vbox()
            card.background = focusBg(radius = 14f)
            card.setPadding(dp(16), dp(14), dp(16), dp(14))
            card.addView(text(getString(R.string.remote_pair_code), 14f, Palette.MUTED))
            // 3+3 grouping (000 000) so the digits are easy to read off the screen.
            card.addView(text("${code.substring(0, 3)} ${code.substring(3)}", 34f,
                Palette.ACCENT, bold = true).apply { letterSpacing = 0.15f })
            card.addView(text(getString(R.string.remote_pair_how, ip), 14f, Palette.MUTED),
                lp(top = dp(6)))
            // Only the map's values are listed, joined with commas.
            val devices = store.pairedDevices()
            if (devices.isNotEmpty()) card.addView(
                text(getString(R.string.remote_paired, devices.values.joinToString(", ")),
                    14f, Palette.TEXT),
                lp(top = dp(10)))
            page.addView(card, lp(bottom = dp(8)))
            val ctrl = mutableListOf<View>(button(getString(R.string.remote_new_code)) {
                store.newPairingCode(); render()
            })
            // Unpair-all appears only when paired devices exist; it clears the stored tokens and
            // re-renders.
            if (devices.isNotEmpty()) ctrl += button(getString(R.string.remote_unpair_all)) {
                store.clearTokens(); render()
            }
            // Adds whichever of the two buttons wasn't placed above. A View can have only one
            // parent, so adding the one already placed would throw.
            ctrl += if (tv) openRemote else enableRemote
            page.addView(buttonRow(*ctrl.toTypedArray()), lp(bottom = dp(4)))
            // The keyboard row is added only on TV and only while remote access is on.
            if (tv) addKeyboardRow(page)
        } else {
            page.addView(if (tv) openRemote else enableRemote,
                lp(WRAP_CONTENT, WRAP_CONTENT, bottom = dp(4)))
            page.addView(text(
                getString(if (tv) R.string.remote_hint_tv else R.string.remote_hint_phone),
                13f, Palette.MUTED))
        }
    }

    /**
     * TV only: status row for the keyboard the remote drives (KeyboardService), plus
     * adb instructions as a fallback when it can't be turned on from here.
     */
    private fun addKeyboardRow(page: LinearLayout) {
        // heal() runs before running and listed are read, so the row shows the state after it.
        KeyboardService.heal(this)
        val running = KeyboardService.isRunning()
        val listed = KeyboardService.isListed(this)
        // Running shows on, enabled but not running shows the stuck label, and neither shows off.
        val state = getString(when {
            running -> R.string.on
            listed -> R.string.keyboard_tv_stuck   // enabled but not running
            else -> R.string.off
        })
        page.addView(
            button(getString(R.string.keyboard_tv_row) + ":  $state") {
                // Tries selfEnable first, then the system settings page, and shows adb
                // instructions only when both fail. After a self-enable, the 1500 ms delay lets
                // the service change state before render() reads it again.
                if (KeyboardService.selfEnable(this)) {
                    // Re-render after a moment to show the new state, unless the screen has closed.
                    page.postDelayed({ if (!isDestroyed) render() }, 1500)
                } else if (!KeyboardService.openSettings(this)) {
                    showKeyboardAdb()
                }
            },
            lp(WRAP_CONTENT, WRAP_CONTENT, top = dp(8), bottom = dp(4)))
        // The hint and the adb button appear only while the keyboard isn't running, with different
        // hint text for the enabled-but-stuck case.
        if (!running) {
            val hint = getString(if (listed) R.string.keyboard_tv_stuck_hint else R.string.keyboard_tv_hint)
            page.addView(text(hint, 13f, Palette.MUTED))
            page.addView(button(getString(R.string.keyboard_tv_adb)) { showKeyboardAdb() },
                lp(WRAP_CONTENT, WRAP_CONTENT, top = dp(6)))
        }
    }

    /**
     * Joins the keyboard adb instructions with commands from KeyboardService for this package, for
     * use when it can't be enabled on the device.
     */
    private fun showKeyboardAdb() {
        info(getString(R.string.adb_title),
            getString(R.string.keyboard_tv_adb_body) + "\n\n" +
                KeyboardService.adbCommands(packageName))
    }

    /** One focusable dashboard row: icon · label + today/week · rule chip. */
    private fun appRow(app: AppInfo, todayMs: Long, weekMs: Long, rule: AppRule?): View {
        val row = hbox()
        row.background = focusBg(radius = 14f)
        row.isFocusable = true
        row.isClickable = true
        row.isLongClickable = true
        row.setPadding(dp(14), dp(10), dp(14), dp(10))
        row.setOnClickListener {
            focusPkg = app.pkg   // so we can return to this row when we come back here
            startActivity(Intent(this, AppDetailActivity::class.java).putExtra("pkg", app.pkg))
        }
        row.setOnLongClickListener { Apps.launch(this, app.pkg); true }   // long-press launches the app

        row.addView(icon(app.icon, 40))

        val info = vbox()
        info.addView(text(app.label, 16f, bold = true).apply { maxLines = 1 })
        info.addView(text(getString(R.string.row_stats, formatDuration(todayMs), formatDuration(weekMs)),
            13f, Palette.MUTED))
        // Zero width with weight 1 gives the label column the space between the icon and the rule
        // chip.
        row.addView(info, lp(0, WRAP_CONTENT, 1f).apply {
            marginStart = dp(14)
            marginEnd = dp(10)
        })

        // An empty summary from describeRule adds no chip. Blocked rules show in red and other
        // rule summaries in amber, and maxWidth caps the chip at 180 dp so it can't squeeze the
        // label.
        val summary = describeRule(rule)
        if (summary.isNotEmpty()) {
            row.addView(text(summary, 13f,
                if (rule != null && rule.blocked) Palette.DANGER else Palette.WARN, bold = true)
                .apply { gravity = Gravity.END; maxWidth = dp(180) })
        }
        row.layoutParams = lp(bottom = dp(8))
        return row
    }
}
