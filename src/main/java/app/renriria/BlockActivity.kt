/*
 * Shows the screen that stands in for a restricted app, using a package name and a BlockReason
 * carried as intent extras. Both onCreate and onNewIntent reread the extras and rebuild the page,
 * so a reused instance always shows the latest reason. While resumed, it publishes itself through
 * GuardState and runs a once-a-second ticker. During a break, that ticker counts down and
 * relaunches the app when time runs out. When a PIN is set, a PIN prompt either unlocks the app
 * outright or grants a timed override, then relaunches it.
 */
package app.renriria

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The wall.
 *
 * The back button leads straight home through [goHome], and the home button is focused by default.
 */
class BlockActivity : Activity() {

    /**
     * Created in onCreate before readIntent and render, and therefore before any ticker run that
     * reads breakUntil.
     */
    private lateinit var store: RuleStore
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Empty when the intent carried no package extra.
     */
    private var pkg: String = ""
    private var reason: BlockReason = BlockReason.BLOCKED
    /**
     * Holds a view only while the reason is ON_BREAK. render resets it each time so a stale view
     * from an earlier page is never updated.
     */
    private var countdown: TextView? = null

    /** Drives the live countdown while the app is on a break. */
    private val ticker = object : Runnable {
        override fun run() {
            // For any other reason the ticker returns without reposting, which ends the loop.
            if (reason != BlockReason.ON_BREAK) return
            // For example, with breakUntil 90 seconds ahead, left is 90000. That value is shown
            // and the ticker reposts itself in one second, and once left reaches zero the app is
            // relaunched.
            val left = store.breakUntil(pkg) - System.currentTimeMillis()
            if (left <= 0) {
                // Break is over: relaunch the blocked app.
                Apps.launch(this@BlockActivity, pkg)
                finish()
                return
            }
            countdown?.text = formatCountdown(left)
            handler.postDelayed(this, 1000)
        }
    }

    companion object {
        private const val EXTRA_PKG = "pkg"
        private const val EXTRA_REASON = "reason"

        /**
         * The reason travels as its enum name so that readIntent can restore it with valueOf.
         * NEW_TASK allows starting from a non-Activity context, and EXCLUDE_FROM_RECENTS keeps the
         * screen out of the recents list.
         */
        fun intent(ctx: Context, pkg: String, reason: BlockReason): Intent =
            Intent(ctx, BlockActivity::class.java)
                .putExtra(EXTRA_PKG, pkg)
                .putExtra(EXTRA_REASON, reason.name)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION
                )

        /**
         * 15 × 60,000 = 900,000 ms: the override length granted per successful PIN entry for
         * reasons other than PIN_LOCKED.
         */
        const val EXTRA_TIME_MS = 15 * 60_000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = RuleStore(this)
        readIntent(intent)
        render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readIntent(intent)
        render()
    }

    override fun onResume() {
        super.onResume()
        // pkg is already set by onCreate or onNewIntent at this point, so GuardState learns which
        // app this screen stands in for.
        GuardState.blockVisible = true
        GuardState.blockPkg = pkg
        // Removing before posting guarantees that only one ticker chain runs, even when onResume
        // follows a render that already posted.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    override fun onPause() {
        // Cleared on every pause, so GuardState reports this screen only while it is in the
        // foreground.
        GuardState.blockVisible = false
        handler.removeCallbacks(ticker)
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back never returns to the restricted app: it goes home and closes this screen.
        goHome()
    }

    private fun readIntent(i: Intent) {
        pkg = i.getStringExtra(EXTRA_PKG) ?: ""
        // A missing extra becomes "", and valueOf throws IllegalArgumentException for that or any
        // unknown name, so the reason falls back to BLOCKED.
        reason = try {
            BlockReason.valueOf(i.getStringExtra(EXTRA_REASON) ?: "")
        } catch (e: IllegalArgumentException) {
            BlockReason.BLOCKED
        }
    }

    private fun goHome() {
        Apps.goHome(this)
        finish()
    }

    private fun render() {
        // Only the list container from newPage is filled in here.
        val (_, list) = newPage()
        list.gravity = Gravity.CENTER_HORIZONTAL
        // Null when the package is not installed, in which case the package name stands in for the
        // label.
        val app = Apps.info(this, pkg)
        // The rule supplies the hours, limit and PIN window quoted in the detail text below.
        val rule = store.ruleOrDefault(pkg)

        // The top margin is smaller on TV (24dp) than elsewhere (64dp).
        list.addView(icon(app?.icon, 96),
            lp(dp(96), dp(96), top = dp(if (isTv()) 24 else 64)))

        list.addView(text(app?.label ?: pkg, 26f, bold = true).apply { gravity = Gravity.CENTER },
            lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = dp(16)))

        val (title, detail) = when (reason) {
            BlockReason.BLOCKED -> getString(R.string.block_blocked) to getString(R.string.block_blocked_d)
            BlockReason.OUTSIDE_HOURS -> getString(R.string.block_hours) to
                getString(R.string.block_hours_d, formatClock(rule.allowedFromMin), formatClock(rule.allowedToMin))
            BlockReason.LIMIT_REACHED -> getString(R.string.block_limit) to
                getString(R.string.block_limit_d, formatMinutes(rule.dailyLimitMin))
            BlockReason.ON_BREAK -> getString(R.string.block_break) to getString(R.string.block_break_d)
            BlockReason.PIN_LOCKED -> getString(R.string.block_pin) to pinDetail(rule)
        }

        list.addView(text(title, 22f, color = Palette.ACCENT, bold = true).apply { gravity = Gravity.CENTER },
            lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = dp(20)))
        list.addView(text(detail, 16f, color = Palette.MUTED).apply { gravity = Gravity.CENTER },
            lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = dp(6)))

        countdown = null
        if (reason == BlockReason.ON_BREAK) {
            val c = text("", 44f, color = Palette.TEXT, bold = true).apply { gravity = Gravity.CENTER }
            countdown = c
            list.addView(c, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = dp(16)))
        }

        // ---- Primary action -------------------------------------------------------------------
        val home = button(getString(R.string.go_home)) { goHome() }
        home.gravity = Gravity.CENTER
        list.addView(home, lp(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT, top = dp(28)))

        // ---- Secondary: PIN extra time --------------------------------------------------------
        // Offered for every reason, including PIN_LOCKED: there the PIN *is* the way in.
        if (store.hasPin()) {
            // The same button opens the PIN pad, but its label depends on whether the PIN unlocks
            // the app or buys extra time.
            val label = getString(
                if (reason == BlockReason.PIN_LOCKED) R.string.enter_pin else R.string.pin_extra_time
            )
            val give = button(label) { askPin() }
            give.gravity = Gravity.CENTER
            list.addView(give, lp(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT, top = dp(10)))
        }

        home.requestFocus() // "home" is focused by default
        // Restarting here lets a new ON_BREAK intent begin counting down immediately, even without
        // passing through onResume.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    /**
     * Checks run in order. An own PIN lock with no window means always locked. An own lock whose
     * window contains now quotes its end. Otherwise the shared schedule is quoted, but only if it
     * is enabled, covers this package and is active at this minute and weekday.
     */
    private fun pinDetail(rule: AppRule): String {
        // Say *whose* window this is: the app's own PIN lock or the shared PIN schedule.
        val now = Time.minuteOfDay(System.currentTimeMillis())
        return when {
            rule.pinLocked && !rule.hasPinWindow -> getString(R.string.block_pin_own_always)
            rule.pinLocked && Enforcer.inWindow(rule.pinFromMin, rule.pinToMin, now) ->
                getString(R.string.block_pin_own_until, formatClock(rule.pinToMin))
            else -> {
                val s = store.pinSchedule()
                if (s.enabled && s.covers(pkg) && s.activeAt(now, Time.dayOfWeek(System.currentTimeMillis()))) {
                    // When fromMin equals toMin the schedule has no distinct end, so the generic
                    // text is used instead of an "until" time.
                    if (s.fromMin == s.toMin) getString(R.string.block_pin_d)
                    else getString(R.string.block_pin_until, formatClock(s.toMin))
                } else getString(R.string.block_pin_d)
            }
        }
    }

    private fun askPin() {
        // The lambda runs when PinPad.verify accepts the PIN, and it then opens the app.
        PinPad.verify(this, store, getString(R.string.enter_pin)) {
            if (reason == BlockReason.PIN_LOCKED) {
                // The PIN *is* the way in: no extra time to grant, just open the app.
                GuardState.unlockedPkg = pkg
            } else {
                // Grants an override that ends 15 minutes from now, for example now + 900,000 ms.
                store.setOverride(pkg, System.currentTimeMillis() + EXTRA_TIME_MS)
            }
            // Cleared before launching so GuardState no longer treats this screen as shown while
            // the app opens.
            GuardState.blockVisible = false
            Apps.launch(this, pkg)
            finish()
        }
    }
}
