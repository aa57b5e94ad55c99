/*
 * Shows one picture or video full screen in a dialog, with its name and size along the bottom and a
 * tick for choosing it. A picture is decoded on a worker thread at the screen's width and posted back;
 * a video plays looped in a VideoView that stops when the dialog closes. The tick holds no choice of
 * its own: a tap asks onToggle, which flips the caller's state and returns it, and the tick shows that.
 */
package app.elveto.launcher

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import kotlin.concurrent.thread

/** Full-screen preview of a photo or clip from the storage check. */
object Preview {
    /**
     * Opens [file] full screen with its [size] text and a tick that starts at [chosen]; a tap on
     * the tick runs [onToggle] and shows the state it returns.
     */
    fun show(ctx: Context, unit: Float, file: File, size: String, chosen: Boolean, onToggle: () -> Boolean) {
        val d = Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        fun px(v: Float) = (v * unit).toInt()
        val box = FrameLayout(ctx).apply { setBackgroundColor(Color.BLACK) }
        // Thumbs.kind tells a clip (2) from a picture; anything else shows only its name and size.
        val video = if (Thumbs.kind(file) == 2) VideoView(ctx).apply {
            setVideoPath(file.absolutePath)
            setOnPreparedListener { it.isLooping = true; start() }
            // A clip that can't be played leaves the black box; returning true keeps the error
            // dialog away.
            setOnErrorListener { _, _, _ -> true }
        } else null
        if (video != null) box.addView(video, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        else {
            val img = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            box.addView(img, FrameLayout.LayoutParams(-1, -1))
            val w = ctx.resources.displayMetrics.widthPixels
            thread { val bm = runCatching { Thumbs.decode(file, w) }.getOrNull(); img.post { if (bm != null) img.setImageBitmap(bm) } }
        }

        box.addView(CloseView(ctx).apply { contentDescription = "Close preview"; setOnClickListener { d.dismiss() } },
            FrameLayout.LayoutParams(px(40f), px(40f), Gravity.TOP or Gravity.START).apply { setMargins(px(14f), px(30f), 0, 0) })

        val tick = TickView(ctx, unit).apply { on = chosen; contentDescription = "Choose" }
        val bar = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(px(18f), px(14f), px(18f), px(26f))
            setBackgroundColor(Skin.c(0xB3100614.toInt()))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(ctx).apply { text = file.name; isSingleLine = true; setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * unit) })
                addView(TextView(ctx).apply { text = size; setTextColor(Skin.c(0xCCFFD1EC.toInt()))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * unit) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(tick, LinearLayout.LayoutParams(px(34f), px(34f)))
        }
        tick.setOnClickListener { tick.on = onToggle() }
        box.addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

        d.setContentView(box)
        d.setOnDismissListener { video?.stopPlayback() }
        d.show()
    }
}
