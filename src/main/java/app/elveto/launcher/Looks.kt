/*
 * Joins the home screen's effects and pictures to HomeActivity. The beat (when Store.beatOn) sends
 * each frame's level to the backdrop's bloom and its pulse to the orb's aura, and bursts sparks on
 * a bar; the aura around the apps button is invalidated every frame while the home is drawn.
 * Her theme music plays while the home shows and ducks under her voice. The drawer gets its
 * picture and its fold ghost, the rail its bounds (dock and band at the bottom edge, MAX_ROWS on
 * a side), and the home's first show her "awakens" intro.
 */
package app.elveto.launcher

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import java.io.File

/** How long her "awakens" intro runs, in ms. */
private const val AWAKEN_MS = 3000L

/** The home's effects and pictures: beat, sparks, the orb's aura, theme music, drawer picture,
 *  fold ghost, rail bounds and her intro. One per HomeActivity, made in its onCreate. */
class Looks(private val home: HomeActivity) {
    private val u = home.unit
    /** Sparks rising over the panel, one burst per bar. */
    val sparks = BeatSparks(home, u)
    /** The orb's aura around the round apps button. */
    val aura = OrbAura(home, home.appsButton, u)
    /** Music beat: level to the backdrop's bloom, pulse to the aura, a bar bursts sparks. */
    val beat = Beat(home) { level, pulse, bar ->
        home.backdrop.beat = level; aura.beat = pulse
        if (bar) sparks.burst(pulse)
    }
    /** Her theme music, ducked while her voice speaks. */
    val music = ThemeMusic(home) { home.voice.speaking() }
    // The theme last played: a different one means she changed
    private var theme = ""
    // Draws nothing: each time it draws it asks the next frame for itself and the aura, which
    // never invalidates itself, so the aura moves every frame while the home is on screen.
    private val ticker = object : View(home) {
        override fun onDraw(c: Canvas) { aura.postInvalidateOnAnimation(); postInvalidateOnAnimation() }
    }

    init {
        val full = { FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) }
        // Sparks just above the wallpaper, the aura just under the button it surrounds.
        home.root.addView(sparks, home.root.indexOfChild(home.backdrop) + 1, full())
        home.root.addView(aura, home.root.indexOfChild(home.appsButton), full())
        home.root.addView(ticker, home.root.indexOfChild(home.appsButton), full())
        // The sparks' band follows the panel: the left 55% by default, mirrored on the right.
        when (home.store.side) { 1 -> { sparks.from = 0.45f; sparks.to = 1f }; 2 -> sparks.to = 1f }
        bound()
        music.prefetch(Skin.all.map { it.id }, Skin.cur.id)
    }

    /** The rail's bounds: at the bottom edge a band of rows between its pads on a dock plate
     *  DOCK_PAD larger all round; on a side at most MAX_ROWS rows show, as many as the screen
     *  has room for, the rest scroll. */
    fun bound() = with(home) {
        val lp = (rail.parent as View).layoutParams as FrameLayout.LayoutParams
        if (store.side == 2) {
            rail.setPadding(0, (BAND_PAD_TOP * unit).toInt(), 0, (BAND_PAD_BOTTOM * unit).toInt())
            lp.leftMargin = ((DOCK_SIDE + DOCK_PAD) * unit).toInt(); lp.rightMargin = lp.leftMargin
            backdrop.dock = floatArrayOf(DOCK_SIDE * unit, lp.height + 2 * DOCK_PAD * unit, lp.bottomMargin - DOCK_PAD * unit)
        } else {
            rail.setPadding(0, 0, 0, 0)
            // 58: RowView's regular row height
            lp.height = minOf((MAX_ROWS * 58 * unit).toInt(), resources.displayMetrics.heightPixels - lp.topMargin - lp.bottomMargin)
        }
    }

    /** With the home resumed: her music (a new theme when she changed) and the beat when
     *  Store.beatOn; choosing real audio asks for the microphone once. */
    fun resume() {
        music.resume()
        if (theme != Skin.cur.id) { theme = Skin.cur.id; music.play(theme) }
        if (!home.store.beatOn) return
        if (home.store.beatReal != beat.real) {
            beat.real = home.store.beatReal
            if (beat.real) home.ask(Manifest.permission.RECORD_AUDIO) { beat.refresh() } else beat.refresh()
        }
        beat.start()
    }

    fun pause() { beat.stop(); music.pause() }

    /** The home is gone: her music fades out. */
    fun stop() = music.stop()

    /** The drawer's picture, cover-cropped under its scrim: the custom photo (drawerMode 2) or
     *  the city picture; null when none decodes. */
    fun drawerBg(): Drawable? = try {
        val s = home.store
        val bmp = if (s.drawerMode == 2 && s.drawerPic.isNotEmpty()) BitmapFactory.decodeFile(File(home.filesDir, s.drawerPic).path)
            else home.assets.open(Skin.asset("wall.jpg")).use { BitmapFactory.decodeStream(it) }
        bmp?.let { CoverDrawable(it) }
    } catch (e: Exception) { null }

    /** Before [sec] folds or opens: a snapshot of the drawer below its header that fades out,
     *  sliding up under the header on a fold and down on an opening. */
    fun foldGhost(sec: Section) {
        val d = home.drawer ?: return
        val list = d.getChildAt(0) as? ListView ?: return
        val rows = (list.adapter as? DrawerAdapter)?.rows ?: return
        val hdr = (0 until list.childCount).firstOrNull { i ->
            rows.getOrNull(list.firstVisiblePosition + i)?.let { it.header && it.section?.id == sec.id } == true
        }?.let { list.getChildAt(it) } ?: return
        val h = list.height - hdr.bottom
        if (h <= 0 || list.width <= 0) return
        val bmp = Bitmap.createBitmap(list.width, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { translate(0f, -hdr.bottom.toFloat()); list.draw(this) }
        val top = list.top + hdr.bottom
        val g = FoldGhost(bmp, top).apply { clipTop = top; setBounds(0, top, bmp.width, top + h) }
        val way = if (sec.id in home.store.foldedSections) 1f else -1f
        d.overlay.add(g)
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 360; interpolator = Motion.emph
            addUpdateListener { g.fade = 1f - it.animatedFraction; g.shift = way * hdr.height * it.animatedFraction; d.invalidate() }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) { d.overlay.remove(g); bmp.recycle() }
            })
            start()
        }
    }

    /** Her "awakens" intro over the home: light trails, the hovering logo and her awaken title
     *  sweeping. It fades in over the first AWAKEN_FADE of its run and out over the last, its
     *  logo and title rising AWAKEN_SHIFT of the height into place, then it leaves. */
    fun awaken() {
        val stage = FrameLayout(home).apply { setBackgroundColor(Skin.c(0xFF0A0410.toInt())); alpha = 0f }
        stage.addView(FlightView(home, u, 0.5f), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val logo = try { BitmapFactory.decodeResource(home.resources, R.drawable.ic_fg) } catch (e: Exception) { null }
        val col = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        col.addView(HoverLogo(home, logo, u, 120 * u), LinearLayout.LayoutParams((160 * u).toInt(), (160 * u).toInt()))
        col.addView(ShineText(home, u).apply {
            text = Skin.cur.awaken; typeface = home.fonts.hour; gravity = Gravity.CENTER
            setTextColor(Skin.c(0xFFFFE3F1.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f * u)
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        stage.addView(col, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        home.root.addView(stage, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val rise = AWAKEN_SHIFT * home.resources.displayMetrics.heightPixels
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = AWAKEN_MS; interpolator = LinearInterpolator()
            addUpdateListener {
                val t = it.animatedFraction
                stage.alpha = minOf(1f, t / AWAKEN_FADE, (1f - t) / AWAKEN_FADE)
                col.translationY = rise * (1f - t)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) { home.root.removeView(stage) }
            })
            start()
        }
    }
}
