/*
 * Draws a bitmap scaled evenly by the larger of the two bound ratios so it covers the bounds. It
 * is centered across, while focusY sets its place down the height. An optional black dim and a
 * bottom fade toward fadeTo are then drawn on top.
 */
package app.elveto.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** Draw a picture filling the target exactly, cropped not squeezed; [focusY] picks
 *  which part of the height stays in view. [dimPct] darkens it by that percent.
 *  [fadeTo]: a gradient over the lower part of the picture, from transparent to that
 *  color, so text never sits on a hard photo edge. */
class CoverPic(
    private val b: Bitmap,
    private val dimPct: Int,
    private val focusY: Float = .5f,
    private val fadeTo: Int = 0
) : Drawable() {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val m = Matrix()
    override fun draw(c: Canvas) {
        if (bounds.isEmpty) return
        // Example: a 1000x2000 bitmap in 500x500 bounds gives s = max(0.5, 0.25) = 0.5, so it is
        // drawn 500x1000 and dy = -500 * focusY; 0 keeps the top, 0.5 the middle and 1 the bottom.
        val s = maxOf(bounds.width().toFloat() / b.width, bounds.height().toFloat() / b.height)
        val dx = (bounds.width() - b.width * s) / 2
        val dy = (bounds.height() - b.height * s) * focusY
        m.setScale(s, s); m.postTranslate(bounds.left + dx, bounds.top + dy)
        c.drawBitmap(b, m, paint)
        // Example: dimPct 40 gives alpha 40 * 255 / 100 = 102 on black.
        if (dimPct > 0) c.drawColor((dimPct * 255 / 100) shl 24)
        if (fadeTo != 0) {
            val g = Paint().apply {
                // The gradient starts at 45% of the height and runs from fadeTo with its alpha
                // removed to fadeTo itself; CLAMP keeps it transparent above that point. A fadeTo
                // of 0 means no fade at all.
                shader = LinearGradient(0f, bounds.top + bounds.height() * .45f,
                    0f, bounds.bottom.toFloat(), fadeTo and 0xFFFFFF, fadeTo,
                    Shader.TileMode.CLAMP)
            }
            c.drawRect(bounds, g)
        }
    }
    override fun setAlpha(a: Int) { paint.alpha = a }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.OPAQUE
}
