/*
 * Builds and drives a bottom-sheet settings panel: a dimming scrim behind a card holding a grip, a
 * header with a close button, and a scroll list of sections. The list shows either a home page
 * (row-less sections, then one summary card linking to each section with rows) or one section's
 * page, chosen by `page`. `open` and `refresh` rebuild the list through `fill`, and `go` and
 * `back` switch pages while reusing the sections kept in `last`. `isOpen` and `closedAt` decide
 * whether `open` animates in and whether the home page comes back. Closing happens through
 * `close`, a scrim tap, the close button or the `DragClose` listener.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.roundToInt

/** Bottom-sheet settings. Scrollable; drag down or tap outside to close. */
class SettingsSheet(ctx: Context, private val fonts: Fonts, private val unit: Float) :
    FrameLayout(ctx) {

    /**
     * Full-size dimming view behind the card; tapping it clears `page` and closes, so the next
     * open starts on the home page.
     */
    private val scrim = View(ctx)
    private val card = LinearLayout(ctx)
    private val list = LinearLayout(ctx)
    private val scroller = ScrollView(ctx)
    /**
     * Sections from the latest `fill`; `go` rebuilds from these, because a page switch gets no new
     * list from the caller.
     */
    private var last: List<SetSection> = emptyList()
    /**
     * `fill` resets this to null when no section with rows has this title, so a stale or emptied
     * page falls back to home.
     */
    var page: String? = null                     // null = home; else = section title
    /**
     * Starts at 0, so the first `open` always sees more than 120 s elapsed.
     */
    private var closedAt = 0L                    // reopen Home, not stale submenu

    /**
     * The setter replaces the list padding set in init; its side and base bottom values must stay
     * in step with that call, plus `v` at the bottom.
     */
    var bottomInset = 0
        set(v) { field = v; list.setPadding(dp(18f), 0, dp(18f), dp(20f) + v) }

    private fun dp(v: Float) = (v * unit).roundToInt()
    /**
     * Flips at the start of `open` and `close`, before any animation ends. Repeated calls are
     * no-ops even while the view is still VISIBLE and sliding out.
     */
    var isOpen = false                           // tracked apart from visibility
        private set

    init {
        // Hidden until opened.
        visibility = GONE
        scrim.setBackgroundColor(Skin.c(0xB3050208.toInt()))
        scrim.setOnClickListener { page = null; close() }
        addView(scrim, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))

        card.orientation = LinearLayout.VERTICAL
        card.background = SheetBg(unit)
        card.isClickable = true                  // swallow taps so scrim doesn't close
        addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        // Drag handle
        val grip = View(ctx).apply {
            background = GradientDrawable().apply {
                cornerRadius = 3f * unit; setColor(Skin.c(0x66FF9AD6))
            }
        }
        card.addView(grip, LinearLayout.LayoutParams(dp(42f), dp(5f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(10f) })

        // Brand header
        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(24f), dp(8f), dp(16f), dp(6f))
        }
        val titles = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        titles.addView(NeonTitle(ctx, fonts, unit),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46f)))
        titles.addView(TextView(ctx).apply {
            text = "Make Hover80 Launcher yours"; typeface = fonts.label
            setTextColor(Skin.c(0xB3FFD6EE.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * unit)
        })
        header.addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(CloseView(ctx).apply {
            setOnClickListener { page = null; close() } },
            LinearLayout.LayoutParams(dp(40f), dp(40f)))
        card.addView(header)

        // Scrollable section body — grows to a cap.
        scroller.isVerticalScrollBarEnabled = false
        scroller.overScrollMode = View.OVER_SCROLL_NEVER
        list.orientation = LinearLayout.VERTICAL
        list.setPadding(dp(18f), 0, dp(18f), dp(20f))
        scroller.addView(list, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        card.addView(scroller, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Drag the card down to close.
        card.setOnTouchListener(DragClose())
    }

    /** Keeps the card within 86% of the available height by shrinking only the
     *  section scroller, which then scrolls. */
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // Example: h = 2000 gives cap 1720. A natural card of 2100 is 380 over, so a 1500 scroller
        // is set to 1120 and the second measure yields 1720.
        val h = MeasureSpec.getSize(hSpec)
        (scroller.layoutParams as LinearLayout.LayoutParams).height =
            LinearLayout.LayoutParams.WRAP_CONTENT
        // Resetting the scroller to WRAP_CONTENT first means a cap from an earlier pass never
        // sticks once content or height shrinks.
        super.onMeasure(wSpec, hSpec)                      // natural size first
        var cap = (h * 0.86f).toInt()
        if (card.measuredHeight > cap) {
            val over = card.measuredHeight - cap
            (scroller.layoutParams as LinearLayout.LayoutParams).height =
                scroller.measuredHeight - over
            super.onMeasure(wSpec, hSpec)
        }
    }

    fun open(sections: List<SetSection>) {
        // Only on a fresh open, and only if the last close was over 120 000 ms ago, is the submenu
        // dropped. A quick reopen keeps the page that was showing.
        if (!isOpen && System.currentTimeMillis() - closedAt > 120_000) page = null
        // Runs before the isOpen check, so calling `open` on an open sheet acts as a content
        // refresh with stagger set.
        fill(sections, true)                         // refresh contents in place
        if (isOpen) return                           // already open → just updated
        isOpen = true
        // Start off-screen and slide up once the card is laid out.
        card.translationY = resources.displayMetrics.heightPixels.toFloat()
        list.alpha = 0f
        visibility = VISIBLE
        scroller.scrollTo(0, 0)
        scrim.alpha = 0f
        scrim.animate().alpha(1f).setDuration(260).start()
        // Deferred to after layout, so `card.height` is real when the slide-up distance is read.
        card.post {
            val h = card.height.toFloat()
            card.translationY = h
            card.animate().translationY(0f).setDuration(420)
                .setInterpolator(Motion.emph).start()
            list.animate().alpha(1f).setStartDelay(120).setDuration(300).start()
        }
    }

    /** Live refresh while open — no close/reopen flicker. */
    fun refresh(sections: List<SetSection>) {
        if (isOpen) fill(sections, false)
    }

    fun close(animate: Boolean = true) {
        if (!isOpen) return
        isOpen = false
        closedAt = System.currentTimeMillis()
        // Resetting translationY after hiding lets the next open start from a known position.
        val tearDown = Runnable { visibility = GONE; card.translationY = 0f }
        // The non-animated path hides at once and skips the scrim and card animations.
        if (!animate) { visibility = GONE; return }
        scrim.animate().alpha(0f).setDuration(240).start()
        card.animate().translationY(card.height.toFloat()).setDuration(260)
            .setInterpolator(Motion.inOut).withEndAction(tearDown).start()
    }

    /** Rebuilds the list: the home overview, or the page of the open section. */
    private fun fill(sections: List<SetSection>, stagger: Boolean) {
        last = sections
        list.removeAllViews()
        // A page only resolves to a section whose rows are non-empty, matched by title. With
        // duplicate titles the first match wins.
        val sub = page?.let { p -> sections.firstOrNull { it.title == p && it.rows.isNotEmpty() } }
        if (sub == null) {
            page = null
            // Sections without rows come first as standalone cards
            for (s in sections) if (s.rows.isEmpty()) addSection(s, withTitle = true, start = 0)
            addHeader("All settings")
            // One card with a summary row per section, separated by inset dividers.
            val menus = sections.filter { it.rows.isNotEmpty() }
            val host = groupBox()
            var i = 0
            for ((idx, s) in menus.withIndex()) {
                if (idx > 0) host.addView(divider(), dividerLp())
                val names = s.rows.map { it.title }
                // Example: rows A, B, C, D, E give "A, B, C and 2 more"; three or fewer rows list
                // every name.
                val sub = names.take(3).joinToString(", ") +
                    if (names.size > 3) " and ${names.size - 3} more" else ""
                // The summary row borrows the first row's icon. Its action opens that section's
                // page through `go`, and `i` advances the icon colour per section.
                host.addView(rowView(SetRow(s.rows.first().icon, s.title, sub,
                    act = { go(s.title) }), i++).apply { minimumHeight = dp(62f) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            list.addView(host)
            return
        }
        // Submenu: back button + title, then one card with this section's rows.
        val back = PressLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            isClickable = true; setOnClickListener { back() }
            contentDescription = "Back to all settings"
            setPadding(dp(2f), dp(16f), dp(6f), dp(10f))
        }
        back.addView(TextView(context).apply {
            text = "‹"; setTextColor(Skin.c(0xFFFFD1EC.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * unit)
            includeFontPadding = false; setPadding(dp(4f), 0, dp(10f), dp(3f)) })
        back.addView(titleText(sub.title), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Zero width with weight 1 lets the rule fill the space after the title; coerceAtLeast
        // keeps it at least 1 px on low densities.
        back.addView(rule(), LinearLayout.LayoutParams(0, dp(1.2f).coerceAtLeast(1), 1f)
            .apply { leftMargin = dp(12f) })
        list.addView(back)
        addSection(sub, withTitle = false, start = 0)
    }

    /** Glassy rounded group container. */
    private fun groupBox() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = 18f * unit
            colors = intArrayOf(Skin.c(0x1AFFFFFF), Skin.c(0x0DFFFFFF))
            orientation = GradientDrawable.Orientation.TOP_BOTTOM
            setStroke((1.2f * unit).toInt().coerceAtLeast(1), Skin.c(0x2EFFB3E0))
        }
    }

    private fun divider() = View(context).apply { setBackgroundColor(Skin.c(0x14FFFFFF)) }

    /** Divider inset past the row icon. */
    private fun dividerLp() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        dp(1f).coerceAtLeast(1)).apply { leftMargin = dp(62f) }

    /**
     * A null `p` means home. Direction picks the slide side: forward content enters from the
     * right, going back from the left.
     */
    private fun go(p: String?) {
        val forward = p != null; page = p
        // Animate bounds changes within the card only.
        TransitionManager.beginDelayedTransition(
            card, ChangeBounds().setDuration(300).setInterpolator(Motion.emph))
        fill(last, false)
        scroller.scrollTo(0, 0)
        // Content-only directional fade/slide (no scale, no Y motion).
        list.animate().cancel()
        // The cancel before this stops a half-finished fade from an earlier switch from overriding
        // the new start values.
        list.alpha = 0f; list.translationX = (if (forward) 28f else -28f) * unit
        list.animate().alpha(1f).translationX(0f).setStartDelay(0)
            .setDuration(280).setInterpolator(Motion.emph).start()
    }

    /** Back within Settings (submenu → Home). Returns true if it handled it. */
    fun back(): Boolean { if (isOpen && page != null) { go(null); return true }; return false }

    private fun titleText(s: String) = TextView(context).apply {
        text = s; typeface = fonts.hour
        setTextColor(Skin.c(0xFFFFD1EC.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 21f * unit)
        setShadowLayer(10f * unit, 0f, 0f, Skin.c(0xAAFF3DA6.toInt())); includeFontPadding = false
    }

    private fun rule() = View(context).apply {
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Skin.c(0x99FF7AC8.toInt()), Skin.c(0x00FF7AC8))) }

    private fun addHeader(t: String) {
        val h = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(6f), dp(20f), dp(6f), dp(8f))
        }
        h.addView(titleText(t), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        h.addView(rule(), LinearLayout.LayoutParams(0, dp(1.2f).coerceAtLeast(1), 1f)
            .apply { leftMargin = dp(12f) })
        list.addView(h)
    }

    /** Adds a section as its own card; [start] offsets the icon colours. */
    private fun addSection(s: SetSection, withTitle: Boolean, start: Int) {
        // A blank title gets a plain 14 dp spacer instead of a header, but only when a title was
        // asked for.
        if (withTitle && s.title.isNotBlank()) addHeader(s.title)
        else if (withTitle) list.addView(View(context), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(14f)))    // gap before host card
        val host = groupBox()
        // A View can have only one parent. Each rebuild makes a new host while `top` may be the
        // same instance, so it is detached from the previous host first.
        s.top?.let { h -> (h.parent as? ViewGroup)?.removeView(h)
            host.addView(h, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        var i = start
        s.rows.forEachIndexed { idx, r ->
            if (idx > 0 || s.top != null) host.addView(divider(), dividerLp())
            // The counter wraps at 8, so icon colours cycle. Example: with start 0 the ninth row
            // gets colour 0 again.
            host.addView(rowView(r, i++ % 8).apply { minimumHeight = dp(62f) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        list.addView(host)
    }

    private fun rowView(r: SetRow, colour: Int): View {
        val row = PressLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12f), dp(10f), dp(14f), dp(10f))
            isClickable = true; setOnClickListener { r.act() }
            // Screen readers hear title then value, e.g. "Theme, Dark".
            contentDescription = "${r.title}, ${r.value}"
        }
        row.addView(SetIcon(context, r.icon, Icons.firstColor(colour), Icons.secondColor(colour), unit),
            LinearLayout.LayoutParams(dp(38f), dp(38f)))
        val texts = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, dp(8f), 0) }
        texts.addView(TextView(context).apply {
            text = r.title; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(0xFFFFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * unit)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        // An empty value adds no second line, so the row holds the title alone.
        if (r.value.isNotEmpty()) texts.addView(TextView(context).apply {
            text = r.value; typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            setTextColor(Skin.c(0xBFD9B8FF.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * unit)
            setLineSpacing(dp(1.5f).toFloat(), 1f); setPadding(0, dp(2f), 0, 0)
            maxLines = 3; ellipsize = TextUtils.TruncateAt.END })
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Rows with an `on` value show a switch; all others show a chevron.
        // The switch takes no taps itself, so a tap anywhere on the row runs its action.
        if (r.on != null) row.addView(Toggle(context, unit, r.on!!).apply { isClickable = false },
            LinearLayout.LayoutParams(dp(46f), dp(26f)))
        else row.addView(Chevron(context, unit), LinearLayout.LayoutParams(dp(16f), dp(22f)))
        return row
    }

    /** Drag the card down to close. */
    private inner class DragClose : View.OnTouchListener {
        private var downY = 0f
        private var drag = false
        /**
         * Set on the card, so it only sees touches that no child of the card consumes, such as on
         * the grip or header text.
         */
        override fun onTouch(v: View, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downY = e.rawY; drag = false }
                MotionEvent.ACTION_MOVE -> {
                    val dy = e.rawY - downY
                    // Past 12 units of downward travel the gesture becomes a drag. Example: unit 3
                    // gives 36 px, and small jitters never move the card.
                    if (dy > 12 * unit) drag = true
                    if (drag) {
                        // Upward drags are clamped to 0, so the card never rises above its rest
                        // spot.
                        card.translationY = dy.coerceAtLeast(0f)
                        // The scrim fades in step with the drag. Example: 400 px on an 800 px card
                        // gives alpha 0.5.
                        scrim.alpha = 1f - (dy / card.height).coerceIn(0f, 1f)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (drag) {
                        // Closes when dragged past a quarter of the card height (over 200 px for
                        // an 800 px card); otherwise the card springs back and the scrim returns
                        // to full.
                        if (card.translationY > card.height * 0.25f) {
                            page = null; close()
                        }                                   // close() animates itself
                        else {
                            card.animate().translationY(0f).setDuration(260)
                                .setInterpolator(Motion.emph).start()
                            scrim.animate().alpha(1f).setDuration(200).start()
                        }
                    }
                }
            }
            // Always consuming keeps the rest of the gesture coming to this listener after
            // ACTION_DOWN.
            return true
        }
    }
}
