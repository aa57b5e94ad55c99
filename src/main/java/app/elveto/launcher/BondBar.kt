/*
 * Renders a horizontal meter whose fill grows from empty to a given fraction. Attaching the view
 * to a window starts a one-off animator that writes the current fraction into shown and
 * invalidates. onDraw reads shown on each frame to size the fill over a rounded track with four
 * tick marks.
 */
package app.elveto.launcher

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.ranges.coerceAtLeast

/**
 * The bond meter bar: animates its fill up to [target] once when attached,
 * then draws statically.
 */
class BondBar(ctx: Context, private val target: Float, private val u: Float) : View(ctx) {
    private var shown = 0f
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Skin.c(0x26FFFFFF) }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Skin.c(0x33FFFFFF) }
    private val rect = RectF()
    private var anim: ValueAnimator? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach starts a fresh animator from 0, so re-attaching replays the grow animation.
        anim?.cancel()
        anim = ValueAnimator.ofFloat(0f, target).apply {
            duration = 1100L; startDelay = 250L
            interpolator = Motion.emph
            addUpdateListener { shown = it.animatedValue as Float; invalidate() }
        }.also { it.start() }
    }

    override fun onDetachedFromWindow() {
        anim?.cancel()
        anim = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val inset = 3f * u; val bottom = h - inset; val cy = h / 2f
        val thick = bottom - inset
        val radius = thick / 2f
        rect.set(0f, inset, w, bottom)
        c.drawRoundRect(rect, radius, radius, track)
        // Faint ticks at the tier thresholds.
        val ticks = floatArrayOf(0.15f, 0.35f, 0.6f, 0.85f)
        for (i in 0 until 4) {
            val x = ticks[i] * w
            c.drawRect(x - 0.6f * u, inset + 2f * u, x + 0.6f * u, bottom - 2f * u, tick)
        }
        // Once any fill shows, it is at least as wide as the bar is thick, so the rounded ends
        // form a pill. For example, w=300, thick=10 and shown=0.02 widen 6 to 10.
        val pw = (w * shown).coerceAtLeast(if (shown > 0f) thick else 0f)
        if (pw <= 0f) return
        val (a, b) = Skin.frame()
        fill.shader = LinearGradient(0f, 0f, w, 0f, a, b, Shader.TileMode.CLAMP)
        // Soft glow behind the fill.
        glow.shader = fill.shader
        glow.alpha = 90
        // The glow spans the full height with radius cy, so it extends by inset above and below
        // the fill.
        rect.set(0f, 0f, pw, h)
        c.drawRoundRect(rect, cy, cy, glow)
        rect.set(0f, inset, pw, bottom)
        c.drawRoundRect(rect, radius, radius, fill)
    }
}
