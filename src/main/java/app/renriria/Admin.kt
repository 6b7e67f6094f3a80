/*
 * The admin session: entering the PIN unlocks the settings screens for a while. Each screen that
 * stays open touches the session to keep it alive; lock, the screen going off or a long idle
 * ends it.
 */
package app.renriria

/** Process-local unlock of the settings screens. */
object Admin {
    /** An unlocked session ends after this long without a touch. */
    const val IDLE_MS = 5 * 60_000L

    @Volatile private var until = 0L

    fun unlock() { until = System.currentTimeMillis() + IDLE_MS }

    fun lock() { until = 0L }

    /** Extends a live session; a session that already ended stays locked. */
    fun touch() { if (isUnlocked()) unlock() }

    fun isUnlocked(): Boolean = System.currentTimeMillis() < until
}
