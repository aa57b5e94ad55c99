/*
 * Draws the settings sheet's title in the active character's display face, as neon: a blurred
 * glow pass of the letters, then the letters filled with a light-to-pink gradient. The text size
 * follows the view's height, the text starts at the left edge and sits centred vertically, and
 * every colour goes through Skin.c.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/** The glowing "Settings" title at the top of the settings sheet. */
class NeonTitle(ctx: Context, fonts: Fonts, private val unit: Float) : View(ctx) {
    private val text = "Settings"
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = fonts.hour }
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = fonts.hour }

    /** BlurMaskFilter needs a software layer to show. */
    init { setLayerType(LAYER_TYPE_SOFTWARE, null); contentDescription = text }

    override fun onDraw(c: Canvas) {
        val size = height * 0.7f
        glow.textSize = size; ink.textSize = size
        // Centres the letters between ascent and descent; the glow's blur radius leaves room at
        // the left so the first letter's halo is not cut.
        val x = 4f * unit
        val y = (height - ink.ascent() - ink.descent()) / 2f
        glow.color = Skin.c(0xCCFF3DA6.toInt())
        glow.maskFilter = BlurMaskFilter(9f * unit, BlurMaskFilter.Blur.NORMAL)
        c.drawText(text, x, y, glow)
        ink.shader = LinearGradient(x, 0f, x + ink.measureText(text), 0f,
            Skin.c(0xFFFFE3F1.toInt()), Skin.c(0xFFFF7AC8.toInt()), Shader.TileMode.CLAMP)
        c.drawText(text, x, y, ink)
    }
}
