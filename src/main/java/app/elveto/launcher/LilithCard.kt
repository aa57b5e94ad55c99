/*
 * Draws a fixed-height card with an animated face, a name and a status line, and keeps redrawing
 * itself every 42 ms while it is shown. Time elapsed since construction drives all the motion: the
 * breathing halo alpha, which entry of frames is shown, the rotation of the story ring and the
 * status marquee. onDraw stores the face rectangle, and dispatchTouchEvent reads it on the next
 * touch-down to set touchedFace. Setting frames, story or status requests a redraw.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.sin

// Animated friend card: face, name and a status line beneath it.
class LilithCard(
    ctx: Context,
    private val fonts: Fonts,
    private var still: Bitmap?,
    private val unit: Float,
    private val name: () -> String,
) : View(ctx) {

    var frames: Array<Bitmap>? = null; set(v) { field = v; invalidate() }
    var story = false; set(v) { if (field != v) { field = v; invalidate() } }
    /** The status line shown under the name; when empty an idle prompt is shown instead. */
    var status: String = ""; set(v) { if (field != v) { field = v; invalidate() } }

    // True when the current gesture began on the face rather than on the text beside it.
    var touchedFace = false
        private set

    private val born = System.currentTimeMillis()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val img = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val big = TextPaint(Paint.ANTI_ALIAS_FLAG); private val small = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF(); private val face = RectF(); private val draw = RectF(); private val clip = Path()
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    init {
        isClickable = true; isFocusable = true
        big.typeface = fonts.hour; big.color = Skin.c(0xFFFFD1EC.toInt()); big.textSize = unit * 21f
        big.setShadowLayer(8f * unit, 0f, 0f, Skin.c(0xCCFF3DA6.toInt()))
        small.typeface = fonts.label; small.color = Skin.c(0xCCFFE3F3.toInt()); small.textSize = unit * 10.5f
    }

    // Record at touch-down whether this gesture started on the face.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Uses the face rectangle from the last onDraw plus 6unit of slack. Before the first
            // draw that rectangle is empty, so only x below 6unit counts as the face.
            touchedFace = ev.x < (face.right + unit * 6f)
        }
        return super.dispatchTouchEvent(ev)
    }

    // Press feedback scales the whole card.
    override fun setPressed(p: Boolean) { if (p != isPressed) Motion.press(this, p, 0.95f); super.setPressed(p) }

    override fun onMeasure(wSpec: Int, hSpec: Int) { setMeasuredDimension(MeasureSpec.getSize(wSpec), (72f * unit).toInt()) }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val pad = unit * 4f
        val t = System.currentTimeMillis() - born
        rect.set(pad, pad, w - pad, h - pad); val r = unit * 14f
        // A sine with a 2800 ms period, mapped to 0..1; it gives the halo an alpha of 30..70 and
        // the idle dot an alpha of 150..255.
        val breathe = 0.5f + 0.5f * sin(t / 1400.0 * PI).toFloat()

        // Pulsing outer glow.
        halo.strokeWidth = unit * 5f; halo.color = Skin.c(0xFFFF3DA6.toInt())
        halo.alpha = (30 + 40 * breathe).toInt(); c.drawRoundRect(rect, r, r, halo)

        fill.shader = LinearGradient(0f, rect.top, 0f, rect.bottom,
            Skin.c(0x8C3A1450.toInt()), Skin.c(0xB3100614.toInt()), Shader.TileMode.CLAMP)
        c.drawRoundRect(rect, r, r, fill)
        rim.strokeWidth = unit * 1.6f
        rim.shader = LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
            Skin.c(0xFFFF4FA3.toInt()), Skin.c(0xFF9B3DFF.toInt()), Shader.TileMode.CLAMP)
        c.drawRoundRect(rect, r, r, rim)

        // The face: the current animation frame (or the still), clipped to a rounded square.
        val corner = unit * 10f
        // With the measured height of 72unit, the card is 64unit tall and the face is 54unit
        // square, leaving 5unit above and below it.
        val fs = h - pad * 2f - unit * 10f
        this.face.set(rect.left + unit * 5f, rect.top + unit * 5f, rect.left + unit * 5f + fs, rect.top + unit * 5f + fs)
        // The frame index advances every 42 ms and wraps over the array, matching the redraw
        // delay. An empty or null array falls back to still.
        val frame = frames?.takeIf { it.isNotEmpty() }?.let { it[(t / 42 % it.size).toInt()] } ?: still
        if (frame != null) {
            clip.reset(); clip.addRoundRect(this.face, corner, corner, Path.Direction.CW)
            c.save(); c.clipPath(clip)
            // Cover-crop, slightly zoomed and biased upward.
            val s = maxOf(this.face.width() / frame.width, this.face.height() / frame.height) * 1.12f
            // For example, a 100x200 frame in a 54x54 face (unit 1) gives s = 0.54 * 1.12 ≈ 0.605,
            // about 60x121. 46% of that height lies above the face centre and 54% below, so more
            // of the frame's top shows.
            val sw = frame.width * s; val sh = frame.height * s
            draw.set(this.face.centerX() - sw / 2f, this.face.centerY() - sh * 0.46f, this.face.centerX() + sw / 2f, this.face.centerY() + sh * 0.54f)
            c.drawBitmap(frame, null, draw, img)
            c.restore()
        }
        // A rotating ring around the face while a story is available.
        if (story) {
            // The ring rectangle is a copy grown by 1.5unit on each side. The 11.5unit corner in
            // rimRing equals the face's 10unit radius plus that inset.
            val ring = RectF(this.face); ring.inset(-unit * 1.5f, -unit * 1.5f)
            rimRing(c, ring, t)
        }

        // Name, shrunk to fit, then the status line (or an idle prompt) beneath it.
        val textX = this.face.right + unit * 10f; val textW = rect.right - textX - 8f * unit
        // The size is reset each frame because an earlier frame may have shrunk it.
        big.textSize = unit * 21f; val tw = big.measureText(name())
        // Shrinks in proportion but never below 14unit: for textW 150unit and tw 210unit the size
        // becomes 15unit. Anything that still overflows is ellipsized.
        if (tw > textW) big.textSize = maxOf(unit * 14f, unit * 21f * textW / tw)
        c.drawText(TextUtils.ellipsize(name(), big, textW, TextUtils.TruncateAt.END).toString(), textX, rect.centerY() - unit, big)
        val ky = rect.centerY() + unit * 14f
        val line = status.ifEmpty { if (story) "New MyDay \u2728" else "Ask me" }
        if (status.isEmpty()) {
            // Live-pulse dot beside the idle prompt.
            dot.color = Skin.c(0xFF2FE08A.toInt()); dot.alpha = (150 + 105 * breathe).toInt()
            c.drawCircle(textX + unit * 3.5f, ky - unit * 3.5f, unit * 3.2f, dot)
            small.textSize = unit * 10.5f
            c.drawText(TextUtils.ellipsize(line, small, textW - unit * 11f, TextUtils.TruncateAt.END).toString(), textX + unit * 11f, ky, small)
        } else {
            // Status lines scroll as a marquee when they overflow (1.5s dwell).
            small.textSize = unit * 10f
            val sw = small.measureText(line)
            if (sw <= textW) c.drawText(line, textX, ky, small)
            else {
                // The two copies sit travel apart and move at 24unit per second after a 1500 ms
                // pause. At the end of a period, shift equals travel, so the second copy stands
                // where the first began and the loop restarts without a jump. For sw 200unit,
                // travel is 228unit and the period is 11000 ms.
                val travel = sw + 28f * unit
                val period = (travel / (unit * 24f) * 1000).toLong() + 1500
                val shift = (t % period).let { if (it < 1500) 0f else (it - 1500) / 1000f * 24f * unit }
                // Clips to the text column so the scrolling copies never draw over the face or
                // past the card edge.
                c.save(); c.clipRect(textX, ky - unit * 14f, textX + textW, ky + unit * 5f)
                c.drawText(line, textX - shift, ky, small); c.drawText(line, textX - shift + travel, ky, small)
                c.restore()
            }
            small.textSize = unit * 10.5f
        }

        // Keep animating only while the card is shown.
        if (isShown) postInvalidateDelayed(42)
    }

    // Rotating sweep-gradient ring drawn around the face.
    private fun rimRing(c: Canvas, r: RectF, t: Long) {
        ring.strokeWidth = unit * 3f
        val gradient = SweepGradient(r.centerX(), r.centerY(),
            intArrayOf(0xFFFF3DA6.toInt(), 0xFFFFB13D.toInt(), 0xFFFFF03D.toInt(), 0xFF3DFF8A.toInt(),
                0xFF3DB8FF.toInt(), 0xFF9B3DFF.toInt(), 0xFFFF3DA6.toInt()), null)
        // Rotation is t/12 degrees, one full turn every 4320 ms. The colour list starts and ends
        // on the same pink, so the sweep has no visible seam.
        val m = Matrix(); m.setRotate((t / 12f) % 360f, r.centerX(), r.centerY())
        gradient.setLocalMatrix(m)
        ring.shader = gradient
        c.drawRoundRect(r, unit * 11.5f, unit * 11.5f, ring)
    }
}
