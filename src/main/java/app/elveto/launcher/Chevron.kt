/*
 * Provides a private view that strokes an open arrow shape sized to its own bounds. The path and
 * paint settings are rebuilt on every draw, and the stroke width scales with u.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** A right-pointing chevron drawn as a stroked path. */
class Chevron(ctx: Context, private val u: Float) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        p.style = Paint.Style.STROKE; p.strokeWidth = 2f * u
        p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
        p.color = Skin.c(0x99FFB3E0.toInt())
        val w = width.toFloat(); val h = height.toFloat()
        val path = Path()
        // The points span 30% to 70% of the width and 25% to 75% of the height, so the tip sits at
        // the vertical centre; on a 40×40 view it is at (28, 20).
        path.moveTo(w * 0.3f, h * 0.25f)
        path.lineTo(w * 0.7f, h * 0.5f)
        path.lineTo(w * 0.3f, h * 0.75f)
        c.drawPath(path, p)
    }
}
