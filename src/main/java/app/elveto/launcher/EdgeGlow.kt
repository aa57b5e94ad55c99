/*
 * Draws a looping glow along all four edges of the view, and at level 1 a tinted wash over the
 * whole view. A repeating animator moves phase from 0 to 1 and invalidates, and onDraw turns phase
 * into a sine pulse that drives the alpha. onSizeChanged sets depth and builds the four edge
 * gradients that onDraw paints.
 */
package app.elveto.launcher

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/// Pulsing screen-edge glow (levels 0/1) plus a colour wash over the whole screen (level 1).
class EdgeGlow(ctx: Context, private val level: Int, private val cold: Boolean, private val pink: Boolean = false) : View(ctx) {
    private val paint = Paint()
    private var depth = 0f
    private var phase = 0f
    private val shaders = arrayOfNulls<Shader>(4)   // top, bottom, left, right
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        // Any level other than 0 pulses at the faster 1.5-second period.
        duration = if (level == 0) 3100L else 1500L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { phase = it.animatedValue as Float; invalidate() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The view fades in over 700 ms while the pulse starts; detaching cancels the repeat so it
        // stops invalidating.
        alpha = 0f; animate().alpha(1f).setDuration(700).start(); anim.start()
    }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        val m = min(w, h).toFloat()
        // Depth comes from the shorter side, e.g. a 1080 by 2400 view at level 0 gives 324 pixels.
        depth = m * (if (level == 0) 0.30f else 0.42f)
        val edge = when {
            // cold is checked before pink, so when both are set the blue colours win.
            cold && level == 0 -> 0xFF6FD0FF.toInt()
            cold               -> 0xFF2E86FF.toInt()
            pink && level == 0 -> 0xFFFF7BCB.toInt()
            pink               -> 0xFFFF2E9A.toInt()
            level == 0         -> 0xFFFF143C.toInt()
            else               -> 0xFFC8001E.toInt()
        }
        // This is the same colour with its alpha zeroed, so each gradient fades from the edge
        // colour to transparent over depth pixels.
        val clear = edge and 0x00FFFFFF
        shaders[0] = LinearGradient(0f, 0f, 0f, depth, edge, clear, Shader.TileMode.CLAMP)
        shaders[1] = LinearGradient(0f, h.toFloat(), 0f, h - depth, edge, clear, Shader.TileMode.CLAMP)
        shaders[2] = LinearGradient(0f, 0f, depth, 0f, edge, clear, Shader.TileMode.CLAMP)
        shaders[3] = LinearGradient(w.toFloat(), 0f, w - depth, 0f, edge, clear, Shader.TileMode.CLAMP)
    }

    override fun onDraw(c: Canvas) {
        // p swings from 0 to 1 and back once per animator cycle, starting at 0.5.
        val p = 0.5f + 0.5f * sin(2f * PI.toFloat() * phase)
        if (level == 1) c.drawColor(if (cold) Color.argb((46 + 22 * p).toInt(), 0, 10, 40)
                                    else Color.argb((46 + 22 * p).toInt(), 40, 0, 6))
        // Edge alpha pulses between a per-level floor and ceiling.
        paint.alpha = if (level == 0) (0.5f + 0.3f * p).let { (it * 255).toInt() }
                      else (0.62f + 0.22f * p).let { (it * 255).toInt() }
        val w = width.toFloat(); val h = height.toFloat()
        // Paint alpha scales the gradients, from 127 to 204 at level 0 and from 158 to 214
        // otherwise; the corners lie in both a horizontal and a vertical strip, so they are drawn
        // twice.
        paint.shader = shaders[0]; c.drawRect(0f, 0f, w, depth, paint)
        paint.shader = shaders[1]; c.drawRect(0f, h - depth, w, h, paint)
        paint.shader = shaders[2]; c.drawRect(0f, 0f, depth, h, paint)
        paint.shader = shaders[3]; c.drawRect(w - depth, 0f, w, h, paint)
    }
}
