/*
 * Draws an animated glow and particle layer around the fab view. Every onDraw reads the fab's
 * position, scale, alpha and visibility, then uses Skin.cur to pick a fire, frost or hearts
 * branch. Each branch draws gradients and advances the shared particle list `bits` and the
 * fractional `spawn` counter, removing particles whose life reaches zero. One Paint and one Path
 * are reused by all branches, so each branch clears the shader or style it sets. onDraw never
 * invalidates itself, so frames advance only when something else redraws this view.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Orb için "enerji" katmanı — temaya göre:
 *  • NASH: buzlu küre — dönen buz gölgeleri + çevre halkası + süzülen buz kristalleri.
 *  • JELLY: nabızla parlayan halka + savrulan küçük kalpler.
 *  • Diğerleri: iki katmanlı alev + kıvılcımlar.
 * Konumu ve görünürlüğü fab'dan alır. Saf Canvas.
 */
class OrbAura(ctx: Context, private val fab: View, private val unit: Float) : View(ctx) {

    /**
     * Position is in pixels and velocity in pixels per second. Life falls from 1 to 0 at 1/fade
     * per second, so fade is the lifetime in seconds. Only frost and hearts use spin.
     */
    private class Bit(var x: Float, var y: Float, var vx: Float, var vy: Float,
                      val size: Float, var life: Float, val fade: Float,
                      var spin: Float, val color: Int)

    /**
     * Shared by all three effects. A skin change does not clear it, so leftover particles follow
     * the new branch's update rules until they expire.
     */
    private val bits = ArrayList<Bit>()
    private val rnd = Random()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private var last = 0L
    /**
     * Fractional spawn debt: rate × dt is added each frame and one particle is made per whole
     * unit. For example, 9/s at dt 0.016 adds 0.144, so about one spark every seventh frame.
     */
    private var spawn = 0f
    /**
     * Period index of the last heart burst. Starting at -1 makes the first hearts frame always
     * spawn.
     */
    private var lastHeart = -1L
    var beat = 0f   // vuruş şiddeti: parıltıyı ve parçacık yoğunluğunu artırır

    init { isClickable = false; isFocusable = false; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    override fun onDraw(canvas: Canvas) {
        val now = OrbFx.now()
        // The first frame after a reset assumes 16 ms. Later gaps are clamped to 0–50 ms so a
        // stall cannot fling particles far.
        val dt = if (last == 0L) 0.016f else ((now - last) / 1000f).coerceIn(0f, 0.05f); last = now
        val vis = if (fab.isShown) fab.alpha.coerceIn(0f, 1f) else 0f
        // When the fab is hidden or nearly transparent, particles are dropped and last is reset,
        // so the next visible frame starts fresh.
        if (vis < 0.02f || fab.width == 0) { bits.clear(); last = 0; return }
        // The centre uses the fab's layout position plus translation, i.e. its parent's
        // coordinates. This view's canvas must match that space.
        val cx = fab.left + fab.translationX + fab.width / 2f
        val cy = fab.top + fab.translationY + fab.height / 2f
        // For example, a 100 px fab at scaleX 1 gives r = 41.
        val r = fab.width * 0.41f * fab.scaleX
        val t = now / 1000f
        canvas.save()
        when (Skin.cur) {
            Skin.NASH -> frost(canvas, cx, cy, r, t, dt, vis)
            Skin.JELLY -> hearts(canvas, cx, cy, r, now, dt, vis)
            else -> fire(canvas, cx, cy, r, t, dt, vis)
        }
        canvas.restore()
    }

    // ── Ateş: iki alev katmanı + yükselen kıvılcımlar ──────────────────
    private fun fire(canvas: Canvas, cx: Float, cy: Float, r: Float, t: Float, dt: Float, vis: Float) {
        // beat 1 stretches the flames by 30%.
        val amp = 1f + beat * 0.3f
        // The outer flame is at full amplitude. The inner layer runs 1.3× faster, reaches 0.62× as
        // far and has a 1.7 phase shift.
        flame(canvas, cx, cy, r, t, amp * 1.00f, 0f, intArrayOf(0x00FF2A00, 0xCCFF2A1A.toInt(), 0x88B0102A.toInt(), 0x00B0102A), vis)
        flame(canvas, cx, cy, r, t * 1.3f, amp * 0.62f, 1.7f, intArrayOf(0x00FFD040, 0xEEFFB030.toInt(), 0x99FF5A1A.toInt(), 0x00FF3A1A), vis)

        // 9 sparks per second at rest, 34 at beat 1.
        spawn += (9f + beat * 25f) * dt
        while (spawn >= 1f) {
            spawn -= 1f
            // Straight up ±1 radian. The spark starts at 0.9r on that angle.
            val a = (-PI / 2 + (rnd.nextFloat() - 0.5f) * 2f).toFloat()
            bits.add(Bit(cx + cos(a) * r * 0.9f, cy + sin(a) * r * 0.9f,
                (rnd.nextFloat() - 0.5f) * 14f * unit, -(28f + rnd.nextFloat() * 40f) * unit,
                (0.9f + rnd.nextFloat() * 1.3f) * unit, 1f, 0.9f + rnd.nextFloat() * 0.8f,
                0f, if (rnd.nextBoolean()) 0xFFFFC040.toInt() else 0xFFFF5A20.toInt()))
        }
        val it = bits.iterator()
        while (it.hasNext()) {
            val b = it.next()
            // fade 0.9–1.7 s sets how long each spark lives.
            b.life -= dt / b.fade
            if (b.life <= 0f) { it.remove(); continue }
            // Random kicks accumulate in vx, so sparks wander sideways more the longer they live.
            b.vx += (rnd.nextFloat() - 0.5f) * 60f * unit * dt
            b.x += b.vx * dt; b.y += b.vy * dt
            val a = (b.life * vis * 255).toInt().coerceIn(0, 255)
            paint.shader = null
            // A faint halo at 2.6× size and one third of the alpha is drawn under a bright core.
            paint.color = b.color; paint.alpha = a / 3; canvas.drawCircle(b.x, b.y, b.size * 2.6f, paint)
            paint.color = 0xFFFFF0C0.toInt(); paint.alpha = a; canvas.drawCircle(b.x, b.y, b.size, paint)
        }
    }

    // ── Alev yolu: üst tarafta uzayan, sinüsle dalgalanan kenar;
    // radyal gradyanla doldurulur.
    private fun flame(canvas: Canvas, cx: Float, cy: Float, r: Float, t: Float,
                      amp: Float, phase: Float, colors: IntArray, vis: Float) {
        path.reset()
        // 49 points with the last equal to the first, closed into a polygon.
        val steps = 48
        for (i in 0..steps) {
            val ang = (2.0 * PI * i / steps).toFloat()
            // Because screen y grows downward, −sin is positive only on the upper half. Squaring
            // it makes the upper half stretch most.
            val up = (-sin(ang)).coerceAtLeast(0f)
            val flick = sin((ang * 5f + t * 6.5f + phase + sin(ang * 3f - t * 4.1f) * 1.4f).toDouble()).toFloat()
            // At the bottom (up 0) the edge ripples between 1.02r and about 1.12r. At the top with
            // amp 1 and flick 1 it reaches r × (1.02 + 1.05) = 2.07r.
            val radius = r * (1.02f + (0.10f + 0.95f * up * up) * amp * (0.55f + 0.45f * flick))
            val x = cx + cos(ang.toDouble()).toFloat() * radius
            val y = cy + sin(ang.toDouble()).toFloat() * radius
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        // The centre is lifted by 0.35r × amp. With amp 1 the radius is 2.15r. Inside the 0.3 stop
        // the first colour is used.
        paint.shader = RadialGradient(cx, cy - r * 0.35f * amp, r * (1f + amp * 1.15f), colors,
            floatArrayOf(0.3f, 0.52f, 0.78f, 1f), Shader.TileMode.CLAMP)
        // Paint alpha also scales the shader output. Clearing the shader keeps later solid draws
        // unaffected.
        paint.alpha = (255f * vis).toInt(); canvas.drawPath(path, paint); paint.shader = null
    }

    // ── Buz: dönen buz gölgeleri + çevre halkası + süzülen buz kristalleri ──
    private fun frost(canvas: Canvas, cx: Float, cy: Float, r: Float, t: Float, dt: Float, vis: Float) {
        // yavaş dönen buz gölgeleri (çift/tek sırayla ters yönde)
        for (i in 0 until 6) {
            // Six blobs each turn at their own rate (0.25–0.45 rad/s), alternating direction and
            // starting 1.05 rad apart.
            val ang = t * (0.25f + i * 0.04f) * (if (i % 2 == 0) 1f else -1f) + i * 1.05f
            val d = r * (1.05f + 0.25f * sin((t * 0.7f + i).toDouble()).toFloat())
            val bx = cx + cos(ang.toDouble()).toFloat() * d
            // Orbit y is squashed to 75% and shifted down 0.15r, so the blobs circle on a
            // flattened ellipse.
            val by = cy + sin(ang.toDouble()).toFloat() * d * 0.75f + r * 0.15f
            val rr = r * (0.95f + 0.25f * sin((i * 2f + t * 0.9f).toDouble()).toFloat())
            // The alpha goes into the top byte of the centre colour. The mid stop uses a third of
            // it.
            val a = ((0.42f + beat * 0.15f) * vis * 255).toInt().coerceIn(0, 255)
            paint.alpha = 255
            paint.shader = RadialGradient(bx, by, rr,
                intArrayOf((a shl 24) or 0xDDF4FF, (a / 3 shl 24) or 0x9FD8FF, 0x009FD8FF),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            canvas.drawCircle(bx, by, rr, paint)
        }
        paint.shader = null
        // kürenin çevresinde parlayan buz halkası
        val ca = ((0.35f + beat * 0.2f) * vis * 255).toInt().coerceIn(0, 255)
        // Transparent up to 55% of 1.6r, peaking at 68% (about 1.09r, just outside the orb), then
        // fading to the edge.
        paint.shader = RadialGradient(cx, cy, r * 1.6f,
            intArrayOf(0x0080D8FF, (ca shl 24) or 0x80D8FF, 0x0080D8FF),
            floatArrayOf(0.55f, 0.68f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, r * 1.6f, paint); paint.shader = null

        // kürenin üstünde doğup aşağı süzülen buz kristalleri
        spawn += (3.5f + beat * 10f) * dt
        while (spawn >= 1f) {
            spawn -= 1f
            // Crystals appear in a band 3r wide, 0.6r–1.5r above the centre, and drift down at
            // 10–24 units/s.
            bits.add(Bit(cx + (rnd.nextFloat() - 0.5f) * r * 3f,
                cy - r * (0.6f + rnd.nextFloat() * 0.9f),
                (rnd.nextFloat() - 0.5f) * 8f * unit, (10f + rnd.nextFloat() * 14f) * unit,
                (1.6f + rnd.nextFloat() * 1.8f) * unit, 1f, 2.2f + rnd.nextFloat() * 1.2f,
                rnd.nextFloat() * 6f, 0xFFE6F7FF.toInt()))
        }
        val it = bits.iterator()
        // Round caps stay set on the shared paint after this method returns.
        paint.strokeCap = Paint.Cap.ROUND
        while (it.hasNext()) {
            val b = it.next()
            b.life -= dt / b.fade
            if (b.life <= 0f) { it.remove(); continue }
            // A sine sway of ±6 units/s is added to each crystal's own drift.
            b.x += (b.vx + sin((t * 1.5f + b.spin).toDouble()).toFloat() * 6f * unit) * dt
            b.y += b.vy * dt; b.spin += 0.8f * dt
            // sin(π·life) is 0 at birth and at death and peaks at 230 when life is 0.5.
            val a = (sin(PI * b.life).toFloat() * vis * 230f).toInt().coerceIn(0, 255)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 0.5f * unit; paint.color = b.color; paint.alpha = a
            // altı kollu kristal: 60° arayla üç çizgi
            for (k in 0 until 3) {
                val ang = b.spin + k * (PI / 3).toFloat()
                val dx = cos(ang.toDouble()).toFloat() * b.size; val dy = sin(ang.toDouble()).toFloat() * b.size
                canvas.drawLine(b.x - dx, b.y - dy, b.x + dx, b.y + dy, paint)
            }
            // FILL is restored so the gradient circles in every branch draw filled.
            paint.style = Paint.Style.FILL
        }
    }

    // ── Kalp: nabızla parlayan pembe halka + her periyotta savrulan kalpler ──
    private fun hearts(canvas: Canvas, cx: Float, cy: Float, r: Float, now: Long, dt: Float, vis: Float) {
        // nabızla atan pembe parıltı
        val a = ((0.28f + OrbFx.heart(now) * 0.22f + beat * 0.15f) * vis * 255).toInt().coerceIn(0, 255)
        // With beat 0 the ring alpha moves between 0.28 and 0.50 of 255 as the pulse plays.
        paint.alpha = 255
        paint.shader = RadialGradient(cx, cy, r * 1.75f,
            intArrayOf(0x00FF6FC4, (a shl 24) or 0xFF6FC4, 0x00FF6FC4),
            floatArrayOf(0.5f, 0.62f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, r * 1.75f, paint); paint.shader = null
        // her yeni periyotta birkaç kalp üst yaydan savrulsun
        val beatId = now / 1100L
        if (beatId != lastHeart) {
            lastHeart = beatId
            // 3 or 4 hearts, plus two per whole unit of beat × 2 after truncation.
            for (i in 0 until 3 + rnd.nextInt(2) + (beat * 2f).toInt()) {
                // Within ±1.3 rad of straight up.
                val a2 = (-PI / 2 + (rnd.nextFloat() - 0.5f) * 2.6f).toFloat()
                // kürenin kenarından başlasın
                val sx = cx + cos(a2) * r; val sy = cy + sin(a2) * r
                // dışa doğru, biraz yukarı savrulsun
                bits.add(Bit(sx, sy, cos(a2) * (25f + rnd.nextFloat() * 25f) * unit,
                    (sin(a2) * 40f - 20f) * unit,
                    (5f + rnd.nextFloat() * 3.5f) * unit, 1f, 1.8f + rnd.nextFloat() * 0.8f,
                    (rnd.nextFloat() - 0.5f) * 0.6f,
                    intArrayOf(0xFFFF4FB8.toInt(), 0xFFFF8AD0.toInt(), 0xFFFFB3E0.toInt(), 0xFFC98BFF.toInt())[rnd.nextInt(4)]))
            }
        }
        // kalpleri güncelle (yerçekimi, yatay sönüm, dönerek düşüş)
        val it = bits.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.life -= dt / b.fade
            if (b.life <= 0f) { it.remove(); continue }
            // Gravity of 70 units/s².
            b.vy += 70f * unit * dt               // yerçekimi
            // About 1.2 per second of horizontal damping.
            b.vx *= (1f - 1.2f * dt)              // savrulma sönümlensin
            b.x += b.vx * dt; b.y += b.vy * dt
            // ömrün ilk %20'sinde belirsin, sonra yavaşça solsun
            val fade = if (b.life > 0.8f) (1f - b.life) / 0.2f else b.life / 0.8f
            val al = (fade * vis * 255).toInt().coerceIn(0, 255)
            canvas.save(); canvas.translate(b.x, b.y)
            // 57.3 converts radians to degrees. spin within ±0.3 gives a final tilt of up to ±0.6
            // rad, about 34°.
            canvas.rotate(b.spin * 57.3f * (1f - b.life) * 2f)  // savrularak düşsün
            heart(canvas, b.size, b.color, al)
            canvas.restore()
        }
    }

    /** Basit bir kalp yolu: iki üst kabarcık + aşağıda sivri uç. */
    private fun heart(canvas: Canvas, s: Float, color: Int, alpha: Int) {
        // The path is built around the origin with the tip 0.9s below it. The caller has already
        // translated and rotated the canvas.
        path.reset()
        path.moveTo(0f, s * 0.9f)                                      // alt uç
        path.cubicTo(-s * 1.3f, 0f, -s * 0.9f, -s * 1.1f, 0f, -s * 0.35f)   // sol kabarcık
        path.cubicTo(s * 0.9f, -s * 1.1f, s * 1.3f, 0f, 0f, s * 0.9f)       // sağ kabarcık
        path.close()
        // dışa hafif yayılan parıltı
        paint.color = color; paint.alpha = (alpha / 2.2f).toInt()
        // The glow scales the same path 1.7× about the heart's origin, at alpha/2.2.
        canvas.save(); canvas.scale(1.7f, 1.7f); canvas.drawPath(path, paint); canvas.restore()
        paint.color = color; paint.alpha = alpha; canvas.drawPath(path, paint)
        paint.color = 0xFFFFFFFF.toInt(); paint.alpha = (alpha * 0.7f).toInt()
        // A white highlight at 70% alpha sits on the upper-left lobe.
        canvas.drawCircle(-s * 0.42f, -s * 0.35f, s * 0.18f, paint)     // sol üstte ışık
    }
}
