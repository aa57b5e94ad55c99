/*
 * Animates 34 thin gradient lines sliding left to right, each placed by spawn around the focus
 * fraction of the height. onSizeChanged refills the whole set. onDraw moves each line by speed
 * times elapsed time and replaces any that leave the right edge, then asks for another frame
 * unless motion is off. The fixed seed gives each instance the same random sequence.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import java.util.Random
import kotlin.math.abs

/** A faint field of horizontal light trails drifting across the view, crowded around
 *  the [focus] band (a fraction of the height). Animation stops when motion is off. */
class FlightView(ctx: Context, private val unit: Float, private val focus: Float) : View(ctx) {

    private class Trail(var y: Float, val len: Float, val speed: Float,
                        val alpha: Int, val thick: Float, var x: Float)

    private val trails = ArrayList<Trail>()
    private val still = motionOff(ctx)
    private var last = 0L
    private val rnd = Random(80)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }

    // Random altitude clustered around the focus band; trails near it are longer and brighter.
    private fun spawn(w: Float, h: Float, anywhere: Boolean): Trail {
        // Mean of three uniforms minus 0.5 gives a range of -0.5..0.5 peaked at 0, scaled by 0.9
        // below.
        val k = (rnd.nextFloat() + rnd.nextFloat() + rnd.nextFloat()) / 3f - 0.5f   // pseudo-gaussian
        val hit = (focus + k * 0.9f).coerceIn(0.02f, 0.98f) * h
        // With focus 0.3 and k 0.2, the trail sits at 0.48h and prox = 1 - 0.18*2.2 = 0.604. prox
        // never drops below 0.15; it scales length and alpha.
        val prox = 1f - (abs(hit / h - focus) * 2.2f).coerceIn(0f, 0.85f)   // 1 near the focus
        val len = (60f + rnd.nextFloat() * 220f) * unit * prox
        val speed = (90f + rnd.nextFloat() * 260f) * unit          // px/s, slow and varied
        val a = (60 + rnd.nextInt(140) * prox).toInt().coerceIn(18, 150)
        val th = (0.7f + rnd.nextFloat() * 1.4f) * unit
        // Initial trails are spread across the whole view; respawns start off the left edge, up to
        // 0.6w out.
        val x = if (anywhere) rnd.nextFloat() * (w + len) else -rnd.nextFloat() * w * 0.6f
        return Trail(hit, len, speed, a, th, x)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        trails.clear()
        repeat(34) { trails.add(spawn(w.toFloat(), h.toFloat(), anywhere = true)) }
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val now = SystemClock.uptimeMillis()
        // Capped at 50 ms so a stalled frame does not jump trails. It is 0 on the first frame,
        // after a detach, and whenever still is set.
        val dt = if (last == 0L || still) 0f else (now - last).coerceAtMost(50L) / 1000f
        last = now
        for (i in trails.indices) {
            var tr = trails[i]
            tr.x += tr.speed * dt
            // Replaced only once the tail has passed the right edge.
            if (tr.x - tr.len > w) {
                tr = spawn(w, h, anywhere = false)
                trails[i] = tr
            }
            // gradient tail→head: transparent at the tail, faint yellow at
            // the head (a thin luminous streak)
            val head = tr.x; val tail = tr.x - tr.len
            paint.strokeWidth = tr.thick
            paint.shader = LinearGradient(tail, 0f, head, 0f, 0x00E8FF00,
                (tr.alpha shl 24) or 0xE8FF00, Shader.TileMode.CLAMP)
            c.drawLine(tail, tr.y, head, tr.y, paint)
        }
        if (!still) postInvalidateOnAnimation()
    }

    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); last = 0L }
}
