/*
 * Draws the full-screen bedtime cover and its parent PIN keypad as two layers stacked in one
 * FrameLayout. The message face shows first, and the keypad stays hidden until the "Parent PIN"
 * button swaps the two. Digits collect in typed up to four, and the fourth hands the entry to the
 * tryPin callback, which decides whether the lock lifts. refresh rewrites the "Free again at" line
 * from Bedtime; it runs once while the view is built and again whenever the owner calls it. All
 * sizes go through dp, which scales by U rather than by display density.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

// Full-screen bedtime lock. Only the parent PIN lets the phone be used again.
internal class LockView(context: Context, private val U: Float, private val tryPin: (String) -> Boolean)
    : FrameLayout(context) {

    /**
     * Skin.cur is read once, when the view is built, so a later skin change does not recolour it.
     * hot is the accent for the ring, title and error text, checked in NASH, JELLY, then default
     * order.
     */
    private val cold = Skin.cur == Skin.NASH
    private val pink = Skin.cur == Skin.JELLY
    private val hot = if (cold) 0xFF1E7FD0.toInt() else if (pink) 0xFFFF4FA8.toInt() else 0xFFFF2A4D.toInt()
    private val until = TextView(context)             // when it lets you back in

    private val pad = LinearLayout(context)           // the parent PIN pad
    private val main = LinearLayout(context)
    private val dots = TextView(context)
    private val msg = TextView(context)
    /**
     * Holds the digits entered so far, from zero to four characters; it is cleared whenever the
     * pad opens and after each four-digit attempt.
     */
    private var typed = ""

    /**
     * Turns a size in the 360-part unit into whole pixels; with U = 3, dp(1.2f) is 3.6, which
     * rounds to 4.
     */
    private fun dp(v: Float) = (v * U).roundToInt()

    init {
        isClickable = true; isFocusable = false   // swallow every touch behind it
        setBackground(GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            if (cold) intArrayOf(0xFF04101F.toInt(), 0xFF0A2340.toInt())
            else if (pink) intArrayOf(0xFF1A0612.toInt(), 0xFF3A0B2A.toInt())
            else intArrayOf(0xFF120004.toInt(), 0xFF3A0010.toInt())))

        // Falls back to the skin's enum name when the stored aiName is empty, so the footer line
        // never starts with a blank name.
        val her = Store.get(context).aiName.ifEmpty { Skin.cur.name }

        main.apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(ImageView(context).apply {
                // A missing or unreadable face asset is ignored and leaves the image empty, while
                // the oval outline still clips whatever shows.
                try { context.assets.open(Skin.asset("face/still.jpg")).use {
                    setImageBitmap(BitmapFactory.decodeStream(it)) } } catch (e: Throwable) {}
                scaleType = ImageView.ScaleType.CENTER_CROP
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(v: View, o: Outline) { o.setOval(0, 0, v.width, v.height) } }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setStroke(dp(3f), hot) }
            }, LinearLayout.LayoutParams(dp(132f), dp(132f)))
            addView(TextView(context).apply {
                text = "MARTIAL LAW"; setTextColor(hot); letterSpacing = .18f
                typeface = Typeface.create("sans-serif-black", Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * U)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(22f) })
            addView(TextView(context).apply {
                gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
                text = if (cold) "It's bedtime. The phone sleeps now. So do you."
                       else if (pink) "It's bedtime! No more shows, no more games. Go to sleep!"
                       else "Bedtime. Phone down. Go to sleep."
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * U); setLineSpacing(dp(3f).toFloat(), 1f)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f); leftMargin = dp(28f); rightMargin = dp(28f) })
            until.apply {
                gravity = Gravity.CENTER; setTextColor(0xCCFFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * U)
            }
            // Runs before until is added, so the line already has text at first layout.
            refresh()
            addView(until, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12f); leftMargin = dp(28f); rightMargin = dp(28f) })

            // opens the PIN pad
            addView(TextView(context).apply {
                text = "Parent PIN"; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * U)
                setPadding(dp(26f), dp(12f), dp(26f), dp(12f))
                background = GradientDrawable().apply { cornerRadius = 24f * U; setColor(0x26FFFFFF)
                    setStroke(dp(1.2f).coerceAtLeast(1), 0x80FFFFFF.toInt()) }
                // Exactly one layer stays visible, and typed and the error are reset, so a
                // half-entered PIN never survives closing and reopening the pad.
                setOnClickListener { main.visibility = GONE; pad.visibility = VISIBLE; typed = ""; showDots(); msg.text = "" }
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(34f) })
            addView(TextView(context).apply {
                text = "$her lets calls and alarms through."; setTextColor(0x80FFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * U)
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(14f) })
        }
        addView(main, LayoutParams(-1, -2).apply { gravity = Gravity.CENTER })

        // The pad is filled before it is hidden and added; it sits centred in the same frame as
        // main, on top of it.
        buildPad()
        pad.visibility = GONE
        addView(pad, LayoutParams(-1, -2).apply { gravity = Gravity.CENTER })
    }

    /**
     * Bedtime.wake gives the wake time and Bedtime.label formats it, so each call picks up any
     * change in the wake time.
     */
    fun refresh() { until.text = "Free again at ${Bedtime.label(context, Bedtime.wake(context))}." }

    private fun showDots() {
        // Always shows four symbols, filled for each typed digit and hollow for the rest; typed
        // "27" gives "● ● ○ ○".
        dots.text = (0 until 4).joinToString("  ") { if (it < typed.length) "●" else "○" }
    }

    private fun buildPad() {
        pad.orientation = LinearLayout.VERTICAL
        pad.gravity = Gravity.CENTER_HORIZONTAL
        pad.addView(TextView(context).apply { text = "Parent PIN"; setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f * U)
            gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2))
        pad.addView(TextView(context).apply { text = "Lets the phone be used for 30 minutes."
            setTextColor(0xB3FFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * U) },
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(4f) })
        dots.apply { setTextColor(0xFFFFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f * U) }
        pad.addView(dots, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(18f) })
        msg.apply { setTextColor(hot); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * U); minHeight = dp(22f); gravity = Gravity.CENTER }
        pad.addView(msg, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6f) })

        val grid = GridLayout(context).apply { columnCount = 3 }
        // Twelve keys in three columns make four rows: 1–3, 4–6, 7–9, then Back, 0 and ⌫.
        for (k in listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "Back", "0", "⌫")) {
            grid.addView(TextView(context).apply {
                text = k; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
                // Only multi-character labels such as "Back" get the smaller text; ⌫ is one
                // character, so it gets 24.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, (if (k.length > 1) 14f else 24f) * U)
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
                // Only digit keys get the round backdrop; Back and ⌫ stay bare.
                if (k.length == 1 && k != "⌫") background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(0x1FFFFFFF) }
                setOnClickListener { key(k) }
            }, GridLayout.LayoutParams().apply { width = dp(72f); height = dp(72f)
                setMargins(dp(8f), dp(6f), dp(8f), dp(6f)) })
        }
        pad.addView(grid, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8f) })
    }

    private fun key(k: String) {
        when (k) {
            "Back" -> { pad.visibility = GONE; main.visibility = VISIBLE; return }
            "⌫" -> typed = typed.dropLast(1)
            else -> if (typed.length < 4) typed += k
        }
        msg.text = ""; showDots()
        if (typed.length == 4) {
            // typed is cleared before tryPin, so the next attempt starts empty whether or not the
            // PIN matched.
            val entered = typed; typed = ""
            if (!tryPin(entered)) {
                // showDots runs again here because typed was emptied after the first call.
                msg.text = "Wrong PIN"; showDots()
                // Shakes the pad 12 units right over 50 ms, 12 left over 80 ms, then back to 0
                // over 60 ms, each step chained through withEndAction.
                pad.animate().translationX(dp(12f).toFloat()).setDuration(50).withEndAction {
                    pad.animate().translationX(-dp(12f).toFloat()).setDuration(80).withEndAction {
                        pad.animate().translationX(0f).setDuration(60).start() }.start() }.start()
            }
        }
    }
}
