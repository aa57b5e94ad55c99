/*
 * Lays out a horizontal row with a display-font title and a count label on a glass background.
 * bind sets both texts, the fold marker, padding, background and accessibility text from the given
 * state, so it must be called again whenever the count or fold state changes.
 */
package app.elveto.launcher

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/** A foldable section header: a display title, an item count with a fold marker, on a glass
 * background. Tap anywhere on it to open/close. */
@SuppressLint("ViewConstructor")
class ShelfHeader(ctx: Context, private val u: Float, display: Typeface, label: Typeface) : LinearLayout(ctx) {
    val title = TextView(ctx)
    val count = TextView(ctx)
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        title.typeface = display
        title.setTextColor(Skin.c(0xffffd1ec.toInt()))
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17f * u)
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        title.setShadowLayer(10f * u, 0f, 0f, Skin.c(0x99e0308f.toInt()))
        // Zero width with weight 1 gives the title whatever space the count leaves, so a long
        // title is ellipsized instead of pushing the count off.
        addView(title, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        count.typeface = label
        count.setTextColor(Skin.c(0xffff8ac6.toInt()))
        count.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * u)
        addView(count, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        isClickable = true
    }
    fun bind(t: String, n: Int, folded: Boolean, word: String) {
        title.text = t
        // Plural is just an added s: n = 1 with word route gives 1 route, n = 0 or 3 gives 0
        // routes or 3 routes.
        val countText = "$n $word${if (n == 1) "" else "s"}"
        count.text = "$countText  ${if (folded) "▸" else "▾"}"
        val pt = (16f * u).roundToInt(); val pl = (28f * u).roundToInt()
        // Folded headers get extra bottom padding: with u = 2, sides are 56, top is 32, and bottom
        // is 56 when folded or 12 when open.
        setPadding(pl, pt, pl, if (folded) pt + (12f * u).roundToInt() else (6f * u).roundToInt())
        background = GlassPiece(u, true, folded)
        // read by accessibility services: title, count and fold state
        contentDescription = "$t, $countText${if (folded) ", folded. Tap to open" else ". Tap to fold"}"
    }
}
