/*
 * A full-size view that center-crops an optional bitmap and then covers it with a vertical dark
 * gradient. Without a bitmap it draws only the gradient, which lets it serve as a shade over other
 * content.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

class WakeArt(ctx: Context, private val bmp: Bitmap?) : View(ctx) {
    private val p = Paint(Paint.FILTER_BITMAP_FLAG)
    private val sh = Paint()
    private val dst = RectF()
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // The gradient is rebuilt for each new height. It runs from light at the top to nearly
        // opaque black at the bottom, behind where the buttons sit.
        sh.shader = LinearGradient(0f, 0f, 0f, h.toFloat(),
            intArrayOf(0x66000000, 0x11000000, 0x55000000, 0xF2000000.toInt()),
            floatArrayOf(0f, .3f, .6f, 1f), Shader.TileMode.CLAMP)
    }
    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        bmp?.let {
            // The larger ratio fills both sides. A 1000x1000 bitmap on a 1080x2340 view scales by
            // 2.34 and is cropped equally at left and right.
            val s = maxOf(w / it.width, h / it.height)
            val dw = it.width * s; val dh = it.height * s
            dst.set((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2)
            c.drawBitmap(it, null, dst, p)
        }
        c.drawRect(0f, 0f, w, h, sh)
    }
}
