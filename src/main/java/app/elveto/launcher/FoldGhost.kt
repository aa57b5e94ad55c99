/*
 * Draws a fixed bitmap snapshot as a Drawable whose vertical offset, opacity and top clip are
 * plain fields. Changing them does not invalidate anything, so callers must request redraws
 * themselves.
 */
package app.elveto.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

/** A bitmap snapshot drawn at [top] plus [shift], faded by [fade] and clipped above [clipTop]. */
class FoldGhost(private val bmp: Bitmap, private val top: Int) : Drawable() {
    var shift = 0f
    var fade = 1f
    var clipTop = 0
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    val height: Int get() = bmp.height
    override fun draw(canvas: Canvas) {
        // fade maps to 0..255, so 0.5 gives 128; setAlpha below is ignored.
        paint.alpha = (fade * 255f).roundToInt().coerceIn(0, 255)
        canvas.save()
        // The clip's bottom stays at top + height, so shifting down hides whatever slides past it.
        canvas.clipRect(0f, clipTop.toFloat(), bmp.width.toFloat(), (top + bmp.height).toFloat())
        canvas.drawBitmap(bmp, 0f, top + shift, paint)
        canvas.restore()
    }
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
