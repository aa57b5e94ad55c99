/*
 * Keeps three lists of live effects (spark particles, expanding rings and lingering crowns tied to
 * held views) and animates them from onDraw. burstAt, burstOn and linger only append to those
 * lists and call kick, which resets the frame clock and schedules a draw. Each onDraw advances
 * everything by the elapsed time, drops finished entries and reschedules itself until all three
 * lists are empty. Crowns add particles to the shared list while they draw. All drawing reuses one
 * Paint and one Path, so each step sets its own style, shader and alpha first.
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

/** Overlay for touch effects in the current skin's element: every tap gets an expanding
 *  ring plus a burst of sparks (embers, frost flakes or hearts), and a held view gets a
 *  lingering crown (flames, frost crystals or a pulsing heart halo) for a while.
 *  Redraws only while something is animating and clears when the window goes away.
 *  Never takes touches, focus or accessibility. */
class TouchFx(ctx: Context, private val u: Float) : View(ctx) {

    /**
     * One particle. Position and velocity are in px and px per second, and life drops from 1 to 0
     * at 1/fade per second, so fade is its lifetime in seconds. rot is a turning angle for flakes
     * and a spin factor for hearts.
     */
    private class Bit(var x: Float, var y: Float, var vx: Float, var vy: Float,
                      val sz: Float, var life: Float, val fade: Float,
                      var rot: Float, val col: Int, val kind: Int)   // kind: 0 ember 1 frost 2 heart
    /**
     * t goes from 0 to 1 over half a second of frames; r is the final radius, already multiplied
     * by u.
     */
    private class Ring(val cx: Float, val cy: Float, val r: Float, val kind: Int,
                       var t: Float = 0f)
    /** A held view; its position and scale are re-read every frame. */
    private class Lit(val v: android.view.View, val kind: Int, val ms: Long,
                      val start: Long, var spawn: Float = 0f, var beat: Long = -1L)
    /**
     * Tap bursts and crowns share this list, and every adder stops once it holds more than 240,
     * which caps the particle count near that.
     */
    private val bits = ArrayList<Bit>()
    private val rings = ArrayList<Ring>()
    private val lits = ArrayList<Lit>()
    private val rnd = Random()
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * loc is scratch space for centre; me holds this overlay's window position, used to turn
     * window points into local ones.
     */
    private val loc = IntArray(2)
    private val me = IntArray(2)
    /**
     * Time of the previous frame from OrbFx.now(), in ms. 0 means there is none, so the next frame
     * uses a nominal 16 ms step instead of a huge gap.
     */
    private var last = 0L

    /**
     * Turning effects off empties every list and redraws once, so nothing stays frozen on screen.
     */
    var fxOn = true
        set(v) { field = v; if (!v) { bits.clear(); rings.clear(); lits.clear(); invalidate() } }

    init {
        isClickable = false; isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onWindowVisibilityChanged(v: Int) {
        super.onWindowVisibilityChanged(v)
        // Resetting last makes the first frame after coming back use the nominal step, not the
        // whole time away.
        if (v != VISIBLE) { bits.clear(); rings.clear(); last = 0 }   // die with the window
    }

    /**
     * The result indexes RING and the spark-count tables; any skin other than the two named gives
     * 0.
     */
    private fun kindNow() = when {
        Skin.cur == Skin.NASH -> 1
        Skin.cur == Skin.JELLY -> 2
        else -> 0
    }

    /** A ring plus a burst of sparks in the current skin's element at a window point;
     *  [big] makes both larger. */
    fun burstAt(wx: Float, wy: Float, big: Boolean) {
        if (!fxOn) return
        getLocationInWindow(me)
        // Subtracting the overlay's own window offset turns the window point into this view's
        // drawing coordinates.
        val x = wx - me[0]; val y = wy - me[1]; val k = kindNow()
        rings.add(Ring(x, y, (if (big) 44f else 24f) * u, k))
        // The counts are indexed by kind, so a big tap in kind 1 spawns 12 sparks and a small tap
        // in kind 2 spawns 3.
        val n = if (big) intArrayOf(18, 12, 7)[k] else intArrayOf(8, 6, 3)[k]
        // s = 0.6 for small taps scales speed by 0.6 and size by 0.7 + 0.3 × 0.6 = 0.88.
        repeat(n) { spark(x, y, k, s = if (big) 1f else 0.6f) }
        kick()
    }

    /** A big burst at the centre of [v]'s icon. */
    fun burstOn(v: android.view.View) { centre(v)?.let { burstAt(it.first, it.second, true) } }

    /** Crowns [v] with a lingering effect for [ms] milliseconds, replacing any it already has. */
    fun linger(v: android.view.View, ms: Long) {
        if (!fxOn) return
        // Matching is by identity, so only the same view instance is replaced, and its new entry
        // restarts the timer.
        lits.removeAll { it.v === v }
        lits.add(Lit(v, kindNow(), ms, OrbFx.now())); kick()
    }

    /** One spark: ember (kind 0, rises), frost flake (1) or heart (2).
     *  [s] scales speed and size. */
    private fun spark(x: Float, y: Float, k: Int, s: Float) {
        // Over the cap, extra sparks are silently dropped.
        if (bits.size > 240) return
        when (k) {
            0 -> {
                // Screen y grows downward, so -π/2 points up. The ±1.7 rad spread gives a wide
                // upward fan, and vy gets an extra upward push of 30u·s.
                val a = -Math.PI.toFloat() / 2 + (rnd.nextFloat() - .5f) * 3.4f
                val vel = (60f + rnd.nextFloat() * 110f) * u * s
                bits.add(Bit(x, y, cos(a) * vel, sin(a) * vel - 30f * u * s,
                    (1.1f + rnd.nextFloat() * 1.5f) * u * (0.7f + 0.3f * s), 1f,
                    0.55f + rnd.nextFloat() * 0.5f, 0f, if (rnd.nextBoolean()) -0x3fc0 else -0xa5e0, 0))
            }
            1 -> {
                // Flakes scatter in any direction and start at a random turn angle between 0 and 6
                // rad.
                val a = rnd.nextFloat() * 2 * PI.toFloat()
                val vel = (35f + rnd.nextFloat() * 70f) * u * s
                bits.add(Bit(x, y, cos(a) * vel, sin(a) * vel,
                    (2.2f + rnd.nextFloat() * 2.2f) * u * (0.7f + 0.3f * s), 1f,
                    1.0f + rnd.nextFloat() * 0.7f, rnd.nextFloat() * 6f, -0x190801, 1))
            }
            else -> {
                // Hearts use a narrower upward fan of ±1.4 rad. Their rot is a spin factor between
                // -0.3 and 0.3.
                val a = -Math.PI.toFloat() / 2 + (rnd.nextFloat() - .5f) * 2.8f
                val vel = (55f + rnd.nextFloat() * 60f) * u * s
                bits.add(Bit(x, y, cos(a) * vel, sin(a) * vel - 20f * u * s,
                    (4.5f + rnd.nextFloat() * 3f) * u * (0.75f + 0.25f * s), 1f,
                    1.1f + rnd.nextFloat() * 0.6f, (rnd.nextFloat() - .5f) * 0.6f,
                    HEARTS[rnd.nextInt(HEARTS.size)], 2))
            }
        }
    }

    /**
     * Zeroing last means the first frame after an idle spell steps a nominal 16 ms.
     */
    private fun kick() { last = 0L; postInvalidateOnAnimation() }

    /** [v]'s icon centre (or its middle) in window coordinates, or null before layout. */
    private fun centre(v: android.view.View): Pair<Float, Float>? {
        // A width of 0 means the view has no layout yet; callers then skip it.
        if (v.width == 0) return null
        v.getLocationInWindow(loc)
        val row = v as? RowView
        // A RowView gives its icon centre in its own coordinates; any other view uses its middle.
        val (cx, cy) = row?.iconCentre() ?: (v.width / 2f to v.height / 2f)
        // The offset inside the view is multiplied by the view's scale, so a scaled view still
        // reports where its icon is drawn.
        return (loc[0] + cx * v.scaleX) to (loc[1] + cy * v.scaleY)
    }

    private fun seen(v: android.view.View): Float {   // the view's alpha times its ancestors' below our parent
        var a = v.alpha
        var par = v.parent
        // The walk stops at this overlay's parent or at a parent that is not a View. For example,
        // alpha 0.5 inside a container at 0.8 gives 0.4.
        while (par is android.view.View && par !== parent) { a *= par.alpha; par = par.parent }
        return a.coerceIn(0f, 1f)
    }

    override fun onDraw(c: Canvas) {
        // The step is clamped to 50 ms, so after a stall particles jump at most 50 ms worth
        // instead of flying off.
        val now = OrbFx.now(); val dt = if (last == 0L) 0.016f else
            ((now - last) / 1000f).coerceIn(0f, 0.05f)
        // t, in seconds, drives the flame waving, crystal orbits and flake sway.
        last = now; getLocationInWindow(me); val t = now / 1000f
        val it = lits.iterator()
        while (it.hasNext()) {
            val l = it.next()
            // prog is the fraction of the crown's time used. At 1 it is dropped, even if it was
            // never drawn.
            val prog = (now - l.start).toFloat() / l.ms
            if (prog >= 1f) { it.remove(); continue }
            // A hidden view keeps its timer running but draws nothing.
            if (!l.v.isShown) continue
            val (ox, oy) = centre(l.v) ?: continue
            val x = ox - me[0]; val y = oy - me[1]
            // Without a RowView the radius defaults to half of 40u, scaled with the view.
            val r = ((l.v as? RowView)?.iconSize?.toFloat() ?: 40f * u) / 2f * l.v.scaleX
            // quick fade-in over the first 6%, smooth fade-out over the last 40%
            val fade = if (prog > .6f) { val q = (1f - prog) / 0.4f; q * q * (3 - 2 * q) } else 1f
            // At prog 0.03 the fade-in gives 0.5. At prog 0.8, q = 0.5 and smoothstep gives 0.5.
            // Both are then multiplied by the view's visible alpha.
            val a = (prog / 0.06f).coerceAtMost(1f) * fade * seen(l.v)
            if (a < 0.01f) continue
            when (l.kind) { 0 -> litFire(c, l, x, y, r, t, dt, a); 1 -> litFrost(c, l, x, y, r, t, dt, a)
                2 -> litHearts(c, l, x, y, r, now, a) }
        }

        val ri = rings.iterator()
        while (ri.hasNext()) {
            // Dividing by 0.50 makes each ring last half a second.
            val g = ri.next(); g.t += dt / 0.50f
            if (g.t >= 1f) { ri.remove(); continue }
            // e is a cubic ease-out. At t = 0.5, k = 0.5 and e = 0.875, so rr = r × (0.25 + 0.656)
            // ≈ 0.91r.
            val k = 1f - g.t; val e = 1f - k * k * k
            val rr = g.r * (0.25f + 0.75f * e)
            p.style = Paint.Style.FILL; p.alpha = 255
            // The fill is transparent at the centre and at the rim, with alpha k²·90 at 75% of the
            // radius: a soft band just inside the stroke.
            p.shader = RadialGradient(g.cx, g.cy, rr, intArrayOf(RING[g.kind] and 0xffffff,
                ((k * k * 90).toInt() shl 24) or (RING[g.kind] and 0xffffff), RING[g.kind] and 0xffffff),
                floatArrayOf(0f, .75f, 1f), Shader.TileMode.CLAMP)
            c.drawCircle(g.cx, g.cy, rr, p)
            p.shader = null
            p.style = Paint.Style.STROKE
            // The stroke thins to 40% of its width and fades with k², starting at alpha 220.
            p.strokeWidth = 1.6f * u * (1f - g.t * 0.6f)
            p.color = RING[g.kind]
            p.alpha = (k * k * 220).toInt()
            c.drawCircle(g.cx, g.cy, rr, p)
            // The ember drawing below does not set a style, so FILL is restored here.
            p.style = Paint.Style.FILL
        }

        val bi = bits.iterator()
        while (bi.hasNext()) {
            val s = bi.next()
            // Example: fade 0.8 removes 1.25 of life per second, so the particle lasts 0.8 s.
            s.life -= dt / s.fade
            if (s.life <= 0f) { bi.remove(); continue }
            if (s.kind == 2) {   // hearts fall under gravity, spin, fade in and out
                // Gravity adds 150u px/s² downward, and the horizontal speed loses 1.5× per
                // second.
                s.vy += 150f * u * dt; s.vx *= (1f - 1.5f * dt)
                s.x += s.vx * dt; s.y += s.vy * dt
                // Alpha rises over the first 15% of life, then falls linearly to 0.
                val a = (if (s.life > .85f) (1f - s.life) / .15f else s.life / .85f)
                    .let { (it * 255).toInt().coerceIn(0, 255) }
                c.save(); c.translate(s.x, s.y)
                // 57.3 converts radians to degrees, and the turn grows as life drains. With rot
                // 0.3 at life 0.5 the heart has turned about 17°.
                c.rotate(s.rot * 57.3f * (1f - s.life) * 2f)
                heart(c, s.sz, s.col, a); c.restore()
                continue
            }
            if (s.kind == 1) {   // frost flake: damped, drifts down, sways and turns
                // Both axes are damped by 2.5 per second, while 26u px/s² pulls the flake gently
                // down.
                s.vx *= (1f - 2.5f * dt); s.vy = s.vy * (1f - 2.5f * dt) + 26f * u * dt
                val sway = sin(t * 1.5f + s.rot) * 6f * u
                s.x += (s.vx + sway) * dt; s.y += s.vy * dt; s.rot += 0.9f * dt
                // sin(life·π) makes the flake fade in and out, peaking at alpha 240 at half life.
                val a = (sin(s.life * PI.toFloat()).coerceAtLeast(0f) * 240).toInt().coerceIn(0, 255)
                flake(c, s, a)
                continue
            }
            // embers: damped, jittering sideways, rising
            s.vx = s.vx * (1f - 2.2f * dt) + (rnd.nextFloat() - .5f) * 80f * u * dt
            s.vy = s.vy * (1f - 2.2f * dt) - 30f * u * dt
            s.x += s.vx * dt; s.y += s.vy * dt
            val a = (s.life * 255).toInt().coerceIn(0, 255)
            // A wide halo at a third of the alpha is drawn first, then the bright core on top.
            p.color = s.col; p.alpha = a / 3
            c.drawCircle(s.x, s.y, s.sz * 2.6f, p)
            p.color = -0xf40; p.alpha = a
            c.drawCircle(s.x, s.y, s.sz, p)
        }

        // With nothing left, drawing stops scheduling itself until kick is called again.
        if (bits.isEmpty() && rings.isEmpty() && lits.isEmpty()) { last = 0L; return }
        postInvalidateOnAnimation()
    }

    /** FIRE crown: two layered flame coronas, shedding rising embers. */
    private fun litFire(c: Canvas, l: Lit, x: Float, y: Float, r: Float,
                        t: Float, dt: Float, a: Float) {
        // core shrinks from 1 toward 0.5 as the crown fades, so the flames lower as well as dim.
        val core = 0.5f + a * 0.5f
        crown(c, x, y, r, t, core * 0.85f, .0f, -0xd5e6, -0x4fefd6, a * 0.9f)         // hot tongues
        crown(c, x, y, r, t * 1.3f, core * 0.5f, 1.7f, -0x4fd0, -0xa5e6, a)         // leaping core
        // spawn builds up fractional embers at 16 per second at full alpha. At 60 fps that is
        // about 0.27 per frame, or one ember every four frames.
        l.spawn += dt * 16f * a
        while (l.spawn >= 1f) {
            l.spawn -= 1f
            if (bits.size > 240) break
            val ang = -Math.PI.toFloat() / 2 + (rnd.nextFloat() - .5f) * 2.2f
            // Embers start on the upper arc at 0.95r with a small random drift and an upward speed
            // of 30u to 70u.
            bits.add(Bit(x + cos(ang) * r * 0.95f, y + sin(ang) * r * 0.95f,
                (rnd.nextFloat() - .5f) * 16f * u, -(30f + rnd.nextFloat() * 40f) * u,
                (0.9f + rnd.nextFloat() * 1.2f) * u, 1f, 0.8f + rnd.nextFloat() * 0.7f, 0f,
                if (rnd.nextBoolean()) -0x3fc0 else -0xa5e0, 0))
        }
    }

    /** A jagged, waving flame corona around the orb, tallest at the top, filled with a
     *  radial gradient from [c1] to [c2]. */
    private fun crown(c: Canvas, cx: Float, cy: Float, r: Float, t: Float, tall: Float,
                      seed: Float, c1: Int, c2: Int, a: Float) {
        path.reset()
        // The loop runs to 44 inclusive, so the last point lands back on the first.
        val lobes = 44
        for (i in 0..lobes) {
            val ang = 2 * PI.toFloat() * i / lobes
            // Since y grows downward, -sin peaks at 3π/2, the top, and is 0 on the lower half.
            val cup = (-sin(ang)).coerceAtLeast(0f)   // hottest straight up
            val wob = sin(ang * 5f + t * 7f + seed +
                sin(ang * 3f - t * 4.3f) * 1.4f)
            // At the top with tall 0.85 and wob 1, rad = r × (1.06 + 1.03 × 0.85) ≈ 1.94r. On the
            // lower half only 0.08·tall ripples above 1.06r.
            val rad = r * (1.06f + (0.95f * cup * cup + 0.08f) * tall * (0.55f + 0.45f * wob))
            val px = cx + cos(ang) * rad; val py = cy + sin(ang) * rad
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close()
        // outer is the largest radius the path can reach (cup 1, wob 1), so the gradient ends at
        // the flame tips.
        val outer = r * (1.06f + 1.03f * tall)
        // f is where the gradient begins. Inside it the colour is transparent, so the orb shows
        // through. For tall 0.85, f ≈ 0.90 / 1.94 ≈ 0.46.
        val f = (r * 0.90f / outer).coerceIn(0.05f, 0.85f)
        p.style = Paint.Style.FILL
        p.shader = RadialGradient(cx, cy, outer, intArrayOf(
            c1 and 0xffffff, c1 and 0xffffff or 0xcc000000.toInt(),
            c2 and 0xffffff or 0x88000000.toInt(), c2 and 0xffffff),
            floatArrayOf(f, (f + 0.10f).coerceAtMost(0.9f),
                maxOf(f + 0.12f, 0.78f).coerceAtMost(0.95f), 1f), Shader.TileMode.CLAMP)
        // The crown's alpha scales the gradient's own per-stop alphas.
        p.alpha = (255 * a).toInt().coerceIn(0, 255)
        c.drawPath(path, p)
        p.shader = null
    }

    /** FROST crown: a cold halo ring with five drifting crystals, shedding falling flakes. */
    private fun litFrost(c: Canvas, l: Lit, x: Float, y: Float, r: Float,
                         t: Float, dt: Float, a: Float) {
        // A cold halo ring around the orb.
        p.style = Paint.Style.FILL; p.alpha = 255
        // The halo reaches 1.9r. It stays transparent up to half that radius, peaks at 62% and
        // fades out at the edge.
        val haloR = r * 1.9f
        p.shader = RadialGradient(x, y, haloR, intArrayOf(0x80d8ff,
            ((0.6f * a * 255).toInt().coerceIn(0, 255) shl 24) or 0x80d8ff, 0x80d8ff),
            floatArrayOf(0.5f, 0.62f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(x, y, haloR, p); p.shader = null
        // Five crystals circling the orb, alternating direction.
        fun crystal(i: Int, spin: Float, sz: Float, base: Float) {
            // Successive crystals sit 1.25 rad apart, so five of them nearly close the circle.
            val ang = spin + 1.25f * i
            val d = r * (1.3f + 0.15f * sin(t * 0.8f + i))
            val fx = x + cos(ang) * d; val fy = y + sin(ang) * d
            val s = sz * r * (0.55f + 0.12f * sin(t + i * 2f))
            val aa = (base * a * 255).toInt().coerceIn(0, 255)
            p.shader = RadialGradient(fx, fy, s, intArrayOf((aa shl 24) or 0xddf4ff,
                ((aa / 3) shl 24) or 0x9fd8ff, 0x9fd8ff), floatArrayOf(0f, .5f, 1f),
                Shader.TileMode.CLAMP)
            c.drawCircle(fx, fy, s, p)
        }
        // Even crystals orbit one way and odd ones the other, each a little faster than the one
        // before.
        repeat(5) { crystal(it, t * (0.5f + 0.07f * it) * (if (it % 2 == 0) 1f else -1f),
            1.0f, 0.38f) }
        p.shader = null
        // Flakes spawned above the orb over a wider area.
        l.spawn += dt * 7f * a
        while (l.spawn >= 1f) {
            l.spawn -= 1f
            if (bits.size > 240) break
            // Flakes appear in a band 2.8r wide, from 0.9r to 1.6r above the centre, and drift
            // slowly down.
            bits.add(Bit(x + (rnd.nextFloat() - .5f) * r * 2.8f,
                y - r * (0.9f + 0.7f * rnd.nextFloat()), (rnd.nextFloat() - .5f) * 8f * u,
                (12f + rnd.nextFloat() * 14f) * u, (1.8f + rnd.nextFloat() * 1.8f) * u, 1f,
                1.6f + rnd.nextFloat() * 0.8f, rnd.nextFloat() * 6f, -0x190801, 1))
        }
    }

    /** HEARTS: a pink halo pulsing with the heartbeat, shedding hearts on each beat. */
    private fun litHearts(c: Canvas, l: Lit, x: Float, y: Float, r: Float, now: Long, a: Float) {
        val beat = OrbFx.heart(now)
        // Halo alpha and size both grow with OrbFx.heart(now), so the halo swells and brightens in
        // time with it.
        val al = ((0.38f + 0.3f * beat) * a * 255).toInt().coerceIn(0, 255)
        val halo = r * (1.9f + 0.12f * beat)
        p.alpha = 255
        p.shader = RadialGradient(x, y, halo, intArrayOf(0xff6fc4, (al shl 24) or 0xff6fc4, 0xff6fc4),
            floatArrayOf(0.5f, 0.62f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(x, y, halo, p)
        p.shader = null
        // A new 1100 ms bucket sheds one batch of 2 or 3 hearts. beat starts at -1, so the first
        // frame always sheds one, as long as the crown's alpha is above 0.2.
        val bucket = now / 1100L       // scatter in time with the rate
        if (bucket != l.beat) {
            l.beat = bucket
            if (a > 0.2f) repeat(2 + rnd.nextInt(2)) {
                // Reaching the cap ends the whole call, which is harmless since the halo is
                // already drawn.
                if (bits.size > 240) return
                val ang = -Math.PI.toFloat() / 2 + (rnd.nextFloat() - .5f) * 2.4f
                bits.add(Bit(x + cos(ang) * r, y + sin(ang) * r, cos(ang) * (22f + rnd.nextFloat() * 25f) * u,
                    (sin(ang) * 40f - 25f) * u, (4.5f + rnd.nextFloat() * 3f) * u, 1f,
                    1.6f + rnd.nextFloat() * 0.7f, (rnd.nextFloat() - .5f) * 0.6f,
                    HEARTS[rnd.nextInt(HEARTS.size)], 2))
            }
        }
    }

    private fun flake(c: Canvas, s: Bit, al: Int) {   // a six-point frost star
        p.style = Paint.Style.STROKE; p.strokeWidth = 0.6f * u; p.strokeCap = Paint.Cap.ROUND
        p.color = s.col; p.alpha = al
        // Three lines through the centre, 60° apart, give the six points.
        repeat(3) { k ->
            val ang = s.rot + k * (Math.PI / 3).toFloat()
            val dx = cos(ang) * s.sz; val dy = sin(ang) * s.sz
            c.drawLine(s.x - dx, s.y - dy, s.x + dx, s.y + dy, p)
        }
        p.style = Paint.Style.FILL; p.alpha = al / 3
        c.drawCircle(s.x, s.y, s.sz * 1.4f, p)
    }

    /**
     * The heart is built around the origin with its tip at +0.9s. The caller has already
     * translated and rotated the canvas.
     */
    private fun heart(c: Canvas, s: Float, col: Int, al: Int) {
        path.reset()
        path.moveTo(0f, s * 0.9f)
        path.cubicTo(-s * 1.3f, 0f, -s * 0.9f, -s * 1.1f, 0f, -s * 0.35f)
        path.cubicTo(s * 0.9f, -s * 1.1f, s * 1.3f, 0f, 0f, s * 0.9f)
        path.close()
        p.style = Paint.Style.FILL
        p.color = col; p.alpha = (al / 2.2f).toInt()     // a translucent glow, then a core
        // Scaling the canvas by 1.7 about the origin gives the glow a larger, centred copy of the
        // same path.
        c.save(); c.scale(1.7f, 1.7f); c.drawPath(path, p); c.restore()
        p.color = col; p.alpha = al; c.drawPath(path, p)
        p.color = -1; p.alpha = (al * 0.7f).toInt()
        // A small white highlight sits on the upper-left lobe.
        c.drawCircle(-s * 0.42f, -s * 0.35f, s * 0.18f, p)
    }

    private companion object {
        /**
         * HEARTS gives each heart particle a random colour; RING is indexed by effect kind.
         */
        private val HEARTS = intArrayOf(-0xb048, -0x7530, -0x4c20, -0x367401)
        private val RING = intArrayOf(-0x85d0, -0x401701, -0x903c)   // fire / frost / hearts
    }
}
