/*
 * Draws a circular button for one of five fixed kinds. The button is either a supplied bitmap
 * scaled into the circle's square, or a drawn disc with a line glyph on top. Every onDraw pass
 * reuses one Paint and one Path and resets both first, so no drawing state carries over between
 * frames or kinds. All glyph geometry is given as fractions of the view width, so the art scales
 * with size, while stroke widths scale with unit. Press feedback goes to Motion.press only when
 * the pressed state really changes.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/** Round orb button (photo / mic / send / ask / quick). Draws the art bitmap instead when one is set. */
class RoundButton(ctx: Context, private val kind: Int, private val unit: Float) : View(ctx) {
    /**
     * kind must be one of these values; any other value gets the plain translucent disc and no
     * glyph, because no when branch matches it.
     */
    companion object { const val PHOTO = 0; const val MIC = 1; const val SEND = 2; const val ASK = 3; const val QUICK = 4 }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Setting or clearing art triggers a redraw; while it is non-null it replaces both the disc
     * and the glyph.
     */
    var art: Bitmap? = null; set(v) { field = v; invalidate() }

    init { isClickable = true; isFocusable = true }
    /**
     * The guard skips repeat calls with the same state, so Motion.press runs only on an actual
     * press or release, with 0.84f as its argument.
     */
    override fun setPressed(p: Boolean) { if (p != isPressed) Motion.press(this, p, 0.84f); super.setPressed(p) }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val cx = w / 2f
        // Only width is read, so the centre is (cx, cx) and the view is expected to be square; the
        // radius leaves a 2*unit margin. With unit 3 and width 144, r is 66.
        val r = w / 2f - 2f * unit
        // reset clears the shader and stroke settings left by the previous pass, which would
        // otherwise change how the background is painted.
        paint.reset(); paint.isAntiAlias = true
        art?.let {  // image-based button
            paint.isFilterBitmap = true
            // pad works out to 2*unit, so the bitmap fills exactly the circle's bounding square.
            val pad = w / 2f - r
            c.drawBitmap(it, null, RectF(pad, pad, w - pad, w - pad), paint); return
        }
        if (kind == SEND || kind == ASK) {
            paint.shader = LinearGradient(0f, 0f, w, w, Skin.c(0xffff3da6.toInt()), Skin.c(0xff8a3cff.toInt()), Shader.TileMode.CLAMP)
            c.drawCircle(cx, cx, r, paint)
        } else {
            paint.color = Skin.c(0x24ffffff); c.drawCircle(cx, cx, r, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.2f * unit; paint.color = Skin.c(0x55ffb3e0)
            c.drawCircle(cx, cx, r, paint)
        }
        // The gradient shader must be cleared here, or the glyph strokes would be painted with the
        // background gradient instead of the solid colour.
        paint.shader = null; paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f * unit
        paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
        paint.color = if (kind == SEND || kind == ASK) Color.WHITE else Skin.c(0xffffc2e6.toInt())
        path.reset()
        when (kind) {
            PHOTO -> {
                c.drawRoundRect(RectF(cx - 0.21f * w, cx - 0.17f * w, cx + 0.21f * w, cx + 0.17f * w), 0.06f * w, 0.06f * w, paint)
                path.moveTo(cx - 0.19f * w, cx + 0.12f * w); path.lineTo(cx - 0.06f * w, cx - 0.01f * w)
                path.lineTo(cx + 0.03f * w, cx + 0.08f * w); path.lineTo(cx + 0.10f * w, cx + 0.02f * w)
                path.lineTo(cx + 0.19f * w, cx + 0.11f * w); c.drawPath(path, paint)
                c.drawCircle(cx + 0.11f * w, cx - 0.08f * w, 0.03f * w, paint)
            }
            MIC -> {
                // The corner radius is half the body's 0.14w width, which gives the capsule fully
                // rounded ends.
                c.drawRoundRect(RectF(cx - 0.07f * w, cx - 0.22f * w, cx + 0.07f * w, cx + 0.04f * w), 0.07f * w, 0.07f * w, paint)
                // Two quadratic curves form a cradle under the body and meet at its lowest point,
                // cx + 0.14w, where the stand line then starts.
                path.moveTo(cx - 0.15f * w, cx - 0.02f * w); path.quadTo(cx - 0.15f * w, cx + 0.14f * w, cx, cx + 0.14f * w)
                path.quadTo(cx + 0.15f * w, cx + 0.14f * w, cx + 0.15f * w, cx - 0.02f * w); c.drawPath(path, paint)
                c.drawLine(cx, cx + 0.14f * w, cx, cx + 0.22f * w, paint)
            }
            QUICK -> {   // lightning bolt
                paint.style = Paint.Style.FILL
                // The bolt is outlined by six points, then closed and filled rather than stroked.
                path.moveTo(cx + 0.05f * w, cx - 0.26f * w); path.lineTo(cx - 0.17f * w, cx + 0.04f * w)
                path.lineTo(cx - 0.02f * w, cx + 0.04f * w); path.lineTo(cx - 0.06f * w, cx + 0.26f * w)
                path.lineTo(cx + 0.17f * w, cx - 0.06f * w); path.lineTo(cx + 0.02f * w, cx - 0.06f * w); path.close()
                c.drawPath(path, paint)
            }
            ASK -> {   // sparkle (4-point star)
                paint.style = Paint.Style.FILL
                val s = w * 0.25f
                // Each curve uses the centre as its control point, which pulls the sides inward
                // into four concave arms whose tips sit s = 0.25w from the centre.
                path.moveTo(cx, cx - s); path.quadTo(cx, cx, cx + s, cx)
                path.quadTo(cx, cx, cx, cx + s); path.quadTo(cx, cx, cx - s, cx)
                path.quadTo(cx, cx, cx, cx - s); c.drawPath(path, paint)
            }
            SEND -> {
                // A thicker stroke draws a shaft from 0.18w below the centre to 0.17w above it,
                // topped by a chevron whose tip meets the shaft end at cx - 0.18w.
                paint.strokeWidth = 2.4f * unit
                c.drawLine(cx, cx + 0.18f * w, cx, cx - 0.17f * w, paint)
                path.moveTo(cx - 0.14f * w, cx - 0.04f * w); path.lineTo(cx, cx - 0.18f * w)
                path.lineTo(cx + 0.14f * w, cx - 0.04f * w); c.drawPath(path, paint)
            }
        }
    }
}
