/*
 * Draws a miniature preview of a homescreen layout inside a rounded card. Page 1 gets a split
 * design with a gradient wedge, and any other page gets a full-bleed gradient with rows of icons.
 * One Paint, RectF and Path are shared by onDraw and picture() and reset before each step. All
 * sizes scale with unit, and setting picked repaints the card with a thicker pink border.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

// Preview thumbnail of one homescreen layout option; the border is highlighted while it is picked.
class LayoutGuide(ctx: Context, private val page: Int, private val unit: Float) : View(ctx) {

    /**
     * Invalidates on every assignment, even when the value is unchanged, so the border redraws at
     * the new weight.
     */
    var picked = false; set(v) { field = v; invalidate() }

    /**
     * paint, bounds and path are reused by every draw step and by picture(), so each step sets its
     * own style, colour, shader and rectangle before drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val pad = unit * 3f; val r = unit * 12f
        // Inset card frame.
        bounds.set(pad, pad, w - pad, h - pad)
        paint.style = Paint.Style.FILL; paint.shader = null
        paint.color = Skin.c(0xFF150818.toInt())          // card background
        c.drawRoundRect(bounds, r, r, paint)
        // Everything up to restore() is clipped to the rounded card, so the gradient and icons
        // never spill past its corners.
        c.save()
        path.reset(); path.addRoundRect(bounds, r, r, Path.Direction.CW); c.clipPath(path)
        val field = LinearGradient(0f, 0f, w, h,
            Skin.c(0xFFB0307A.toInt()), Skin.c(0xFF5B2A9E.toInt()), Shader.TileMode.CLAMP)
        if (page == 1) {
            // Split layout: picture wedge on the right; outlined header, list rows and a bottom bar on the left.
            val split = Triple(w * .56f, w * .44f, h)          // wedge edge x at the top and at the bottom
            // The wedge edge runs from x = .56w at the top to .44w at the bottom; for w = 200 that
            // is 112 to 88, so the divider leans left going down.
            path.reset(); path.moveTo(split.first, 0f); path.lineTo(w, 0f); path.lineTo(w, h)
            path.lineTo(split.second, h); path.close()
            paint.shader = field; c.drawPath(path, paint); paint.shader = null
            // picture() overwrites path and bounds, so it runs only after the wedge path has been
            // drawn.
            picture(c, w * .76f, h * .42f, w * .16f)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = unit * 2f; paint.color = Skin.c(0xFFFF4FA3.toInt())
            c.drawLine(split.first, 0f, split.second, h, paint)         // divider along the wedge edge
            paint.style = Paint.Style.FILL; paint.color = Skin.c(0x66FFFFFF)
            val left = w * .08f
            bounds.set(left, h * .07f, w * .36f, h * .30f); paint.style = Paint.Style.STROKE
            paint.strokeWidth = unit * 1.4f; paint.color = Skin.c(0xCCFF7AC8.toInt()); c.drawRect(bounds, paint)
            paint.style = Paint.Style.FILL; paint.color = Skin.c(0x99FFFFFF.toInt())
            // Four list rows, each a dot and a bar, are spaced .09h apart from .39h, so the last
            // sits at .66h, clear of the bottom bar at .84h.
            for (i in 0 until 4) { c.drawCircle(w * .13f, h * (.39f + i * .09f), unit * 3.6f, paint)
                c.drawRect(w * .19f, h * (.385f + i * .09f), w * .34f, h * (.395f + i * .09f), paint) }
            paint.color = Skin.c(0x88FF7AC8.toInt()); bounds.set(left, h * .84f, w * .38f, h * .93f)
            c.drawRoundRect(bounds, unit * 4f, unit * 4f, paint)
            paint.color = Skin.c(0xCCC43BFF.toInt()); c.drawCircle(w * .85f, h * .89f, unit * 7f, paint)
        } else {
            paint.shader = field; c.drawRect(0f, 0f, w, h, paint); paint.shader = null
            picture(c, w * .5f, h * .52f, w * .20f)
            paint.color = Skin.c(0x66FFFFFF)
            bounds.set(w * .12f, h * .05f, w * .72f, h * .11f); c.drawRoundRect(bounds, unit * 3f, unit * 3f, paint)
            // Full-bleed layout: three rows, each a header bar over four round icons.
            val step = h * .17f
            // Each pass advances y by .08h plus step (.25h in all), so the header bars start at
            // .17h, .42h and .67h, and the four icons sit at .17w, .39w, .61w and .83w.
            var y = h * .17f
            repeat(3) {
                paint.color = Skin.c(0xCCFF4FA3.toInt())
                bounds.set(w * .08f, y, w * .42f, y + h * .045f); c.drawRect(bounds, paint)
                paint.color = Skin.c(0xB3FFFFFF.toInt())
                (0 until 4).forEach { d -> c.drawCircle(w * (.17f + d * .22f), y + h * .08f + unit * 6f, unit * 6f, paint) }
                y = y + h * .08f + step
            }
        }
        c.restore()
        // bounds was overwritten by the body and picture(), so the card frame is set again. The
        // border is drawn after restore() so the clip cannot cut away the outer half of its
        // stroke.
        bounds.set(pad, pad, w - pad, h - pad)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = if (picked) unit * 2.6f else unit * 1.4f
        paint.color = if (picked) Skin.c(0xFFFF4FA3.toInt()) else Skin.c(0x66FFFFFF)
        c.drawRoundRect(bounds, r, r, paint)
        paint.style = Paint.Style.FILL
    }

    // Picture icon: a framed mountain line with a sun, drawn in white strokes over the backdrop.
    private val path = Path()
    private fun picture(c: Canvas, cx: Float, cy: Float, s: Float) {
        paint.style = Paint.Style.STROKE; paint.strokeWidth = unit * 1.6f; paint.color = Skin.c(0xE6FFFFFF.toInt())
        bounds.set(cx - s, cy - s * .75f, cx + s, cy + s * .75f); c.drawRoundRect(bounds, unit * 3f, unit * 3f, paint)
        path.reset()                                              // the mountain line
        path.moveTo(cx - s * .8f, cy + s * .55f); path.lineTo(cx - s * .2f, cy - s * .15f)
        path.lineTo(cx + s * .2f, cy + s * .25f); path.lineTo(cx + s * .45f, cy); path.lineTo(cx + s * .8f, cy + s * .55f)
        c.drawPath(path, paint)
        paint.style = Paint.Style.FILL; c.drawCircle(cx + s * .45f, cy - s * .38f, s * .14f, paint)
    }
}
