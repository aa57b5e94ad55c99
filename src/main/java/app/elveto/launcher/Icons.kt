/*
 * Renders launcher icons as new square ARGB bitmaps of a given pixel size, in several looks: a
 * gradient-outlined neon icon, a glassy tile, a stroked folder, a faint placeholder ring, and a
 * cheap downscaled blur. A style index picks a pair of gradient colors from PAIRS, and that pair
 * is passed to neon, tile and folder as c1 and c2. On API 33+, when an adaptive icon has a
 * monochrome layer, neon and tile paint that layer white and recolor it with the gradient.
 * Otherwise they draw the whole drawable clipped to a rounded rectangle. Glowing results go
 * through withGlow, and every returned bitmap belongs to the caller.
 */
package app.elveto.launcher

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build

object Icons {

    // gradient colors, two entries per style
    private val PAIRS = intArrayOf(
        Skin.c(-3781633), Skin.c(-8766209),
        Skin.c(-45173), Skin.c(-34215),
        Skin.c(-12743681), Skin.c(-13250305),
        Skin.c(-49754), Skin.c(-5096193),
        Skin.c(-13639542), Skin.c(-15088992),
        Skin.c(-30147), Skin.c(-12747777),
        Skin.c(-26051), Skin.c(-45203),
        Skin.c(-5223425), Skin.c(-49754),
        Skin.c(-11715), Skin.c(-26051),
        Skin.c(-2508545), Skin.c(-6652929),
        Skin.c(-10707969), Skin.c(-8758017),
        Skin.c(-858369), Skin.c(-4610343),
    )

    /**
     * Colors are stored pairwise, so style n uses entries 2n and 2n+1; with 12 pairs, COUNT is 12.
     */
    val COUNT = PAIRS.size / 2

    /**
     * Style wraps modulo COUNT, so style 13 reads entries 2 and 3. Style must be non-negative,
     * because Kotlin's % keeps the sign of the dividend.
     */
    fun firstColor(style: Int): Int = PAIRS[(style % COUNT) * 2]
    fun secondColor(style: Int): Int = PAIRS[(style % COUNT) * 2 + 1]

    /**
     * Diagonal gradient from c1 at the top-left corner to c2 at the bottom-right corner; CLAMP
     * holds the end colors past the square.
     */
    private fun gradient(size: Int, c1: Int, c2: Int) = LinearGradient(
        0f, 0f, size.toFloat(), size.toFloat(), c1, c2, Shader.TileMode.CLAMP
    )

    /**
     * extractAlpha with a blur mask gives a soft alpha mask that is larger than the glyph, plus an
     * offset, usually negative, that realigns it. The mask is tinted c1 at alpha 150, and the
     * sharp glyph is drawn over it. Halo pixels beyond size×size are cut off. The caller still
     * owns glyph. For size 192 the blur radius is about 17.3px.
     */
    private fun withGlow(glyph: Bitmap, size: Int, c1: Int): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val halo = Paint().apply { maskFilter = BlurMaskFilter(size * 0.09f, BlurMaskFilter.Blur.NORMAL) }
        val offset = IntArray(2)
        val halos = glyph.extractAlpha(halo, offset)
        val haloPaint = Paint().apply { color = c1; alpha = 150 }
        canvas.drawBitmap(halos, offset[0].toFloat(), offset[1].toFloat(), haloPaint)
        halos.recycle()
        canvas.drawBitmap(glyph, 0f, 0f, null)
        return out
    }

    /**
     * Stretches the drawable over the whole square with no decoration.
     */
    fun plain(d: Drawable, size: Int): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        d.setBounds(0, 0, size, size)
        d.draw(canvas)
        return out
    }

    fun neon(d: Drawable, size: Int, c1: Int, c2: Int): Bitmap {
        // The monochrome layer is null when the app supplies none, and then the framed fallback
        // below is used.
        val mono = if (Build.VERSION.SDK_INT >= 33 && d is AdaptiveIconDrawable) d.monochrome else null
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val s = size.toFloat()
        if (mono != null) {
            val m = mono.mutate()
            // The monochrome glyph sits in the middle of its layer, so the layer is enlarged past
            // the output. For size 192, bleed is 80, giving bounds of -80..272.
            val bleed = (size * 0.42f).toInt()
            m.setBounds(-bleed, -bleed, size + bleed, size + bleed)
            // White tint makes only the glyph's alpha matter; the SRC_IN rect then swaps its color
            // for the gradient and leaves transparent areas empty.
            m.setTint(Color.WHITE)
            m.draw(canvas)
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = gradient(size, c1, c2)
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            }
            canvas.drawRect(0f, 0f, s, s, fill)
        } else {
            // Fallback: the drawable goes in the central 60% square, with corners rounded at 14%
            // of size. For size 192 that is 38.4..153.6.
            val inset = s * 0.2f
            val rect = RectF(inset, inset, s - inset, s - inset)
            // The layer scopes the clip, so restoreToCount removes it before the ring is drawn
            // unclipped.
            val save = canvas.saveLayer(0f, 0f, s, s, null)
            val clip = Path().apply { addRoundRect(rect, s * 0.14f, s * 0.14f, Path.Direction.CW) }
            canvas.clipPath(clip)
            d.setBounds(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
            d.draw(canvas)
            canvas.restoreToCount(save)
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = s * 0.055f
                shader = gradient(size, c1, c2)
            }
            // The stroke straddles the path, so the ring's outer edge sits at 0.085 − 0.0275 =
            // 5.75% of size, inside the bitmap.
            val ringRect = RectF(s * 0.085f, s * 0.085f, s - s * 0.085f, s - s * 0.085f)
            canvas.drawRoundRect(ringRect, s * 0.24f, s * 0.24f, ring)
        }
        // withGlow copies out into a new bitmap, so out can be recycled here.
        val glowed = withGlow(out, size, c1)
        out.recycle()
        return glowed
    }

    /**
     * Layers are drawn back to front: glow, dark body, gloss, glyph, rim. Each later layer covers
     * the earlier ones.
     */
    fun tile(d: Drawable, size: Int, c1: Int, c2: Int): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val s = size.toFloat()
        // The tile is inset 9% on each side; for size 192 it spans 17.28..174.72 and is 157.44
        // wide, with a corner radius of 48.
        val tileRect = RectF(s * 0.09f, s * 0.09f, s - s * 0.09f, s - s * 0.09f)
        val corner = s * 0.25f
        val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = s * 0.06f
            color = c1
            alpha = 120
            maskFilter = BlurMaskFilter(s * 0.07f, BlurMaskFilter.Blur.NORMAL)
        }
        // The blurred glow stroke comes first, so the opaque body hides its inner half and only
        // the outer haze shows.
        canvas.drawRoundRect(tileRect, corner, corner, glow)
        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, tileRect.top, 0f, tileRect.bottom,
                Skin.c(-1204808640), Skin.c(-653523694), Shader.TileMode.CLAMP
            )
        }
        canvas.drawRoundRect(tileRect, corner, corner, body)
        // The gloss gradient spans the top 55% of the tile height; CLAMP holds its second color
        // below that.
        val gloss = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, tileRect.top, 0f, tileRect.top + tileRect.height() * 0.55f,
                Skin.c(822083583), Skin.c(16777215), Shader.TileMode.CLAMP
            )
        }
        canvas.drawRoundRect(tileRect, corner, corner, gloss)

        val mono = if (Build.VERSION.SDK_INT >= 33 && d is AdaptiveIconDrawable) d.monochrome else null
        // The glyph area is inset 20% of the tile width; for size 192 it is about 48.8..143.2.
        val inner = tileRect.width() * 0.2f
        val glyphRect = RectF(tileRect.left + inner, tileRect.top + inner, tileRect.right - inner, tileRect.bottom - inner)
        if (mono != null) {
            // The glyph is drawn into its own bitmap so the SRC_IN fill recolors only the glyph,
            // not the tile body already on the canvas.
            val glyph = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val gc = Canvas(glyph)
            val m = mono.mutate()
            // For size 192, bleed is about 47.2, so the monochrome layer spans about 252px
            // centered on the tile.
            val bleed = tileRect.width() * 0.3f
            m.setBounds(
                (tileRect.left - bleed).toInt(), (tileRect.top - bleed).toInt(),
                (tileRect.right + bleed).toInt(), (tileRect.bottom + bleed).toInt(),
            )
            m.setTint(Color.WHITE)
            m.draw(gc)
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(tileRect.left, tileRect.top, tileRect.right, tileRect.bottom,
                    lighten(c1), c2, Shader.TileMode.CLAMP)
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            }
            gc.drawRect(0f, 0f, s, s, fill)
            canvas.drawBitmap(withGlow(glyph, size, c1), 0f, 0f, null)
            glyph.recycle()
        } else {
            // Alpha 215 draws the full-color icon at about 84% opacity; the restore applies both
            // that alpha and the clip.
            val save = canvas.saveLayerAlpha(0f, 0f, s, s, 215)
            val clip = Path().apply {
                addRoundRect(glyphRect, glyphRect.width() * 0.22f, glyphRect.width() * 0.22f, Path.Direction.CW)
            }
            canvas.clipPath(clip)
            d.setBounds(glyphRect.left.toInt(), glyphRect.top.toInt(), glyphRect.right.toInt(), glyphRect.bottom.toInt())
            d.draw(canvas)
            canvas.restoreToCount(save)
        }
        // The rim is drawn last, over the body edge and the glyph.
        val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = s * 0.035f
            shader = LinearGradient(tileRect.left, tileRect.top, tileRect.right, tileRect.bottom,
                c1, c2, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(tileRect, corner, corner, rim)
        return out
    }

    /**
     * Moves each channel halfway to 255 with integer division: red 100 becomes 100 + 155/2 = 177.
     * Color.rgb returns an opaque color, so the input's alpha is dropped.
     */
    private fun lighten(c: Int): Int {
        fun mix(x: Int) = (x + (255 - x) / 2)
        return Color.rgb(mix(Color.red(c)), mix(Color.green(c)), mix(Color.blue(c)))
    }

    fun folder(size: Int, c1: Int, c2: Int): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val s = size.toFloat()
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = s * 0.07f
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            shader = gradient(size, c1, c2)
        }
        // folder outline with a tab on the upper left
        val front = Path().apply {
            // The outline runs down the left side, across the rounded bottom, and up the right
            // side. It then runs left along the top to 0.52, slants up to the tab top at 0.19, and
            // rounds back to the start; close() joins the ends.
            moveTo(s * 0.14f, s * 0.30f)
            lineTo(s * 0.14f, s * 0.76f)
            quadTo(s * 0.14f, s * 0.82f, s * 0.20f, s * 0.82f)
            lineTo(s * 0.80f, s * 0.82f)
            quadTo(s * 0.86f, s * 0.82f, s * 0.86f, s * 0.76f)
            lineTo(s * 0.86f, s * 0.36f)
            quadTo(s * 0.86f, s * 0.30f, s * 0.80f, s * 0.30f)
            lineTo(s * 0.52f, s * 0.30f)
            lineTo(s * 0.42f, s * 0.19f)
            lineTo(s * 0.20f, s * 0.19f)
            quadTo(s * 0.14f, s * 0.19f, s * 0.14f, s * 0.25f)
            close()
        }
        canvas.drawPath(front, stroke)
        // The stroke paint is reused as a fill, so the center dot gets the same gradient shader.
        stroke.style = Paint.Style.FILL
        canvas.drawCircle(s * 0.5f, s * 0.56f, s * 0.075f, stroke)
        val glowed = withGlow(out, size, c1)
        out.recycle()
        return glowed
    }

    /**
     * A faint rounded outline with no glow and no style colors.
     */
    fun missing(size: Int): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val s = size.toFloat()
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = s * 0.06f
            color = Skin.c(-1711276033)
        }
        val rect = RectF(s * 0.2f, s * 0.2f, s - s * 0.2f, s - s * 0.2f)
        canvas.drawRoundRect(rect, s * 0.15f, s * 0.15f, ring)
        return out
    }

    /**
     * Downscales by 8 (at least 8px per side), then runs three horizontal-plus-vertical box
     * passes, which together approximate a Gaussian. The result stays small, so 1080×2400 becomes
     * 135×300. It is fully opaque, and src is neither changed nor recycled.
     */
    fun blur(src: Bitmap): Bitmap {
        val scale = 8
        val w = (src.width / scale).coerceAtLeast(8)
        val h = (src.height / scale).coerceAtLeast(8)
        val small = Bitmap.createScaledBitmap(src, w, h, true)
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        // current aliases pixels, and each vertical pass writes back into it, so current holds the
        // result after every round.
        val current = pixels
        val scratch = IntArray(w * h)
        repeat(3) {
            boxPass(current, scratch, w, h, 3, horizontal = true)
            boxPass(scratch, current, w, h, 3, horizontal = false)
        }
        return Bitmap.createBitmap(current, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * Each output pixel is the mean of the 2r+1 neighbours along one axis. Indexes past an edge
     * are clamped, repeating the border pixel, so n is always 2r+1. In a horizontal pass, a is the
     * row; in a vertical pass, it is the column. Alpha is set to 255.
     */
    private fun boxPass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        for (a in 0 until (if (horizontal) h else w)) {
            for (i in 0 until (if (horizontal) w else h)) {
                var sr = 0; var sg = 0; var sb = 0; var n = 0
                for (k in -r..r) {
                    val j = (i + k).coerceIn(0, (if (horizontal) w else h) - 1)
                    val c = if (horizontal) src[a * w + j] else src[j * w + a]
                    sr += (c shr 16) and 0xFF; sg += (c shr 8) and 0xFF; sb += c and 0xFF; n++
                }
                val out = (0xFF shl 24) or ((sr / n) shl 16) or ((sg / n) shl 8) or (sb / n)
                if (horizontal) dst[a * w + i] = out else dst[i * w + a] = out
            }
        }
    }
}
