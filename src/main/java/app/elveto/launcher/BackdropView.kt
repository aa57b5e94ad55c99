/*
 * Paints everything behind the rail: the wallpaper aspect-filled and framed by fx, fy and zoom,
 * then the cross-fade and HD layers, then the flare and beat bloom, then a glass panel clipped to
 * a path along the left, right or bottom edge. rebuild() recomputes that path and the rim, dot and
 * shade paints from size and side, then calls dropPanel(), which discards the cached panel bitmap.
 * onDraw re-bakes it lazily through buildPanel and pastes it at the path bounds, offset by
 * panelShift. Setters choose between a full rebuild, a re-bake or a plain redraw. nudge, pinch,
 * clampFrame and cover all share the frame state.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.view.View
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

// What's painted behind the rail: the framed wallpaper (with cross-fade and HD
// layers), the neon flare, the beat bloom, and a glass panel along one edge.
// Smooth drops the dot texture for a softer rim.
class BackdropView(ctx: Context) : View(ctx) {
    /**
     * Goes through rebuild, which also drops the baked panel; any value other than 1 or 2 takes
     * the left-panel branches everywhere.
     */
    var side: Int = 0
        set(value) {
            field = value
            rebuild()
            invalidate()
        }
    // Which display edge the panel hugs: 0 = left, 1 = right, 2 = bottom (dock)
    var mirror: Boolean = false   // draw the wallpaper left-right flipped
        set(value) {
            // The baked panel holds the blurred wallpaper drawn through cover, whose flip depends
            // on mirror, so a change forces a re-bake.
            if (value != field) { field = value; dropPanel() }
        }
    var flare = 0f               // flare strength, 0..1
    // Bottom dock rect while non-null: [0] = side inset, [1] = height,
    // [2] = gap above the bottom edge (px)
    var dock: FloatArray? = null
        set(value) { if (value != null || field != null) { if (value == null || field == null || !value.contentEquals(field!!)) {
            // Reached only on a real change: null to array, array to null, or different contents;
            // an equal array costs nothing.
            field = value; rebuild(); invalidate() } } }
    /**
     * Filled by rebuild from dock and read only while hasDock holds, by bandTop, the rim shader
     * and the dock drawing.
     */
    private val dockR = RectF()
    /**
     * Scratch rect for the dock shadow and rim, re-offset by the slide on every frame.
     */
    private val dr = RectF()
    /**
     * Its blur mask is set in rebuild; onDraw sets its alpha each frame to half the panel alpha.
     */
    private val dockShade = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF000000.toInt() }

    /**
     * Negative values slide the panel out toward its own edge: left and bottom use it as is, right
     * uses it negated, the dock moves down.
     */
    var panelShift = 0f            // panel slide offset in px; 0 = pinned
        set(value) {
            // Equal values return early, so repeated writes during an animation trigger no redraw.
            if (value == field) return
            field = value; invalidate()
        }
    var glass = true
        set(value) { if (value != field) { field = value; invalidate() } }

    var beat = 0f                  // beat strength, 0..1
        set(value) {
            // small changes aren't worth a frame, but always settle at 0
            if (abs(value - field) > 0.004f || (value == 0f && field != 0f)) {
                // Example: going from 0.5 to 0.503 differs by 0.003 and is dropped, while 0.505 is
                // stored and redraws.
                field = value; invalidate()
            }
        }

    /**
     * Turns a drag in view pixels into a change of the frame centre: the fraction of view width,
     * times the slice width cw, divided by bitmap width. Example: view 1080x2400 and bitmap
     * 2160x3840 give cw 1728, so dx 108 moves fx by 0.1*1728/2160 = 0.08. fx is reduced so the
     * picture follows the finger.
     */
    fun nudge(dx: Float, dy: Float) {
        // Does nothing without a wallpaper or before layout, when width is still 0.
        val w = wall ?: return
        if (width == 0) return
        val (cw, ch) = seen(w)
        // On a flipped bitmap, screen x runs against bitmap x, so the sign inverts to keep the
        // image under the finger.
        fx -= (dx / width) * cw / w.width * (if (flips(w)) -1f else 1f)   // drag follows the mirror
        fy -= (dy / height) * ch / w.height
        clampFrame(); invalidate()
    }
    fun pinch(s: Float) {
        // Zoom only multiplies and is held to 1..3, so pinching in below full cover stops at 1.
        zoom = (zoom * s).coerceIn(1f, 3f)
        // A higher zoom shrinks the slice and widens the range fx and fy may take, so the centre
        // is re-clamped.
        clampFrame(); invalidate()
    }
    // Re-clamp the frame and rebuild the panel
    fun reframe() {
        clampFrame()
        dropPanel()
    }

    /**
     * The check is by identity, so only those exact bitmap instances escape the flip.
     */
    private fun flips(b: Bitmap) = mirror && b !== keep && b !== keepBlur
    // Size in bitmap px of the slice shown at the current zoom (aspect-fill)
    private fun seen(b: Bitmap): Pair<Float, Float> {
        // s is the smallest scale at which the bitmap covers the view on both axes, times zoom;
        // the slice is view size divided by s, capped at bitmap size. Example: view 1080x2400,
        // bitmap 2160x3840, zoom 1 give s = max(0.5, 0.625) = 0.625, so the slice is 1728x3840.
        val s = max(width / b.width.toFloat(), height / b.height.toFloat()) * zoom
        return min(width / s, b.width.toFloat()) to min(height / s, b.height.toFloat())
    }
    private fun clampFrame() {
        val w = wall ?: return
        if (width == 0) return
        val (cw, ch) = seen(w)
        // Keeps the centre half a slice away from each border. Example: a slice 80% of the bitmap
        // width allows 0.4..0.6. seen caps the slice at bitmap size, so the lower bound never
        // passes the upper.
        fx = fx.coerceIn(cw / 2 / w.width, 1f - cw / 2 / w.width)
        fy = fy.coerceIn(ch / 2 / w.height, 1f - ch / 2 / w.height)
    }

    /**
     * Compared by reference in flips.
     */
    var keep: Bitmap? = null   // bitmaps never drawn flipped
    var keepBlur: Bitmap? = null
    // The frame: which slice of the wallpaper is shown (aspect-fill,
    // drag to pan, pinch to zoom); fx, fy are its centre as fractions
    var fx = 0.5f
    var fy = 0.5f
    /**
     * pinch holds this to 1..3; a direct assignment is not clamped here.
     */
    var zoom = 1f
    /**
     * A plain field: assigning it neither clamps the frame nor redraws; reframe re-clamps for a
     * new bitmap.
     */
    var wall: Bitmap? = null
    /**
     * Every assignment, even an unchanged one, drops the baked panel.
     */
    var blurred: Bitmap? = null      // source of the glass panel
        set(value) { field = value; dropPanel() }
    /**
     * Rim width and colours, shade depth and the dot grain all depend on it, so it goes through
     * rebuild.
     */
    var smooth = false               // softer rim, no dot texture
        set(value) {
            if (value != field) { field = value; rebuild(); invalidate() }
        }
    var wallNext: Bitmap? = null     // cross-fade target
    var wallMix = 0f                 // its opacity
    /**
     * cover clamps the shifted slice into the bitmap, so a large shift stops at the bitmap border
     * instead of showing empty space.
     */
    var wallShift = 0f               // horizontal pan added to fx for both frames

    var hd: Bitmap? = null           // HD layer over the wallpaper
    var hdMix = 0f                   // its opacity
    /**
     * Horizontal pan for the HD layer, applied just as wallShift is.
     */
    var hdShift = 0f

    /**
     * Fraction of the width the side panel reaches at the top edge, giving topX.
     */
    var frac = 0.5f
        set(value) { field = value; rebuild(); invalidate() }
    /**
     * Ignored while a dock rect is set; bandTop then comes from dockR.
     */
    var band = 0.37f             // bottom panel height (fraction of h)
        set(value) { field = value; rebuild(); invalidate() }
    /**
     * Applied per frame to the paste, rim and shade paints; the baked bitmap itself is untouched.
     */
    var panelAlpha = 1f
        set(value) { if (value != field) { field = value; invalidate() } }

    /**
     * Stroke width and blur mask are set in rebuild; its alpha tops out at 46 of 255.
     */
    private val soft = Paint(Paint.ANTI_ALIAS_FLAG)   // blurred rim glow, smooth only

    private val panelP = Paint(Paint.FILTER_BITMAP_FLAG)
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)   // blobs and panel sheen
    private val beatP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
    }
    private val flareP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SCREEN)   // only brightens
    }
    /**
     * With this at 0, the bottom path edge is horizontal and the skew in onDraw does nothing.
     */
    val slantY: Float get() = 0f       // bottom edge lean; always 0

    /**
     * Rebuilt in rebuild; buildPanel clips to it, and onDraw takes its bounds to place the baked
     * bitmap.
     */
    private val panel = Path()
    private val dark = Paint()
    /**
     * Holds a repeating shader over a dot tile made in rebuild.
     */
    private val dots = Paint()
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Its gradient starts at the origin, so onDraw moves the canvas onto the split before drawing
     * with it.
     */
    private val shade = Paint()
    /**
     * Null means stale; dropPanel recycles the old bitmap before clearing the field.
     */
    private var panelBmp: Bitmap? = null   // the panel look, baked into a bitmap
    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val mixPaint = Paint(Paint.FILTER_BITMAP_FLAG)   // cross-fade
    private val hdPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * src and dst are reused by cover so no rect is allocated while drawing.
     */
    private val src = Rect()
    private val dst = RectF()
    private val pb = RectF()
    /**
     * Example: a width of 1080 gives a lean of 75.6 px over the full height.
     */
    val slant: Float get() = width * 0.07f       // side panel edge lean, 7% of width
    val topX: Float get() = width * frac

    /**
     * Example: height 2400 with band 0.37 puts the edge at y 1512.
     */
    val bandTop: Float get() = if (hasDock) dockR.top else height * (1f - band)   // bottom panel top edge
    private val hasDock: Boolean get() = side == 2 && dock != null

    // How far the panel reaches into the screen from its edge, plus extra (px).
    fun outDist(extra: Float) = (if (side == 2) height * band + slantY else topX) + extra

    // X of the side panel's edge at y (px from top).
    fun edgeX(y: Float): Float {
        // t is y as a fraction of height, clamped to 0..1; a zero height gives 0 instead of
        // dividing by zero.
        val w = width.toFloat(); val t = if (height == 0) 0f else (y / height).coerceIn(0f, 1f)
        // Matches the path built in rebuild. Example: width 1080 and frac 0.5 give 464.4 at the
        // bottom for a left panel and 615.6 for a right one.
        return when (side) { 1 -> w - topX + slant * t; else -> topX - slant * t }
    }

    /**
     * Only the path and paints are rebuilt; the frame is not re-clamped for the new size here.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = rebuild()

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val midY = h * 0.42f
        // Bright spot for the breathing scale and the bloom.
        val midX = w * if (mirror) 0.3f else 0.7f   // bright half mirrors with content
        // Whole frame breathes with the beat
        val breathe = 1f + beat * 0.018f
        // At beat 1 the scale is 1.018; at beat 0.02 it is about 1.00036 and is skipped. The same
        // condition guards the restore, so save and restore stay paired.
        if (breathe > 1.0005f) { c.save(); c.scale(breathe, breathe, midX, midY) }
        // Layers stack in order: base wallpaper, cross-fade target, then HD layer, each
        // aspect-filled by cover.
        wall?.let { cover(c, it, wallShift) }
        wallNext?.let { nx ->   // cross-fade: new frame crossing in
            if (wallMix > 0.004f) { mixPaint.alpha = (wallMix * 255f).toInt().coerceIn(0, 255); cover(c, nx, wallShift, mixPaint) }
        }
        hd?.let { hx ->   // HD layer fading in over it
            if (hdMix > 0.004f) { hdPaint.alpha = (hdMix * 255f).toInt().coerceIn(0, 255); cover(c, hx, hdShift, hdPaint) }
        }

        // Neon flare, not gated on glass
        if (flare > 0.01f) {
            // At full flare the alpha is 81 of 255. It goes into the top byte of each gradient
            // colour, with the middle stop at 45% of it.
            val a = (flare * 0.32f * 255).toInt().coerceIn(0, 255)
            // mirror flips the flare side too
            flareP.shader = RadialGradient(w * (if (mirror) 0.3f else 0.7f), midY, w * 0.85f,
                intArrayOf((a shl 24) or 0xFF4FA3, ((a * 0.45f).toInt() shl 24) or 0xB04BFF,
                    Skin.c(0xB04BFF)),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, w, h, flareP)
        }
        // Restored before the bloom and panel, so those are not scaled.
        if (breathe > 1.0005f) c.restore()

        // Bloom on the beat
        if (beat > 0.02f) {
            // Only the low 24 bits of the two frame colours are used; the alpha comes from the
            // beat. At beat 1, a is 56.
            val (bm, bq) = Skin.frame()
            val a = (beat * 0.22f * 255).toInt().coerceIn(0, 255)
            beatP.shader = RadialGradient(midX, midY, w * 0.80f,
                intArrayOf((a shl 24) or (bm and 0xFFFFFF), ((a / 3) shl 24) or (bq and 0xFFFFFF),
                    bq and 0xFFFFFF),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, w, h, beatP)
        }

        // Horizontal slide: negated for the right panel so negative panelShift moves it right,
        // off-screen; bottom panels slide vertically instead.
        val off = when (side) { 1 -> -panelShift; 2 -> 0f; else -> panelShift }
        val vOff = if (side == 2) -panelShift else 0f   // dock slides DOWN off its bottom edge
        // Example: a left panel with topX 540 on a 1080-wide view stops drawing once panelShift is
        // -600 or lower.
        if (!glass || panelShift <= -outDist(20f * w / 360f)) return   // glass off, or fully gone

        // Can stay null if the view has no size or allocation fails; the panel body is then
        // skipped but the rim still draws.
        if (panelBmp == null) panelBmp = buildPanel()
        val a = (panelAlpha * 255).toInt().coerceIn(0, 255)
        panelP.alpha = a; edge.alpha = a; shade.alpha = a; soft.alpha = (46 * panelAlpha).toInt()
        dockR.takeIf { hasDock }?.let { r ->   // free-floating: shadow under a bottom dock
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {   // API 28
                val cr = w * DOCK_R / 360f
                dr.set(r); dr.offset(off, vOff + 5f * w / 360f)
                dockShade.alpha = (a * 0.5f).toInt(); c.drawRoundRect(dr, cr, cr, dockShade)
            }
        }
        // The bitmap was baked from these same path bounds, so pasting at pb plus the offsets
        // lines it up with the path.
        panelBmp?.let { pp -> panel.computeBounds(pb, true)
            c.drawBitmap(pp, pb.left + off, pb.top + vOff, panelP) }
        // Each branch restores this save itself; the dock branch restores at once and offsets dr
        // by hand instead.
        c.save()
        c.translate(off, vOff)
        when (side) {
            2 -> if (dock != null) {   // rounded dock
                c.restore(); val cr = w * DOCK_R / 360f
                dr.set(dockR); dr.offset(off, vOff); dr.inset(0.5f, 0.5f)
                if (smooth) c.drawRoundRect(dr, cr, cr, soft)
                c.drawRoundRect(dr, cr, cr, edge)
            } else {   // slanted bottom edge
                // The shade rect spans 16 scaled px above the edge; its gradient runs from full at
                // the edge to clear at -g.
                c.translate(0f, bandTop); c.skew(0f, slantY / w)
                c.drawRect(0f, -16f * w / 360f, w, 0f, shade); c.restore()
                // Drawn after the restore, so the vertical slide is added by hand.
                if (smooth) c.drawLine(0f, bandTop + vOff, w, bandTop + slantY + vOff, soft)
                c.drawLine(0f, bandTop + vOff, w, bandTop + slantY + vOff, edge)
            }
            1 -> {   // right panel: split leans with it
                // Moves to the split at the top and skews so x grows by slant at y = h, matching
                // the path's lean.
                c.translate(w - topX, 0f)
                c.skew(slant / h, 0f)
                c.drawRect(-16f * w / 360f, 0f, 0f, h, shade)
                c.restore()
                if (smooth) c.drawLine(w - topX + off, 0f, w - topX + slant + off, h, soft)
                c.drawLine(w - topX + off, 0f, w - topX + slant + off, h, edge)
            }
            else -> {   // left panel
                // The skew comes before the translate, so the lean is measured from topX and ends
                // at topX - slant, as the path does.
                c.skew(-slant / h, 0f)
                c.translate(topX, 0f)
                c.drawRect(0f, 0f, 16f * w / 360f, h, shade)
                c.restore()
                if (smooth) c.drawLine(topX + off, 0f, topX - slant + off, h, soft)
                c.drawLine(topX + off, 0f, topX - slant + off, h, edge)
            }
        }
    }

    // Aspect-fill the bitmap over the whole view, centred on the frame's spot
    // (fx + shift, fy); drawn left-right flipped when mirrored
    private fun cover(c: Canvas, b: Bitmap, shift: Float, p: Paint = bmpPaint) {
        val w = width.toFloat(); val h = height.toFloat()
        val bw = b.width.toFloat(); val bh = b.height.toFloat()
        val (cw, ch) = seen(b)
        // Example: fx 0.5, no shift, bitmap width 2160 and slice 1728 give left 216. The clamp
        // keeps the slice inside the bitmap, which holds because seen caps the slice size.
        val left = ((fx + shift) * bw - cw / 2f).coerceIn(0f, bw - cw)
        val top = (fy * bh - ch / 2f).coerceIn(0f, bh - ch)
        // Edges are truncated to whole pixels, which can trim up to one pixel of the slice.
        src.set(left.toInt(), top.toInt(), (left + cw).toInt(), (top + ch).toInt())
        dst.set(0f, 0f, w, h)
        if (flips(b)) {
            c.save()
            // Mirrors about the view's vertical centre line, so the flipped image still fills
            // 0..w.
            c.scale(-1f, 1f, w / 2f, 0f)
            c.drawBitmap(b, src, dst, p)
            c.restore()
            return
        }
        c.drawBitmap(b, src, dst, p)
    }

    private fun blob(c: Canvas, x: Float, y: Float, r: Float, col: Int) {
        // Fades from col to the same RGB at zero alpha; a new shader is allocated on every call.
        glow.shader = RadialGradient(x, y, r, col, col and 0xFFFFFF, Shader.TileMode.CLAMP)
        c.drawCircle(x, y, r, glow)
    }

    // The panel look (wash + blobs + sheen + dot texture) baked once into a bitmap
    // clipped to the panel path; onDraw pastes it back at pb.left/top until
    // dropPanel discards it.
    private fun dropPanel() { panelBmp?.recycle(); panelBmp = null; invalidate() }
    /**
     * Lets the right panel reuse left-panel blob positions.
     */
    private fun mx(x: Float) = if (side == 1) width - x else x   // mirror x for a right panel
    private fun buildPanel(): Bitmap? {
        val w = width.toFloat(); val h = height.toFloat()
        if (w == 0f || h == 0f) return null
        panel.computeBounds(pb, true)
        // Sized to the path bounds plus 2 px to cover rounding; any failure returns null and
        // onDraw skips the panel.
        val bmp = try { Bitmap.createBitmap(ceil(pb.width()).toInt() + 2, ceil(pb.height()).toInt() + 2, Bitmap.Config.ARGB_8888) }
            catch (e: Throwable) { return null }
        val cv = Canvas(bmp)
        // Shifting by the bounds lets everything below draw in view coordinates, while only the
        // path area lands in the bitmap.
        cv.translate(-pb.left, -pb.top)   // draw in view coords, clip to the path
        cv.clipPath(panel)
        val wp = blurred
        if (wp != null && smooth) {   // smooth: downscaled blur under tinted veils
            // A sixth of the size, at least 8 px per side, so the enlargement in cover softens it
            // further; on failure the full blurred bitmap is used.
            val tiny = try { Bitmap.createScaledBitmap(wp, (wp.width / 6).coerceAtLeast(8), (wp.height / 6).coerceAtLeast(8), true) } catch (e: Throwable) { null }
            // The scaled copy must follow the flip decision of the bitmap it was made from.
            val unflip = tiny != null && flips(tiny) != flips(wp)
            if (unflip) { cv.save(); cv.scale(-1f, 1f, w / 2f, 0f) }
            cover(cv, tiny ?: wp, 0f)
            if (unflip) cv.restore()
            // Only the RGB of the frame colours is kept, under fixed alpha bytes.
            val (gm, gq) = Skin.frame()
            dark.shader = LinearGradient(0f, 0f, 0f, h, intArrayOf(0x3D000000 or (gm and 0xFFFFFF), Skin.c(0x2E0B0612), 0x47000000 or (gq and 0xFFFFFF)), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            cv.drawRect(0f, 0f, w, h, dark)
            dark.shader = LinearGradient(0f, 0f, 0f, h, Skin.c(0x260B0612), Skin.c(0x4D0B0612), Shader.TileMode.CLAMP)
            cv.drawRect(0f, 0f, w, h, dark)
        } else if (wp != null) {
            cover(cv, wp, 0f)   // the blurred wallpaper under a veil
            dark.shader = LinearGradient(0f, 0f, 0f, h, Skin.c(0x400B0612), Skin.c(0x660B0612), Shader.TileMode.CLAMP)
            cv.drawRect(0f, 0f, w, h, dark)
            // A single blob is drawn over the veil, mirrored for a right panel.
            blob(cv, mx(w * 0.02f), h * 0.93f, w * 0.42f, Skin.c(0x38FF3D7A))
        } else {
            // No wallpaper: dark gradient bed with colour blobs
            dark.shader = LinearGradient(0f, 0f, 0f, h,
                Skin.c(0xD90B0612.toInt()), Skin.c(0xE6140818.toInt()), Shader.TileMode.CLAMP)
            cv.drawRect(0f, 0f, w, h, dark)
            // The bottom panel's blobs are not mirrored, and one tracks bandTop.
            if (side == 2) {   // bottom panel
                blob(cv, w * 0.10f, h * 0.96f, w * 0.50f, Skin.c(0x70FF3D7A))
                blob(cv, w * 0.85f, h * 0.88f, w * 0.45f, Skin.c(0x408A3CFF))
                blob(cv, w * 0.45f, bandTop + h * 0.05f, w * 0.40f, Skin.c(0x55D0308F))
            } else {
                blob(cv, mx(w * 0.08f), h * 0.60f, w * 0.55f, Skin.c(0x66D0308F))
                blob(cv, mx(w * 0.02f), h * 0.93f, w * 0.42f, Skin.c(0x70FF3D7A))
                blob(cv, mx(w * 0.30f), h * 0.10f, w * 0.38f, Skin.c(0x3D4BD06A))
                blob(cv, mx(w * 0.10f), h * 0.30f, w * 0.40f, Skin.c(0x408A3CFF))
            }
        }
        // sheen sweeping from the panel's outer corner
        val flareCols = intArrayOf(Skin.c(0x33FFFFFF), Skin.c(0x0DFFFFFF), Skin.c(0xFFFFFF))
        val flareStops = floatArrayOf(0f, 0.45f, 1f)
        // The sheen starts at the outer top corner of a side panel, or at the band's top-left for
        // a bottom panel.
        glow.shader = if (side == 1) LinearGradient(w, 0f, w - topX * 0.9f, h * 0.55f, flareCols, flareStops, Shader.TileMode.CLAMP)
            else if (side == 2) LinearGradient(0f, bandTop, w * 0.7f, h, flareCols, flareStops, Shader.TileMode.CLAMP)
            else LinearGradient(0f, 0f, topX * 0.9f, h * 0.55f, flareCols, flareStops, Shader.TileMode.CLAMP)
        cv.drawRect(0f, 0f, w, h, glow)
        // faint light rising toward the bottom
        val dh = h * 0.7f
        glow.shader = LinearGradient(0f, dh, 0f, h, Skin.c(0xFFFFFF), Skin.c(0x14FFFFFF), Shader.TileMode.CLAMP)
        cv.drawRect(0f, dh, w, h, glow)
        // Drawn last, so the grain sits over the wash, blobs and sheen.
        if (!smooth) cv.drawRect(0f, 0f, w, h, dots)   // dot grain, non-smooth only
        // Lets the bitmap be prepared for drawing before its first paste in onDraw.
        bmp.prepareToDraw()
        return bmp
    }

    private fun rebuild() {
        val w = width.toFloat(); val h = height.toFloat()
        // Without a size, the path and paints keep their old state and the baked panel is not
        // dropped.
        if (w == 0f) return
        if (h == 0f) return

        panel.reset()
        when (side) {
            1 -> {   // right panel: hugs the right edge, leaning the other way
                panel.moveTo(w, 0f)
                panel.lineTo(w - topX, 0f)
                panel.lineTo(w - topX + slant, h)
                panel.lineTo(w, h)
            }
            2 -> {   // bottom panel
                val dp = dock
                if (dp != null) {
                    // free-floating plate with rounded corners
                    dockR.set(dp[0], h - dp[2] - dp[1], w - dp[0], h - dp[2])
                    // The corner radius is DOCK_R/360 of the width, 78 px at 1080; onDraw uses the
                    // same value for the rim and shadow.
                    val r = w * DOCK_R / 360f
                    panel.addRoundRect(dockR, r, r, Path.Direction.CW)
                } else {
                    panel.moveTo(0f, bandTop)
                    panel.lineTo(w, bandTop + slantY)
                    panel.lineTo(w, h)
                    panel.lineTo(0f, h)
                }
            }
            else -> {   // left panel: hugs the left edge
                panel.moveTo(0f, 0f)
                panel.lineTo(topX, 0f)
                panel.lineTo(topX - slant, h)
                panel.lineTo(0f, h)
            }
        }
        panel.close()

        // Example: width 1080 gives a 15 px tile and 600 gives 8; widths under about 288 stop at
        // 4.
        val s = (5f * (w / 360f)).toInt().coerceAtLeast(4)   // dot tile, at least 4 px
        // A new tile and shader are made on every rebuild.
        val tile = android.graphics.Bitmap.createBitmap(s, s, android.graphics.Bitmap.Config.ARGB_8888)
        val tc = Canvas(tile)
        tc.drawCircle(s / 2f, s / 2f, s * 0.24f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Skin.c(0x1A000000) })
        dots.shader = BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        edge.style = Paint.Style.STROKE
        // Example: at width 1080 the rim is 4.8 px, or 3.3 px when smooth.
        edge.strokeWidth = (if (smooth) 1.1f else 1.6f) * (w / 360f)
        // rim colours, fading along the edge
        val cols = if (smooth) intArrayOf(Skin.c(0x59FFFFFF), Skin.c(0x33FFB3E0), Skin.c(0x1AFFFFFF))
            else intArrayOf(Skin.c(0xB3FFFFFF.toInt()), Skin.c(0x66FFB3E0), Skin.c(0x40FFFFFF))
        soft.style = Paint.Style.STROKE; soft.strokeWidth = (w / 360f) * 10f
        soft.maskFilter = BlurMaskFilter(7f * (w / 360f), BlurMaskFilter.Blur.NORMAL)
        soft.color = Skin.c(0x2EFFD6EE)
        // The rim fades top to bottom on a dock plate and on side panels, and left to right on a
        // bottom band.
        edge.shader = if (hasDock) LinearGradient(0f, dockR.top, 0f, dockR.bottom, cols, null, Shader.TileMode.CLAMP)
            else if (side == 2) LinearGradient(0f, 0f, w, 0f, cols, null, Shader.TileMode.CLAMP)
            else LinearGradient(0f, 0f, 0f, h, cols, null, Shader.TileMode.CLAMP)

        // Dark sliver beside the split, opaque at the edge fading to clear
        dockShade.maskFilter = BlurMaskFilter(14f * (w / 360f), BlurMaskFilter.Blur.NORMAL)
        // Fade length: 48 px normally or 30 px when smooth at width 1080; past it the clamped
        // gradient is clear.
        val g = (if (smooth) 10f else 16f) * (w / 360f)
        val s0 = Skin.c(if (smooth) 0x30000000 else 0x70000000)
        // Each gradient points away from the panel, so the shade falls on the wallpaper side of
        // the split, as the onDraw rects do.
        shade.shader = when (side) {
            1 -> LinearGradient(0f, 0f, -g, 0f, s0, Skin.c(0x0), Shader.TileMode.CLAMP)
            2 -> LinearGradient(0f, 0f, 0f, -g, s0, Skin.c(0x0), Shader.TileMode.CLAMP)
            else -> LinearGradient(0f, 0f, g, 0f, s0, Skin.c(0x0), Shader.TileMode.CLAMP)
        }
        // The path, dots and rim changed, so the baked panel is discarded and re-baked on the next
        // draw.
        dropPanel()
    }
}
