/*
 * Draws short-lived glowing dots that rise from the lower part of the view and fade out. Each
 * burst() adds particles within the from..to horizontal band. It also starts a self-invalidating
 * draw loop, but only if no loop is already running. onDraw() advances, fades and removes the
 * particles, and stops the loop once none remain, resetting last to 0.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import java.util.ArrayList
import java.util.Random

/** Spark layer: bursts of short-lived particles with simple physics. =======*/
class BeatSparks(ctx: Context, private val unit: Float) : View(ctx) {
    /**
     * Velocity is fixed at spawn, so each spark moves in a straight line. Life runs from 1 down to
     * 0.
     */
    private class Spark(var x: Float, var y: Float, val vx: Float, val vy: Float,
                        val r: Float, val color: Int, var life: Float)
    private val sparks = ArrayList<Spark>()
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rnd = Random()
    private var last = 0L
    /**
     * from and to are fractions of the view width. The defaults span the left 55%.
     */
    var from = 0f            // sideband (fraction of width) where sparks may spawn
    var to = 0.55f
    init {
        isClickable = false; isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun burst(strength: Float) {
        // Once more than 60 sparks are alive, the whole burst is dropped and none are added.
        if (width == 0 || sparks.size > 60) return      // cap: never pile up
        val (dim, bright) = Skin.frame()
        // Strength 0 gives 3 sparks and strength 1 gives 8.
        val n = (3 + strength * 5).toInt()
        repeat(n) {
            sparks += Spark(
                x = width * (from + (to - from) * rnd.nextFloat()),
                y = height * (0.55f + rnd.nextFloat() * 0.4f),
                vx = (rnd.nextFloat() - 0.5f) * 20f * unit,
                vy = -(40f + rnd.nextFloat() * 70f) * unit,
                r = (1.2f + rnd.nextFloat() * 2.2f) * unit,
                color = if (rnd.nextBoolean()) dim else bright,
                life = 1f
            )
        }
        // A last value of 0 means no draw loop is running, so only the first burst after idle
        // starts one.
        if (last == 0L) { last = SystemClock.uptimeMillis(); postInvalidateOnAnimation() }
    }

    override fun onDraw(c: Canvas) {
        val now = SystemClock.uptimeMillis()
        // The step is capped at 50 ms, so a late frame cannot throw sparks far in one jump.
        val dt = if (last == 0L) 0.016f else ((now - last) / 1000f).coerceAtMost(0.05f)
        last = now
        val it = sparks.iterator()
        while (it.hasNext()) {
            val s = it.next()
            // A spark lives 1.6 seconds.
            s.life -= dt / 1.6f
            if (s.life <= 0f) { it.remove(); continue }
            s.x += s.vx * dt; s.y += s.vy * dt
            // Alpha falls with the square of the remaining life rather than linearly.
            val a = (s.life * s.life * 255f).toInt().coerceIn(0, 255)
            // A faint halo 3.2 times the radius at quarter alpha, with a white core drawn over it.
            p.color = s.color; p.alpha = a / 4
            c.drawCircle(s.x, s.y, s.r * 3.2f, p)
            p.color = 0xFFFFFFFF.toInt(); p.alpha = a
            c.drawCircle(s.x, s.y, s.r, p)
        }
        // Resetting last lets the next burst() restart the loop.
        if (sparks.isNotEmpty()) postInvalidateOnAnimation() else last = 0L
    }
}
