/*
 * Dark color scheme constants shared across the UI, as packed ARGB ints.
 */
package app.renriria

/** Shared dark palette. */
object Palette {
    /**
     * Hex literals above Int range are Longs, hence toInt.
     */
    const val BG = 0xFF0F1419.toInt()
    const val CARD = 0xFF1A232D.toInt()
    const val TEXT = 0xFFE8EDF2.toInt()
    const val MUTED = 0xFF8A97A6.toInt()
    const val ACCENT = 0xFF4FD1C5.toInt()
    const val ACCENT_DIM = 0xFF2B6F69.toInt()
    const val DANGER = 0xFFFC8181.toInt()
    const val WARN = 0xFFF6AD55.toInt()
    const val FOCUS = 0xFF24615C.toInt()
}
