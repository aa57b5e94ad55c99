/*
 * Builds the companion picker card as a vertical LinearLayout. It holds a row with one equal-width
 * cell per entry in Skin.all, followed by a footer cue. Each cell stacks a PickFace, the
 * companion's name, and then either an accent-colored "Current" badge or the dimmed title. The
 * whole card is one click target that calls onTap, and a touch listener only adds press scaling.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/** The companion picker as a card: every companion in a row, the current one larger
 *  with a "Current" badge in its accent, the others with their title, then a
 *  tap-to-choose-again cue. Tapping anywhere calls [onTap]. */
object CompanionPick {
    fun card(ctx: Context, unit: Float, onTap: () -> Unit): View {
        // Converts design units into pixels by unit and rounds them; with unit 2.75, 16f becomes
        // 44.
        fun dp(v: Float) = (v * unit).roundToInt()
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8f), dp(16f), dp(8f), dp(12f))
            isClickable = true
            setOnClickListener { onTap() }
            // Returning false leaves the event to the view's own handling, so the click listener
            // still fires and this only adds the scale feedback.
            setOnTouchListener { v, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> Motion.press(v, true, .97f)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> Motion.press(v, false, .97f)
                }
                false
            }
            // Fixed when the card is built, from the value of Skin.cur at that moment.
            contentDescription = "Your companion is ${Skin.cur.name}. Tap to choose again"
        }
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        for (s in Skin.all) {
            val cur = s == Skin.cur
            val cell = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }
            // Each companion's still image is read from assets and decoded every time the card is
            // built; any failure passes null to PickFace.
            val still: Bitmap? = try { ctx.assets.open(Skin.asset(s, "face/still.jpg"))
                .use { BitmapFactory.decodeStream(it) } } catch (_: Throwable) { null }
            cell.addView(PickFace(ctx, still, cur, s.accent, unit),
                LinearLayout.LayoutParams(dp(if (cur) 72f else 60f), dp(72f)))
            cell.addView(TextView(ctx).apply {
                text = s.name; gravity = Gravity.CENTER; maxLines = 1
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                // The current name is fully white and the others are 60% white.
                setTextColor(if (cur) 0xFFFFFFFF.toInt() else 0x99FFFFFF.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * unit)
                setPadding(0, dp(4f), 0, dp(4f))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // Only the current companion gets the badge, with dark text on its accent color; the
            // others show their title in the same slot.
            if (cur) cell.addView(TextView(ctx).apply {
                text = "Current"; gravity = Gravity.CENTER; maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setTextColor(0xFF160A16.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f * unit)
                background = GradientDrawable().apply {
                    cornerRadius = 10f * unit; setColor(s.accent) }
                setPadding(dp(10f), dp(3f), dp(10f), dp(3f))
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            else cell.addView(TextView(ctx).apply {
                text = s.title; gravity = Gravity.CENTER; maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
                setTextColor(0x73FFFFFF); setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f * unit)
                setPadding(dp(2f), dp(3f), dp(2f), dp(3f))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // Zero width with weight 1 splits the row evenly among all companions whatever their
            // content, so long names or titles are cut to one line.
            row.addView(cell, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        root.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        root.addView(TextView(ctx).apply {
            text = "Tap to choose again  ›"; gravity = Gravity.CENTER
            // The footer color goes through Skin.c, like the close button colors.
            setTextColor(Skin.c(0xBFD9B8FF.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * unit)
            setPadding(0, dp(12f), 0, 0)
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        return root
    }
}
