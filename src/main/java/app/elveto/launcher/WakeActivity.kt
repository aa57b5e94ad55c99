/*
 * Shows a full-screen wake-up or reminder screen over the lock screen for the alarm that
 * WakeService reports as ringing. It layers a skin wallpaper, a muted looping skin video, a text
 * stack with a live clock, and a column of buttons. Each button sends an action string back to
 * WakeService and then closes the screen. The video and its shade stay invisible until the player
 * reports its first rendered frame. At that point both fade in and the text stack slides up. The
 * player, the clock handler and the static current reference are all released in onDestroy.
 */
package app.elveto.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.Calendar

class WakeActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Records this instance for other code. onDestroy clears it only if it still points here,
        // so a newer instance is never cleared by an older one being destroyed.
        current = WeakReference(this)
        // On API 27 and newer the activity methods are used; older versions get the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION") window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Must run before build, which reads Skin.cur and per-skin colours, fonts and assets.
        Skin.load(this)
        // A negative ringingId makes the activity close before any views are built.
        if (WakeService.ringingId < 0) { finish(); return }
        build()
    }

    private var clip: MediaPlayer? = null
    private var who: Skin.Who = Skin.LILITH
    /**
     * Set by build to slide the text stack up by 120dp, and run by play once the first video frame
     * renders.
     */
    private var lift: (() -> Unit)? = null
    /**
     * Main-thread handler that reschedules the clock refresh. Its callbacks are cleared in
     * onDestroy.
     */
    private val tick = Handler(Looper.getMainLooper())

    /**
     * Nulling clip lets play start again later, and it makes the clip === mp checks in play's
     * listeners fail for a released player.
     */
    private fun stopClip() { try { clip?.release() } catch (_: Throwable) {}; clip = null }

    @Suppress("DEPRECATION")
    private fun build() {
        val d = resources.displayMetrics.density
        // An empty ringingWho falls back to the current skin's id.
        who = Skin.byId(WakeService.ringingWho.ifEmpty { Skin.cur.id })
        val root = android.widget.FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        // Any failure to open or decode the wallpaper leaves it null, so WakeArt draws only its
        // gradient shade.
        val wall = try { assets.open(Skin.asset(who, "wall.jpg")).use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
        root.addView(WakeArt(this, wall), android.widget.FrameLayout.LayoutParams(-1, -1))
        // Muted looping clip and its shade stay hidden until the first video frame renders
        val tex = android.view.TextureView(this).apply { alpha = 0f }
        root.addView(tex, android.widget.FrameLayout.LayoutParams(-1, -1))
        // This second WakeArt has no bitmap, so it adds only the dark gradient above the video and
        // fades in together with it.
        val veil = WakeArt(this, null).apply { alpha = 0f }
        root.addView(veil, android.widget.FrameLayout.LayoutParams(-1, -1))
        tex.surfaceTextureListener = object : android.view.TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: android.graphics.SurfaceTexture, w: Int, h: Int) = play(tex, veil, st)
            // Re-crops for the new view size, but only while a player exists.
            override fun onSurfaceTextureSizeChanged(st: android.graphics.SurfaceTexture, w: Int, h: Int) { clip?.let { fit(tex, it.videoWidth, it.videoHeight) } }
            // Returning true lets the TextureView release the SurfaceTexture. Clearing clip also
            // lets play build a new player if a surface becomes available again.
            override fun onSurfaceTextureDestroyed(st: android.graphics.SurfaceTexture): Boolean { stopClip(); return true }
            override fun onSurfaceTextureUpdated(st: android.graphics.SurfaceTexture) {}
        }

        val rLabel = WakeService.remindText
        val stack = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        stack.addView(TextView(this).apply {
            text = if (rLabel != null) "Reminder" else "Good morning"
            typeface = Fonts.display(this@WakeActivity, who); setTextColor(Skin.c(who, 0xFFFFD1EC.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * d); setShadowLayer(18f * d, 0f, 0f, Skin.c(who, 0xCCE0308FL.toInt())); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, -2))
        val time = TextView(this).apply {
            typeface = Fonts.display(this@WakeActivity, who); setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 76f * d); setShadowLayer(24f * d, 0f, 0f, Skin.c(who, 0xAAE0308FL.toInt())); gravity = Gravity.CENTER
        }
        stack.addView(time, LinearLayout.LayoutParams(-1, -2))
        stack.addView(TextView(this).apply {
            // Reminders show their text. Otherwise the skin that matches the current one uses the
            // name stored in Store, and any other skin uses its own name.
            text = if (rLabel != null) rLabel else if (who === Skin.cur) Store.get(this@WakeActivity).aiName + " is waking you up" else who.name + " is waking you up"
            setTextColor(0xD9FFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * d)
            if (rLabel != null) {
                setTextColor(0xFFFFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 21f * d)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); maxLines = 6
                ellipsize = TextUtils.TruncateAt.END; setPadding(dpToPx(d, 28f), dpToPx(d, 10f), dpToPx(d, 28f), 0)
            }
            gravity = Gravity.CENTER; setShadowLayer(6f * d, 0f, 1f * d, 0xFF000000.toInt())
        }, LinearLayout.LayoutParams(-1, -2))
        val liftPx = dpToPx(d, 120f)
        lift = { stack.animate().translationY(-liftPx.toFloat()).setDuration(350L).start() }
        // The stack is pinned 215dp from the top, and lift later moves it up to 95dp.
        root.addView(stack, android.widget.FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply { topMargin = dpToPx(d, 215f) })

        val clockTick = object : Runnable {
            override fun run() {
                val c = Calendar.getInstance()
                // Refreshes every 5 seconds, so a new minute shows within 5 seconds. Any AM or PM
                // suffix from Wake.clock is stripped, leaving only the digits.
                time.text = Wake.clock(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)).removeSuffix(" AM").removeSuffix(" PM")
                tick.postDelayed(this, 5000L)
            }
        }
        tick.post(clockTick)

        val btns = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val link = WakeService.remindLink
        // The link button appears only for reminders whose link is non-empty.
        if (rLabel != null && link.isNotEmpty()) {
            val openBtn = button(d, "Open the link", false) {
                // NEW_TASK is added so the viewer starts in its own task. If the link cannot be
                // opened, the error is swallowed and the reminder is still stopped.
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
                send("stop")
            }
            btns.addView(openBtn, LinearLayout.LayoutParams(-1, dpToPx(d, 58f)).apply { bottomMargin = dpToPx(d, 12f) })
        }
        btns.addView(button(d, if (rLabel != null) "Got it" else "I'm up", true) { send("stop") }, LinearLayout.LayoutParams(-1, dpToPx(d, 64f)))
        // Both wordings send the same snooze action; only the label changes for reminders.
        btns.addView(button(d, if (rLabel != null) "Remind me in 10 min" else "Snooze 10 min", false) { send("snooze") }, LinearLayout.LayoutParams(-1, dpToPx(d, 58f)).apply { topMargin = dpToPx(d, 12f) })
        root.addView(btns, android.widget.FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { leftMargin = dpToPx(d, 28f); rightMargin = dpToPx(d, 28f); bottomMargin = dpToPx(d, 56f) })

        setContentView(root)
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
        // Lets the layout extend under the status and navigation bars, so the wallpaper and video
        // fill the whole screen.
        @Suppress("DEPRECATION") window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    // Center-crops the video inside the texture view
    private fun fit(v: android.view.TextureView, vw: Int, vh: Int) {
        val w = v.width.toFloat(); val h = v.height.toFloat()
        // Skips the transform until the view is laid out and the video size is known.
        if (w <= 0f || h <= 0f || vw <= 0 || vh <= 0) return
        val vwf = vw.toFloat(); val vhf = vh.toFloat()
        val s = maxOf(w / vwf, h / vhf)
        v.setTransform(Matrix().apply { setScale(vwf * s / w, vhf * s / h, w / 2f, h / 2f) })
    }

    private fun play(tex: android.view.TextureView, veil: WakeArt, st: android.graphics.SurfaceTexture) {
        // Only one player exists at a time. A repeated surface callback is ignored until stopClip
        // clears clip.
        if (clip != null) return
        try {
            val afd = assets.openFd(Skin.asset(who, "alarm.mp4"))
            val mp = MediaPlayer(); afd.use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            // The video is muted and loops for as long as the screen stays up.
            mp.setSurface(Surface(st)); mp.isLooping = true; mp.setVolume(0f, 0f)
            mp.setOnVideoSizeChangedListener { _, w, h -> fit(tex, w, h) }
            // The reveal waits for real pixels, so the wallpaper never fades into a blank surface.
            // Returning false leaves the info event unconsumed.
            mp.setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && clip === mp) {
                    tex.animate().alpha(1f).setDuration(350L).start()
                    veil.animate().alpha(1f).setDuration(350L).start()
                    lift?.invoke()
                }
                false
            }
            // Returning true marks the error as handled. Hiding both layers leaves just the
            // wallpaper.
            mp.setOnErrorListener { _, _, _ -> stopClip(); tex.alpha = 0f; veil.alpha = 0f; true }
            // prepareAsync returns at once, and this runs later. The identity check keeps a player
            // that was already released from starting.
            mp.setOnPreparedListener { if (clip === mp) { fit(tex, mp.videoWidth, mp.videoHeight); mp.start() } }
            clip = mp
            mp.prepareAsync()
        } catch (_: Throwable) { stopClip() }
    }

    /**
     * Back is ignored, so the screen can be left only through one of its buttons.
     */
    @Suppress("DEPRECATION") override fun onBackPressed() {}

    /**
     * Builds a pill-shaped button. A prime button gets a left-to-right skin gradient; the others
     * get a translucent fill with a thin outline. The label is reused as the content description.
     */
    private fun button(d: Float, text: String, prime: Boolean, act: () -> Unit): View {
        val b = PressLayout(this).apply {
            gravity = Gravity.CENTER; isClickable = true
            addView(TextView(this@WakeActivity).apply { this.text = text; setTextColor(Color.WHITE); typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 19f * d) })
            background = if (prime) GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Skin.c(who, 0xFFFF3DA6L.toInt()), Skin.c(who, 0xFF8A3CFFL.toInt()))).apply { cornerRadius = 32f * d }
                         else GradientDrawable().apply { cornerRadius = 32f * d; setColor(0x33FFFFFF); setStroke(dpToPx(d, 1.2f), 0x66FFFFFF) }
            contentDescription = text
        }
        b.setOnClickListener { act() }
        return b
    }
    /**
     * WakeService receives the action string, for example stop or snooze, and the screen closes
     * right after.
     */
    private fun send(a: String) { startService(Intent(this, WakeService::class.java).setAction(a)); finish() }
    override fun onDestroy() { tick.removeCallbacksAndMessages(null); stopClip(); if (current?.get() === this) current = null; super.onDestroy() }
    /**
     * Truncates toward zero. At density 2.625, 1.2dp gives 3.15 and becomes 3px.
     */
    private fun dpToPx(d: Float, v: Float) = (v * d).toInt()
    companion object { @Volatile var current: WeakReference<WakeActivity>? = null }
}
