/*
 * Draws a 42x24 unit pill centred in the view. It is pink with the knob on the right when on, and
 * translucent with the knob on the left when off. on is fixed at construction, so showing the
 * other state takes a new Toggle.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class Toggle(ctx: Context, private val unit: Float, private val on: Boolean) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    init { isClickable = true }
    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val tw = 42f * unit; val th = 24f * unit
        val x = (w - tw) / 2f; val y = (h - th) / 2f
        paint.color = if (on) Skin.c(0xFFE0308F.toInt()) else 0x40FFFFFF
        c.drawRoundRect(RectF(x, y, x + tw, y + th), th / 2f, th / 2f, paint)
        paint.color = 0xFFFFFFFF.toInt()
        val knobX = if (on) x + tw - th / 2f else x + th / 2f
        // The knob's radius is half the height minus 2 unit, leaving a rim inside the pill.
        c.drawCircle(knobX, h / 2f, th / 2f - 2f * unit, paint)
    }
}
