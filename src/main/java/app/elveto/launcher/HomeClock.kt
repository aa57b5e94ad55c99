/*
 * The home screen's clock: the time and the date in the active character's display face, with the
 * user's own photos from ClockGallery in a framed card when its mode asks for them. reload reads
 * the mode, the photos, the interval and the effect again and lays the parts out for the mode:
 * the time alone (CLASSIC), over the card's foot (BEHIND), small under the card (SMALL_TIME) or
 * left out (ONLY). While attached, a main-thread tick sets the time every second and, every
 * ClockGallery.every seconds, brings in the next photo with the chosen effect; two image views
 * take turns as the front one.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Date
import kotlin.random.Random

/** The clock on the home screen, over the clock photos when ClockGallery's mode shows them. */
class HomeClock(ctx: Context, fonts: Fonts, private val unit: Float) : FrameLayout(ctx) {
    private fun dp(v: Float) = (v * unit).toInt()
    private val card = FrameLayout(ctx)
    private var front = ImageView(ctx)
    private var back = ImageView(ctx)
    private val texts = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    val time = TextView(ctx).apply {
        typeface = fonts.hour; includeFontPadding = false; maxLines = 1; setTextColor(Skin.c(0xFFFFE3F1.toInt()))
        setShadowLayer(12f * unit, 0f, 0f, Skin.c(0xAAFF3DA6.toInt()))
    }
    private val date = TextView(ctx).apply {
        typeface = fonts.label; maxLines = 1; setTextColor(Skin.c(0xCCFFD6EE.toInt()))
        setShadowLayer(6f * unit, 0f, 0f, 0xAA000000.toInt())
    }
    /** The decoded gallery; empty in CLASSIC mode. */
    var photos: List<Bitmap> = emptyList(); private set
    var mode = ClockGallery.CLASSIC; private set
    /** The time's size in units for the mode, before it shrinks to the texts' room. */
    private var big = 58f
    private var shown = 0
    private var ticks = 0
    private val main = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            setTime()
            if (photos.size > 1 && ++ticks >= ClockGallery.every(context).coerceAtLeast(1)) { ticks = 0; next() }
            main.postDelayed(this, 1000)
        }
    }

    init {
        // The card clips its photos to rounded corners and wears the skin's frame as a rim.
        card.clipToOutline = true
        card.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) = o.setRoundRect(0, 0, v.width, v.height, 18f * unit)
        }
        for (v in listOf(back, front)) { v.scaleType = ImageView.ScaleType.CENTER_CROP; card.addView(v, LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        card.foreground = GradientDrawable().apply {
            cornerRadius = 18f * unit; setStroke(dp(1.6f).coerceAtLeast(1), Skin.frame().first)
        }
        addView(card, LayoutParams(MATCH_PARENT, dp(180f)))
        texts.addView(time); texts.addView(date)
        addView(texts, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        reload()
    }

    /** Reads ClockGallery again and lays the clock out for its mode. */
    fun reload() {
        mode = ClockGallery.mode(context)
        photos.forEach { it.recycle() }
        photos = if (mode == ClockGallery.CLASSIC) emptyList() else ClockGallery.load(context)
        shown = 0; ticks = 0
        front.setImageBitmap(photos.firstOrNull()); back.setImageBitmap(null)
        card.visibility = if (photos.isEmpty()) GONE else VISIBLE
        texts.visibility = if (mode == ClockGallery.ONLY) GONE else VISIBLE
        big = if (mode == ClockGallery.SMALL_TIME) 26f else 58f
        (texts.layoutParams as LayoutParams).apply {
            // BEHIND puts the time over the card's foot; SMALL_TIME puts it under the card.
            gravity = if (mode == ClockGallery.BEHIND) Gravity.BOTTOM or Gravity.START else Gravity.TOP or Gravity.START
            topMargin = if (mode == ClockGallery.SMALL_TIME) dp(188f) else 0
            leftMargin = if (mode == ClockGallery.BEHIND) dp(12f) else 0; bottomMargin = leftMargin
        }
        texts.requestLayout()
        contentDescription = if (photos.isEmpty()) "Clock" else "Clock with ${photos.size} photos"
        setTime()
    }

    /** The time and the date each keep to one line: their sizes shrink to fit the texts' room in the clock. */
    override fun onMeasure(w: Int, h: Int) {
        val room = (texts.layoutParams as LayoutParams).let { MeasureSpec.getSize(w) - it.leftMargin - it.rightMargin }.toFloat()
        fit(time, big * unit, "00:00", room); fit(date, 13f * unit, date.text, room)
        super.onMeasure(w, h)
    }

    /**
     * Widths round to whole pixels and don't scale evenly, so the size steps down until [sample]
     * really fits. It is measured on a copy of the paint: setTextSize lays the text out again only
     * when the paint's own size changes.
     */
    private fun fit(t: TextView, size: Float, sample: CharSequence, room: Float) {
        val p = TextPaint(t.paint)
        var s = size
        while (s > 1f) {
            p.textSize = s
            val need = p.measureText(sample.toString())
            if (need <= room) break
            s = minOf(s - 0.5f, s * room / need)
        }
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, s)
    }

    private fun setTime() {
        val now = Date()
        time.text = DateFormat.format(if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm", now)
        date.text = DateFormat.format("EEEE, d MMMM", now)
    }

    /** Brings in the next photo with the effect ClockGallery keeps; Mix picks one at random. */
    fun next() {
        if (photos.size < 2) return
        shown = (shown + 1) % photos.size
        val out = front; val inn = back
        front = inn; back = out
        inn.setImageBitmap(photos[shown]); inn.bringToFront()
        val w = card.width.toFloat(); val h = card.height.toFloat()
        val fx = ClockGallery.effect(context).let { if (it == 5) Random.nextInt(5) else it }
        listOf(inn, out).forEach { it.animate().setStartDelay(0).cancel(); it.alpha = 1f; it.translationX = 0f; it.translationY = 0f; it.scaleX = 1f; it.scaleY = 1f; it.rotationY = 0f }
        val a = inn.animate().setDuration(700).setInterpolator(Motion.emph)
        when (fx) {
            1 -> { inn.translationX = w; a.translationX(0f); out.animate().translationX(-w).setDuration(700).setInterpolator(Motion.emph) }
            2 -> { inn.translationY = h; a.translationY(0f) }
            3 -> { inn.alpha = 0f; inn.scaleX = 1.3f; inn.scaleY = 1.3f; a.alpha(1f).scaleX(1f).scaleY(1f) }
            4 -> { inn.rotationY = -90f; a.rotationY(0f).setStartDelay(350).setDuration(350)
                   out.animate().rotationY(90f).setDuration(350) }
            else -> { inn.alpha = 0f; a.alpha(1f) }
        }
        a.start()
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); main.removeCallbacks(tick); main.post(tick) }

    override fun onDetachedFromWindow() { main.removeCallbacks(tick); super.onDetachedFromWindow() }
}
