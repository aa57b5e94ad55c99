/*
 * Builds and recycles the views for a list of drawer rows: hint cards, section headers and strips
 * of up to four app cells. Assigning rows refreshes the list. The three view types match
 * getItemViewType, so a recycled view arrives as the kind built for that type. The first and last
 * flags on each Row shape its glass piece and padding. Icons load asynchronously, and an ImageView
 * tag key keeps late results out of recycled cells.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/** Apps drawer: hint cards, section headers and rows of four app cells on glass pieces. */
class DrawerAdapter(
    private val ctx: Context,
    private val apps: Apps,
    private val unit: Float,
    private val tiles: () -> Boolean,
    private val open: (AppInfo, View) -> Unit,
    private val hold: (AppInfo, View) -> Unit,
    private val display: Typeface,
    private val label: Typeface,
    private val fold: (Section) -> Unit
) : BaseAdapter() {

    class Row(
        val section: Section?,
        val apps: List<AppInfo>,
        val header: Boolean = false,
        val count: Int = 0,
        val hint: String? = null,
        val folded: Boolean = false,
        val word: String = "app"
    ) {
        /**
         * Mutable so they can be set after the list is built; read for padding and the glass piece
         * shape.
         */
        var first = false; var last = false
    }

    var rows: List<Row> = emptyList()
        set(v) { field = v; notifyDataSetChanged() }

    private fun dp(v: Float) = (v * unit).roundToInt()

    override fun getCount() = rows.size
    override fun getItem(p: Int) = rows[p]
    override fun getItemId(p: Int) = p.toLong()
    /**
     * Must match the distinct values 0 to 2 returned below.
     */
    override fun getViewTypeCount() = 3
    override fun getItemViewType(p: Int) = when {
        // hint is checked first, so a row with a hint is shown as a hint even if header is set.
        rows[p].hint != null -> 2; rows[p].header -> 0; else -> 1
    }
    /**
     * Rows are not selectable as list items; taps go to the listeners on cells and headers.
     */
    override fun isEnabled(p: Int) = false
    override fun areAllItemsEnabled() = false

    /**
     * getView relies on this child order: the icon at index 0, the label at 1.
     */
    private fun cell(): PressLayout {
        val l = PressLayout(ctx)
        l.orientation = LinearLayout.VERTICAL
        l.gravity = Gravity.CENTER_HORIZONTAL
        l.isClickable = true
        l.setPadding(dp(2f), dp(6f), dp(2f), dp(6f))
        l.clipToPadding = false; l.clipChildren = false   // let cell content draw past its bounds
        val t = tiles()
        l.addView(ImageView(ctx), LinearLayout.LayoutParams(
            if (t) dp(60f) else dp(52f), if (t) dp(60f) else dp(52f)))
        l.addView(TextView(ctx).apply {
            setTextColor(Skin.c(0xEBFFFFFF.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.5f * unit)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            letterSpacing = 0.01f
            setShadowLayer(4f * unit, 0f, unit, Skin.c(0xE6000000.toInt()))
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(6f), 0, 0)
        }, LinearLayout.LayoutParams(-1, -2))
        return l
    }

    override fun getView(p: Int, convert: View?, parent: ViewGroup?): View {
        val row = rows[p]

        row.hint?.let { h ->
            val t = (convert as? TextView) ?: TextView(ctx).apply {
                setTextColor(Skin.c(0xCCFFD6E0.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                gravity = Gravity.CENTER
            }
            // The last row gets a 24-unit bottom inset instead of 6, used by both the dashed box
            // and the padding.
            val bot = if (row.last) 24f else 6f
            // Layers a dashed rounded box, inset 26 units at the sides, over the glass piece.
            t.background = LayerDrawable(arrayOf<Drawable>(GlassPiece(unit, row.first, row.last),
                InsetDrawable(GradientDrawable().apply {
                    cornerRadius = 14f * unit
                    setColor(Skin.c(0x14FF4D6D))
                    // The stroke is at least 1 pixel, with dashes of 6 units and gaps of 5.
                    setStroke(dp(1.4f).coerceAtLeast(1), Skin.c(0x80FF4D6D.toInt()), 6f * unit, 5f * unit)
                }, dp(26f), dp(6f), dp(26f), dp(bot))))
            // The padding exceeds the insets so the text stays inside the dashed box; with bot 6
            // the bottom padding is 20 units.
            t.setPadding(dp(42f), dp(20f), dp(42f), dp(bot + 14f))
            t.text = h
            return t
        }

        if (row.header) {
            val hdr = (convert as? ShelfHeader) ?: ShelfHeader(ctx, unit, display, label)
            // Header rows must carry a section; !! throws otherwise.
            val sec = row.section!!
            hdr.bind(sec.title, row.count, row.folded, row.word)
            // The listener is replaced on every bind, so a recycled header folds its current
            // section.
            hdr.setOnClickListener { fold(sec) }
            return hdr
        }

        // A strip of four equally weighted cells is built once and reused.
        val l = (convert as? LinearLayout) ?: LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            clipToPadding = false; clipChildren = false
            repeat(4) { addView(cell(), LinearLayout.LayoutParams(0, -2, 1f)) }
        }
        l.setPadding(dp(18f), dp(if (row.first) 12f else 2f), dp(18f),
            dp(if (row.last) 22f else 2f))
        l.background = GlassPiece(unit, row.first, row.last)

        val tiled = tiles()
        // tPair is -1 without tiles, otherwise the section's pair or DRAWER_TILE, and it is part of
        // the icon key.
        val tPair = if (!tiled) -1 else (row.section?.pair ?: DRAWER_TILE)
        repeat(4) { i ->
            val cl = l.getChildAt(i) as LinearLayout
            val iv = cl.getChildAt(0) as ImageView
            val tv = cl.getChildAt(1) as TextView
            // Unused cells become INVISIBLE, not GONE, so the remaining cells keep their column
            // widths.
            val item = row.apps.getOrNull(i)
            if (item == null) {
                cl.visibility = View.INVISIBLE; cl.setOnClickListener(null)
                // Clearing the tag forces a reload when the cell is reused.
                cl.setOnLongClickListener(null); iv.tag = null
            } else {
                cl.visibility = View.VISIBLE
                tv.text = item.label; cl.contentDescription = item.label
                val key = "${item.pkg}/${item.cls}/$tPair"
                // An equal tag means the icon is already shown or loading, so the request is
                // skipped.
                if (iv.tag != key) {
                    // Clears the previous app's icon while the new one loads.
                    iv.tag = key; iv.setImageDrawable(null)
                    // The callback rechecks the tag because the cell may have been rebound before
                    // the bitmap arrived.
                    apps.icon(item.pkg, item.cls, dp(if (tiled) 60f else 52f), tPair, tiled) { bmp ->
                        if (iv.tag == key) iv.setImageBitmap(bmp)
                    }
                }
                // Listeners are rebound on each call so they capture the current item.
                cl.setOnClickListener { open(item, cl) }
                cl.setOnLongClickListener { hold(item, cl); true }
            }
        }
        return l
    }
}
