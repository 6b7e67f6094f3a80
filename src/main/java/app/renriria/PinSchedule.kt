/*
 * The shared PIN schedule: a daily window on chosen weekdays during which all apps, or the ticked
 * ones, need the PIN. A window that crosses midnight belongs to the day it starts on.
 */
package app.renriria

data class PinSchedule(
    val enabled: Boolean = false,
    val fromMin: Int = 1260,
    val toMin: Int = 0,
    val allApps: Boolean = true,
    val pkgs: Set<String> = emptySet(),
    val days: Set<Int> = ALL_DAYS,   // Calendar.DAY_OF_WEEK values
) {
    fun covers(pkg: String): Boolean = allApps || pkg in pkgs

    /** Whether the window is on at [minuteOfDay] of [dayOfWeek]; equal bounds mean all day. */
    fun activeAt(minuteOfDay: Int, dayOfWeek: Int): Boolean = when {
        fromMin == toMin -> dayOfWeek in days
        fromMin < toMin -> dayOfWeek in days && minuteOfDay in fromMin until toMin
        // After midnight the window belongs to the day before.
        else -> (minuteOfDay >= fromMin && dayOfWeek in days) ||
            (minuteOfDay < toMin && (if (dayOfWeek == 1) 7 else dayOfWeek - 1) in days)
    }

    companion object {
        val ALL_DAYS: Set<Int> = (1..7).toSet()
        val WEEKDAYS: Set<Int> = setOf(2, 3, 4, 5, 6)
        val WEEKEND: Set<Int> = setOf(1, 7)
    }
}
