/*
 * Builds a tappable card with cover-cropped, optionally color-filtered art and a bottom text
 * column for title, subtitle and tag. The size hook prepares the rounded clip path and fade
 * gradient that onDraw reuses, so drawing allocates no paths. Drawing clips art and fade to the
 * rounded shape, then strokes either a plain rim or a layered gold glow. tintFor supplies the
 * per-skin filter passed in as tint.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.cos
import kotlin.math.sin

class PowerCard(ctx: Context, private val unit: Float, display: Typeface, private val tint: ColorFilter?) : FrameLayout(ctx) {
    companion object {
        /**
         * Scales saturation only; 0 gives grayscale.
         */
        private fun sat(v: Float) = ColorMatrix().apply { setSaturation(v) }
        /**
         * Multiplies R, G and B by v and leaves alpha unchanged.
         */
        private fun bright(v: Float) = ColorMatrix().apply { setScale(v, v, v, 1f) }
        // Hue rotation in RGB space (the luminance-preserving matrix from the
        // W3C/SVG filter spec, Android-matrix row layout).
        private fun hue(deg: Float): ColorMatrix {
            val rad = Math.toRadians(deg.toDouble()); val c = cos(rad).toFloat(); val s = sin(rad).toFloat()
            return ColorMatrix(floatArrayOf(
                0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f, 0f, 0f,
                0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f, 0f, 0f,
                0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f))
        }
        /** Art tint per game: NASH gets -95° hue and 0.85 saturation, JELLY
         *  +18° hue and an 8% brightness lift; other skins stay untinted. */
        fun tintFor(w: Skin.Who): ColorFilter? = when (w) {
            // postConcat makes the hue rotation apply first and the saturation change after it;
            // the JELLY case works the same way with brightness.
            Skin.NASH -> ColorMatrixColorFilter(hue(-95f).apply { postConcat(sat(0.85f)) })
            Skin.JELLY -> ColorMatrixColorFilter(hue(18f).apply { postConcat(bright(1.08f)) })
            else -> null
        }
        const val GOLD = 0xFFFFD45A.toInt()
    }

    private val title = TextView(ctx)
    private val sub = TextView(ctx)
    private val tag = TextView(ctx)
    /**
     * Assigning new art triggers a redraw.
     */
    var art: Bitmap? = null; set(v) { field = v; invalidate() }
    var gold: Boolean = false
        set(v) {
            field = v
            // Only the true branch restyles the tag. Setting false only redraws, which switches
            // the rim back to the plain style.
            if (v) { tag.setTextColor(GOLD); tag.setShadowLayer(6f * unit, 0f, 0f, 0xAAFFB300.toInt()) }
            invalidate()
        }

    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val shade = Paint()
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clip = Path()
    private val box = RectF()
    private val dst = RectF()

    init {
        isClickable = true
        // FrameLayout skips onDraw by default; without this the art, fade and rim would not
        // appear.
        setWillNotDraw(false)
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        title.typeface = display
        title.setTextColor(Color.WHITE)
        title.gravity = Gravity.CENTER
        title.maxLines = 1
        // Auto-size fits the title between 12 and 19 units in 1-pixel steps. This relies on the
        // fixed 26-unit row height set below.
        title.setAutoSizeTextTypeUniformWithConfiguration((12 * unit).toInt(), (19 * unit).toInt(), 1, TypedValue.COMPLEX_UNIT_PX)
        title.setShadowLayer(14f * unit, 0f, 0f, Skin.c(0xFFE0308F.toInt()))
        col.addView(title, LinearLayout.LayoutParams(-1, (26 * unit).toInt()))

        sub.setTextColor(0xE6FFFFFF.toInt())
        sub.gravity = Gravity.CENTER
        sub.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.5f * unit)
        sub.maxLines = 1
        sub.ellipsize = TextUtils.TruncateAt.END
        sub.setShadowLayer(4f * unit, 0f, 1f * unit, Color.BLACK)
        col.addView(sub)

        tag.typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        tag.letterSpacing = 0.14f
        tag.setTextColor(Skin.frame().first)
        tag.gravity = Gravity.CENTER
        tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10f * unit)
        tag.setShadowLayer(6f * unit, 0f, 0f, Skin.c(0xAAE0308F.toInt()))
        tag.setPadding(0, (5 * unit).toInt(), 0, 0)
        col.addView(tag)

        // The text column fills the width inside 8-unit side margins and sits 11 units above the
        // bottom edge.
        addView(col, LayoutParams(-1, -2, Gravity.BOTTOM).apply {
            leftMargin = (8 * unit).toInt(); rightMargin = (8 * unit).toInt(); bottomMargin = (11 * unit).toInt()
        })
    }

    fun set(t: String, s: String, g: String) {
        title.text = t; sub.text = s; tag.text = g
    }

    override fun setPressed(pressed: Boolean) {
        // Motion.press runs only on a real state change, since setPressed can be called again with
        // the same value.
        if (pressed != isPressed) Motion.press(this, pressed, 0.94f)
        super.setPressed(pressed)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        val r = 18f * unit
        box.set(0f, 0f, w.toFloat(), h.toFloat())
        // Rebuilt on every size change because both the clip and the gradient depend on w and h.
        // onDraw assumes this has already run.
        clip.reset(); clip.addRoundRect(box, r, r, Path.Direction.CW)
        // The fade stays transparent above 35% of the height and darkens toward the bottom, behind
        // the text.
        shade.shader = LinearGradient(0f, h * 0.35f, 0f, h.toFloat(),
            intArrayOf(0x00000000, 0x99070210.toInt(), 0xF2070210.toInt()),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val r = 18f * unit
        c.save()
        c.clipPath(clip)
        val a = art
        if (a != null) {
            val s = maxOf(w / a.width, h / a.height)
            val dw = a.width * s; val dh = a.height * s
            // Vertical overflow is cropped 30% from the top and 70% from the bottom.
            val top = (h - dh) * 0.3f
            dst.set((w - dw) / 2f, top, (w + dw) / 2f, top + dh)
            // The paint is shared, so the filter is set on each draw and cleared in the else
            // branch.
            p.colorFilter = tint
            c.drawBitmap(a, null, dst, p)
        } else {
            p.colorFilter = null
            p.color = Skin.c(0xFF1E0B22.toInt())
            c.drawRect(box, p)
        }
        c.drawRect(box, shade)
        c.restore()
        rim.style = Paint.Style.STROKE
        if (gold) {
            // Layered glow clipped inside the card, then a solid gold rim.
            c.save(); c.clipPath(clip)
            // Seven strokes centered on the edge shrink from 18.2 to 2.6 units. The clip hides
            // their outer halves, and their faint color builds up brightest near the border, where
            // all seven overlap.
            for (i in 7 downTo 1) {
                rim.strokeWidth = i * 2.6f * unit
                rim.color = 0x12FFD45A
                c.drawRoundRect(box, r, r, rim)
            }
            c.restore()
            rim.strokeWidth = 2f * unit
            rim.color = GOLD
            // Inset by half the 2-unit stroke so the gold line stays inside the view; the plain
            // rim below uses 0.6 for its 1.2-unit stroke.
            val h2 = unit; c.drawRoundRect(RectF(h2, h2, w - h2, h - h2), r, r, rim)
        } else {
            rim.strokeWidth = 1.2f * unit
            rim.color = Skin.c(0x80FF8AC6.toInt())
            c.drawRoundRect(RectF(0.6f * unit, 0.6f * unit, w - 0.6f * unit, h - 0.6f * unit), r, r, rim)
        }
    }
}
