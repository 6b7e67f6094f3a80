/*
 * Rebuilds the foreground package incrementally from the usage event stream: each poll queries
 * events since the last one seen, applies resume, pause and screen-off events in order, and
 * remembers the newest timestamp. poll sets the screenOff flag and consumeScreenOff clears it, so
 * the caller reads it after polling and sees each screen-off once.
 */
package app.renriria

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

/** Tracks the current foreground app from UsageEvents. */
class ForegroundWatcher(ctx: Context) {
    private val usm = ctx.getSystemService(UsageStatsManager::class.java)
    private var lastEventTs = 0L
    private var initialized = false

    /** Package of the last activity moved to the foreground; cleared when that
     *  same activity pauses or the screen goes off. */
    var current: String? = null
        private set
    private var currentClass: String? = null

    /** Set when the screen went non-interactive or the device shut down since
     *  the last check. */
    private var screenOff = false

    fun consumeScreenOff(): Boolean = screenOff.also { screenOff = false }

    /**
     * Pull new events and return the current foreground package. The first
     * poll looks back three hours; later ones start 2s before the last seen
     * event, but never more than a minute back. Already-seen events are skipped.
     */
    fun poll(now: Long): String? {
        // Without a usage stats service, polling always yields null.
        val mgr = usm ?: return null
        // E.g. with the last event at now-90s, maxOf picks now-60s, so the query starts 62s back;
        // the first call looks back 10,800,000 ms.
        val from = if (initialized) maxOf(lastEventTs, now - 60_000L) - 2_000 else now - 10_800_000L
        initialized = true
        // A null result keeps the previous answer instead of clearing it.
        val events = mgr.queryEvents(from, now + 1) ?: return current
        val e = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(e)
            // The strict comparison with lastEventTs keeps the 2s overlap from replaying events
            // already applied.
            if (e.timeStamp <= lastEventTs) continue   // overlap window dedupe
            lastEventTs = e.timeStamp
            when (e.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED, UsageEvents.Event.MOVE_TO_FOREGROUND -> {
                    current = e.packageName; currentClass = e.className
                }
                UsageEvents.Event.ACTIVITY_PAUSED ->
                    // Only a pause of the activity that is current clears it.
                    if (e.packageName == current && e.className == currentClass) {
                        current = null; currentClass = null
                    }
                UsageEvents.Event.DEVICE_SHUTDOWN,
                UsageEvents.Event.SCREEN_NON_INTERACTIVE,
                -> { current = null; currentClass = null; screenOff = true }
            }
        }
        return current
    }
}
