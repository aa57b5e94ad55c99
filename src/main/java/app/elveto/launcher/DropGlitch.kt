/*
 * Draws a 1.5-second glitch overlay across the view each time fire is called. fire runs a linear
 * animator from 1 down to 0, storing the value in progress and bumping frame, and onDraw scales
 * every layer by progress and every size by unit.
 */
package app.elveto.launcher

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator
import java.util.Random

/// Full-screen glitch burst: a brief white flash, then a red cast, random colour bars and
/// moving scanlines that all fade out as the burst runs down.
class DropGlitch(ctx: Context, private val unit: Float) : View(ctx) {
    private val paint = Paint()
    private var frame = 0
    private var progress = 0f                // 1.0 at the start of the burst, decays to 0
    private var anim: ValueAnimator? = null

    /// `onFrame` receives 1.0 (just started) ... 0.0 (finished) across the burst.
    fun fire(onFrame: (Float) -> Unit) {
        // Cancelling first means a repeated fire restarts the burst rather than leaving two
        // animators writing the same fields.
        anim?.cancel()
        anim = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 1500L
            interpolator = LinearInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                // frame counts animator updates, not time; onDraw uses it to seed the bars and to
                // shift the scanlines.
                frame++
                onFrame(progress)
                invalidate()
            }
        }.also { it.start() }
    }

    override fun onDetachedFromWindow() { anim?.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        if (progress <= 0f) return
        val w = width.toFloat(); val h = height.toFloat()

        // White flash, only during the first part of the burst.
        val white = ((progress - 0.86f) / 0.14f).coerceIn(0f, 1f)
        // white rises from 0 to 1 only as progress goes from 0.86 to 1, so the flash covers the
        // first 210 ms; at progress 0.93 it is 0.5, giving alpha 117.
        if (white > 0f) c.drawColor(Color.argb((235 * white).toInt(), 255, 225, 230))

        // Red cast that fades with the square of the progress.
        c.drawColor(Color.argb((70 * progress * progress).toInt(), 255, 0, 40))

        // Coloured bars at random positions/sizes.
        val rng = Random(frame / 2L * 7919L)   // new pattern every other frame
        // The bar count falls with progress: 20 at the start, 12 at 0.5, and towards 4 near the
        // end.
        val bladeCount = (4 + 16 * progress).toInt()
        val palette = intArrayOf(0xFF2A4D, 0x00F0FF, 0x000000, 0xFFFFFF, 0xFF2A4D, 0x000000)
        for (i in 0 until bladeCount) {
            val bh = (2f + rng.nextFloat() * rng.nextFloat() * 70f) * unit
            val ty = (rng.nextFloat() * h)
            val bw = rng.nextFloat() * w * 0.9f + w * 0.25f
            val bx = rng.nextFloat() * w - bw * 0.4f
            // The palette entries carry no alpha byte, so the OR supplies one: 40 to 189 scaled by
            // progress, e.g. 100 at progress 0.5 gives 50.
            paint.color = palette[rng.nextInt(palette.size)] or
                    ((((40 + rng.nextInt(150)) * progress).toInt()) shl 24)
            c.drawRect(bx, ty, bx + bw, ty + bh, paint)
        }

        // Scanlines shifting with the frame count.
        paint.color = Color.argb((46 * progress).toInt(), 0, 0, 0)
        // Lines are one unit tall and four units apart, and their start offset steps through 0 to
        // 3 units with frame, so they crawl down the view.
        var sy = (frame % 4) * unit
        while (sy < h) { c.drawRect(0f, sy, w, sy + unit, paint); sy += unit * 4 }
    }
}
