/*
 * Draws a scaled logo over a blurred, tinted copy of its own alpha, both centred in the view. A
 * sine lift moves both, and a second sine pulses the glow's alpha. The bitmaps are built once at
 * construction. Each frame reads the time since t0 and requests the next frame unless motionOff
 * reported still. With a null logo, nothing is drawn.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import kotlin.math.sin

/**
 * The logo, bobbing gently with a pulsing glow behind it.
 * Held still when motion is turned off.
 */
class HoverLogo(
    ctx: Context,
    private val logo: Bitmap?,
    private val unit: Float,
    private val size: Float,
) : View(ctx) {
    /**
     * Declared above glow so its initializer runs first; glow's builder then overwrites it with
     * the extractAlpha offset.
     */
    private var glowOff = IntArray(2)

    // The logo's alpha, blurred and tinted; glowOff holds where it sits relative to the logo.
    private val glow: Bitmap? = logo?.let {
        val side = size.toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(it, side, side, true)
        val blur = Paint().apply { maskFilter = BlurMaskFilter(unit * 14f, BlurMaskFilter.Blur.NORMAL) }
        val off = IntArray(2)
        // off receives where the blurred alpha's top-left sits relative to the scaled logo; it is
        // negative when the blur spreads outward.
        val alpha = scaled.extractAlpha(blur, off)
        val out = Bitmap.createBitmap(alpha.width, alpha.height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(alpha, 0f, 0f, Paint().apply { color = 0xFFE8FF00.toInt() })
        glowOff = off
        out
    }

    private val sharp: Bitmap? = logo?.let {
        Bitmap.createScaledBitmap(it, size.toInt().coerceAtLeast(1), size.toInt().coerceAtLeast(1), true)
    }
    private val gp = Paint(Paint.FILTER_BITMAP_FLAG)
    private val lp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val still = motionOff(ctx)
    private val t0 = SystemClock.uptimeMillis()

    override fun onDraw(c: Canvas) {
        val sharp = sharp ?: return
        // When still, t stays 0, so lift is 0 and the glow level holds at 0.55.
        val t = if (still) 0f else (SystemClock.uptimeMillis() - t0) / 1000f
        val lift = sin(2.1f * t) * 6f * unit
        // The level swings between 0.30 and 0.80; at the peak, 0.8 × 255 gives alpha 204.
        val glowLevel = sin(t * 1.3f) * 0.25f + 0.55f
        val x = (width - sharp.width) / 2f
        val y = (height - sharp.height) / 2f + lift
        glow?.let {
            gp.alpha = (glowLevel * 255).toInt()
            c.drawBitmap(it, glowOff[0] + x, glowOff[1] + y, gp)
        }
        c.drawBitmap(sharp, x, y, lp)
        if (!still) postInvalidateOnAnimation()
    }
}
