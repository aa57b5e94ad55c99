/*
 * The Links & notes page: Links.all, newest first, as boxes with the site label, the title (or the
 * address while it has none) and a thumbnail fetched on a worker thread. A link opens in whatever
 * app takes it; a note opens its editor. Each box can be shared or removed, and every change
 * redraws the list from Links. When the page opens, links still without a title or a thumbnail go
 * through Links.enrich on a worker thread, and the list is redrawn if any of them changed.
 */
package app.elveto.launcher

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Saved links and notes. */
internal class LinksPage(home: HomeActivity) : PowerPage(home, "Links & notes") {
    private val list = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL }
    // Thumbnails fetched while the page is open, by address.
    private val thumbs = HashMap<String, Bitmap>()

    init {
        body.addView(text("Share a link to me from any app and it lands here. Notes are your own words.", 12.5f, Skin.c(0xB3FFE3F3.toInt())))
        body.addView(LinearLayout(home).apply { addView(pill("Add a note") { note(null) }) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10f) })
        body.addView(list)
        fill()
        enrich()
    }

    private fun fill() {
        list.removeAllViews()
        val all = Links.all(home)
        if (all.isEmpty()) list.addView(text("Nothing saved yet.", 14f, Skin.c(0xFFB8FFE0.toInt())).apply { setPadding(0, px(14f), 0, 0) })
        all.forEach { list.addView(row(it), LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10f) }) }
    }

    private fun row(l: SavedLink) = box().apply {
        val top = LinearLayout(home).apply { gravity = Gravity.CENTER_VERTICAL }
        if (l.thumb.isNotEmpty()) top.addView(ImageView(home).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true
            background = GradientDrawable().apply { cornerRadius = 8f * unit; setColor(Skin.c(0x33FFFFFF)) }
            thumb(l.thumb, this)
        }, LinearLayout.LayoutParams(px(72f), px(54f)).apply { rightMargin = px(10f) })
        top.addView(LinearLayout(home).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(if (l.isNote) "NOTE" else Links.site(l.url).uppercase(), 10.5f, Skin.c(0xFFFF8AC6.toInt())))
            addView(text(l.title.ifEmpty { l.url }, 14f, Skin.c(0xF2FFFFFF.toInt())).apply {
                maxLines = if (l.isNote) 6 else 2; ellipsize = TextUtils.TruncateAt.END })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(top)
        addView(LinearLayout(home).apply {
            setPadding(0, px(8f), 0, 0)
            addView(pill(if (l.isNote) "Edit" else "Open") { if (l.isNote) note(l) else open(l) })
            addView(pill("Share") { share(l) }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(8f) })
            addView(pill("Remove") { Links.remove(home, l.id); fill() }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(8f) })
            addView(pill("Remind me") { home.showReminders(l.title.ifEmpty { l.url }, l.url) }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(8f) })
        })
        setOnClickListener { if (l.isNote) note(l) else open(l) }
    }

    private fun open(l: SavedLink) = try {
        home.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(l.url)))
    } catch (e: Exception) { Toast.makeText(home, "No app can open this link.", Toast.LENGTH_SHORT).show() }

    private fun share(l: SavedLink) {
        val t = if (l.isNote) l.title else listOf(l.title, l.url).filter { it.isNotEmpty() }.joinToString("\n")
        home.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t), null))
    }

    /** The note editor: a new note when [l] is null, else [l]'s text to edit. */
    private fun note(l: SavedLink?) {
        val edit = EditText(home).apply {
            setText(l?.title ?: ""); hint = "In your own words"; minLines = 3
            filters = arrayOf(InputFilter.LengthFilter(Links.NOTE_MAX))
        }
        AlertDialog.Builder(home).setTitle(if (l == null) "New note" else "Edit note").setView(edit)
            .setPositiveButton("Save") { _, _ ->
                val t = edit.text.toString()
                if (t.isNotBlank()) { if (l == null) Links.addNote(home, t) else Links.editNote(home, l.id, t); fill() }
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun thumb(url: String, into: ImageView) {
        thumbs[url]?.let { into.setImageBitmap(it); return }
        thread {
            val bm = try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 8000; c.readTimeout = 8000
                try { c.inputStream.use { BitmapFactory.decodeStream(it) } } finally { c.disconnect() }
            } catch (e: Exception) { null }
            if (bm != null) home.runOnUiThread { thumbs[url] = bm; into.setImageBitmap(bm) }
        }
    }

    private fun enrich() {
        val bare = Links.all(home).filter { !it.isNote && (it.title.isEmpty() || it.thumb.isEmpty()) }
        if (bare.isEmpty()) return
        thread {
            // Every link is tried, even after one has changed.
            val changed = bare.map { Links.enrich(home, it) }.any { it }
            if (changed) home.runOnUiThread { if (parent != null) fill() }
        }
    }
}
