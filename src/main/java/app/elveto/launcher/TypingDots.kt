/*
 * Animates three dots, spaced 11 unit apart around the centre, pulsing in brightness one after
 * another. It redraws every frame from the time elapsed since construction.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.sin

class TypingDots(ctx: Context, private val unit: Float) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val start = System.currentTimeMillis()

    override fun onDraw(c: Canvas) {
        val t = (System.currentTimeMillis() - start) / 1000f
        val cy = height / 2f
        val gap = 11f * unit
        val cx = width / 2f
        for (i in 0..2) {
            // each dot eases up and down, staggered
            val phase = t * 6f - i * 0.9f
            // lift maps sin into 0..1, so alpha runs from 0.35 to 1. Each dot lags the one before
            // by 0.9 rad, and t*6 gives a cycle of about 1.05 s.
            val lift = (sin(phase) + 1f) / 2f
            val alpha = (0.35f + 0.65f * lift)
            paint.color = Skin.c(Color.argb((255 * alpha).toInt(), 255, 170, 220))
            c.drawCircle(cx + (i - 1) * gap, cy, 3.6f * unit, paint)
        }
        postInvalidateOnAnimation() // keep dancing while visible
    }
}
