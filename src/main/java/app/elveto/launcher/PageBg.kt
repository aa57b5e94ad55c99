/*
 * Loads one of three skin-specific JPEG assets and turns it into a page background. pic keeps each
 * decoded bitmap in a map shared across calls, so each asset is decoded at most once while it
 * succeeds. make chooses the index and wraps the bitmap in Pic, or returns the fallback when
 * loading fails. Pic's draw order matters: clip, art, gradient, restore, then the optional rim
 * outside the clip.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

import kotlin.io.use

/**
 * Page background built from one of the current skin's screenshots
 * (chatbg/{skin id}_1..3.jpg), picked at random on every call. Each pick is
 * center-cropped and darkened with a gradient in the skin's base color; if the
 * image can't be loaded the caller's fallback drawable is returned.
 */
object PageBg {
    /**
     * Keyed by full asset path. Entries are only ever added, so a bitmap stays in memory for the
     * life of the process.
     */
    private val cache = HashMap<String, Bitmap>()

    private fun pic(c: Context, n: Int): Bitmap? {
        // Asset name is keyed by the current skin's id.
        val name = "chatbg/" + Skin.cur.id + "_" + n + ".jpg"
        // The lookup holds the lock only for the map access; decoding runs outside it.
        synchronized(cache) { cache[name]?.let { return it } }
        // A missing asset or a decode exception becomes null. A null from decodeStream is also not
        // cached, so the next call tries again and make returns the fallback.
        return runCatching {
            val opt = BitmapFactory.Options().apply { inSampleSize = 2 }  // decode at half size
            c.assets.open(name).use { BitmapFactory.decodeStream(it, null, opt) }
        }.getOrNull()?.also { synchronized(cache) { cache[name] = it } }
    }

    fun make(c: Context, fallback: Drawable, corner: Float = 0f, stroke: Int = 0, strokeW: Float = 0f): Drawable {
        // Random keyframe 1..3.
        val bmp = pic(c, 1 + (Math.random() * 3).toInt().coerceAtMost(2)) ?: return fallback
        return Pic(bmp, Skin.c(0xFF0E0612.toInt()), corner, stroke, strokeW)
    }

    private class Pic(
        private val bg: Bitmap,
        private val base: Int,
        private val corner: Float,
        private val stroke: Int,
        private val strokeW: Float,
    ) : Drawable() {
        private val p = Paint(Paint.FILTER_BITMAP_FLAG)
        private val m = Matrix()
        private val shade = Paint()
        private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val clip = Path()
        override fun draw(c: Canvas) {
            val b = bounds
            if (b.isEmpty) return
            c.save()
            if (corner > 0f) { // clip the art to rounded top corners
                clip.reset()
                // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the top
                // two corners are rounded.
                clip.addRoundRect(android.graphics.RectF(b), floatArrayOf(corner, corner, corner, corner, 0f, 0f, 0f, 0f), Path.Direction.CW)
                c.clipPath(clip)
            }
            // The larger ratio makes the art cover the bounds. For bounds 1080x600 and a 540x960
            // bitmap the ratios are 2.0 and 0.625, so the scale is 2.0 and the art is 1080x1920,
            // shifted up by 660 to center it.
            val s = maxOf(b.width().toFloat() / bg.width, b.height().toFloat() / bg.height)
            m.setScale(s, s)
            m.postTranslate(b.left + (b.width() - bg.width * s) / 2f, b.top + (b.height() - bg.height * s) / 2f)
            c.drawBitmap(bg, m, p)
            // The base color's alpha is dropped so each stop supplies its own opacity, rising from
            // top to bottom.
            val rgb = base and 0x00FFFFFF
            shade.shader = LinearGradient(0f, b.top.toFloat(), 0f, b.bottom.toFloat(),
                intArrayOf(0xA6000000.toInt() or rgb, 0xCC000000.toInt() or rgb, 0xE6000000.toInt() or rgb),
                floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP)
            c.drawRect(b, shade)
            // Restored before the rim so the rim is not cut by the rounded clip.
            c.restore()
            if (strokeW > 0f && corner > 0f) { // rim with rounded top corners; its bottom edge lies below the bounds
                rim.color = stroke; rim.strokeWidth = strokeW
                // Insetting by half the stroke keeps the left, top and right edges of the line
                // inside the bounds.
                val h = strokeW / 2f
                val path = Path()
                path.addRoundRect(android.graphics.RectF(b.left + h, b.top + h, b.right - h, b.bottom + corner),
                    floatArrayOf(corner, corner, corner, corner, 0f, 0f, 0f, 0f), Path.Direction.CW)
                c.drawPath(path, rim)
            }
        }
        /**
         * Alpha and the color filter reach only the bitmap paint; the gradient and rim ignore
         * them.
         */
        override fun setAlpha(a: Int) { p.alpha = a }
        override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf }
        @Suppress("DEPRECATION")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
