/*
 * Builds the rule rows for one app on a settings page and runs the pickers that change that rule.
 * addTo stores the shown rule in current and adds one tagged button per setting. Each button first
 * records its tag in focusTag, then either toggles a field directly or opens one or more chained
 * pickFrom choices. Every finished choice copies the rule, passes it through sanitizeRule in
 * update and hands it to onChange. restoreFocus uses the recorded tag to put focus back on the row
 * that was last pressed.
 */
package app.renriria

import android.app.Activity
import android.view.View
import android.widget.LinearLayout

// The "configure an app" settings group — button rows plus the choice menus behind
// them (limit, allowed hours, PIN lock, scheduled break, block, unlimited). Each change
// hands back the updated rule through onChange.
internal class RuleEditor(
    private val a: Activity,
    private val hasPin: () -> Boolean,
    private val createPin: (() -> Unit) -> Unit,
    private val onChange: (AppRule) -> Unit,
) {
    /**
     * The rule shown by the latest addTo call. The pick methods copy this field, while the block
     * and unlimited toggles copy the rule captured by addTo's own lambdas.
     */
    private var current: AppRule = AppRule("")
    /**
     * Tag of the last pressed row. It stays null until a row is pressed.
     */
    var focusTag: String? = null

    fun addTo(page: LinearLayout, rule: AppRule) {
        // This must be stored before the rows are built, so that pickers opened from these rows
        // edit this rule.
        current = rule
        page.addView(
            a.text(a.getString(R.string.rules_heading), 20f, bold = true),
            lp(top = a.dp(20), bottom = a.dp(8)),
        )
        page.addView(setting("limit", a.getString(R.string.rule_limit),
            if (rule.dailyLimitMin > 0) formatMinutes(rule.dailyLimitMin) else off()) { pickLimit() })
        page.addView(setting("hours", a.getString(R.string.rule_hours),
            if (rule.hasWindow) "${formatClock(rule.allowedFromMin)} – ${formatClock(rule.allowedToMin)}"
            else a.getString(R.string.any_time)) { pickHours() })
        page.addView(setting("break", a.getString(R.string.rule_break),
            if (rule.hasBreaks)
                a.getString(R.string.break_value, formatMinutes(rule.breakEveryMin),
                    formatMinutes(rule.breakForMin))
            else off()) { pickBreak() })
        page.addView(setting("block", a.getString(R.string.rule_block),
            onOff(rule.blocked)) { update(rule.copy(blocked = !rule.blocked)) })
        page.addView(setting("unlimited", a.getString(R.string.rule_unlimited),
            onOff(rule.unlimited)) {
            // Turning unlimited on clears the daily limit, the allowed hours and the breaks
            update(if (rule.unlimited) rule.copy(unlimited = false)
            else rule.copy(dailyLimitMin = 0, unlimited = true,
                allowedFromMin = -1, allowedToMin = -1, breakEveryMin = 0, breakForMin = 0))
        })
        page.addView(setting("pin", a.getString(R.string.rule_pin),
            when {
                // The cases are checked in order: off when the rule is not locked, a time range
                // when a pin window exists, and otherwise always.
                !rule.pinLocked -> off()
                rule.hasPinWindow ->
                    "${formatClock(rule.pinFromMin)} – ${formatClock(rule.pinToMin)}"
                else -> a.getString(R.string.pin_always)
            }) { pickPin() })
    }

    fun setting(tag: String, title: String, value: String, onClick: () -> Unit): View {
        // An empty value leaves just the title, so the label never ends in a bare colon.
        val label = if (value.isEmpty()) title else "$title:  $value"
        // focusTag is written before onClick runs, so a page rebuilt after the resulting onChange
        // can refocus this row through restoreFocus.
        return a.button(label) { focusTag = tag; onClick() }.apply {
            this.tag = tag
            layoutParams = lp(bottom = a.dp(8))
        }
    }

    /**
     * Looks up the row tagged with focusTag. If no tag is set, or no view carries it, this falls
     * back to the row tagged default.
     */
    fun restoreFocus(page: LinearLayout, default: String = "limit") {
        (focusTag?.let { page.findViewWithTag<View>(it) } ?: page.findViewWithTag(default)).requestFocus()
    }

    private fun off() = a.getString(R.string.off)
    private fun onOff(v: Boolean) = a.getString(if (v) R.string.on else R.string.off)

    /**
     * Every change, from pickers and toggles alike, goes through sanitizeRule before it reaches
     * onChange.
     */
    private fun update(rule: AppRule) = onChange(sanitizeRule(rule))

    private fun pickLimit() {
        // The picker index maps straight into this list. Index 0 gives 0, which is shown as off,
        // and index 4 gives 60 minutes.
        val options = listOf(0, 15, 30, 45, 60, 90, 120, 180, 240, 360)
        pickFrom(a, a.getString(R.string.rule_limit),
            options.map { if (it == 0) off() else formatMinutes(it) }) { i ->
            update(current.copy(dailyLimitMin = options[i]))
        }
    }

    private fun pickHours() {
        // 48 half-hour steps cover one day, from 0 to 1410 minutes. A picked index i stores i*30,
        // so index 17 stores 510.
        val minutes = (0 until 48).map { it * 30 }
        val clocks = minutes.map(::formatClock)
        // Any time clears the window by setting both bounds to -1. A window needs two further
        // picks, start then end, and only the end pick saves the rule.
        pickFrom(a, a.getString(R.string.rule_hours),
            listOf(a.getString(R.string.any_time), a.getString(R.string.set_window))) { i ->
            if (i == 0) update(current.copy(allowedFromMin = -1, allowedToMin = -1))
            else pickFrom(a, a.getString(R.string.allowed_from), clocks) { from ->
                pickFrom(a, a.getString(R.string.allowed_until), clocks) { to ->
                    update(current.copy(allowedFromMin = minutes[from], allowedToMin = minutes[to]))
                }
            }
        }
    }

    private fun pickPin() {
        val minutes = (0 until 48).map { it * 30 }
        val clocks = minutes.map(::formatClock)
        pickFrom(a, a.getString(R.string.rule_pin),
            listOf(off(), a.getString(R.string.pin_always),
                a.getString(R.string.pin_between))) { i ->
            // Setting a pin presupposes a PIN, so create one first when there is none
            val save: (AppRule) -> Unit = { rule ->
                if (hasPin()) update(rule) else createPin { update(rule) }
            }
            // Only the two locking choices go through save. Turning the lock off calls update
            // directly and never asks for a PIN.
            when (i) {
                0 -> update(current.copy(pinLocked = false, pinFromMin = -1, pinToMin = -1))
                1 -> save(current.copy(pinLocked = true, pinFromMin = -1, pinToMin = -1))
                else -> pickFrom(a, a.getString(R.string.pin_from), clocks) { from ->
                    pickFrom(a, a.getString(R.string.pin_until), clocks) { to ->
                        save(current.copy(pinLocked = true,
                            pinFromMin = minutes[from], pinToMin = minutes[to]))
                    }
                }
            }
        }
    }

    private fun pickBreak() {
        val everyOptions = listOf(0, 30, 45, 60, 90, 120)
        val forOptions = listOf(5, 10, 15, 20, 30)
        pickFrom(a, a.getString(R.string.break_every),
            everyOptions.map { if (it == 0) off() else formatMinutes(it) }) { i ->
            if (everyOptions[i] == 0) {
                // Choosing off for the interval clears both break fields at once and skips the
                // length picker.
                update(current.copy(breakEveryMin = 0, breakForMin = 0))
            } else {
                // The break length is picked second. For example, interval index 3 and length
                // index 1 store a 10-minute break every 60 minutes.
                pickFrom(a, a.getString(R.string.break_length),
                    forOptions.map(::formatMinutes)) { f ->
                    update(current.copy(breakEveryMin = everyOptions[i], breakForMin = forOptions[f]))
                }
            }
        }
    }
}
