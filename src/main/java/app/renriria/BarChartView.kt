/*
 * Draws a fixed-height bar chart of millisecond durations straight onto a Canvas, with one evenly
 * spaced slot per entry. Assigning data triggers a redraw, while labelEvery, showValues and
 * highlight only take effect on the next onDraw. Bars scale against the largest value, but the
 * scale never drops below 30 minutes. Every bar is at least 2dp tall, so a zero-length entry still
 * shows.
 */
package app.renriria

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * A hand-drawn bar chart.
 */
class BarChartView(ctx: Context) : View(ctx) {

    /** (label, milliseconds) pairs. */
    var data: List<Pair<String, Long>> = emptyList()
        set(v) { field = v; invalidate() }

    /** Show every Nth x-label. */
    var labelEvery = 1

    /** Draw the value above each bar. */
    var showValues = true

    /** Index to draw in a stronger colour; -1 means the last bar. */
    var highlight = -1

    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Palette.MUTED; textSize = ctx.dpf(12f); textAlign = Paint.Align.CENTER
    }
    private val value = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Palette.TEXT; textSize = ctx.dpf(11f); textAlign = Paint.Align.CENTER
    }
    /**
     * Reused for every bar so that onDraw allocates no rectangles.
     */
    private val rect = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Width comes from the spec whatever its mode, and height is always 150dp.
        setMeasuredDimension(w, context.dp(150))
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val vals = data
        if (vals.isEmpty()) return

        // Never let a tiny amount look huge: floor the axis at 30 min so a 2-min
        // day doesn't render as a full-height bar.
        val max = max(vals.maxOf { it.second }, 30L * 60_000L).toFloat()
        // Each entry gets an equal slot. For example, 700px across 7 entries gives 100px slots,
        // and each bar is then min(55px, 44dp) wide.
        val w = width.toFloat() / vals.size
        val top = context.dpf(18f)
        val bottom = height.toFloat() - context.dpf(22f)
        val barW = min(w * 0.55f, context.dpf(44f))

        vals.forEachIndexed { i, (lbl, ms) ->
            val cx = i * w + w / 2f
            // Height is a fraction of the plot area between top and bottom. A 2-minute value
            // against the 30-minute floor fills 2/30 of it.
            val h = (ms / max) * (bottom - top)
            // A highlight of -1 resolves to the last index, so by default the newest bar is
            // emphasised.
            bar.color = if (i == (if (highlight == -1) vals.size - 1 else highlight)) {
                Palette.ACCENT
            } else {
                Palette.ACCENT_DIM
            }
            // The 2dp minimum keeps zero or tiny values visible as a sliver on the baseline.
            rect.set(cx - barW / 2, bottom - max(h, context.dpf(2f)), cx + barW / 2, bottom)
            c.drawRoundRect(rect, context.dpf(5f), context.dpf(5f), bar)

            // With labelEvery 2, labels appear under bars 0, 2 and 4, which thins crowded axes.
            if (i % labelEvery == 0) {
                c.drawText(lbl, cx, height - context.dpf(5f), label)
            }
            // Values under one minute are not printed, which avoids "0m"-style clutter on
            // near-empty bars.
            if (showValues && ms >= 60_000L) {
                c.drawText(formatDuration(ms), cx, rect.top - context.dpf(5f), value)
            }
        }
    }
}

/** The screens hand the chart its data through a setter call. */
fun BarChartView.setData(v: List<Pair<String, Long>>) { data = v }
