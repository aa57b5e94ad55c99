/*
 * Draws one rounded rect three times, first as fill, then as a sheen on closed tops, then as a rim
 * stroke. The drawing stays inside a clip that is 12 units in from each side and stops 12 units
 * short of a closed bottom. Open ends push the rect's corners 2r past the clip, so only straight
 * edges remain visible where pieces meet.
 */
package app.elveto.launcher

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * A translucent rounded panel inset from the sides. [top] and [bottom] choose
 * which ends are closed and rounded; open ends run straight off the clip so
 * stacked pieces join seamlessly. A light sheen is drawn along a closed top.
 */
internal class GlassPiece(
    private val unit: Float,
    private val top: Boolean,
    private val bottom: Boolean,
) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Skin.c(0x8C14060F.toInt()) }
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = unit
        color = Skin.c(0x2EFF8AC6)
    }
    private val sheen = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    override fun draw(c: Canvas) {
        val b = bounds
        val side = GAP_SIDE * unit
        val r = 20f * unit
        // The lip under a closed bottom matches GAP_BELOW, and an open bottom runs to the bounds.
        val lip = if (bottom) GAP_BELOW * unit else 0f
        val l = b.left + side; val rr = b.right - side
        val t = b.top.toFloat(); val bo = b.bottom - lip
        c.save()
        // Clip to the panel so open ends are cut straight.
        c.clipRect(l - unit, t, rr + unit, bo)
        // Open ends push the rounded corners outside the clip.
        rect.set(
            l + unit / 2f,
            if (top) t + unit / 2f else t - 2 * r,
            rr - unit / 2f,
            if (bottom) bo - unit / 2f else bo + 2 * r,
        )
        // The rect is inset half a unit so the unit-wide rim lies inside the clip. For example,
        // with unit 3 and an open bottom at 300, the rect bottom is 300 + 120 = 420, which hides
        // that pair of corners.
        c.drawRoundRect(rect, r, r, fill)
        if (top) {
            // Vertical gradient from faint white at the top edge to transparent 46 units down, and
            // CLAMP keeps the rest of the panel clear.
            sheen.shader = LinearGradient(0f, t, 0f, t + 46f * unit, Skin.c(0x14FFFFFF), 0, Shader.TileMode.CLAMP)
            c.drawRoundRect(rect, r, r, sheen)
        }
        c.drawRoundRect(rect, r, r, rim)
        c.restore()
    }
    override fun setAlpha(a: Int) {}
    override fun setColorFilter(f: ColorFilter?) {}
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT

    companion object {
        /** Insets around the drawn panel, in multiples of unit. */
        const val GAP_SIDE = 12f
        /**
         * Both match the 12-unit side inset and the bottom lip that draw uses.
         */
        const val GAP_BELOW = 12f
    }
}
