/*
 * Builds a dialog with a title, four progress dots, an error line and a 3x4 keypad, and feeds both
 * button taps and hardware key presses into one press handler. Digits collect in a buffer capped
 * at four. Reaching four calls the callback shortly after, and the callback decides whether to
 * dismiss the pad or show an error that clears the buffer. The companion functions chain pads: one
 * verifies against a RuleStore, and another asks for a PIN twice before handing it on.
 */
package app.renriria

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView

/**
 * A modal 4-digit PIN keypad dialog. Digits can be tapped or typed on a
 * hardware keyboard; once four digits are entered, [onEntered] is called
 * with the PIN and this pad.
 */
class PinPad(
    private val activity: Activity,
    title: String,
    private val onEntered: (String, PinPad) -> Unit,
) {
    /**
     * Digit buffer; press keeps its length between 0 and 4.
     */
    private val entered = StringBuilder()
    private val dots: TextView
    private val msg: TextView
    private val dialog: AlertDialog

    init {
        val layout = activity.vbox(20)
        layout.gravity = Gravity.CENTER_HORIZONTAL

        layout.addView(
            activity.text(title, 20f, bold = true).apply {
                gravity = Gravity.CENTER
            },
            lp(),
        )
        dots = activity.text("", 30f, Palette.ACCENT).apply {
            gravity = Gravity.CENTER
            letterSpacing = 0.3f
        }
        layout.addView(dots, lp(top = activity.dp(12)))
        msg = activity.text("", 14f, Palette.DANGER).apply {
            gravity = Gravity.CENTER
        }
        layout.addView(msg, lp(top = activity.dp(4)))

        val grid = GridLayout(activity)
        grid.columnCount = 3
        // Remembered so the first key can take focus once the dialog is showing.
        var first: View? = null
        // Fills the three columns row by row: 1-3, 4-6, 7-9, then Cancel, 0 and delete.
        for (label in listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", CANCEL, "0", DEL)) {
            val button = activity.button(label) { press(label) }.apply {
                gravity = Gravity.CENTER
                textSize = 20f
            }
            if (first == null) first = button
            grid.addView(button, GridLayout.LayoutParams().apply {
                width = activity.dp(76)
                height = activity.dp(58)
                setMargins(activity.dp(5), activity.dp(5), activity.dp(5), activity.dp(5))
            })
        }
        layout.addView(
            grid,
            lp(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                top = activity.dp(12),
            ),
        )

        dialog = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog)
            .setView(layout)
            .setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // Digit keycodes are consecutive, so KEYCODE_7 minus KEYCODE_0 gives 7; the numpad
                // range works the same way.
                when (keyCode) {
                    in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ->
                        press((keyCode - KeyEvent.KEYCODE_0).toString())
                    in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ->
                        press((keyCode - KeyEvent.KEYCODE_NUMPAD_0).toString())
                    KeyEvent.KEYCODE_DEL -> press(DEL)
                    else -> return@setOnKeyListener false
                }
                // Returning true consumes handled keys; unhandled ones fall through to the
                // dialog's default handling.
                true
            }
            .create()
        // Draws four empty circles before the first show.
        refresh()
        dialog.show()
        first?.requestFocus()
    }

    private fun press(k: String) {
        // Cancel closes the pad without calling onEntered.
        if (k == CANCEL) {
            dialog.dismiss()
            return
        }
        if (k == DEL) {
            if (entered.isNotEmpty()) entered.deleteCharAt(entered.length - 1)
        } else if (entered.length < 4) {
            entered.append(k)
        } else {
            // The four digits are in and their check is on its way; a fifth key is not another try.
            return
        }
        // Any key press clears a previous error message.
        msg.text = ""
        refresh()
        if (entered.length == 4) {
            val pin = entered.toString()
            // Short delay so the last dot is visible before the result is handled.
            dots.postDelayed({
                // Skips the callback if the dialog was cancelled during the delay.
                if (dialog.isShowing) onEntered(pin, this)
            }, 120L)
        }
    }

    private fun refresh() {
        // With two digits entered this shows ● ● ○ ○.
        dots.text = (0 until 4).joinToString(" ") { i -> if (i < entered.length) "●" else "○" }
    }

    /** Clears the entered digits and shows [message]. */
    fun error(message: String) {
        // Emptying the buffer makes the user type all four digits again.
        entered.clear()
        msg.text = message
        refresh()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    companion object {
        private const val CANCEL = "Cancel"
        private const val DEL = "\u232b"

        /**
         * Only OK closes the pad before running onOk; the other results leave it open with the
         * digits cleared and a message shown.
         */
        fun verify(activity: Activity, store: RuleStore, title: String, onOk: () -> Unit) {
            PinPad(activity, title) { pin, pad ->
                when (store.checkPin(pin)) {
                    PinResult.OK -> {
                        pad.dismiss()
                        onOk()
                    }
                    PinResult.WRONG -> pad.error(activity.getString(R.string.pin_wrong))
                    PinResult.LOCKED_OUT -> pad.error(activity.getString(R.string.pin_locked_out))
                }
            }
        }

        fun create(activity: Activity, store: RuleStore, onDone: () -> Unit) {
            choose(activity) { pin ->
                store.setPin(pin)
                onDone()
            }
        }

        /** Asks for a new PIN twice and passes it on once both entries match. */
        fun choose(activity: Activity, onChosen: (String) -> Unit) {
            // The first pad closes before the confirmation pad opens. A mismatch keeps the
            // confirmation pad open, so only the second entry is retried against the same first
            // PIN.
            PinPad(activity, activity.getString(R.string.pin_choose)) { first, pad ->
                pad.dismiss()
                PinPad(activity, activity.getString(R.string.pin_confirm)) { second, pad2 ->
                    if (first == second) {
                        pad2.dismiss()
                        onChosen(first)
                    } else {
                        pad2.error(activity.getString(R.string.pin_mismatch))
                    }
                }
            }
        }
    }
}
