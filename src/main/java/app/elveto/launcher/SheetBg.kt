/*
 * Paints a sheet panel in three passes over one path: a vertical gradient fill, a radial glow
 * centred on the top edge near the left, and a gradient rim stroke. The path and shaders are
 * rebuilt from the current bounds on every draw, and all sizes scale with u.
 */
package app.elveto.launcher

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Sheet background: a panel with rounded top corners, a vertical gradient fill, a soft radial
 * glow and a gradient rim along the top edge.
 */
class SheetBg(private val u: Float) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun draw(c: Canvas) {
        val b = bounds
        val r = u * 28f
        val w = b.width().toFloat(); val h = b.height().toFloat()
        path.reset()
        // Only the first two radius pairs (top-left, top-right) are r, so the bottom corners are
        // square; the rect also runs r past the bottom edge.
        path.addRoundRect(RectF(0f, 0f, w, h + r), floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f), Path.Direction.CW)

        fill.shader = LinearGradient(
            0f, 0f, 0f, h,
            intArrayOf(Skin.c(0xf5261034.toInt()), Skin.c(0xf7140820.toInt()), Skin.c(0xfa0b0512.toInt())),
            null, Shader.TileMode.CLAMP,
        )
        c.drawPath(path, fill)
        // The glow centre sits at 15% of the width on the top edge with a radius of 70% of the
        // width, fading to fully transparent.
        glow.shader = RadialGradient(w * 0.15f, 0f, w * 0.7f, Skin.c(0x40ff3da6), Skin.c(0x00ff3da6), Shader.TileMode.CLAMP)
        c.drawPath(path, glow)

        // the rim is only drawn along the top edge
        rim.style = Paint.Style.STROKE
        rim.strokeWidth = u * 1.6f
        rim.shader = LinearGradient(
            0f, 0f, w, 0f,
            intArrayOf(Skin.c(0xffff3da6.toInt()), Skin.c(0xffb04bff.toInt()), Skin.c(0xff35d0ff.toInt())),
            null, Shader.TileMode.CLAMP,
        )
        // The clip keeps only a band 0.9·r tall, so the stroke shows across the top and around the
        // corner curves but not down the sides; with u = 2, r = 56 and the band is 50.4 px. save
        // and restore keep the clip off later drawing.
        c.save(); c.clipRect(0f, 0f, w, r * 0.9f); c.drawPath(path, rim); c.restore()
    }

    override fun setAlpha(a: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
