/*
 * Keeps the bedtime lock's settings in the "rail" preferences and puts the LockView overlay up or
 * takes it down. activate stores the hashed PIN and sets the flag, on needs both of them, and
 * showLock adds the overlay window, takes media audio focus and starts a 20-second watch. Every
 * way out ends in the one off closure held in lockOff: a correct PIN, audio focus lost during a
 * call or ring, the watch failing, or deactivate through hide. That closure removes the view,
 * focus and timer and then calls Guard.schedule.
 */
package app.elveto.launcher

import android.content.Context
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import java.security.MessageDigest
import java.util.UUID

// The parent's bedtime lock: covers the phone until a parent types the
// 4-digit PIN, which frees it for thirty minutes. The PIN is kept only as a
// salted hash, never the digits.
internal object MartialLaw {

    /**
     * 30 minutes × 60 seconds × 1000 ms is 1,800,000 ms.
     */
    private const val FREE = 30 * 60 * 1000L // what one PIN buys

    private fun p(c: Context): SharedPreferences = c.getSharedPreferences("rail", Context.MODE_PRIVATE)

    /**
     * Needs both a true flag and a non-empty stored hash, and deactivate clears both.
     */
    fun on(c: Context) = p(c).getBoolean("marshal", false) &&
        (p(c).getString("marshalPin", "") ?: "").isNotEmpty()

    private fun hash(c: Context, pin: String): String {
        // The salt is made and stored on first use and reused after that; the result is the
        // 64-character hex SHA-256 of "salt:pin".
        var salt = p(c).getString("marshalSalt", null)
        if (salt == null) { salt = UUID.randomUUID().toString()
            p(c).edit().putString("marshalSalt", salt).apply() }
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest("$salt:$pin".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    fun activate(c: Context, pin: String) {
        // Resetting "marshalFree" to 0 ends any free window granted earlier.
        p(c).edit().putString("marshalPin", hash(c, pin)).putBoolean("marshal", true)
            .putLong("marshalFree", 0L).apply()
        Guard.schedule(c)
    }

    fun deactivate(c: Context) {
        p(c).edit().putBoolean("marshal", false).remove("marshalPin").putLong("marshalFree", 0L).apply()
        hide()
    }

    fun pinOk(c: Context, pin: String) =
        pin.isNotEmpty() && hash(c, pin) == p(c).getString("marshalPin", "")

    /**
     * A value of 0 means no free window has been granted.
     */
    fun freeUntil(c: Context) = p(c).getLong("marshalFree", 0L)

    @Volatile var locked = false
        private set
    /**
     * Set and cleared together with locked.
     */
    private var lockView: View? = null

    // Takes the lock down, on the main thread.
    fun hide() { Handler(Looper.getMainLooper()).post { lockOff?.invoke() } }

    private var lockOff: (() -> Unit)? = null // the single way the lock comes down

    // Puts the lock over the screen. Does nothing if it is already up, the lock
    // is off, or overlays are not allowed.
    fun showLock(ctx: Context) {
        // The application context is used for preferences, system services and the view itself.
        val c = ctx.applicationContext
        if (locked || !on(c) || !Settings.canDrawOverlays(c)) return
        try {
            val wm = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val h = Handler(Looper.getMainLooper())
            // size unit: the short side of the screen split into 360 parts
            val dm = c.resources.displayMetrics
            // A 1080×2340 screen gives U = 3, so the 132-unit face is 396 px.
            val U = minOf(dm.widthPixels, dm.heightPixels) / 360f

            val focusAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            // focus and tick are filled in after off is built; off reads them only when it runs.
            var focus: AudioFocusRequest? = null
            var tick: Runnable? = null
            val view = LockView(c, U) { pin ->
                if (pinOk(c, pin)) {
                    // Frees the phone until now plus FREE, then lockOff removes the overlay and
                    // calls Guard.schedule.
                    p(c).edit().putLong("marshalFree", System.currentTimeMillis() + FREE).apply()
                    lockOff?.invoke(); true
                } else false
            }
            // The locked check makes a second call do nothing. lockOff is cleared, so later posted
            // lockOff?.invoke() calls find null.
            val off = {
                if (locked) {
                    locked = false; lockOff = null; lockView = null
                    tick?.let { h.removeCallbacks(it) }
                    focus?.let { try { am.abandonAudioFocusRequest(it) } catch (e: Throwable) {} }
                    try { wm.removeView(view) } catch (e: Throwable) {}
                    Guard.schedule(c)
                }
            }
            lockOff = off
            // The window fills the screen; FLAG_NOT_FOCUSABLE keeps key input away from it, while
            // the clickable LockView takes the touches.
            val lp = WindowManager.LayoutParams(-1, -1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT)
            if (Build.VERSION.SDK_INT >= 28) lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            if (Build.VERSION.SDK_INT >= 30) lp.setFitInsetsTypes(0)
            // locked is set only after addView succeeds.
            wm.addView(view, lp); locked = true; lockView = view
            focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(focusAttrs)
                .setOnAudioFocusChangeListener { ch ->
                    // losing focus to a call, or while WakeService rings, takes the lock down
                    if (ch < 0 && (am.mode != AudioManager.MODE_NORMAL || WakeService.ringingId != -1))
                        // Posted to the main handler like every other teardown path.
                        h.post { lockOff?.invoke() }
                }.build()
            try { am.requestAudioFocus(focus) } catch (e: Throwable) {}
            // Re-checks every 20 seconds: the lock stays while it is still night,
            // the lock and the guard are on, no call is active and nothing rings.
            val runAndWatch = object : Runnable { override fun run() {
                if (Guard.night(c) && on(c) && Guard.on(c) &&
                    am.mode == AudioManager.MODE_NORMAL && WakeService.ringingId == -1) {
                    view.refresh(); h.postDelayed(this, 20_000) // "free again at" stays true
                } else lockOff?.invoke() }}
            tick = runAndWatch
            // The first check comes 20 s after showing, and each pass reposts itself only while
            // every condition holds.
            h.postDelayed(runAndWatch, 20_000)
        } catch (e: Throwable) {
            // Resets the state so a later showLock can try again.
            locked = false; lockView = null; lockOff = null
        }
    }
}
