/*
 * Shows a photo under a fixed window that the user can pinch-zoom, drag and double-tap to refit,
 * with optional layout guides drawn over it. The scale s and the offsets tx and ty are shared
 * state. The gesture handlers change them, clamp keeps the photo covering the whole view, and
 * drawPhoto turns them into a matrix. reset must run once the view has a size, which onSizeChanged
 * ensures. render reuses drawPhoto, so the export matches the screen, dim veil included, but
 * without guides.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.max

/** Fixed crop window over an upright photo; no rotation. */
class CropView(
    ctx: Context,
    private val bmp: Bitmap,
    private val page: Int,
    private val panelX: Float,
    private val slant: Float,
    private val unit: Float,
    private val side: Int = 0,
    private val bandTop: Float = 0f,   // top of the slanted guide band
    private val slantY: Float = 0f
) : View(ctx) {

    /** Black veil over the photo: 0 = clear, 1 = fully dimmed. */
    var dim: Float = 0f
        set(v) { field = v; invalidate() }
    /**
     * s maps bitmap pixels to view pixels; tx and ty are the view position of the bitmap's
     * top-left corner.
     */
    private var s = 1f
    private var tx = 0f
    private var ty = 0f
    /**
     * Smallest scale at which the bitmap still covers the view in both directions; zoom is held
     * between minS and five times minS.
     */
    private var minS = 1f
    /** Draws the layout guides over the photo when true. */
    var guide: Boolean = true
        set(v) { field = v; invalidate() }
    /**
     * Drawing objects are allocated once and reused by every onDraw; path and r are shared by all
     * guide branches.
     */
    private val m = Matrix()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val dimP = Paint()
    /**
     * ghost is recoloured several times within one onDraw, so each branch sets its colour before
     * drawing.
     */
    private val ghost = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val r = RectF()

    private val scaler = ScaleGestureDetector(ctx,
        object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(d: ScaleGestureDetector): Boolean {
                // Example: s=2, minS=1, scaleFactor 3 gives 6, which is held to 5.
                val ns = (s * d.scaleFactor).coerceIn(minS, minS * 5f)
                val k = ns / s
                // Keeps the bitmap point under the pinch focus fixed: focus 100, tx 0, k 2 gives
                // tx -100, and that point still lands at 100.
                tx = d.focusX - (d.focusX - tx) * k
                ty = d.focusY - (d.focusY - ty) * k
                // Clamp after zooming, since zooming out near an edge could otherwise expose empty
                // space.
                s = ns; clamp(); invalidate(); return true
            }
        })
    private val taps = GestureDetector(ctx,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                // Panning is ignored during a pinch, because onScale already moves the photo
                // around the focus.
                if (scaler.isInProgress) return false
                // dx and dy are how far the content should scroll, opposite to the finger's
                // motion, so they are subtracted.
                tx -= dx; ty -= dy; clamp(); invalidate(); return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean = reset().let { true }
        })

    init {
        isClickable = true
        contentDescription = "Your photo. Pinch to zoom, drag to move."
    }

    /**
     * Any size change refits the photo, discarding the current zoom and pan.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = reset()

    fun reset() {
        // Before layout the size is zero and minS would become 0.
        if (width == 0 || height == 0) return
        // Taking the larger ratio makes the photo cover the view. Example: view 1080x1920, bitmap
        // 2000x3000 gives 0.54 and 0.64, so 0.64, and the width becomes 1280.
        minS = max(width.toFloat() / bmp.width, height.toFloat() / bmp.height)
        s = minS
        // Centres the overflow: (1080 - 1280) / 2 = -100.
        tx = (width - bmp.width * s) / 2f
        ty = (height - bmp.height * s) / 2f
        invalidate()
    }

    private fun clamp() {
        // The lower bound is at most 0 while s ≥ minS. With a scaled width of 1280 in a 1080 view,
        // tx stays within -200..0, so no edge shows.
        tx = tx.coerceIn(width - bmp.width * s, 0f)
        ty = ty.coerceIn(height - bmp.height * s, 0f)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Both detectors see every event, and returning true keeps the whole event stream coming
        // here.
        scaler.onTouchEvent(e); taps.onTouchEvent(e); return true
    }

    private fun drawPhoto(c: Canvas) {
        // Scale is applied before translate, so tx and ty stay in view pixels.
        m.reset()
        m.postScale(s, s)
        m.postTranslate(tx, ty)
        c.drawBitmap(bmp, m, paint)
        if (dim > 0.005f) {
            // Writes dim*255 into the alpha byte with black RGB; dim 0.5 gives alpha 127.
            dimP.color = ((dim * 255f).toInt().coerceIn(0, 255) shl 24)
            c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dimP)
        }
    }

    override fun onDraw(c: Canvas) {
        drawPhoto(c)
        if (!guide) return
        val w = width.toFloat(); val h = height.toFloat()
        ghost.color = 0x8C0B0612.toInt()
        line.color = 0x99FFFFFF.toInt()
        line.strokeWidth = unit * 1.5f
        when {
            // page 1 with side 2 draws a slanted lower band, any other side on page 1 draws a
            // slanted side panel, and every other page draws a full grid.
            page == 1 && side == 2 -> {
                // Slanted band across the lower page with two rows of icon spots.
                path.reset()
                // The band's top edge shifts by slantY across the width, and the shape is filled
                // down to the bottom.
                path.moveTo(0f, bandTop); path.lineTo(w, bandTop + slantY)
                path.lineTo(w, h); path.lineTo(0f, h); path.close()
                c.drawPath(path, ghost)
                c.drawLine(0f, bandTop, w, bandTop + slantY, line)
                ghost.color = 0x33FFFFFF
                r.set(w * 0.06f, h * 0.05f, w * 0.38f, h * 0.27f)
                c.drawRoundRect(r, unit * 8f, unit * 8f, ghost)
                for (row in 0 until 2) for (col in 0 until 4) {
                    // cy adds slantY times the same fraction that places cx, so the spots follow
                    // the slanted top edge; the columns sit at 14%, 38%, 62% and 86% of the width.
                    val cx = w * (0.14f + col * 0.24f); val cy = bandTop + slantY * (0.14f + col * 0.24f) + (h - bandTop) * (0.22f + row * 0.26f)
                    c.drawCircle(cx, cy, unit * 20f, ghost)
                }
            }
            page == 1 -> {
                // Slanted side panel, mirrored when side == 1.
                if (side == 1) { c.save(); c.scale(-1f, 1f, w / 2f, h / 2f) }
                path.reset()
                // The panel's right edge runs from panelX at the top to panelX - slant at the
                // bottom.
                path.moveTo(0f, 0f); path.lineTo(panelX, 0f)
                path.lineTo(panelX - slant, h); path.lineTo(0f, h); path.close()
                c.drawPath(path, ghost)
                c.drawLine(panelX, 0f, panelX - slant, h, line)
                ghost.color = 0x33FFFFFF
                // Placeholders are sized by the narrower bottom width, so they stay inside the
                // slanted panel.
                val xr = 0f..(panelX - slant)
                r.set(xr.start + xr.endInclusive * 0.14f, h * 0.06f, xr.start + xr.endInclusive * 0.86f, h * 0.30f)
                c.drawRoundRect(r, unit * 8f, unit * 8f, ghost)
                for (row in 0 until 4) for (col in 0 until 2) {
                    // The two columns sit at 30% and 70% of that bottom width.
                    val cx = (panelX - slant) * (0.30f + col * 0.40f)
                    val cy = h * (0.38f + row * 0.10f)
                    c.drawCircle(cx, cy, unit * 20f, ghost)
                }
                if (side == 1) c.restore()
            }
            else -> {
                // Dims the whole view, then draws a 6x4 grid of rounded squares 48 units wide,
                // centred on fractional positions.
                ghost.color = 0x99100614.toInt(); c.drawRect(0f, 0f, w, h, ghost)
                ghost.color = 0x33FFFFFF
                for (row in 0 until 6) for (col in 0 until 4) {
                    val cx = w * (0.14f + col * 0.24f); val cy = h * (0.16f + row * 0.12f)
                    r.set(cx - unit * 24f, cy - unit * 24f, cx + unit * 24f, cy + unit * 24f)
                    c.drawRoundRect(r, unit * 12f, unit * 12f, ghost)
                }
            }
        }
    }

    /** Exports the visible crop, without guides, as a bitmap of the view's size. */
    fun render(): Bitmap {
        // Needs a laid-out view: Bitmap.createBitmap throws when width or height is zero.
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawPhoto(Canvas(out))
        return out
    }
}
