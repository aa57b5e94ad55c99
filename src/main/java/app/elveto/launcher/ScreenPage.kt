/*
 * The laptop's screen on the phone: a screenshot (the one given, else a fresh one), buttons for the
 * whole desktop and for each screen Army.screens reports, one to take the same view again, and one
 * that saves the shot into the phone's gallery. Shots are taken and decoded on a worker thread.
 */
package app.elveto.launcher

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File

/** Screenshots of the laptop. */
internal class ScreenPage(home: HomeActivity, private var shot: File?) : PowerPage(home, "Laptop screen") {
    private val said = text("", 12.5f, Skin.c(0xFFB8FFE0.toInt()))
    private val image = ImageView(home).apply { adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = "Laptop screen" }
    private val which = LinearLayout(home)
    /** The part of the desktop asked for, as Army.Rect.q; empty for all of it. */
    private var q = ""

    init {
        body.addView(image, LinearLayout.LayoutParams(-1, -2))
        body.addView(which)
        body.addView(pills(pill("Again") { take() }, pill("Save to phone") { save() }))
        body.addView(said)
        val given = shot
        if (given == null) take() else home.army({ decode(given) }, { said.text = it }) { image.setImageBitmap(it) }
        home.army({ Army.screens(home) }, { said.text = it }) { s ->
            if (s == null || s.list.size < 2) return@army
            which.addView(pills(pill("All") { q = ""; take() },
                *s.list.map { (n, r) -> pill("Screen $n") { q = r.q; take() } }.toTypedArray()))
        }
    }

    private fun decode(f: File): Bitmap = BitmapFactory.decodeFile(f.path) ?: throw Army.Fail("unreadable", "The screenshot can't be shown.")

    private fun take() {
        said.text = "Taking a screenshot…"
        home.army({ Army.screenshot(home, q).let { it to decode(it) } }, { said.text = it }) { (f, bm) ->
            shot = f; said.text = ""; image.setImageBitmap(bm)
        }
    }

    private fun save() {
        val f = shot ?: return
        home.army({ Army.saveToPhone(home, f) }, { said.text = it }) { said.text = "Saved in Pictures/Hover80." }
    }
}
