/*
 * Draws a storage gauge entirely in onDraw: a glowing rounded body, a ring whose arc shows the
 * used percentage, a headline and a status line. used, free and level are set from outside, and
 * each setter calls invalidate so the next frame shows the new value. level chooses both the
 * colour pair and the status text. The height is fixed by unit, while the width follows what the
 * parent offers.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import android.text.TextUtils
import android.view.View

/**
 * The storage gauge: a glowing ring with the used percentage and a status line.
 * Green = fine · orange = low · red = full.
 */
class StatusCard(ctx: Context, private val fonts: Fonts, private val unit: Float) : View(ctx) {

    /**
     * onDraw clamps the arc to 0..100 and shows "--" for any negative value.
     */
    var used = -1
        set(v) { field = v; invalidate() }   // 0..100, or -1 when unknown
    /**
     * Headline text; an empty string draws "Storage" instead.
     */
    var free = ""
        set(v) { field = v; invalidate() }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.6f * unit }
    private val glowP = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4 * unit;
        maskFilter = BlurMaskFilter(6 * unit, BlurMaskFilter.Blur.NORMAL) }
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4 * unit; color = Skin.c(0x2EFFFFFF) }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4 * unit; strokeCap = Paint.Cap.ROUND }
    private val num = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = fonts.tech; color = Color.WHITE
        textSize = 9 * unit; textAlign = Paint.Align.CENTER }
    private val big = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = fonts.label; color = Color.WHITE
        textSize = 13 * unit; setShadowLayer(3 * unit, 0f, 1 * unit, Skin.c(0xAA000000.toInt())) }
    private val small = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = fonts.label; color = Skin.c(0xCCFFE3F3.toInt())
        textSize = 10.5f * unit }

    /**
     * Reused for the body rectangle on every draw, so it holds no state between frames.
     */
    private val r = RectF()

    /** 0 = ready, 1 = low storage, 2 = full */
    var level = 0
        set(v) { field = v; invalidate() }

    override fun setPressed(pressed: Boolean) {
        // Animates only when the pressed state actually changes, so repeated calls with the same
        // value don't restart the animation.
        if (pressed != isPressed) Motion.press(this, pressed, 0.95f)
        super.setPressed(pressed)
    }

    init {
        isClickable = true
        isLongClickable = true
        isFocusable = true
        // The BlurMaskFilter glow on glowP needs a software layer, because hardware-accelerated
        // drawing ignores mask filters on older Android versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec)
        // Takes the offered width whatever the spec mode and fixes the height at 64 units, so a
        // unit of 2.75 gives 176 px.
        setMeasuredDimension(w, (64 * unit).toInt())
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val pad = 4 * unit; r.set(pad, pad, w - pad, h - pad)
        val radius = 14 * unit

        // Any level other than 1 or 2 uses the ready colours. base and alt are the two ends of the
        // rim and arc gradients.
        val base = when (level) { 1 -> Skin.c(0xFFFFB13D.toInt()); 2 -> Skin.c(0xFFFF3D5A.toInt()); else -> Skin.c(0xFF2FE08A.toInt()) }
        val alt = when (level) { 1 -> Skin.c(0xFFFF6A3D.toInt()); 2 -> Skin.c(0xFFFF8A3D.toInt()); else -> Skin.c(0xFF35D0FF.toInt()) }

        // outer bloom + body
        glowP.color = base; glowP.alpha = 70
        c.drawRoundRect(r, radius, radius, glowP)
        fill.shader = LinearGradient(0f, r.top, 0f, r.bottom, Skin.c(0x66301440), Skin.c(0x99100614.toInt()), Shader.TileMode.CLAMP)
        c.drawRoundRect(r, radius, radius, fill)
        rim.shader = LinearGradient(r.left, r.top, r.right, r.bottom, base, alt, Shader.TileMode.CLAMP)
        c.drawRoundRect(r, radius, radius, rim)

        // gauge ring
        val ringR = 15 * unit
        // The ring sits 12 units inside the body's left edge and is centred vertically.
        val cx = r.left + 12 * unit + ringR; val cy = h / 2f
        val ring = RectF(cx - ringR, cy - ringR, cx + ringR, cy + ringR)
        c.drawOval(ring, track)
        val pct = used.coerceIn(0, 100)
        arc.shader = LinearGradient(ring.left, ring.top, ring.right, ring.bottom, base, alt, Shader.TileMode.CLAMP)
        // The arc starts at the top (-90°) and sweeps clockwise in proportion to pct, so used 40
        // gives 144°. Nothing is drawn when used is negative.
        if (used >= 0) c.drawArc(ring, -90f, pct * 360f / 100f, false, arc)
        // Moving the baseline down by 0.36 of the text size roughly centres the digits in the
        // ring.
        c.drawText(if (used >= 0) "$pct%" else "--", cx, cy + num.textSize * 0.36f, num)

        // text
        val tx = ring.right + 8 * unit
        // Both text lines are ellipsized to the width between the ring and the body's right edge,
        // less 8 units.
        val maxW = (r.right - tx - 8 * unit)
        c.drawText(TextUtils.ellipsize(free.ifEmpty { "Storage" }, big, maxW, TextUtils.TruncateAt.END).toString(),
            tx, cy - 3 * unit, big)
        val pill = when (level) { 1 -> "Running low"; 2 -> "Delete files"; else -> "Can install" }
        small.color = when (level) { 1 -> Skin.c(0xFFFFD08A.toInt()); 2 -> Skin.c(0xFFFF8A8A.toInt()); else -> Skin.c(0xCCB8FFE0.toInt()) }
        c.drawText(TextUtils.ellipsize(pill, small, maxW, TextUtils.TruncateAt.END).toString(),
            tx, cy + 15 * unit, small)
    }
}
