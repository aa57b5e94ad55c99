/*
 * Draws a faint full-width pill track, then coloured segments whose widths are proportional to the
 * Long values in parts. Colours follow list order from COLORS, and every part after the seventh
 * reuses the last, greyish entry.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

class TypeBar(ctx: Context, private val parts: List<Pair<String, Long>>, private val unit: Float) : View(ctx) {
    companion object {
        val COLORS = intArrayOf(
            Skin.c(0xFFFF3DA6.toInt()),
            Skin.c(0xFF9B3DFF.toInt()),
            Skin.c(0xFF2FD3E0.toInt()),
            Skin.c(0xFFFFB13D.toInt()),
            Skin.c(0xFF2FE08A.toInt()),
            Skin.c(0xFFFF6A7A.toInt()),
            Skin.c(0xFF8A8AA8.toInt()),
        )
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val r = h / 2
        // track
        paint.color = Skin.c(0x26FFFFFF)
        bounds.set(0f, 0f, w, h)
        c.drawRoundRect(bounds, r, r, paint)
        // proportional segments, clipped to the pill
        var total = 0L
        for ((_, v) in parts) total += v
        // The floor of 1 avoids dividing by zero when parts is empty or all zero. In that case
        // every segment is zero wide and only the track shows.
        val denom = total.coerceAtLeast(1L)
        c.save()
        val p = Path(); p.addRoundRect(bounds, r, r, Path.Direction.CW); c.clipPath(p)
        var x = 0f
        for ((i, part) in parts.withIndex()) {
            // For example, values 3 and 1 on a 200 px bar give segments of 150 and 50.
            val seg = part.second * w / denom
            paint.color = COLORS[minOf(i, COLORS.size - 1)]
            // The extra half pixel overlaps the next segment to hide anti-aliased seams, and the
            // clip keeps the last one inside the pill.
            c.drawRect(x, 0f, x + seg + 0.5f, h, paint)
            x += seg
        }
        c.restore()
    }
}
