/*
 * Runs a foreground service whose once-a-second loop finds the app in front and decides whether to
 * cover it with the block screen, warn that its limit is near, or leave it alone. Each tick
 * measures the time since the previous tick and syncs the remote server with the stored setting.
 * It then polls the foreground app, lets a temporary unlock lapse, skips the service's own package
 * and launchers, and applies the stored rule, break and PIN schedule. GuardState carries the
 * unlock and block-screen flags shared with the block screen, and the screen-off receiver clears
 * them too. The loop starts only from onStartCommand, and onDestroy stops it.
 */
package app.renriria

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

/**
 * Foreground service that drives the whole guard loop:
 *  - polls the foreground app via [ForegroundWatcher],
 *  - accrues usage, runs the [BreakTracker],
 *  - blocks over-limit apps by launching [BlockActivity] over them,
 *  - ends a temporary unlock when the user leaves the granted app,
 *  - records usage into history for the statistics screen,
 *  - warns before a daily limit is spent,
 *  - optionally serves the [RemoteServer] and enforces per-app PINs.
 *
 * It also re-checks things that can flip without an app switch: a schedule crossing a
 * boundary, midnight rolling over, a break running out. Those are evaluated every second
 * rather than only on app switches.
 */
class GuardService : Service() {

    /**
     * Uses the main looper, so ticks and the screen-off receiver run on one thread and never race
     * on these fields; only history.record runs elsewhere.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var store: RuleStore
    private lateinit var tracker: UsageTracker
    private lateinit var watcher: ForegroundWatcher
    private lateinit var history: UsageHistory
    private val breaks = BreakTracker()

    /**
     * Stays null while the remote feature is off; syncRemote creates, starts and drops it.
     */
    private var remote: RemoteServer? = null

    // Launcher packages, refreshed every ten minutes.
    private var homePkgs: Set<String> = emptySet()
    /**
     * Starts at 0, so the first tick with usage access refreshes the launcher list at once.
     */
    private var homeRefreshedAt = 0L

    /** The app we last saw in the foreground. */
    private var lastFg: String? = null
    /**
     * Wall-clock time of the previous tick; 0 means none yet, so the first tick gets dt = 0.
     */
    private var lastTick = 0L
    /**
     * Set by relock and consumed by the next tick, which ORs it into powerCycled alongside the
     * watcher's own screen-off signal.
     */
    private var screenWentOff = false

    // Today's usage, recomputed only when the day changes, 15 seconds pass, or the app does.
    private var today: UsageTracker.Snapshot? = null
    /**
     * Time the snapshot was computed; usedToday adds now minus this to the live app's total.
     */
    private var todayAt = 0L

    private var lastBlockLaunch = 0L
    /**
     * Starts at 0, so history is recorded on the first tick that has usage access.
     */
    private var historySavedAt = 0L
    /**
     * A single thread keeps history.record off the main thread and runs the calls one after
     * another.
     */
    private val historyWorker = Executors.newSingleThreadExecutor()

    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF) relock()
        }
    }

    /**
     * Builds the collaborators here because the loop only starts in onStartCommand, which always
     * follows onCreate.
     */
    override fun onCreate() {
        super.onCreate()
        store = RuleStore(this)
        tracker = UsageTracker(this)
        watcher = ForegroundWatcher(this)
        history = UsageHistory(this)
        createChannels()
        val screenOff = IntentFilter(Intent.ACTION_SCREEN_OFF)
        // From API 33 a runtime receiver must declare whether it is exported; the system
        // screen-off broadcast still reaches a non-exported one.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(screenOffReceiver, screenOff, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(screenOffReceiver, screenOff)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs on every start request; removing the pending loop before posting keeps a single loop
     * alive when the service is started again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground()
        handler.removeCallbacks(loop)
        handler.post(loop)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(loop)
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; swallowing it lets destroy finish.
        try { unregisterReceiver(screenOffReceiver) } catch (_: IllegalArgumentException) {}
        historyWorker.shutdown()
        remote?.stop()
        remote = null
        super.onDestroy()
    }

    /**
     * Reschedules itself even when tick throws, so one failure never stops the guard.
     */
    private val loop = object : Runnable {
        override fun run() {
            try { tick() } catch (t: Throwable) { Log.w(TAG, "tick failed", t) }
            handler.postDelayed(this, TICK_MS)
        }
    }

    /**
     * The service channel is minimal so the permanent notification stays quiet, while alerts are
     * high importance for the limit warnings.
     */
    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CH_SERVICE, getString(R.string.channel_service), NotificationManager.IMPORTANCE_MIN)
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_ALERTS, getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /**
     * startForeground must follow startForegroundService within a few seconds; from API 34 a
     * foreground service type is required as well.
     */
    private fun goForeground() {
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(this, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_text))
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    /**
     * The screen turned off: the temporary unlock ends and the device is locked.
     */
    private fun relock() {
        screenWentOff = true
        GuardState.unlockedPkg = null
        Admin.lock()
    }

    /**
     * If the setting is on and an instance exists but is not running, that same instance is
     * restarted rather than replaced; when the setting is off, the instance is stopped and
     * dropped.
     */
    private fun syncRemote() {
        val wanted = store.remoteEnabled()
        val current = remote
        when {
            wanted && (current == null || !current.running) -> {
                val s = current ?: RemoteServer(this, store).also { remote = it }
                s.start()
            }
            !wanted && current != null -> {
                current.stop()
                remote = null
            }
        }
    }

    /**
     * Example: the device sleeps for 60 s, giving dt = 60,000 and elapsed = 5,000. Breaks accrue
     * only 5 s, but dt ≥ RELOCK_GAP, so an unlock that ends here also locks the device. A clock
     * set back gives a negative dt, which elapsed clamps to 0.
     */
    private fun tick() {
        val now = System.currentTimeMillis()
        val dt = if (lastTick == 0L) 0L else now - lastTick
        // Cap the elapsed time: after the device sleeps there is no usage to attribute.
        val elapsed = dt.coerceIn(0L, OFFLINE_GAP)
        lastTick = now

        syncRemote()

        // Until usage access is granted there is nothing to watch.
        if (!Perms.hasUsageAccess(this)) return

        // The stamp is set before the async work, so a slow record cannot be queued again on the
        // next ticks.
        if (now - historySavedAt > HISTORY_INTERVAL) {
            historySavedAt = now
            historyWorker.execute {
                runCatching { history.record() }.onFailure { Log.w(TAG, "history failed", it) }
            }
        }
        // The launcher set plus the system UI package form the always-allowed list, reloaded every
        // ten minutes.
        if (now - homeRefreshedAt > HOME_REFRESH) {
            homePkgs = Apps.homePackages(this) + "com.android.systemui"
            homeRefreshedAt = now
        }

        val fg = watcher.poll(now)
        // Either screen-off source counts, and screenWentOff is cleared right away so each
        // screen-off is used only once.
        val powerCycled = watcher.consumeScreenOff() || screenWentOff
        screenWentOff = false

        // Runs before the null check on fg, so an unlock can still end on a tick with no
        // foreground app.
        val unlocked = GuardState.unlockedPkg
        if (unlocked != null &&
            !Enforcer.keepUnlock(unlocked, fg, packageName, powerCycled, dt)) {
            GuardState.unlockedPkg = null
            if (powerCycled || dt >= RELOCK_GAP) Admin.lock()
        }

        if (fg == null) return

        // Our own UI and the launcher are always allowed.
        if (fg == packageName || fg in homePkgs) {
            lastFg = fg
            return
        }

        val rule = store.rule(fg)
        val minuteOfDay = Time.minuteOfDay(now)
        val schedule = store.pinSchedule()
        val pinOn = store.hasPin() &&
            Enforcer.pinRequired(null, schedule, fg, minuteOfDay, Time.dayOfWeek(now))

        // No limit for this app: only the PIN scope can apply.
        if (rule == null) {
            lastFg = fg
            if (pinOn && GuardState.unlockedPkg != fg) {
                launchBlock(fg, BlockReason.PIN_LOCKED, now)
            }
            return
        }

        // Breaks only accrue while an app you actually limit is in use.
        breaks.tick(fg, rule, now, elapsed)?.let { until -> store.setBreakUntil(fg, until) }

        // usedToday compares pkg against lastFg, so it must run before lastFg is updated, or an
        // app switch would not force a fresh snapshot.
        val used = usedToday(fg, now)
        lastFg = fg

        // The break end is read after breaks.tick has stored any new break, so a break that just
        // began takes effect on this tick.
        val blocked = Enforcer.evaluate(
            rule = rule,
            usedTodayMs = used,
            minuteOfDay = minuteOfDay,
            now = now,
            breakUntil = store.breakUntil(fg),
            overrideUntil = store.overrideUntil(fg),
            sessionUnlocked = GuardState.unlockedPkg == fg,
            schedulePin = pinOn,
        )
        if (blocked != null) {
            launchBlock(fg, blocked, now)
        } else {
            maybeWarn(fg, rule, used, now)
        }
    }

    /**
     * Today's usage, including the live span since the last refresh.
     *
     * The per-app totals are only queried when something changed: the foreground app, the
     * day, or a 15-second heartbeat.
     */
    private fun usedToday(pkg: String, now: Long): Long {
        val day = Time.startOfDay(now)
        var snap = today
        // Example: the same app 10 s after the last compute reuses the snapshot; at 16 s, or on an
        // app switch or a new day, it is recomputed.
        if (snap == null || snap.start != day || now - todayAt > 15_000L || pkg != lastFg) {
            snap = tracker.compute(day, now)
            today = snap
            todayAt = now
        }
        val base = snap.perApp[pkg] ?: 0L
        // Example: perApp gives 600,000 ms, this app was foreground at compute time 4,000 ms ago,
        // so it returns 604,000.
        return if (snap.foreground == pkg) base + (now - todayAt) else base
    }

    private fun launchBlock(pkg: String, reason: BlockReason, now: Long) {
        // Already covering exactly this, do not restart the screen in a loop.
        if (GuardState.blockVisible && GuardState.blockPkg == pkg) return
        // Launch at most once every 1.5 seconds.
        if (now - lastBlockLaunch < 1500) return
        // The stamp is set even when the start fails, so a refused launch is not retried within
        // 1.5 s.
        lastBlockLaunch = now
        try {
            startActivity(BlockActivity.intent(this, pkg, reason))
        } catch (t: Throwable) {
            // Background activity starts can be refused.
            Log.w(TAG, "could not show block screen", t)
        }
    }

    /** A one-off warning shortly before the daily limit is spent. */
    private fun maybeWarn(pkg: String, rule: AppRule, used: Long, now: Long) {
        if (rule.unlimited || rule.dailyLimitMin <= 0) return
        val remaining = rule.dailyLimitMin * 60_000L - used
        val day = Time.startOfDay(now)
        // Example: a 30-minute limit is 1,800,000 ms; with 1,560,000 used, remaining is 240,000,
        // inside 1..300,000. The warning fires once, and warnedDay stops a repeat that day.
        if (remaining !in 1..WARN_BEFORE || store.warnedDay(pkg) == day) return
        store.setWarnedDay(pkg, day)

        val name = Apps.info(this, pkg)?.label ?: pkg
        // Adds 59,999 ms, so a remainder such as 240,001 ms reaches 300,000, a whole five minutes,
        // instead of falling just under it.
        val text = getString(R.string.warn_text, formatDuration(remaining + 59_999))
        val note = Notification.Builder(this, CH_ALERTS)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(getString(R.string.warn_title, name))
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        // The notification id comes from the package hash, so a later warning for the same app
        // replaces the earlier one.
        getSystemService(NotificationManager::class.java)?.notify(pkg.hashCode(), note)
    }

    companion object {
        private const val TAG = "Renriria"

        private const val NOTIF_ID = 1
        private const val CH_SERVICE = "guard"
        private const val CH_ALERTS = "alerts"

        private const val TICK_MS = 1_000L

        // Longest span a single tick may attribute as usage.
        private const val OFFLINE_GAP = 5_000L
        // A gap this long between ticks also locks the device when an unlock ends.
        private const val RELOCK_GAP = 30_000L
        /**
         * Ten minutes between history records.
         */
        private const val HISTORY_INTERVAL = 600_000L
        /**
         * Ten minutes between launcher list refreshes.
         */
        private const val HOME_REFRESH = 600_000L
        /**
         * The warning window: five minutes before the daily limit.
         */
        private const val WARN_BEFORE = 300_000L

        /**
         * A refused start is logged instead of thrown, so callers never crash on it.
         */
        fun start(ctx: Context) {
            runCatching {
                ctx.startForegroundService(Intent(ctx, GuardService::class.java))
            }.onFailure { Log.w(TAG, "could not start guard service", it) }
        }
    }
}
