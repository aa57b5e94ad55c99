/*
 * Draws a faint full circle as a track, then a sweep-gradient arc from twelve o'clock covering the
 * fraction left, with a wider translucent copy under it as a glow. big and small are drawn as
 * centred text. Every property setter invalidates, so callers only need to assign left, big and
 * small as the countdown ticks.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.view.View
import kotlin.ranges.coerceIn

/** Neon gradient countdown ring with a large remaining-time readout in the middle. */
class TimerRing(ctx: Context, private val unit: Float, face: Typeface) : View(ctx) {
    /**
     * The value is clamped to 0..1; 0 hides the arc and 1 draws a full ring.
     */
    var left = 1f
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }
    var big = ""
        set(v) { field = v; invalidate() }
    var small = ""
        set(v) { field = v; invalidate() }

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        color = 0x1FFFFFFF
    }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = face; textAlign = Paint.Align.CENTER; color = 0xFFFFFFFF.toInt()
    }
    private val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; color = Skin.c(0xFFFFB3E0.toInt())
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val box = RectF()

    override fun onMeasure(w: Int, h: Int) {
        // Both dimensions use the width spec's size, capped at 250*unit, and the height spec is
        // ignored, so the view is always square. With unit 2.75 the cap is 687 px.
        val size = MeasureSpec.getSize(w).coerceAtMost((250 * unit).toInt())
        setMeasuredDimension(size, size)
    }

    override fun onDraw(c: Canvas) {
        val sw = 14f * unit
        // An inset of 1.6 stroke widths keeps the 2.2x glow stroke, whose half-width is 1.1 sw,
        // inside the view.
        val pad = sw * 1.6f
        box.set(pad, pad, width - pad, height - pad)
        track.strokeWidth = sw
        c.drawOval(box, track)
        val cx = width / 2f; val cy = height / 2f
        val grad = SweepGradient(cx, cy,
            intArrayOf(Skin.c(0xFFFF3DA6.toInt()), Skin.c(0xFF8A3CFF.toInt()),
                Skin.c(0xFF5BD8FF.toInt()), Skin.c(0xFFFF3DA6.toInt())), null).apply {
            // A SweepGradient starts at three o'clock. Rotating it -90 degrees about the centre
            // lines its start up with the arc's -90 degree start, and the matching pink ends meet
            // at the top.
            val m = Matrix(); m.setRotate(-90f, cx, cy); setLocalMatrix(m)
        }
        arc.shader = grad; arc.strokeWidth = sw
        // The glow shares the gradient but is 2.2 times wider at alpha 60 of 255. It is drawn
        // first so the solid arc sits on top.
        glow.shader = grad; glow.strokeWidth = sw * 2.2f; glow.alpha = 60
        if (left > 0f) {
            c.drawArc(box, -90f, 360f * left, false, glow)
            c.drawArc(box, -90f, 360f * left, false, arc)
        }
        // Strings longer than 5 characters, such as 1:02:05, get size 44 instead of 56 so they
        // fit; 59:59 keeps 56.
        txt.textSize = (if (big.length > 5) 44f else 56f) * unit
        txt.setShadowLayer(16f * unit, 0f, 0f, Skin.c(0xCCE0308F.toInt()))
        // ascent is negative, so subtracting (descent+ascent)/2 centres the glyphs vertically on
        // cy before the 6 unit upward shift.
        c.drawText(big, cx, cy - (txt.descent() + txt.ascent()) / 2f - 6f * unit, txt)
        sub.textSize = 14f * unit
        c.drawText(small, cx, cy + 40f * unit, sub)
    }
}
