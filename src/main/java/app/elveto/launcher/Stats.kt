/*
 * Builds the Screen Time card. card shows either a usage-access prompt or a loading line. It then
 * reads a week of usage through load on a background thread and posts the result back to the main
 * thread, where fill adds the headline, the comparison line, the chart and the app rows. load
 * merges Watch.week's per-day data into a Week: it sums each package's time across the days and
 * keeps the five largest launchable ones. The object-level cache is shared by every card and
 * reused for 60 seconds, so a visit within a minute skips Watch. shortDuration formats every duration
 * shown.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The Stats screen's Screen Time card. Reads the daily usage log (via Watch),
 * shows today against your daily average, a last-7-days bar chart, and the
 * apps you open most.
 */
object Stats {

    /**
     * days keeps each entry's first value from Watch.week, paired with that day's total
     * milliseconds, in the same order. top holds at most five package names with their summed
     * milliseconds, largest first.
     */
    class Week(val days: List<Pair<Long, Long>>, val top: List<Pair<String, Long>>)

    // Built off the main thread; brief cache so revisiting Stats is instant.
    private var cache: Week? = null
    private var cachedAt = 0L

    private fun load(ctx: Context): Week {
        val now = System.currentTimeMillis()
        // Returns the cached Week if it was built less than 60,000 ms (one minute) ago. Otherwise
        // the whole week is read again and the cache and its time are replaced.
        cache?.let { if (now - cachedAt < 60_000L) return it }
        val days = Watch.week(ctx, 7)
        val totals = HashMap<String, Long>()
        // Adds each package's milliseconds over all days, so 20m on one day and 40m on another
        // give 60m.
        for ((_, day) in days) for ((pkg, ms) in day.apps) totals[pkg] = (totals[pkg] ?: 0L) + ms
        val pm = ctx.packageManager
        // Drops this launcher's own package and any package without a launch intent, then keeps
        // the five with the most time.
        val top = totals.entries
            .filter { it.key != ctx.packageName && pm.getLaunchIntentForPackage(it.key) != null }
            .sortedByDescending { it.value }
            .take(5).map { it.key to it.value }
        val w = Week(days.map { it.first to it.second.total }, top)
        cache = w; cachedAt = now
        return w
    }

    /** ms → "2h 14m" / "45m" */
    fun shortDuration(ms: Long): String {
        // Integer division drops the seconds, so anything under a minute shows as 0m. For example,
        // 8,040,000 ms is 134 minutes and becomes 2h 14m.
        val m = (ms / 60_000L).toInt()
        return when {
            m < 60 -> "${m}m"
            else -> "${m / 60}h ${m % 60}m"
        }
    }

    /** A card for the Stats screen. `onAllow` runs when the user taps to grant usage access. */
    fun card(ctx: Context, fonts: Fonts, unit: Float, onAllow: () -> Unit): View {
        fun px(dp: Float) = (dp * unit).roundToInt()
        fun txt(s: String, sp: Float, col: Int, tf: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)) =
            TextView(ctx).apply { text = s; typeface = tf; setTextColor(col); setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * unit) }

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16f), px(14f), px(16f), px(14f))
        }

        // Without usage access the whole card becomes the prompt. Tapping anywhere on it calls
        // onAllow, and no background thread is started.
        if (!Watch.allowed(ctx)) {
            root.addView(txt("See your screen time", 17f, Skin.c(0xFFFFFFFF.toInt()),
                Typeface.create("sans-serif-medium", Typeface.NORMAL)))
            root.addView(txt("Turn on usage access for Hover80 Launcher to see how long you spend on your phone each day and which apps you use most. It stays on this phone. Tap to turn it on.",
                12.5f, Skin.c(0xBFD9B8FF.toInt())).apply { setPadding(0, px(4f), 0, 0) })
            root.isClickable = true
            root.setOnClickListener { onAllow() }
            return root
        }

        val loading = txt("Reading your screen time…", 13f, Skin.c(0x99FFFFFF.toInt()))
        root.addView(loading)

        val mainH = Handler(Looper.getMainLooper())
        Thread {
            // Any failure while reading, including a thrown Error, becomes null, so the card shows
            // a message instead of crashing the thread.
            val week = try { load(ctx) } catch (e: Throwable) { null }
            // Views may only be changed on the main thread, so the result is posted to the main
            // looper. The loading line is removed in both outcomes.
            mainH.post {
                root.removeView(loading)
                if (week == null) {
                    root.addView(txt("Your screen time could not be read right now.", 13f, Skin.c(0x99FFFFFF.toInt())))
                } else {
                    fill(ctx, root, week, fonts, unit)
                }
            }
        }.start()
        return root
    }

    private fun fill(ctx: Context, root: LinearLayout, week: Week, fonts: Fonts, unit: Float) {
        fun px(dp: Float) = (dp * unit).roundToInt()
        // The last entry in days is taken as today, and an empty list gives 0.
        val today = week.days.lastOrNull()?.second ?: 0L
        // The average covers only the earlier days and skips days with no usage. For example, 3h,
        // 0 and 1h average to 2h, and the integer division truncates.
        val hist = week.days.dropLast(1).map { it.second }.filter { it > 0 }
        val avg = if (hist.isEmpty()) 0L else hist.sum() / hist.size

        // Headline
        val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM }
        head.addView(TextView(ctx).apply {
            text = shortDuration(today)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(Skin.c(0xFFFFE3F1.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * unit); includeFontPadding = false
            setShadowLayer(10f * unit, 0f, 0f, Skin.c(0xAAFF3DA6.toInt()))
        })
        head.addView(TextView(ctx).apply {
            text = "  today"
            setTextColor(Skin.c(0xBFD9B8FF.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit)
        })
        root.addView(head)

        // With no earlier usage, avg is 0 and the comparison line is left out.
        if (avg > 0) {
            val diff = today - avg
            val phrase = when {
                // A difference within 600,000 ms (10 minutes) either way counts as the same. For
                // example, today 2h 30m against an average of 2h gives "30m more than your daily
                // average (2h 0m)".
                abs(diff) < 600_000L -> "about the same as your daily average (${shortDuration(avg)})"
                diff > 0 -> "${shortDuration(diff)} more than your daily average (${shortDuration(avg)})"
                else -> "${shortDuration(-diff)} less than your daily average (${shortDuration(avg)})"
            }
            root.addView(TextView(ctx).apply {
                text = phrase.replaceFirstChar { it.uppercase() } + ", so far"
                setTextColor(Skin.c(0xBFD9B8FF.toInt()))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * unit)
                setPadding(0, px(4f), 0, 0)
            })
        }

        // Week chart
        root.addView(WeekChart(ctx, week.days, unit), LinearLayout.LayoutParams(-1, px(150f)).apply { topMargin = px(14f) })

        // Most-used apps
        if (week.top.isNotEmpty()) {
            fun txt(s: String, sp: Float, col: Int, tf: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)) =
                TextView(ctx).apply { text = s; typeface = tf; setTextColor(col); setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * unit) }
            root.addView(txt("Most used this week", 15f, Skin.c(0xFFFFFFFF.toInt()),
                Typeface.create("sans-serif-medium", Typeface.NORMAL)).apply { setPadding(0, px(16f), 0, px(4f)) })
            // top is sorted largest first, so the first app gets share 1.0 and the others scale
            // against it; 30m against 2h gives 0.25. The floor of 1 ms avoids dividing by zero.
            val topMs = week.top.first().second.coerceAtLeast(1L)
            for ((pkg, ms) in week.top) root.addView(appRow(ctx, pkg, ms, ms.toFloat() / topMs, unit))
        }
    }

    private fun appRow(ctx: Context, pkg: String, ms: Long, share: Float, unit: Float): View {
        fun px(dp: Float) = (dp * unit).roundToInt()
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, px(6f), 0, px(6f)) }
        row.addView(ImageView(ctx).apply {
            // If the package can't be found, its icon stays blank and the row is still built.
            try { setImageDrawable(ctx.packageManager.getApplicationIcon(pkg)) } catch (e: Exception) {}
        }, LinearLayout.LayoutParams(px(32f), px(32f)))
        val mid = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(px(12f), 0, px(10f), 0) }
        mid.addView(TextView(ctx).apply {
            text = Watch.label(ctx, pkg)
            setTextColor(Skin.c(0xF2FFFFFF.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * unit)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        mid.addView(ShareBar(ctx, share, unit), LinearLayout.LayoutParams(-1, px(8f)).apply { topMargin = px(5f) })
        // Zero width with weight 1 lets the name and bar take whatever space the icon and time
        // leave.
        row.addView(mid, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(TextView(ctx).apply {
            text = shortDuration(ms)
            setTextColor(Skin.c(0xFFFF8AD0.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        })
        return row
    }

}
