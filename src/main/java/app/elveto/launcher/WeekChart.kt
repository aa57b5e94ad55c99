/*
 * Draws the Screen Time card's bar chart: one rounded bar per day, oldest on the left and today,
 * the last entry, on the right. Bars scale against the week's longest day, today's bar wears the
 * skin's frame gradient and the others a dim pink, each day's short name sits under its bar and
 * today's total above it. The content description reads every day's time aloud.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Seven-day bar chart; [days] holds (day start ms, total ms) pairs, oldest first. */
class WeekChart(ctx: Context, private val days: List<Pair<Long, Long>>, private val unit: Float) : View(ctx) {
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val r = RectF()
    private val names = days.mapIndexed { i, (start, _) ->
        if (i == days.lastIndex) "Today" else SimpleDateFormat("EEE", Locale.getDefault()).format(Date(start))
    }

    init {
        contentDescription = "Last ${days.size} days: " +
            days.indices.joinToString(", ") { "${names[it]} ${Stats.shortDuration(days[it].second)}" }
    }

    override fun onDraw(c: Canvas) {
        if (days.isEmpty()) return
        val w = width.toFloat(); val h = height.toFloat()
        // 20 units at the bottom for the day names, 18 at the top for today's total.
        val top = 18f * unit; val base = h - 20f * unit
        val slot = w / days.size; val bw = slot * 0.46f
        // The floor of 1 ms keeps an empty week from dividing by zero.
        val max = days.maxOf { it.second }.coerceAtLeast(1L).toFloat()
        label.textSize = 11f * unit
        for ((i, d) in days.withIndex()) {
            val today = i == days.lastIndex
            val cx = slot * (i + 0.5f)
            // A day without use still shows a 3-unit stub on the baseline.
            val bh = ((base - top) * d.second / max).coerceAtLeast(3f * unit)
            r.set(cx - bw / 2f, base - bh, cx + bw / 2f, base)
            if (today) {
                val (c1, c2) = Skin.frame()
                bar.shader = LinearGradient(0f, r.top, 0f, r.bottom, c1, c2, Shader.TileMode.CLAMP)
            } else { bar.shader = null; bar.color = Skin.c(0x59FF7AC8) }
            c.drawRoundRect(r, bw / 2f, bw / 2f, bar)
            label.color = if (today) Skin.c(0xFFFFE3F1.toInt()) else Skin.c(0x99D9B8FF.toInt())
            c.drawText(names[i], cx, h - 5f * unit, label)
            if (today) c.drawText(Stats.shortDuration(d.second), cx, r.top - 5f * unit, label)
        }
    }
}
