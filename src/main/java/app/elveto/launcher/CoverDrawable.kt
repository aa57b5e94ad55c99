/*
 * Draws a bitmap center-cropped to the drawable's bounds, so it fills them without stretching. A
 * dark vertical scrim is then laid over it, with colors passed through Skin.c. The crop rectangle
 * is worked out again on every draw from the current bounds and bitmap size.
 */
package app.elveto.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** Center-crop a wallpaper to FILL the card (CSS background-size: cover), never distort it. */
class CoverDrawable(private val bmp: Bitmap) : Drawable() {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val src = Rect(); private val dst = RectF(); private val shade = Paint()
    override fun draw(c: Canvas) {
        val dw = bounds.width().toFloat(); val dh = bounds.height().toFloat()
        // Empty bounds draw nothing, which also keeps the ratio dw / dh from dividing by zero.
        if (dw <= 0 || dh <= 0) return
        val sw = bmp.width.toFloat(); val sh = bmp.height.toFloat()
        // Example: a 1000x500 bitmap (ratio 2) on a 300x300 card (ratio 1) gives kw = 500, so
        // source x runs from 250 to 750 over the full height.
        if (sw / sh > dw / dh) {                  // wider than card: crop the sides
            val kw = sh * dw / dh
            src.set(((sw - kw) / 2).toInt(), 0, ((sw + kw) / 2).toInt(), bmp.height)
        } else {                                  // taller than card: crop top/bottom
            val kh = sw * dh / dw
            src.set(0, ((sh - kh) / 2).toInt(), bmp.width, ((sh + kh) / 2).toInt())
        }
        dst.set(bounds); c.drawBitmap(bmp, src, dst, paint)
        // Dark scrim, passed through the skin, so text stays readable on any photo.
        shade.shader = LinearGradient(0f, bounds.top.toFloat(), 0f, bounds.bottom.toFloat(),
            intArrayOf(Skin.c(0xD9100614.toInt()), Skin.c(0x99100614.toInt()),
                       Skin.c(0xB3100614.toInt())), floatArrayOf(0f, .45f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(dst, shade)
    }
    /**
     * Alpha and color filter apply to the photo paint only, not to the scrim.
     */
    override fun setAlpha(a: Int) { paint.alpha = a }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.OPAQUE
}
