/*
 * Draws a pill-shaped usage bar: a faint full-width track, then a left-aligned fill with a
 * horizontal gradient sized by the given share.
 */
package app.elveto.launcher

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/** Rounded usage bar filled to [share] of its width (at least a sliver), with a gradient fill. */
@SuppressLint("ViewConstructor")
class ShareBar(ctx: Context, private val share: Float, private val u: Float) : View(ctx) {
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Skin.c(0x1fffffff) }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val r = RectF()
    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        r.set(0f, 0f, w, h); c.drawRoundRect(r, h / 2, h / 2, track)
        fill.shader = LinearGradient(0f, 0f, w, 0f, Skin.c(0xffff3d8b.toInt()), Skin.c(0xff9b5bff.toInt()), Shader.TileMode.CLAMP)
        // Share is clamped to 0.04..1, so 0 still shows 4% of the width and 1.5 fills it; radius
        // h/2 keeps both ends round.
        r.set(0f, 0f, w * share.coerceIn(0.04f, 1f), h)
        c.drawRoundRect(r, h / 2, h / 2, fill)
    }
}
