/*
 * Builds the app's Android views in code rather than from layout XML, and turns weekday sets and
 * app rules into display text. Buttons get their background from focusBg, which stacks rounded
 * shapes from focusBgShape so a D-pad remote can see which button has focus. newPage creates the
 * screen root and hands back its content box, which callers fill using these builders and lp
 * margins. The dialogs share one device-default alert theme and return user input through
 * callbacks. The weekday helpers work on Calendar DAY_OF_WEEK values and follow the device locale
 * for week order and day names.
 */
package app.renriria

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.DateFormatSymbols
import java.util.Calendar

internal const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
internal const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Adds 0.5 before truncating, so positive values round to the nearest pixel: at density 2.75, 10dp
 * is 27.5 + 0.5 = 28px, while 3dp is 8.25 + 0.5 = 8.75, which truncates to 8px.
 */
internal fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

/** A fractional dp value in px, for [GradientDrawable] corner radii. */
internal fun Context.dpf(v: Float): Float = v * resources.displayMetrics.density

/** True on Android TV / Google TV. Decided by UI mode, not screen size — a phone rotated
 *  to landscape has a large width but isn't a TV. */
internal fun Context.isTv(): Boolean =
    getSystemService(UiModeManager::class.java)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

/** Rounded fill, with an accented outline when [stroke] is set. */
private fun Context.focusBgShape(radiusDp: Float, color: Int, stroke: Boolean): GradientDrawable =
    GradientDrawable().apply {
        setColor(color)
        // Uses dpf, not dp, so the radius keeps its fraction instead of rounding to whole pixels.
        cornerRadius = dpf(radiusDp)
        if (stroke) setStroke(dp(2), Palette.ACCENT)
    }

/** Focus highlight for D-pad navigation: pressed (touch) and focused (remote/keyboard), with a
 *  plain base tone otherwise. */
internal fun Context.focusBg(normal: Int = Palette.CARD, radius: Float = 12f): Drawable =
    StateListDrawable().apply {
        // StateListDrawable uses the first state that matches, so focused comes before pressed and
        // a view that is both shows the outline; the empty state matches anything, so it must stay
        // last.
        addState(intArrayOf(android.R.attr.state_focused), focusBgShape(radius, Palette.FOCUS, true))
        addState(intArrayOf(android.R.attr.state_pressed), focusBgShape(radius, Palette.FOCUS, false))
        addState(intArrayOf(), focusBgShape(radius, normal, false))
    }

/**
 * textSize is set in sp, and bold is applied only by switching to the default bold typeface.
 */
internal fun Context.text(
    s: CharSequence,
    sp: Float = 16f,
    color: Int = Palette.TEXT,
    bold: Boolean = false,
): TextView = TextView(this).apply {
    text = s
    textSize = sp
    setTextColor(color)
    if (bold) typeface = Typeface.DEFAULT_BOLD
}

internal fun Context.button(label: CharSequence, onClick: () -> Unit): Button = Button(this).apply {
    text = label
    isAllCaps = false
    textSize = 15f
    setTextColor(Palette.TEXT)
    background = focusBg()
    isFocusable = true
    // Clearing the animator drops the theme's press elevation animation, so only the background
    // states change when the button is pressed.
    stateListAnimator = null
    // Don't inherit the theme's minimum size; size from text + padding.
    minHeight = 0
    minimumHeight = 0
    minWidth = 0
    minimumWidth = 0
    gravity = Gravity.CENTER_VERTICAL or Gravity.START
    setPadding(dp(18), dp(12), dp(18), dp(12))
    setOnClickListener { onClick() }
}

internal fun Context.vbox(paddingDp: Int = 0): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    val p = dp(paddingDp)
    setPadding(p, p, p, p)
}

internal fun Context.hbox(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}

/**
 * The icon is square, sizeDp on each side, and its params are LinearLayout ones to suit vbox and
 * hbox parents; a null drawable leaves the view empty.
 */
internal fun Context.icon(d: Drawable?, sizeDp: Int): ImageView = ImageView(this).apply {
    setImageDrawable(d)
    scaleType = ImageView.ScaleType.FIT_CENTER
    layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
}

/**
 * Margins are raw pixels, not dp, so callers convert them first, as buttonRow does with dp(10). By
 * default the view fills the parent's width, wraps its height and has no weight.
 */
internal fun lp(
    w: Int = MATCH,
    h: Int = WRAP,
    weight: Float = 0f,
    top: Int = 0,
    end: Int = 0,
    bottom: Int = 0,
) = LinearLayout.LayoutParams(w, h, weight).apply {
    topMargin = top; marginEnd = end; bottomMargin = bottom
}

/** A horizontally scrolling row of buttons, so a row that outgrows the screen scrolls
 *  instead of pushing buttons off the edge. */
internal fun Context.buttonRow(vararg buttons: View): View {
    val row = hbox()
    // Every button gets a 10dp end margin, the last one included.
    buttons.forEach { row.addView(it, lp(WRAP, WRAP, end = dp(10))) }
    return HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        addView(row)
    }
}

/** Build a tinted page (ScrollView > content box) and make it the content view. */
internal fun Activity.newPage(): Pair<ScrollView, LinearLayout> {
    val scroll = ScrollView(this).apply {
        setBackgroundColor(Palette.BG)
        isFillViewport = true
    }
    val box = vbox().apply {
        // Wider padding on TV for a 10-foot layout; phone/tablet touch layout otherwise.
        if (isTv()) setPadding(dp(56), dp(32), dp(56), dp(32)) else setPadding(dp(16), dp(20), dp(16), dp(24))
    }
    // The box wraps its height, and isFillViewport stretches it to the full viewport when the
    // content is shorter than the screen.
    scroll.addView(box, ViewGroup.LayoutParams(MATCH, WRAP))
    setContentView(scroll)
    // Returns both views so the caller can fill the box and still reach the scroller.
    return scroll to box
}

/** Menu picker dialog. Calls [onPick] with the chosen index. */
internal fun pickFrom(a: Activity, title: String, items: List<String>, onPick: (Int) -> Unit) {
    AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle(title)
        .setItems(items.toTypedArray()) { _, i -> onPick(i) }
        .setNegativeButton(android.R.string.cancel, null).show()
}

/** Text-entry prompt; calls [onText] with the trimmed value. */
internal fun Activity.prompt(
    title: String, message: String?, hint: String, numeric: Boolean, onText: (String) -> Unit,
) {
    val input = EditText(this).apply {
        this.hint = hint
        setSingleLine(true)
        // Non-numeric input uses the URI keyboard variant.
        inputType = if (numeric) InputType.TYPE_CLASS_NUMBER else
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
    }
    val wrap = vbox(20).apply { addView(input, lp()) }
    AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle(title).setMessage(message).setView(wrap)
        .setPositiveButton(android.R.string.ok) { _, _ -> onText(input.text.toString().trim()) }
        .setNegativeButton(android.R.string.cancel, null).show()
    // Focus the field so a remote can type into it.
    input.requestFocus()
}

/** Modal info/warning dialog. */
internal fun Activity.info(title: String, message: String): AlertDialog =
    AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()

// --- weekday helpers (Calendar.DAY_OF_WEEK values 1=Sunday .. 7=Saturday) ---

/** The 7 weekdays starting from the device's first day of week (locale-aware). */
internal fun weekOrder(): List<Int> {
    val first = Calendar.getInstance().firstDayOfWeek
    // Rotates 1..7 to start at first: with Monday (2) first, it=0 gives 2, it=5 gives 7 and it=6
    // gives (1+6)%7+1 = 1, so Sunday comes last.
    return (0 until 7).map { ((first - 1 + it) % 7) + 1 }
}

/** Short localized weekday name ("Mon"), capitalised. */
internal fun shortDayName(day: Int): String {
    // shortWeekdays is indexed by DAY_OF_WEEK, so day must be 1..7; a larger value is out of
    // bounds.
    val s = DateFormatSymbols.getInstance().shortWeekdays[day]
    return if (s.isEmpty()) s else s[0].titlecase() + s.substring(1)
}

/** Human label for a set of weekdays, using friendly names for common patterns. */
internal fun daysText(ctx: Context, days: Set<Int>): String = when {
    // containsAll is checked first, so a set holding every day plus extra values still reads as
    // every day; the weekday and weekend labels need an exact match.
    days.containsAll(PinSchedule.ALL_DAYS) -> ctx.getString(R.string.days_every)
    days == PinSchedule.WEEKDAYS -> ctx.getString(R.string.days_weekdays)
    days == PinSchedule.WEEKEND -> ctx.getString(R.string.days_weekend)
    days.isEmpty() -> ctx.getString(R.string.days_none)
    else -> weekOrder().filter { it in days }.joinToString(", ") { shortDayName(it) }
}

/** One-line summary of an app's non-default rule (allowance, window/breaks, lock-mode PIN),
 *  joined with " · ". Empty for the default. */
internal fun describeRule(r: AppRule?): String {
    if (r == null || r.isDefault) return ""
    val parts = mutableListOf<String>()
    if (r.blocked) parts += "Blocked"
    if (r.unlimited) parts += "Unlimited"
    // A limit of zero or less is left out of the summary.
    if (r.dailyLimitMin > 0) parts += "${formatMinutes(r.dailyLimitMin)}/day"
    if (r.hasWindow) parts += "${formatClock(r.allowedFromMin)}–${formatClock(r.allowedToMin)}"
    if (r.hasBreaks) parts += "Breaks"
    if (r.pinLocked) {
        // Times are shown only when the rule has a PIN window; otherwise the part is just "PIN".
        parts += if (r.hasPinWindow) "PIN ${formatClock(r.pinFromMin)}–${formatClock(r.pinToMin)}" else "PIN"
    }
    // A blocked rule with a PIN lock and no PIN window reads "Blocked · PIN".
    return parts.joinToString(" · ")
}
