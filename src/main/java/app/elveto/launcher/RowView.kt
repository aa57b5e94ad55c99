/*
 * Draws one launcher entry in one of three layouts, chosen by iconOnly and compact: a centred icon
 * in a grid cell, an icon above a centred label, or an icon left of a left-aligned label. The
 * owner supplies icon, labelWidth, padLeft and the dp metrics. The measured height and iconSize
 * follow from the mode, and onDraw and iconCentre place the icon the same way. Entries marked
 * special get an animated aura behind the icon that schedules its own redraws. A positive badge
 * adds a count pill at the icon's top-right corner.
 */
package app.elveto.launcher

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.view.animation.OvershootInterpolator
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class RowView(ctx: Context, val entry: Entry, private val fonts: Fonts, private val unit: Float) : View(ctx) {
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG)
    var icon: Bitmap? = null; set(v) { field = v; invalidate() }
    private val bmp = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dst = RectF()
    /**
     * Maximum label width in pixels; the label is ellipsized to it, so the owner must set it
     * before the row shows text.
     */
    var labelWidth = 0f
    /**
     * Compact rows use a smaller, centred label, and their measured height also changes, so a new
     * layout is requested.
     */
    var compact = false; set(v) { field = v; text.textSize = (if (v) 12.5f else 15.5f) * unit; text.textAlign = if (v) Paint.Align.CENTER else Paint.Align.LEFT; requestLayout() }
    var iconOnly = false; set(v) { field = v; requestLayout() }   // full-bleed Apps grid
    /**
     * While this is true, pressing the row gives no Motion.press feedback.
     */
    var lifted = false
    // Per-arrangement metrics, in dp.
    var cellDp = 62f; var iconDp = 44f; var compactIconDp = 34f; var compactDp = 82f
    /**
     * Left inset in pixels for the icon in the regular row layout.
     */
    var padLeft = 0f
    private val dotP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF3B30.toInt() }
    private val ringP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF14081A.toInt() }
    private val numP = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD) }
    private val badgeR = RectF()

    private var badgeScale = 1f
    /** Badge count. 0 hides; going from 0 to a positive count pops it in with a bounce. */
    var badge = 0; set(v) {
        // An unchanged value returns early, so setting the same count again never restarts the
        // pop-in.
        val old = field; if (v == old) return; field = v
        // The scale runs from 0 to 1 over 420 ms, and the overshoot interpolator briefly takes it
        // above 1 before it settles. Any other change, including back to 0, just sets the scale to
        // 1 and redraws.
        if (old == 0 && v > 0) { ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 420; interpolator = OvershootInterpolator(3f)
            addUpdateListener { badgeScale = it.animatedValue as Float; invalidate() }
        }.start() } else { badgeScale = 1f; invalidate() }
    }

    private fun drawBadge(c: Canvas) {
        // Nothing is drawn for a zero or negative count, or while the pop-in is still nearly
        // invisible.
        if (badge <= 0 || badgeScale <= 0.01f) return
        val s = (if (iconOnly) 9.5f else 8.5f) * unit * badgeScale   // half-size
        val n = if (badge > 99) "99+" else badge.toString()
        numP.textSize = s * 1.15f
        // The pill is at least as wide as it is tall, so one digit gives a circle and longer text
        // a wider pill. Example: unit 3, scale 1 and not iconOnly give s = 25.5 and a minimum
        // width of 51 px.
        val w = max(s * 2f, numP.measureText(n) + s * 1f)
        // The position comes from dst, the rect last used to draw the icon, so this must run after
        // the icon is drawn in onDraw.
        val cx = dst.right - s * 0.35f; val cy = dst.top + s * 0.35f
        badgeR.set(cx - w / 2 - 2 * unit, cy - s - 2 * unit, cx + w / 2 + 2 * unit, cy + s + 2 * unit)
        // A ring 2*unit larger is drawn first, then the dot on top of it.
        c.drawRoundRect(badgeR, s + 2 * unit, s + 2 * unit, ringP)
        badgeR.set(cx - w / 2, cy - s, cx + w / 2, cy + s)
        c.drawRoundRect(badgeR, s, s, dotP)
        // A baseline offset of 0.36 of the text size roughly centres the digits vertically on cy.
        c.drawText(n, cx, cy + numP.textSize * 0.36f, numP)
    }
    override fun setPressed(p: Boolean) { if (p != isPressed && !lifted) Motion.press(this, p, 0.90f); super.setPressed(p) }

    /**
     * Regular rows always use a fixed 34 dp icon; iconDp and compactIconDp apply only in their own
     * modes.
     */
    val iconSize get() = ((if (iconOnly) iconDp else if (compact) compactIconDp else 34f) * unit).toInt()

    init {
        text.typeface = fonts.label; text.color = Color.WHITE; text.textSize = 15.5f * unit
        text.setShadowLayer(4f * unit, 0f, 1f * unit, Skin.c(0xcc000000.toInt()))
        isClickable = true; isLongClickable = true; isFocusable = true
        contentDescription = entry.label
    }

    /**
     * Redrawing on a state change lets the dimmed pressed alpha in onDraw take effect.
     */
    override fun drawableStateChanged() { super.drawableStateChanged(); invalidate() }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // Height comes only from the mode, with 58 dp for regular rows, and width is whatever the
        // parent offers. With unit 3, a compact row measures 246 px.
        val h = if (iconOnly) cellDp else if (compact) compactDp else 58f
        setMeasuredDimension(MeasureSpec.getSize(wSpec), (h * unit).toInt())
    }

    // Animated aura for `special` entries: a pulsing colour halo behind the icon, a comet arc
    // that orbits it and two twinkling sparkles. Entirely procedural and only drawn for
    // `special` entries.
    private val auraP = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * All aura phases count seconds from this moment, when the row was created.
     */
    private val auraT0 = System.currentTimeMillis()

    private fun aura(c: Canvas, cx: Float, cy: Float, s: Float) {
        if (!entry.special) return
        val t = (System.currentTimeMillis() - auraT0) / 1000f
        // pulse runs from 0 to 1 and back over 2.6 s.
        val pulse = 0.5f + 0.5f * sin(t * 2f * Math.PI / 2.6).toFloat()
        // Colours come from the current skin frame.
        val frame = Skin.frame(); val a = frame.first; val b = frame.second
        // Soft coloured halo behind the icon — no sharp edge.
        val r = s * (0.62f + 0.08f * pulse)
        auraP.style = Paint.Style.FILL
        // The halo radius grows from 0.62 to 0.70 of the icon size with the pulse. Colour a fills
        // up to 55% of the radius with alpha 70 to 150, fades to b at alpha 0x28 by 80%, and is
        // transparent at the edge.
        auraP.shader = RadialGradient(cx, cy, r,
            intArrayOf((70 + 80 * pulse).toInt() shl 24 or (a and 0xFFFFFF), (0x28 shl 24) or (b and 0xFFFFFF), 0x00000000),
            floatArrayOf(0.55f, 0.8f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, auraP); auraP.shader = null
        // Fading comet — a colour arc that sweeps around the icon.
        auraP.style = Paint.Style.STROKE; auraP.strokeWidth = 2f * unit; auraP.strokeCap = Paint.Cap.ROUND
        // Rotating the canvas 60 degrees per second turns the fixed sweep gradient into an arc
        // that orbits once every 6 s.
        c.save(); c.rotate((t * 60f) % 360f, cx, cy)
        // The arc shows only between 0 and 0.32 of the sweep, brightening to white near 0.24.
        auraP.shader = SweepGradient(cx, cy, intArrayOf(0x00000000, a, Color.WHITE, 0x00000000), floatArrayOf(0f, 0.18f, 0.24f, 0.32f))
        c.drawCircle(cx, cy, s * 0.53f, auraP); c.restore(); auraP.shader = null; auraP.style = Paint.Style.FILL
        // Two twinkling sparkles on out-of-phase cycles.
        repeat(2) { i ->
            val ph = ((t / 1.8f + i * 0.5f) % 1f); val tw = sin(ph * Math.PI).toFloat()
            // Each sparkle sits half the icon size from the centre, at -50 or 140 degrees. It
            // twinkles over 1.8 s, with tw rising from 0 to 1 and back, and the second sparkle
            // runs half a cycle behind the first.
            val ang = Math.toRadians(if (i == 0) -50.0 else 140.0); val rr = s * 0.5f
            val px = cx + rr * cos(ang).toFloat(); val py = cy + rr * sin(ang).toFloat()
            auraP.color = Color.WHITE; auraP.alpha = (220 * tw).toInt()
            val arm = (2.5f + 3f * tw) * unit
            // Two thin rectangles, each 0.36 of an arm thick, cross to form a plus.
            c.drawRect(px - arm * 0.18f, py - arm, px + arm * 0.18f, py + arm, auraP)
            c.drawRect(px - arm, py - arm * 0.18f, px + arm, py + arm * 0.18f, auraP)
        }
        // Alpha must be restored because the paint's alpha also scales the halo shader drawn in
        // the next frame.
        auraP.alpha = 255
        // Redraw requests continue only while the row is attached and shown; the next onDraw
        // restarts the loop.
        if (isAttachedToWindow && isShown) postInvalidateDelayed(40)   // ~25fps, only while visible
    }

    /** Icon centre in this row's own coordinates. */
    fun iconCentre(): Pair<Float, Float> {
        return when {
            // Each case matches the icon centre that onDraw uses for that mode.
            iconOnly -> (width / 2f) to (height / 2f)
            compact -> (width / 2f) to (10f * unit + iconSize / 2f)
            else -> (padLeft + iconSize / 2f) to (height / 2f)
        }
    }

    override fun onDraw(c: Canvas) {
        val pressed = isPressed
        // Pressed rows dim both icon and label to alpha 130.
        bmp.alpha = if (pressed) 130 else 255
        val cy = height / 2f; val s = iconSize.toFloat()
        if (iconOnly) {
            val cx = width / 2f; aura(c, cx, cy, s); icon?.let { val r = s / 2; dst.set(cx - r, cy - r, cx + r, cy + r); c.drawBitmap(it, null, dst, bmp) }
            drawBadge(c); return
        }
        if (compact) {
            val cx = width / 2f; val top = 10f * unit
            aura(c, cx, top + s / 2f, s)
            icon?.let { dst.set(cx - s / 2, top, cx + s / 2, top + s); c.drawBitmap(it, null, dst, bmp) }
            drawBadge(c)
            text.alpha = if (pressed) 130 else 255
            // Compact labels also stay 3*unit clear of each side of the row.
            val maxW = kotlin.math.min(labelWidth, width - 6f * unit)
            val label = TextUtils.ellipsize(entry.label, text, maxW, TextUtils.TruncateAt.END).toString()
            c.drawText(label, cx, top + s + 22f * unit, text)
            return
        }
        aura(c, padLeft + s / 2, cy, s)
        icon?.let { dst.set(padLeft, cy - s / 2, padLeft + s, cy + s / 2); c.drawBitmap(it, null, dst, bmp) }
        drawBadge(c)
        text.alpha = if (pressed) 130 else 255
        val label = TextUtils.ellipsize(entry.label, text, labelWidth, TextUtils.TruncateAt.END).toString()
        // The label starts 20*unit past the icon, and a baseline shift of 0.34 of the text size
        // centres it vertically on the row.
        c.drawText(label, padLeft + s + 20f * unit, cy + text.textSize * 0.34f, text)
    }
}
