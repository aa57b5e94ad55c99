/*
 * Draws a circular avatar-style choice. The bitmap is mapped through a shader that is rescaled on
 * every draw, with an empty disc when there is no bitmap. Paints are fixed at construction from
 * on, so a new view is needed to change selection.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/** Circular image face, desaturated and dimmed when not selected, inside an accent (or idle) ring. */
class PickFace(ctx: Context, private val bmp: Bitmap?, private val on: Boolean, accent: Int, private val unit: Float) : View(ctx) {
    private val face = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = unit * (if (on) 2.2f else 1.2f)
        color = if (on) accent else 0x40FFFFFF
    }
    // Soft accent aura drawn around the selected face.
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = unit * 5f
        color = (accent and 0xFFFFFF) or 0x40000000
    }
    private val empty = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x26FFFFFF }
    private val m = Matrix()
    init {
        if (bmp != null) face.shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Unselected faces are drawn in grayscale at partial alpha.
        if (!on) { face.colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }); face.alpha = 140 }
    }
    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        val r = minOf(width, height) / 2f - unit * 4f    // inset leaves room for the halo
        val bm = bmp
        if (bm != null) {
            // Scales the shorter side to the diameter; with r = 40 and a 200x100 bitmap, s = 0.8,
            // giving 160x80 centered, which fills the circle.
            val s = r * 2f / minOf(bm.width, bm.height)
            m.setScale(s, s); m.postTranslate(cx - bm.width * s / 2f, cy - bm.height * s / 2f)
            face.shader.setLocalMatrix(m)
            c.drawCircle(cx, cy, r, face)
        } else c.drawCircle(cx, cy, r, empty)
        // The halo is centered at r + 1.5 units with a 5-unit stroke, so its outer edge is at r +
        // 4 units, exactly the inset left in r.
        if (on) c.drawCircle(cx, cy, r + unit * 1.5f, halo)
        c.drawCircle(cx, cy, r, ring)
    }
}
