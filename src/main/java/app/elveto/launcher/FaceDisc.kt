/*
 * Her face in a disc with a thin ring in her colour. frames are drawn one after another, one every
 * FACE_FRAME_MS while the view is on screen, looping; a single frame just stands still, and no
 * frames leave a plain disc.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.max
import kotlin.math.min

/** Her face, animated from [frames], clipped to a circle. */
class FaceDisc(ctx: Context, private val unit: Float) : View(ctx) {
    var frames: Array<Bitmap>? = null
        set(v) { field = v; at = 0; invalidate(); removeCallbacks(step); postDelayed(step, FACE_FRAME_MS) }
    private var at = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val clip = Path()
    private val dst = RectF()
    private val step = object : Runnable {
        override fun run() {
            val f = frames ?: return
            if (f.size < 2) return
            at = (at + 1) % f.size; invalidate(); postDelayed(this, FACE_FRAME_MS)
        }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); removeCallbacks(step); postDelayed(step, FACE_FRAME_MS) }

    override fun onDetachedFromWindow() { removeCallbacks(step); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        val r = min(width, height) / 2f - 1.5f * unit
        val b = frames?.getOrNull(at)
        if (b == null) {
            paint.style = Paint.Style.FILL; paint.color = Skin.c(0xFF3A1A3A.toInt()); c.drawCircle(cx, cy, r, paint)
        } else {
            // Centre-crop: the shorter side of the frame fills the diameter.
            val s = 2f * r / min(b.width, b.height)
            dst.set(cx - b.width * s / 2f, cy - b.height * s / 2f, cx + b.width * s / 2f, cy + b.height * s / 2f)
            clip.reset(); clip.addCircle(cx, cy, r, Path.Direction.CW)
            c.save(); c.clipPath(clip); c.drawBitmap(b, null, dst, paint); c.restore()
        }
        paint.style = Paint.Style.STROKE; paint.strokeWidth = max(1f, 1.6f * unit)
        paint.color = Skin.c(0xFFFF8AC6.toInt()); c.drawCircle(cx, cy, r, paint)
    }
}
