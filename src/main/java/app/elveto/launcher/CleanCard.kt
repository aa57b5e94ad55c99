/*
 * Builds a scrollable storage report card: a header with free and total space, a coloured bar and
 * legend of space by type, the biggest folders, then one block per cleanup group with tickable
 * file rows. Every tick, row tap, group header tap and preview toggle edits the shared chosen set
 * and then calls refreshButton, which redraws all ticks and the delete button from that set. Safe
 * groups start ticked. The delete button hands a snapshot of chosen to onDelete, and the caller is
 * expected to call done once deletion finishes.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Environment
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import kotlin.math.roundToInt

/** The readable storage report: what is taking space, then per-group previews
 *  you can tick. Nothing is deleted without an explicit tap. */
class CleanCard(
    ctx: Context, private val unit: Float, private val fonts: Fonts,
    private val r: Cleaner.Report,
    private val onDelete: (List<Cleaner.Item>) -> Unit
) : LinearLayout(ctx) {

    /**
     * Converts design units to pixels by multiplying by unit and rounding, e.g. 14f with unit 2.5
     * gives 35.
     */
    private fun dp(v: Float) = (v * unit).roundToInt()

    /**
     * Holds the selection state; tick views keep no state of their own and are redrawn from this
     * set, so adding an item twice has no effect.
     */
    private val chosen = mutableSetOf<Cleaner.Item>()
    private val button = TextView(ctx)
    /**
     * Keyed by group id, so two groups sharing an id would leave only the last tick registered
     * here.
     */
    private val groupTicks = HashMap<String, TickView>()
    /**
     * Holds only the rows built so far, so chosen items hidden behind "Show all" stay chosen but
     * have no tick until revealed.
     */
    private val itemTicks = HashMap<Cleaner.Item, TickView>()

    /**
     * Text size is in pixels scaled by unit rather than sp, so text follows the same scale as dp.
     */
    private fun text(t: String, sp: Float, color: Int, tf: Typeface? = null) =
        TextView(context).apply {
            text = t; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * unit)
            setLineSpacing(2f * unit, 1f)
            if (tf != null) typeface = tf
        }

    init {
        orientation = VERTICAL
        setPadding(dp(14f), dp(12f), dp(14f), dp(14f))
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Skin.c(0x33FFFFFF), Skin.c(0x14FFFFFF))
        ).apply {
            cornerRadius = 18f * unit; setStroke(dp(1.2f).coerceAtLeast(1), Skin.c(0x66FF8AC6))
        }

        // Pre-tick the safe groups; the other groups start unticked.
        r.groups.filter { it.safe }.forEach { chosen.addAll(it.items) }

        // Where the space is going.
        addView(text("Storage check", 19f, Skin.c(0xFFFFD1EC.toInt()), fonts.hour))
        val free = Cleaner.size(r.freeBytes)
        val total = Cleaner.size(r.totalBytes)
        // Locale.US fixes the grouping separator, e.g. 12345 becomes "12,345" whatever the device
        // locale is.
        val count = String.format(Locale.US, "%,d", r.files)
        addView(text("$free free of $total  ·  $count files checked", 12f, Skin.c(0xB3FFE3F3.toInt())))

        addView(TypeBar(context, r.byType, unit),
            LayoutParams(LayoutParams.MATCH_PARENT, dp(12f)).apply { topMargin = dp(10f); bottomMargin = dp(6f) })
        val legend = LinearLayout(context).apply { orientation = VERTICAL }
        // Only the first five types get a legend row; colour i is taken from TypeBar.COLORS modulo
        // its size, so with four colours index 4 reuses colour 0.
        r.byType.take(5).forEachIndexed { i, (n, b) ->
            legend.addView(text("●  $n   ${Cleaner.size(b)}", 12.5f, Skin.c(0xE6FFFFFF.toInt())).apply {
                val s = SpannableString(text)
                // The span covers only the first character, the bullet, so just the dot is
                // coloured and the rest keeps the colour set above.
                s.setSpan(ForegroundColorSpan(TypeBar.COLORS[i % TypeBar.COLORS.size]), 0, 1, 0)
                text = s
            })
        }
        addView(legend)
        if (r.folders.isNotEmpty()) {
            addView(text(
                "Biggest folders: " + r.folders.take(4).joinToString(",  ") { "${it.first} ${Cleaner.size(it.second)}" },
                12f, Skin.c(0xB3FFE3F3.toInt())
            ).apply { setPadding(0, dp(6f), 0, 0) })
        }

        if (r.groups.isEmpty()) {
            addView(text("Nothing to clean. Your files look tidy.", 14f, Skin.c(0xFFB8FFE0.toInt())).apply {
                setPadding(0, dp(12f), 0, 0)
            })
        }
        r.groups.forEach { addGroup(it) }

        // The button is only attached when there are groups; with none it stays detached and
        // receives no label here.
        if (r.groups.isNotEmpty()) {
            button.apply {
                setTextColor(Skin.c(0xFFFFFFFF.toInt()))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                gravity = Gravity.CENTER
                setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
                // toList passes a copy, so later changes to chosen don't alter the list given to
                // onDelete; a tap with nothing chosen does nothing.
                setOnClickListener { if (chosen.isNotEmpty()) onDelete(chosen.toList()) }
            }
            addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12f) })
            // Runs after the pre-ticking above so the first label already counts the safe groups.
            refreshButton()
        }
    }

    /**
     * Builds one group block: a header that toggles the whole group, a note, and a file list with
     * an optional "Show all" link, then appends it to the card.
     */
    private fun addGroup(group: Cleaner.Group) {
        val wrap = LinearLayout(context).apply {
            orientation = VERTICAL; setPadding(dp(10f), dp(10f), dp(10f), dp(8f))
            val accent = Skin.c(if (group.safe) 0xFF2FE08A.toInt() else 0xFFFFB13D.toInt())
            background = GradientDrawable().apply {
                cornerRadius = 14f * unit; setColor(Skin.c(0x1AFFFFFF))
                // Keeps the accent's RGB and replaces its alpha with 0x66, giving a translucent
                // border in the group's colour.
                setStroke(dp(1f).coerceAtLeast(1), (accent and 0xFFFFFF) or 0x66000000)
            }
        }

        val head = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // Whole group toggles every file in it.
        val groupTick = TickView(context, unit).also { groupTicks[group.id] = it }
        head.addView(groupTick, LayoutParams(dp(26f), dp(26f)))
        head.addView(LinearLayout(context).apply {
            orientation = VERTICAL; setPadding(dp(10f), 0, dp(6f), 0)
            addView(text(group.title, 14.5f, Skin.c(0xFFFFFFFF.toInt()),
                Typeface.create("sans-serif-medium", Typeface.NORMAL)))
            addView(text((if (group.safe) "SAFE  ·  " else "CHECK FIRST  ·  ") +
                "${group.items.size} " + (if (group.items.size == 1) "file" else "files"),
                10.5f, Skin.c(if (group.safe) 0xFF2FE08A.toInt() else 0xFFFFB13D.toInt())))
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        head.addView(text(Cleaner.size(group.bytes), 14f, Skin.c(0xFFFFD1EC.toInt()), fonts.tech))
        wrap.addView(head)

        wrap.addView(text(group.note, 11.5f, Skin.c(0xB3FFE3F3.toInt())).apply {
            setPadding(dp(36f), dp(4f), 0, dp(4f))
        })

        // If every item is already chosen the whole group is removed; otherwise the missing ones
        // are added, so a partly ticked group becomes fully ticked.
        fun toggleGroup() {
            val all = group.items.all { it in chosen }
            if (!all) chosen.addAll(group.items) else chosen.removeAll(group.items.toSet())
            refreshButton()
        }

        val list = LinearLayout(context).apply { orientation = VERTICAL }
        // Safe groups show 4 rows and check-first groups 8; a safe group of 10 files shows 4 rows
        // plus the link.
        val showFirst = if (group.safe) 4 else 8
        group.items.take(showFirst).forEach { list.addView(itemRow(it)) }
        if (group.items.size > showFirst) {
            val more = text("Show all ${group.items.size} files", 12.5f, Skin.c(0xFFFF8AC6.toInt())).apply {
                setPadding(dp(36f), dp(6f), 0, dp(2f))
                setOnClickListener {
                    list.removeView(this)
                    // The link is removed first and rows are appended at the end; at most 200 more
                    // are revealed, so a 300-file check-first group ends at 208 rows.
                    group.items.drop(showFirst).take(200).forEach { list.addView(itemRow(it), list.childCount) }
                }
            }
            list.addView(more)
        }
        wrap.addView(list)

        head.setOnClickListener { toggleGroup() }
        addView(wrap, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10f) })
    }

    /**
     * Builds one file row with a tick, an optional thumbnail, the name and parent folder, and the
     * size; tapping toggles the file and long-pressing previews it or shows its full path.
     */
    private fun itemRow(it: Cleaner.Item): View = LinearLayout(context).apply {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(4f), dp(5f), 0, dp(5f))
        // Registers the tick so refreshButton can redraw it, and sets it from chosen right away,
        // since the row may be built after the selection changed.
        val tick = TickView(context, unit).also { t -> itemTicks[it] = t; t.on = it in chosen }
        addView(tick, LayoutParams(dp(20f), dp(20f)))

        // Files with a thumbnail kind (non-zero) get a small preview frame; kind 2 adds a play badge.
        val kind = Thumbs.kind(it.file)
        // Opens the preview with the current selection state and a callback that flips this file's
        // selection, refreshes, and returns the new state to the preview.
        val open = {
            Preview.show(context, unit, it.file, Cleaner.size(it.size), it in chosen) {
                if (it in chosen) chosen.remove(it) else chosen.add(it)
                refreshButton(); it in chosen
            }
        }
        // Non-null only when a thumbnail frame was built; the long press below uses this to choose
        // between preview and toast.
        val thumb = if (kind != 0) ImageView(context).also { image ->
            val frame = FrameLayout(context).apply {
                background = GradientDrawable().apply {
                    cornerRadius = 8f * unit
                    setColor(Skin.c(0x33FFFFFF))
                }
                clipToOutline = true
                addView(image, FrameLayout.LayoutParams(-1, -1))
                if (kind == 2) addView(TextView(context).apply {
                    text = "▶"; setTextColor(0xFFFFFFFF.toInt()); gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 10f * unit)
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Skin.c(0x99000000.toInt())) }
                }, FrameLayout.LayoutParams(dp(20f), dp(20f), Gravity.CENTER))
            }
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            Thumbs.load(it.file, dp(48f), image)
            frame.setOnClickListener { open() }
            addView(frame, LayoutParams(dp(48f), dp(48f)).apply { leftMargin = dp(10f) })
        } else null

        val nameCol = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(12f), 0, dp(6f), 0)
            addView(text(it.file.name, 12.5f, Skin.c(0xF2FFFFFF.toInt())).apply {
                isSingleLine = true; ellipsize = TextUtils.TruncateAt.MIDDLE
            })
            // Shows the folder relative to external storage: with root /storage/emulated/0,
            // /storage/emulated/0/DCIM/Camera gives "DCIM/Camera", the root itself gives "Main
            // folder", and no parent gives an empty line.
            val parent = it.file.parent?.removePrefix(Environment.getExternalStorageDirectory().absolutePath)
                ?.trimStart('/')?.ifEmpty { "Main folder" } ?: ""
            addView(text(parent, 10.5f, Skin.c(0x99FFE3F3.toInt())).apply {
                // Ellipsizing at the start keeps the deepest folder name visible on long paths.
                isSingleLine = true; ellipsize = TextUtils.TruncateAt.START
            })
        }
        addView(nameCol, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(text(Cleaner.size(it.size), 12f, Skin.c(0xCCFFD1EC.toInt())))

        // The whole row selects.
        setOnClickListener { _ ->
            if (it in chosen) chosen.remove(it) else chosen.add(it); refreshButton()
        }
        // Returning true consumes the long press, so the row's tap listener doesn't also toggle
        // the selection.
        setOnLongClickListener { _ ->
            if (thumb != null) open() else Toast.makeText(context, it.file.absolutePath, Toast.LENGTH_LONG).show()
            true
        }
    }

    /**
     * Resyncs everything from chosen: each built item tick, each group tick (on only when the
     * group is non-empty and fully chosen), and the button's label and colour.
     */
    private fun refreshButton() {
        itemTicks.forEach { (item, tick) -> tick.on = item in chosen }
        r.groups.forEach { g ->
            groupTicks[g.id]?.on = g.items.isNotEmpty() && g.items.all { it in chosen }
        }
        // Sums the chosen files' sizes; the label shows the count and Cleaner.size of this total,
        // or a prompt when nothing is chosen.
        val bytes = chosen.sumOf { it.size }
        button.text = if (chosen.isEmpty()) "Tick files to delete"
        else "Delete ${chosen.size} ${if (chosen.size == 1) "file" else "files"}  ·  free ${Cleaner.size(bytes)}"
        button.background = if (chosen.isEmpty())
            GradientDrawable().apply { cornerRadius = 14f * unit; setColor(Skin.c(0x26FFFFFF)) }
        else GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(Skin.c(0xFFE0308F.toInt()), Skin.c(0xFF8A2FD8.toInt()))).apply {
            cornerRadius = 14f * unit
        }
    }

    /** Switches the card to its finished state and disables its children. */
    fun done(freed: String) {
        // Dims the whole card, replaces the label with the freed amount, drops the click listener,
        // and sets isEnabled false on every view inside the card, so rows and headers stop
        // responding to taps.
        alpha = 0.55f
        button.text = "Done  ·  freed $freed"
        button.setOnClickListener(null)
        button.background = GradientDrawable().apply { cornerRadius = 14f * unit; setColor(Skin.c(0x332FE08A)) }
        for (i in 0 until childCount) disableAll(getChildAt(i))
    }

    private fun disableAll(v: View) {
        v.isEnabled = false
        if (v is ViewGroup) for (i in 0 until v.childCount) disableAll(v.getChildAt(i))
    }
}
