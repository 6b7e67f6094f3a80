/*
 * Holds one app's limits, windows and break timer; the getters derive which settings are active.
 */
package app.renriria

/**
 * Per-app rules. Times are in minutes; -1 means unset.
 */
data class AppRule(
    val pkg: String,
    val dailyLimitMin: Int = 0,
    val blocked: Boolean = false,
    val unlimited: Boolean = false,
    val pinLocked: Boolean = false,
    val pinFromMin: Int = -1, val pinToMin: Int = -1,
    val allowedFromMin: Int = -1, val allowedToMin: Int = -1,
    val breakEveryMin: Int = 0,  // 0 = no break timer
    val breakForMin: Int = 0) {
    /**
     * Data-class equality makes this true only when every field has its default.
     */
    val isDefault get() = this == AppRule(pkg)
    /**
     * Equal start and end minutes count as no window, and the PIN window works the same way.
     */
    val hasWindow get() = allowedFromMin >= 0 && allowedToMin >= 0 && allowedFromMin != allowedToMin
    val hasBreaks get() = breakEveryMin > 0 && breakForMin > 0
    val hasPinWindow get() = pinFromMin >= 0 && pinToMin >= 0 && pinFromMin != pinToMin
}
