/*
 * Draws a square neon settings icon as a custom View, in layers: a blurred glow outline, a dark
 * gradient body, a c1-to-c2 gradient border, then one stroked glyph chosen by kind. Every
 * coordinate is a fraction of width and height is never read, so the view needs a square layout to
 * look right. One Paint is reset at the start of onDraw and then changed step by step, so each
 * layer inherits the previous layer's settings unless it overrides them. A kind outside the
 * companion constants matches no branch and leaves only the frame.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/**
 * Gradient-framed glyph icon for a settings row; [kind] picks the glyph,
 * [c1] and [c2] are the accent gradient colours.
 */
class SetIcon(
    ctx: Context,
    private val kind: Int,
    private val c1: Int,
    private val c2: Int,
    private val unit: Float
) : View(ctx) {

    /**
     * Shared by every layer; the glyph strokes keep the border's diagonal gradient shader and
     * STROKE style because neither is cleared after the border.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val rect = RectF()

    /**
     * BlurMaskFilter is not applied on hardware-accelerated canvases, so a software layer keeps
     * the glow visible.
     */
    init { setLayerType(LAYER_TYPE_SOFTWARE, null) }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val pad = w * 0.08f
        // With w = 100 the frame spans 8 to 92 on both axes with corner radius 28, and the blur
        // radius equals pad, 8.
        rect.set(pad, pad, w - pad, w - pad)
        val rr = w * 0.28f

        // Outer blurred glow stroke
        p.reset(); p.isAntiAlias = true; p.style = Paint.Style.STROKE
        // Alpha is set after color because assigning a color also replaces alpha; it goes back to
        // 255 once the glow is drawn.
        p.strokeWidth = w * 0.05f; p.color = c1; p.alpha = 120
        p.maskFilter = BlurMaskFilter(pad, BlurMaskFilter.Blur.NORMAL)
        canvas.drawRoundRect(rect, rr, rr, p)
        p.maskFilter = null; p.alpha = 255

        // Smoked-glass body
        p.style = Paint.Style.FILL
        p.shader = LinearGradient(0f, rect.top, 0f, rect.bottom,
            Skin.c(0x99301440.toInt()), Skin.c(0xCC0C0512.toInt()), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(rect, rr, rr, p)

        // Glass border
        p.style = Paint.Style.STROKE; p.strokeWidth = w * 0.04f
        p.shader = LinearGradient(rect.left, rect.top, rect.right, rect.bottom, c1, c2, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(rect, rr, rr, p)

        // Glyph
        val s = w * 0.06f
        p.strokeWidth = s; p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
        // With w = 100, stroke s is 6 and the glyph box runs from l = 30 to r = 70 around cx = 50,
        // which also serves as the vertical centre; the traces below use these numbers.
        val l = w * 0.30f; val r = w * 0.70f; val cx = w * 0.50f
        // Cleared each draw so subpaths from an earlier onDraw do not pile up.
        path.reset()

        when (kind) {
            APPS -> { // 2x2 grid
                val f = w * 0.15f
                for (gx in 0..1) for (gy in 0..1) {
                    // Cells are f = 15 wide and spaced f + s, leaving a gap equal to the stroke: x
                    // and y take 32 or 53, so the grid spans 32 to 68, centred on 50.
                    val x = cx - f - s / 2f + gx * (f + s); val y = cx - f - s / 2f + gy * (f + s)
                    canvas.drawRoundRect(RectF(x, y, x + f, y + f), f * 0.3f, f * 0.3f, p)
                }
            }
            LAYOUT -> { // 3 stacked bars
                for (i in 0..2) {
                    val y = l + i * (r - l) / 2f
                    canvas.drawLine(l, y, r, y, p)
                }
            }
            WIDTH -> { // double arrow
                canvas.drawLine(l, cx, r, cx, p)
                val a = w * 0.1f
                path.moveTo(l + a, cx - a); path.lineTo(l, cx); path.lineTo(l + a, cx + a)
                path.moveTo(r - a, cx - a); path.lineTo(r, cx); path.lineTo(r - a, cx + a)
                canvas.drawPath(path, p)
            }
            STYLE -> { // sparkle star
                val lo = l - w * 0.04f; val hi = r + w * 0.04f
                // Each quadTo uses the centre as its control point, pulling the edges inward into
                // a four-point star with tips at 26 and 74, just outside the glyph box.
                path.moveTo(cx, lo); path.quadTo(cx, cx, hi, cx)
                path.quadTo(cx, cx, cx, hi); path.quadTo(cx, cx, lo, cx)
                path.quadTo(cx, cx, cx, lo)
                canvas.drawPath(path, p)
            }
            WALL -> { // mountain + sun
                val o = w * 0.03f
                canvas.drawRoundRect(RectF(l - o, l, r + o, r), s, s, p)
                // The frame is widened to 27..73; the ridge climbs from (32,64) to (45,50), dips
                // to (56,58) and rises to (62,54), with the sun at (60,41).
                path.moveTo(l + w * 0.02f, r - s); path.lineTo(cx - w * 0.05f, cx)
                path.lineTo(cx + s, r - w * 0.12f); path.lineTo(r - pad, cx + w * 0.04f)
                canvas.drawPath(path, p)
                canvas.drawCircle(r - w * 0.10f, l + w * 0.11f, w * 0.035f, p)
            }
            BG -> { // stacked pictures
                canvas.drawRoundRect(RectF(l, l + pad, r - pad, r), w * 0.05f, w * 0.05f, p)
                // The back picture is only a top and right edge, offset by pad: (38,30) to (70,30)
                // to (70,62), behind the front one at 30..62 by 38..70.
                path.moveTo(l + pad, l); path.lineTo(r, l); path.lineTo(r, r - pad)
                canvas.drawPath(path, p)
            }
            TILES -> { // rounded square + center dot
                canvas.drawRoundRect(RectF(l, l, r, r), w * 0.10f, w * 0.10f, p)
                canvas.drawCircle(cx, cx, w * 0.07f, p)
            }
            CITY -> { // map pin + dot
                path.moveTo(cx, r); path.cubicTo(l - w * 0.04f, cx, l, l - w * 0.02f, cx, l - w * 0.02f)
                path.cubicTo(r, l - w * 0.02f, r + w * 0.04f, cx, cx, r)
                canvas.drawPath(path, p)
                canvas.drawCircle(cx, cx - pad, w * 0.05f, p)
            }
            TEMP -> { // thermometer
                // The stem runs from 30 to 56 and ends inside the bulb, which is centred at
                // (50,62) with radius 8; the ticks span x 60 to 67 at y 34 and 44.
                canvas.drawLine(cx, l, cx, cx + s, p)
                canvas.drawCircle(cx, r - pad, pad, p)
                val t = cx + w * 0.10f
                canvas.drawLine(t, l + w * 0.04f, cx + w * 0.17f, l + w * 0.04f, p)
                canvas.drawLine(t, l + w * 0.14f, cx + w * 0.17f, l + w * 0.14f, p)
            }
            HOME -> { // house
                path.moveTo(l, cx); path.lineTo(cx, l); path.lineTo(r, cx)
                // The walls form a separate open subpath from (36,46) down to the floor at 70 and
                // back up at x 64, leaving the top to the roof.
                path.moveTo(l + s, cx - w * 0.04f); path.lineTo(l + s, r); path.lineTo(r - s, r); path.lineTo(r - s, cx - w * 0.04f)
                canvas.drawPath(path, p)
            }
            SECTIONS -> { // polygon + corner + lines
                path.moveTo(l + w * 0.05f, l); path.lineTo(cx + w * 0.02f, l)
                path.lineTo(cx - w * 0.03f, l + w * 0.12f); path.lineTo(l, l + w * 0.12f); path.close()
                canvas.drawPath(path, p)
                canvas.drawLine(cx + pad, l + s, r, l + s, p)
                canvas.drawLine(l, cx + w * 0.04f, r, cx + w * 0.04f, p)
                canvas.drawLine(l, r - w * 0.02f, r - w * 0.1f, r - w * 0.02f, p)
            }
            KEY -> { // key
                canvas.drawCircle(l + w * 0.10f, cx, w * 0.10f, p)
                canvas.drawLine(l + w * 0.20f, cx, r, cx, p)
                canvas.drawLine(r - w * 0.02f, cx, r - w * 0.02f, cx + w * 0.10f, p)
                canvas.drawLine(r - w * 0.12f, cx, r - w * 0.12f, cx + pad, p)
            }
            SPARK -> { // spark star
                val lo = l - w * 0.04f; val hi = r + w * 0.04f
                path.moveTo(cx, lo); path.quadTo(cx, cx, hi, cx)
                path.quadTo(cx, cx, cx, hi); path.quadTo(cx, cx, lo, cx)
                path.quadTo(cx, cx, cx, lo)
                canvas.drawPath(path, p)
                canvas.drawLine(r - w * 0.02f, l - w * 0.02f, r - w * 0.02f, l + w * 0.10f, p)
                canvas.drawLine(r - pad, l + w * 0.04f, hi, l + w * 0.04f, p)
            }
            VOICE -> { // speaker + sound arc
                path.moveTo(l, cx - pad); path.lineTo(l + w * 0.1f, cx - pad)
                path.lineTo(cx, l); path.lineTo(cx, r)
                path.lineTo(l + w * 0.1f, cx + pad); path.lineTo(l, cx + pad); path.close()
                canvas.drawPath(path, p)
                val h = w * 0.14f
                // The oval is 42..70 by 36..64; angles run clockwise from the positive x axis, so
                // -50 sweeping 100 draws the curve on the oval's right side, away from the
                // speaker.
                canvas.drawArc(RectF(cx - pad, cx - h, cx + w * 0.2f, cx + h), -50f, 100f, false, p)
            }
            BELL -> { // bell + base line
                val d = w * 0.02f; val by = r - pad
                val bx1 = l + w * 0.10f; val bx2 = r - w * 0.10f; val sy = cx - w * 0.04f
                // The outline starts at (32,62), runs along the rim to (68,62), climbs through x
                // 60 to the crown at (50,30) and comes down through x 40 back to its start, so no
                // close() is needed.
                path.moveTo(l + d, by); path.lineTo(r - d, by)
                path.quadTo(bx2, cx, bx2, sy); path.quadTo(bx2, l, cx, l)
                path.quadTo(bx1, l, bx1, sy); path.quadTo(bx1, cx, l + d, by)
                canvas.drawPath(path, p)
                val base = r + w * 0.01f
                canvas.drawLine(cx - w * 0.05f, base, cx + w * 0.05f, base, p)
            }
            CHART -> { // baseline + rising bars
                canvas.drawLine(l, r, r, r, p)
                val by = r - s
                canvas.drawLine(l + pad, by, l + pad, cx + w * 0.04f, p)
                canvas.drawLine(cx, by, cx, l + w * 0.02f, p)
                canvas.drawLine(r - pad, by, r - pad, cx - s, p)
            }
            PEOPLE -> { // head + shoulders
                canvas.drawCircle(cx, l + pad, pad, p)
                path.moveTo(l, r); path.quadTo(l, cx, cx, cx)
                path.quadTo(r, cx, r, r)
                canvas.drawPath(path, p)
            }
            BRAIN -> { // speech bubble + two eyes
                val d = w * 0.02f; val rad = w * 0.10f
                val baseY = cx + rad
                canvas.drawRoundRect(RectF(l - d, l, r + d, baseY), rad, rad, p)
                path.moveTo(l + rad, baseY); path.lineTo(l + s, r); path.lineTo(cx - d, baseY)
                canvas.drawPath(path, p)
                val dy = cx - w * 0.05f; val dr = w * 0.015f
                canvas.drawCircle(cx - pad, dy, dr, p)
                canvas.drawCircle(cx + pad, dy, dr, p)
            }
            HEART -> { // heart
                val d = w * 0.02f; val h = w * 0.14f
                // With w = 100, bottom = 68, mid = 48 and top = 22; both cubics join the tip
                // (50,68) to the notch (50,40), with control points bulging out to x 16 and 84.
                val bottom = r - d; val mid = cx - d; val top = l - pad
                path.moveTo(cx, bottom)
                path.cubicTo(l - h, mid, l + w * 0.04f, top, cx, l + w * 0.10f)
                path.cubicTo(r - w * 0.04f, top, r + h, mid, cx, bottom)
                canvas.drawPath(path, p)
            }
            LINK -> { // two chain links, tilted
                // save and restore keep the rotation to these two links only, so it is not left on
                // the canvas passed in by the framework.
                canvas.save()
                canvas.rotate(-45f, cx, cx)
                // Before the -45° turn each link is 17 tall with fully round ends; one spans
                // 26..53 and the other 47..74, overlapping by 6 around the centre.
                val hh = w * 0.085f; val far = w * 0.24f; val near = w * 0.03f
                canvas.drawRoundRect(RectF(cx - far, cx - hh, cx + near, cx + hh), hh, hh, p)
                canvas.drawRoundRect(RectF(cx - near, cx - hh, cx + far, cx + hh), hh, hh, p)
                canvas.restore()
            }
        }
    }

    companion object {
        const val APPS = 0; const val LAYOUT = 1; const val WIDTH = 2; const val STYLE = 3
        const val WALL = 4; const val BG = 5; const val TILES = 6; const val CITY = 7
        const val TEMP = 8; const val HOME = 9; const val SECTIONS = 10; const val KEY = 11
        const val SPARK = 12; const val VOICE = 13; const val BELL = 14; const val CHART = 15
        const val PEOPLE = 16; const val BRAIN = 17; const val HEART = 18; const val LINK = 19
    }
}
