/*
 * Draws the normal text, then, unless motionOff reported reduced motion at construction, a
 * diagonal white highlight band that sweeps across once every 3.4 s.
 */
package app.elveto.launcher

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import android.widget.TextView

/** Text with a periodic light sweep drawn over it.
 * Stays still when motion is reduced. */
@SuppressLint("ViewConstructor")
class ShineText(ctx: Context, private val u: Float) : TextView(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val still = motionOff(ctx)
    private val t0 = SystemClock.uptimeMillis()
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        if (still) return
        val dur = 3400L
        val t = ((SystemClock.uptimeMillis() - t0) % dur).toFloat()
        if (t < 900f) {
            // For the first 900 ms of each cycle the band centre travels from 70u left of the view
            // to 70u past its right edge; at t = 450, x = width/2.
            val x = (t / 900f) * (width + 2 * 70f * u) - 70f * u
            p.shader = LinearGradient(x - 70f * u, 0f, x + 70f * u, height.toFloat(),
                intArrayOf(0x00ffffff, 0x99ffffff.toInt(), 0x00ffffff), null, Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), p)
        }
        // Redraws every frame, including the idle 2.5 s between sweeps; the still path returns
        // before this, so it never animates.
        postInvalidateOnAnimation()
    }
}
