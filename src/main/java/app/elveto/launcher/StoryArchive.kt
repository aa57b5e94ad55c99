/*
 * Builds a full-screen dialog showing every post as a portrait thumbnail, grouped under month
 * headings, below a title row with a close button and a post count. All the work happens at
 * construction. Post indices are grouped by a formatted month label, then each month gets a
 * three-column GridLayout, and each thumbnail decode is queued on a two-thread pool that posts the
 * bitmap back to its ImageView. Tapping a cell dismisses the dialog and calls open with the post's
 * index in the full list. Dismissal also shuts the pool down, abandoning any decodes still
 * pending.
 */
package app.elveto.launcher

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Full-screen archive of the posts, grouped by month in reverse order. Tapping a cell
 *    dismisses the dialog and passes the post's index to [open]. */
class StoryArchive(
    ctx: Context, private val unit: Float,
    name: String, private val posts: List<MyDay.Post>,
    private val open: (Int) -> Unit
) : Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    /** Small fixed pool that decodes the thumbnails off the main thread. */
    private val ioExecutor: ExecutorService = Executors.newFixedThreadPool(2)

    init {
        window?.setBackgroundDrawable(ColorDrawable(0xFF0C080E.toInt()))
        // All padding and sizes go through dp, which scales by the supplied unit rather than by
        // display density.
        val page = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14f), dp(34f), dp(14f), dp(30f)) }

        // The title takes the leftover width through weight 1, which pushes the close button to
        // the right edge at its natural size.
        page.addView(LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL }.apply {
            addView(TextView(ctx).apply {
                text = "$name's story so far"; setTextColor(0xFFFFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * unit)
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(ctx).apply {
                text = "✕"; setTextColor(0xFFFFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * unit)
                setPadding(dp(12f), dp(6f), dp(4f), dp(6f)); setOnClickListener { dismiss() }
            })
        })
        page.addView(TextView(ctx).apply {
            text = "${posts.size} posts. Tap one to watch from there."; setTextColor(0x99FFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit)
        }, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8f) })

        // 3-column grid, portrait cells.
        // Cell width: screen minus the side padding and a little room for margins, split in three.
        val screenW = ctx.resources.displayMetrics.widthPixels
        // Integer math. For example, with screenW 1080 and unit 3: (1080 - 84 - 24) / 3 = 324, and
        // cellH = 324 * 16 / 9 = 576. Each cell's margins come to 3 + 3 = 6 px, which gives 18
        // across a row and fits inside the 24 reserved.
        val cellW = (screenW - dp(28f) - dp(8f)) / 3
        val cellH = cellW * 16 / 9

        // Group posts by month.
        val monthFmt = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        val dayFmt = SimpleDateFormat("d MMM", Locale.getDefault())
        // Ordered map keyed by month label, preserving insert order, then reversed.
        val grouped = LinkedHashMap<String, MutableList<Int>>() // label → [post indices]
        // The label includes the year, so the same month in different years forms separate groups.
        // Indices inside a group keep their order in posts, even when posts from one month are not
        // next to each other.
        posts.forEachIndexed { i, p ->
            val label = monthFmt.format(Date(p.at))
            // p.at is read as epoch milliseconds through Date.
            grouped.getOrPut(label) { mutableListOf() }.add(i)
        }
        // Last-inserted month first.
        grouped.entries.reversed().forEach { (label, indices) ->
            page.addView(TextView(ctx).apply {
                text = label; setTextColor(Skin.cur.accent)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit)
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(16f); bottomMargin = dp(6f)
            })
            // With columnCount 3, the grid starts a new row after every third cell.
            val grid = GridLayout(ctx).apply { columnCount = 3 }
            for (idx in indices) {
                val p = posts[idx]
                val cell = FrameLayout(ctx)
                val iv = ImageView(ctx).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true
                    background = GradientDrawable().apply { cornerRadius = 10f * unit; setColor(0xFF1C1420.toInt()) }
                }
                cell.addView(iv, FrameLayout.LayoutParams(-1, -1))
                // Date + voice indicator overlaid at the bottom edge.
                cell.addView(TextView(ctx).apply {
                    // The microphone marker is appended only when the post has a non-empty voice
                    // value.
                    text = dayFmt.format(Date(p.at)) + (if (p.voice.isNotEmpty()) "  🎙" else "")
                    setTextColor(0xFFFFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.5f * unit)
                    setShadowLayer(6f, 0f, 0f, Color.BLACK); setPadding(dp(6f), 0, 0, dp(5f))
                }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
                // idx indexes the whole posts list, not the month group, so open receives the same
                // position the caller passed in.
                cell.setOnClickListener { dismiss(); open(idx) }
                grid.addView(cell, GridLayout.LayoutParams().apply {
                    width = cellW; height = cellH
                    setMargins(dp(1.3f), dp(1.3f), dp(1.3f), dp(1.3f))
                })
                // MyDay.bitmap runs on a pool thread. iv.post hands the result back to the UI
                // thread, because views may only be touched there.
                ioExecutor.execute { val b = MyDay.bitmap(context, p.photo, 4); iv.post { iv.setImageBitmap(b) } }
            }
            page.addView(grid)
        }
        // The ScrollView wraps the whole page, so a long archive scrolls as one column of month
        // sections.
        setContentView(ScrollView(ctx).apply { addView(page) })
        // shutdownNow drops queued decodes and interrupts running ones. A decode that already
        // finished may still post its bitmap to a view that is no longer shown.
        setOnDismissListener { ioExecutor.shutdownNow() }
    }

    /**
     * Truncates toward zero. For example, with unit 3, dp(1.3f) is 3.
     */
    private fun dp(v: Float) = (v * unit).toInt()
}
