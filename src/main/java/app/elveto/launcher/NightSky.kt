/*
 * Paints the Bedtime Guardian card's backdrop: a rounded panel with a night gradient, a scatter
 * of stars and a crescent moon in the top right corner, where the card leaves room beside its
 * title. The stars come from a fixed seed, so they stand still from one draw to the next; all
 * sizes scale with u and the colours follow the current skin through Skin.c.
 */
package app.elveto.launcher

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.random.Random

/** The night sky behind the Bedtime card. */
class NightSky(private val u: Float) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun draw(c: Canvas) {
        val w = bounds.width().toFloat(); val h = bounds.height().toFloat()
        val r = 24f * u
        path.reset(); path.addRoundRect(RectF(0f, 0f, w, h), r, r, Path.Direction.CW)
        fill.shader = LinearGradient(0f, 0f, 0f, h,
            intArrayOf(0xFF05040F.toInt(), Skin.c(0xFF1A0826.toInt()), Skin.c(0xFF3A0C2A.toInt())), null, Shader.TileMode.CLAMP)
        c.save(); c.clipPath(path)
        c.drawPath(path, fill)
        // Stars: small dots, a few brighter, thinning toward the bottom.
        val rnd = Random(80)
        p.style = Paint.Style.FILL
        repeat(46) {
            val x = rnd.nextFloat() * w; val y = rnd.nextFloat() * rnd.nextFloat() * h
            p.color = 0xFFFFFFFF.toInt(); p.alpha = 60 + rnd.nextInt(150)
            c.drawCircle(x, y, (0.6f + rnd.nextFloat() * 1.1f) * u, p)
        }
        // The crescent: a pale disc with a second, sky-coloured disc bitten out of it.
        val mx = w - 34f * u; val my = 34f * u; val mr = 15f * u
        p.alpha = 255; p.color = 0xFFFFF3D6.toInt()
        p.setShadowLayer(14f * u, 0f, 0f, 0x88FFE9B0.toInt())
        c.drawCircle(mx, my, mr, p)
        p.clearShadowLayer(); p.color = 0xFF07050F.toInt()
        c.drawCircle(mx + 6f * u, my - 4f * u, mr * 0.86f, p)
        c.restore()
        // A faint rim in her colour.
        p.style = Paint.Style.STROKE; p.strokeWidth = u.coerceAtLeast(1f); p.color = Skin.c(0x55FF5C8A)
        c.drawPath(path, p)
    }

    override fun setAlpha(a: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
