/*
 * Draws a round face in one pass: the bitmap center-cropped into a disc through a cached
 * BitmapShader, or a flat disc when there is none, then an optional two-layer ring, then the
 * badge. Every setter calls invalidate. Setting bmp also drops the cached shader so the next draw
 * rebuilds it. One Paint serves every layer, so each step resets what it changed.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import kotlin.math.min

/** A round avatar: the picture clipped to a circle (or a plain colored disc), with an optional colored ring and note badge. */
class FaceView(ctx: Context, private val unit: Float) : View(ctx) {
    var bmp: Bitmap? = null; set(v) { field = v; shader = null; invalidate() }
    /**
     * ARGB color of the ring; 0 means no ring is drawn.
     */
    var ring = 0; set(v) { field = v; invalidate() }
    // Spin: the ring turns into marching dashes.
    var spin = false; set(v) { field = v; invalidate() }
    // Shows a small "✎" badge.
    var badge = false; set(v) { field = v; invalidate() }
    // Asleep: the face fades gray and the ring is hidden.
    var asleep = false; set(v) { field = v; invalidate() }
    /**
     * Dash phase for the spinning ring, lowered by unit*1.2 on each spinning frame.
     */
    private var dashPhase = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var shader: BitmapShader? = null
    private val mtx = Matrix()
    private val gray = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0.25f) })

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // The ring stroke is unit*2.4 wide. For example, a 100x120 view with unit 2 gives rOut
        // 50-4.8=45.2 and a face radius r of 45.2-7.68=37.52.
        val rOut = min(width, height) / 2f - unit * 2.4f
        val r = rOut - 1.6f * unit * 2.4f
        val b = bmp
        paint.style = Paint.Style.FILL; paint.pathEffect = null; paint.colorFilter = null
        if (b != null) {
            if (shader == null) shader = BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            // The shorter bitmap side is scaled to the diameter. A 200x300 bitmap at r 37.52
            // scales by 0.3752 to about 75x112.6, and the translate centers it so the overhang
            // falls outside the circle.
            val scale = 2f * r / min(b.width, b.height)
            mtx.setScale(scale, scale)
            mtx.postTranslate(cx - b.width * scale / 2f, cy - b.height * scale / 2f)
            shader!!.setLocalMatrix(mtx)
            paint.shader = shader; paint.alpha = if (asleep) 170 else 255
            if (asleep) paint.colorFilter = gray
            // Cleared so the ring and badge below are not drawn textured or grayed.
            c.drawCircle(cx, cy, r, paint); paint.shader = null; paint.colorFilter = null; paint.alpha = 255
        } else {
            paint.color = Skin.c(0xFF3A1A3A.toInt())
            c.drawCircle(cx, cy, r, paint)
        }
        if (ring != 0 && !asleep) {
            paint.style = Paint.Style.STROKE; paint.strokeWidth = unit * 2.4f * 3f
            // A soft halo three strokes wide uses the ring's RGB with alpha 0x30, so 0xFFFF00AA
            // becomes 0x30FF00AA.
            paint.color = (ring and 0x00FFFFFF) or 0x30000000
            c.drawCircle(cx, cy, rOut, paint)
            paint.strokeWidth = unit * 2.4f; paint.color = ring
            if (spin) {   // dashed ring whose dashes march as dashPhase moves
                paint.pathEffect = DashPathEffect(floatArrayOf(rOut * 0.42f, rOut * 0.2f), dashPhase)
                dashPhase -= unit * 1.2f
                // Requests the next frame, so the dashes keep marching only while spin is on, the
                // ring is nonzero and the face is awake.
                postInvalidateOnAnimation()
            }
            c.drawCircle(cx, cy, rOut, paint)
            paint.pathEffect = null
        }
        if (badge) {  // a little pencil tag at the circle's bottom-right
            // The badge radius follows the width, not the smaller side; its center sits 0.72*rOut
            // right of and below the center.
            val br = width * 0.17f
            val bx = cx + rOut * 0.72f; val by = cy + rOut * 0.72f
            paint.style = Paint.Style.FILL; paint.color = Skin.c(0xFF1A0A18.toInt())
            c.drawCircle(bx, by, br + unit * 1.5f, paint)
            paint.color = Skin.c(0xFFFF7BCB.toInt()); c.drawCircle(bx, by, br, paint)
            paint.color = 0xFF2A0A1E.toInt(); paint.textSize = br * 1.25f; paint.textAlign = Paint.Align.CENTER
            c.drawText("✎", bx, by + br * 0.45f, paint)
        }
    }
}
