/*
 * Draws a round check mark. When on is true it is a gradient disc with a white tick, otherwise a
 * thin outlined ring. Setting on repaints at once, and every size scales with the view's width and
 * unit.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View

class TickView(ctx: Context, private val unit: Float) : View(ctx) {
    var on = false
        set(v) { field = v; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun onDraw(c: Canvas) {
        val s = width.toFloat()
        val cx = s / 2
        // A margin of unit*2 keeps the stroke's half-width from being clipped at the edges. cx is
        // used for both coordinates, so the view has to be square.
        val r = s / 2 - unit * 2f
        // One Paint serves both branches, and reset clears the shader and style left from the last
        // frame. reset also turns anti-aliasing off, which is why it is set again.
        paint.reset(); paint.isAntiAlias = true
        if (on) {
            paint.shader = LinearGradient(0f, 0f, s, s,
                Skin.c(0xFFFF3DA6.toInt()), Skin.c(0xFF9A3CFF.toInt()),
                Shader.TileMode.CLAMP)
            c.drawCircle(cx, cx, r, paint); paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = unit * 2.2f
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.color = Skin.c(0xFFFFFFFF.toInt())
            path.reset()
            // The tick points are fractions of the width. At 48 px the path runs 14.4,25 then
            // 21.6,31.7 then 34.1,18.2.
            path.moveTo(s * 0.30f, s * 0.52f)
            path.lineTo(s * 0.45f, s * 0.66f)
            path.lineTo(s * 0.71f, s * 0.38f)
            c.drawPath(path, paint)
        } else {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = unit * 1.6f
            paint.color = Skin.c(0x80FFB3E0.toInt())
            c.drawCircle(cx, cx, r, paint)
        }
    }
}
