/*
 * Plays an asset video on a 9:16 texture view. A 16 ms main-thread tick reads the player position
 * and drives all timing from it. Playback opens only once start() has supplied the asset and the
 * surface is available, and these can arrive in either order. The tick fires haptic cues and flash
 * cuts as the position crosses them, and reveals the prompt at ASK_MS. Until the prompt is
 * answered it keeps seeking back into the LOOP_MS..NIGHT_MS section, and afterwards it jumps on to
 * the ending. seek() raises a held flash that the seek-complete listener lowers, and leave(),
 * finish() and release() stop the sequence through the shared leaving and ending flags.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.TypedValue
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Full-screen video reel played from an asset, with timed haptic hits, flash
 * cuts over seeks, a looping section until the prompt is answered, and a skip
 * button. Calls [onDone] once it has faded out.
 */
internal class GlassFilm(
    ctx: Context,
    private val unit: Float,
    private val insetBottom: Int,
    private val attrs: AudioAttributes,
    private val onDone: () -> Unit,
) : FrameLayout(ctx), TextureView.SurfaceTextureListener {

    /**
     * Measures itself to the largest 9:16 box inside the frame and sits bottom-centred.
     */
    private val textureView = GlassTexture(ctx)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when the service lookup fails, and every use goes through a safe call, so the film
     * still runs without haptics.
     */
    private val vibrator: Vibrator? = try {
        ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    } catch (e: Throwable) { null }

    /**
     * Set by start(), and open() needs both this and surface before it creates a player.
     */
    private var asset: String? = null
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null
    /**
     * Set only once the player is prepared, and the tick stops reposting itself while it is false.
     */
    private var playing = false
    /**
     * Mute flag: it silences audio, disables buzz() and blocks the volume changes made in the
     * tick.
     */
    private var quiet = false

    /**
     * answered ends the loop, while ending and leaving guard the two fade-out paths so each starts
     * at most once.
     */
    private var answered = false
    private var ending = false
    private var leaving = false
    /**
     * Counts seeks back to LOOP_MS. Once it reaches 4, haptics and the flash cover over the loop
     * seek stop, and the volume drops to 0.3.
     */
    private var loops = 0
    /**
     * Position seen on the previous tick, so cues fire for positions in (last, cur].
     */
    private var last = 0
    /**
     * seeking stays true from seekTo until the seek lands and freezes the tick logic meanwhile,
     * and holding marks a flash that must stay up until flashOff().
     */
    private var seeking = false
    private var holding = false

    private val buttons = LinearLayout(ctx)
    private val skip = TextView(ctx)
    private val flash = View(ctx)

    init {
        setBackgroundColor(Color.BLACK)
        // Starts invisible, and start() fades it in over 450 ms.
        alpha = 0f
        textureView.isOpaque = true
        textureView.surfaceTextureListener = this
        addView(textureView, LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM))

        flash.setBackgroundColor(0xFFFF9AD0.toInt())
        flash.alpha = 0f
        // Added after the video so it covers it, and before the buttons and skip so those stay on
        // top.
        addView(flash, LayoutParams(-1, -1))

        buttons.orientation = LinearLayout.VERTICAL
        buttons.visibility = GONE
        buttons.addView(makeButton(ctx, "I understand. Good night.", true) { answer() },
            LinearLayout.LayoutParams(-1, -2))
        // The decline choice ends the film through leave(), just like Skip.
        val decline = makeButton(ctx, "Skip sleep a little longer (15 min)", false) { leave() }
        val dlp = LinearLayout.LayoutParams(-1, -2)
        dlp.topMargin = toPx(9f)
        buttons.addView(decline, dlp)
        // Screen width less 24 units, capped at 420 units: with unit 3 on a 1080 px screen that is
        // 1080 - 72 = 1008, which is under the 1260 cap.
        val maxW = (resources.displayMetrics.widthPixels - toPx(24f))
            .coerceAtMost(toPx(420f))
        val blp = LayoutParams(maxW, -2, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
        blp.bottomMargin = insetBottom + toPx(12f)
        addView(buttons, blp)

        skip.text = "Skip"
        skip.setTextColor(0xB3FFFFFF.toInt())
        skip.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 13f)
        skip.gravity = Gravity.CENTER
        skip.minWidth = toPx(64f)
        skip.minHeight = toPx(48f)
        skip.isClickable = true
        // Fades in 2.5 s after start() and is faded out and removed for good when the prompt
        // appears.
        skip.alpha = 0f
        skip.contentDescription = "Skip her warning"
        skip.setOnClickListener { leave() }
        val slp = LayoutParams(-2, -2, Gravity.TOP or Gravity.END)
        slp.topMargin = toPx(34f)
        slp.rightMargin = toPx(8f)
        addView(skip, slp)
    }

    /**
     * Scales by unit and rounds to the nearest pixel: with unit 2.5, toPx(9f) is 22.5, which
     * rounds to 23.
     */
    private fun toPx(v: Float) = (v * unit).roundToInt()

    private fun makeButton(ctx: Context, text: String, primary: Boolean, onClick: () -> Unit): TextView {
        val v = TextView(ctx)
        v.text = text
        v.gravity = Gravity.CENTER
        v.setTextColor(Color.WHITE)
        v.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 15f)
        v.minHeight = toPx(48f)
        v.isClickable = true
        val bg = GradientDrawable()
        bg.cornerRadius = unit * 15f
        if (primary) {
            bg.setColor(PINK)
        } else {
            bg.setColor(0xB3140A12.toInt())
            // Outline width is kept at least 1 px so it never vanishes at small units.
            bg.setStroke(toPx(1.2f).coerceAtLeast(1), PINK)
        }
        v.background = bg
        v.setOnClickListener { onClick() }
        return v
    }

    /**
     * quiet is set before open() so a player created here is muted from the start; if the surface
     * is not ready yet, the surface callback opens it later.
     */
    fun start(path: String, mute: Boolean) {
        asset = path
        quiet = mute
        animate().alpha(1f).setDuration(450).start()
        skip.animate().alpha(1f).setStartDelay(2500).setDuration(400).start()
        open()
    }

    /**
     * Returns early without a surface or asset, or when a player already exists, so only whichever
     * of start() and onSurfaceTextureAvailable runs second creates the player.
     */
    private fun open() {
        val st = surface ?: return
        val path = asset ?: return
        if (mediaPlayer != null) return
        try {
            val afd = context.assets.openFd(path)
            val mp = MediaPlayer()
            mp.setAudioAttributes(attrs)
            afd.use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            mp.setSurface(st)
            if (quiet) mp.setVolume(0f, 0f)
            mp.setOnSeekCompleteListener {
                seeking = false
                // Resync the position and lift the cover once the seek lands.
                last = try { it.currentPosition } catch (e: Throwable) { last }
                flashOff()
            }
            mp.setOnCompletionListener { finish() }
            // Returning true marks the error handled, and either way the film fades out through
            // finish().
            mp.setOnErrorListener { _, _, _ -> finish(); true }
            mp.setOnPreparedListener { p ->
                p.start()
                playing = true
                // The tick starts only after prepare succeeds, so it never polls an unprepared
                // player.
                handler.post(tick)
            }
            mediaPlayer = mp
            mp.prepareAsync()
        } catch (e: Throwable) {
            // A missing asset or a setup failure fades the film straight out.
            finish()
        }
    }

    /**
     * Returning without reposting is what ends this loop after release() or leave().
     */
    private val tick = object : Runnable {
        override fun run() {
            val mp = mediaPlayer ?: return
            if (!playing || leaving) return
            // Fall back to the last known position if the player throws.
            val cur = try { mp.currentPosition } catch (e: Throwable) { last }
            if (!seeking) {
                // Haptic hits fire as playback crosses each cue, only on small forward steps.
                if (cur > last && cur - last < 400 && !answered && loops < QUIET_AFTER) {
                    var i = 0
                    while (i < HITS.size) {
                        // Each cue fires 25 ms early: the first triple gives at = 7217, so a 40 ms
                        // buzz at amplitude 150 fires on the tick where last < 7217 <= cur.
                        val at = HITS[i] - 25
                        if (last + 1 <= at && at <= cur) buzz(HITS[i + 1], HITS[i + 2])
                        i += 3
                    }
                }
                // Flash just before each hard cut in the video.
                if (cur > last && cur - last < 400) {
                    for (b in CUTS) {
                        // Fires an unheld flash 110 ms ahead of each cut; the 25167 entry equals
                        // LOOP_MS, so the first natural pass into the loop also flashes, at 25057.
                        if (last + 1 <= b - 110 && b - 110 <= cur) flashCut(false)
                    }
                }
                // Runs once, on the first unanswered tick at or past ASK_MS, because the
                // visibility check then blocks it.
                if (buttons.visibility != VISIBLE && cur >= ASK_MS && !answered) {
                    skip.animate().cancel()
                    skip.animate().alpha(0f).setStartDelay(0).setDuration(200)
                        .withEndAction { skip.visibility = GONE }.start()
                    buttons.visibility = VISIBLE
                    buttons.alpha = 0f
                    buttons.translationY = toPx(30f).toFloat()
                    buttons.animate().alpha(1f).translationY(0f).setDuration(380)
                        .setInterpolator(Motion.emph).start()
                }
                when {
                    cur < NIGHT_MS -> {
                        // Once answered, jump out of the loop at its seams; otherwise
                        // loop back to its start when it runs out.
                        val r = cur - LOOP_MS
                        if (answered) {
                            // Example: an answer at 25400 gives r = 233, inside 0..300, so it
                            // jumps to NIGHT_MS at once. An answer at 27000 gives r = 1833, so it
                            // waits until r reaches 2850 at 28017.
                            if ((r in 2850..3050) || r in 0..300) seek(mp, NIGHT_MS)
                        } else if (cur >= NIGHT_MS - 50) {
                            loops++
                            if (loops == QUIET_AFTER && !quiet) {
                                // Turn the volume down once the loop has repeated enough.
                                try { mp.setVolume(0.3f, 0.3f) } catch (e: Throwable) {}
                            }
                            seek(mp, LOOP_MS, cover = loops < QUIET_AFTER)
                        }
                    }
                    // Unanswered but already past NIGHT_MS, for instance after an overshoot, it is
                    // pulled back into the loop.
                    !answered -> seek(mp, LOOP_MS)
                    else -> {
                        // Restore full volume for the ending.
                        if (!quiet && loops >= QUIET_AFTER) {
                            try { mp.setVolume(1f, 1f) } catch (e: Throwable) {}
                        }
                        // Fades out at 37830 ms unless the completion listener has already ended
                        // the film.
                        if (cur >= 37830) finish()
                    }
                }
                // last advances only when not seeking, because during a seek the listener resyncs
                // it.
                last = cur
            }
            handler.postDelayed(this, 16)
        }
    }

    /**
     * seeking is set before seekTo so the next tick ignores the old position, and a failed seek
     * clears both seeking and the held flash at once.
     */
    private fun seek(m: MediaPlayer, to: Int, cover: Boolean = true) {
        seeking = true
        if (cover) flashCut(true)
        try { m.seekTo(to.toLong(), MediaPlayer.SEEK_CLOSEST) } catch (e: Throwable) {
            seeking = false
            flashOff()
        }
    }

    /**
     * With hold true the flash stays at FLASH until flashOff() or the 1 s fallback, and with hold
     * false it fades by itself 120 ms after reaching full. It does nothing once leaving or ending.
     */
    private fun flashCut(hold: Boolean) {
        if (leaving || ending) return
        flash.animate().cancel()
        holding = hold
        val anim = flash.animate().alpha(FLASH).setStartDelay(0).setDuration(90)
        if (hold) {
            anim.withEndAction(null)
            // Safety net: a seek that never completes must not leave the screen blind.
            handler.postDelayed({ flashOff() }, 1000)
        } else {
            anim.withEndAction {
                flash.animate().alpha(0f).setStartDelay(120).setDuration(320)
                    .withEndAction(null).start()
            }
        }
        anim.start()
    }

    private fun flashOff() {
        // Lowers only a held flash, so a seek completion never cuts a timed cut flash short.
        if (!holding) return
        holding = false
        flash.animate().cancel()
        flash.animate().alpha(0f).setStartDelay(50).setDuration(320)
            .withEndAction(null).start()
    }

    private fun buzz(ms: Int, amp: Int) {
        // Muted playback also means no vibration.
        if (quiet) return
        try { vibrator?.vibrate(VibrationEffect.createOneShot(ms.toLong(), amp)) } catch (e: Throwable) {}
    }

    fun answer() {
        if (answered || leaving) return
        // Before ASK_MS the prompt is hidden, so an answer then ends the film instead of setting
        // answered.
        if (buttons.visibility != VISIBLE) {
            leave() // too early to accept; treat it as leaving
            return
        }
        // From here the tick leaves the loop at its next seam and plays the ending.
        answered = true
        buttons.animate().cancel()
        buttons.animate().alpha(0f).translationY(toPx(24f).toFloat()).setDuration(220)
            .withEndAction { buttons.visibility = GONE }.start()
    }

    fun leave() {
        if (leaving) return
        leaving = true
        // Mutes at once so the audio does not carry on through the 320 ms fade.
        try { mediaPlayer?.setVolume(0f, 0f) } catch (e: Throwable) {}
        animate().cancel()
        animate().alpha(0f).setDuration(320).withEndAction { onDone() }.start()
    }

    private fun finish() {
        // Ignored once leaving, so a completion or an error during leave() does not start a second
        // fade.
        if (ending || leaving) return
        ending = true
        animate().cancel()
        animate().alpha(0f).setDuration(420).withEndAction { onDone() }.start()
    }

    /**
     * Clears pending ticks and flash fallbacks and stops vibration, then nulls mediaPlayer before
     * releasing it, so any tick that still runs returns at its first check.
     */
    fun release() {
        playing = false
        leaving = true
        handler.removeCallbacksAndMessages(null)
        try { vibrator?.cancel() } catch (e: Throwable) {}
        val mp = mediaPlayer
        mediaPlayer = null
        if (mp != null) try { mp.release() } catch (e: Throwable) {}
        try { surface?.release() } catch (e: Throwable) {}
        surface = null
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        surface = Surface(st)
        open()
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
    /**
     * Returning true lets the TextureView release the SurfaceTexture once the Surface and player
     * are gone.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        release()
        return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

    companion object {
        /**
         * Video positions in ms: the prompt appears at ASK_MS, the loop runs from LOOP_MS to
         * NIGHT_MS, and the ending starts at NIGHT_MS.
         */
        const val ASK_MS = 24300
        const val END_MS = 38250
        const val FLASH = 0.92f
        const val LOOP_MS = 25167
        const val NIGHT_MS = 30208
        const val QUIET_AFTER = 4
        private val PINK = 0xFFFF4FA8.toInt()
        private val CUTS = intArrayOf(11083, 17125, 25167)

        // Haptic cues as triples: position (ms), duration (ms), amplitude.
        private val HITS = intArrayOf(
            7242, 40, 150, 8142, 25, 90, 10692, 20, 80, 10942, 20, 80, 11333, 18, 70, 11533, 18, 70, 11783,
            18, 70, 12533, 45, 170, 14083, 45, 180, 14483, 35, 200, 14633, 35, 200, 14833, 35, 200, 14983, 35, 200,
            15183, 35, 200, 15333, 35, 200, 15533, 35, 200, 22542, 240, 255, 25967, 60, 230, 26887, 60, 230, 27567,
            60, 230, 29267, 60, 230,
        )
    }
}
