/*
 * Turns music playback into per-frame level and pulse values with a bar flag, delivered through
 * onFrame. After start(), a main-thread poll checks every 1 to 1.5 seconds whether music is active
 * and not muted. On each change it starts or releases capture and starts the Choreographer loop.
 * Each frame takes either the hits and energy that heard() derives from Visualizer FFT data, or a
 * generated 500 ms beat when capture is off or dead. The loop stops itself once audio has stopped
 * and both values have decayed.
 */
package app.elveto.launcher

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.audiofx.Visualizer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/** Reactive rhythm source: while music plays it pulses reactions to the beat.
 *  Tap-outs capture the main output mix (android.media.audiofx.Visualizer),
 *  which needs the runtime RECORD_AUDIO permission. When capture or permission
 *  is missing it falls back to a steady generated pulse, so reactions always
 *  pulse while music is active. The user mute is authoritative: [mute]==true
 *  forces [playing] false. Emits (level 0..1, pulse 0..1, bar). ==========*/
class Beat(
    private val ctx: Context,
    private val onFrame: (level: Float, pulse: Float, bar: Boolean) -> Unit
) {
    /** Enables real capture through the Visualizer. */
    var real = false
    /** Authoritative user mute: when it returns true the party treats
     *  playing as false. */
    var mute: () -> Boolean = { false }

    /**
     * Called only when the playing state flips, never on every poll.
     */
    var onMusic: ((Boolean) -> Unit)? = null

    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val main = Handler(Looper.getMainLooper())

    fun allowed(): Boolean =
        ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * True only while a capture session exists and the watchdog or a failure has not marked it
     * dead.
     */
    fun isReal(): Boolean = vis != null && !visDead

    private var vis: Visualizer? = null
    private var running = false
    private var playing = false

    private var pulse = 0f; private var level = 0f
    private var newHit = 0f

    // real capture
    private var avg = 0f; private var energy = 0f
    private var lastHit = 0L
    private var heardAt = 0L
    /**
     * Cleared by start() and by refresh(). While set, startVis() refuses to create a new session.
     */
    private var visDead = false   // capture denied/stopped until music restarts
    // steady fallback pulse
    private var grooveAt = 0L
    private var lastGroove = -1L

    fun start() {
        if (running) return
        running = true
        // Gives capture a fresh chance each time the source is restarted.
        visDead = false
        main.post(poll)
    }

    fun stop() {
        if (!running) return
        running = false
        playing = false
        main.removeCallbacks(poll)
        // Cancels any pending frame before the final zero frame, so nothing emits after stop().
        Choreographer.getInstance().removeFrameCallback(frame)
        ticking = false
        lastFrame = 0
        releaseVis()
        pulse = 0f; level = 0f
        onFrame(0f, 0f, false)
    }

    /** Re-applies [real] and the permission while music plays: starts capture
     *  when both allow it, otherwise releases the visualizer. */
    fun refresh() {
        if (!playing) return
        if (real && allowed()) { visDead = false; startVis() } else releaseVis()
    }

    private val poll = object : Runnable {
        override fun run() {
            if (!running) return
            // The mute check makes muted playback behave exactly like silence.
            val now = am.isMusicActive && !mute()
            if (now != playing) {
                playing = now
                if (now) {
                    // Resetting lastGroove to -1 makes the first generated frame see beat 0 as
                    // new, so the loop opens with a bar accent.
                    grooveAt = SystemClock.uptimeMillis(); lastGroove = -1L
                    heardAt = grooveAt
                    startVis()   // stays off without permission/capture: steady path pulses
                    tick()
                } else {
                    releaseVis()
                }
                onMusic?.invoke(now)
            }
            // Polls more slowly while playing, because the frame loop and the watchdog already
            // react within a frame.
            main.postDelayed(this, if (playing) 1500L else 1000L)
        }
    }

    private val frame = Choreographer.FrameCallback { frame() }
    private var ticking = false
    private var lastFrame = 0L

    private fun tick() {
        // Guards against registering two frame callbacks when poll() and frame() both call tick().
        if (ticking) return
        ticking = true
        Choreographer.getInstance().postFrameCallback(frame)
    }

    private fun frame() {
        ticking = false
        if (!running) return
        val now = SystemClock.uptimeMillis()
        // Clamping the step to 1 to 100 ms keeps a stalled frame from snapping the smoothing in
        // one jump.
        val dtMs = if (lastFrame == 0L) 16f else (now - lastFrame).coerceIn(1L, 100L).toFloat()
        lastFrame = now
        var bar = false
        if (!playing) {
            // Exponential smoothing that is independent of frame rate. At 16 ms each frame closes
            // about 6% of the gap toward zero.
            level += (0f - level) * (1f - exp(-dtMs / 250f))
        } else if (isReal()) {
            // If no non-silent FFT has arrived for 3 seconds, the frame falls back to the steady
            // pulse and restarts its beat clock.
            if (now - heardAt > 3000L) {     // capture stopped delivering: release it
                visDead = true; releaseVis()
                grooveAt = now; lastGroove = -1L
            }
            // newHit is set by heard() and is consumed once here, so each detected hit raises the
            // pulse only once.
            if (newHit > 0f) { pulse = max(pulse, newHit); newHit = 0f; bar = true }
            level += (energy - level) * (1f - exp(-dtMs / 90f))
        } else {
            // Steady generated pulse: bar accent + 500ms beat + slow breath.
            val beat = ((now - grooveAt) / 500)
            if (beat != lastGroove) {
                lastGroove = beat
                pulse = max(pulse, if ((beat % 4).toInt() == 0) 0.75f else 0.5f)
                bar = ((beat % 4).toInt() == 0)
            }
            // A 4-second sine, one bar of four 500 ms beats, swings the target between 0.20 and
            // 0.44.
            val target = 0.32f + 0.12f * sin(((now - grooveAt) / 1000f) * Math.PI.toFloat() * 2f / 4f)
            level += (target - level) * (1f - exp(-dtMs / 250f))
        }
        // About 170 ms after a hit the pulse has fallen to roughly 37% of its value.
        pulse *= exp(-dtMs / 170f)          // punchy overlay decay
        onFrame(level.coerceIn(0f, 1f), pulse.coerceIn(0f, 1f), bar)
        // Quiesce once audio stops and the deco has drained; the poll
        // restarts the loop when music is heard again.
        if (!playing && pulse <= 0.01f && level <= 0.01f) {
            // The first frame after an idle gap uses a nominal 16 ms instead of the whole gap.
            lastFrame = 0
            onFrame(0f, 0f, false); return
        }
        tick()
    }

    private fun startVis() {
        // A session already open, marked dead, disabled by real, or lacking permission all leave
        // capture off.
        if (vis != null || visDead || !real || !allowed()) return
        try {
            // Session 0 attaches to the global output mix.
            val v = Visualizer(0)
            val range = Visualizer.getCaptureSizeRange()
            // Asks for 512 samples, clamped into the range the device supports.
            v.captureSize = 512.coerceIn(range[0], range[1])
            val rate = v.samplingRate / 1000f
            v.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                override fun onFftDataCapture(vz: Visualizer, fft: ByteArray, samplingRate: Int) = heard(fft, rate)
                override fun onWaveFormDataCapture(vz: Visualizer, wave: ByteArray, samplingRate: Int) {}
            }, Visualizer.getMaxCaptureRate(), false, true)
            v.enabled = true
            vis = v; avg = 0f; energy = 0f
            heardAt = SystemClock.uptimeMillis()   // start watchdog clock
        } catch (t: Throwable) {
            visDead = true; releaseVis()           // no capture for the rest of this session
        }
    }

    /** Disables and releases the capture session, ignoring failures. */
    private fun releaseVis() {
        vis?.let { v ->
            vis = null
            try { v.enabled = false } catch (_: Throwable) {}
            try { v.release() } catch (_: Throwable) {}
        }
    }

    private fun heard(fft: ByteArray, rate: Float) {
        val bins = fft.size / 2
        if (bins < 4) return
        // Finds the last FFT bin at or below 180 Hz. Example: at 44100 Hz with 512 bytes, each bin
        // is about 86 Hz, so kick = 2.
        val kick = (180f / (rate / fft.size)).toInt().coerceIn(1, bins - 1)
        var bass = 0f; var whole = 0f
        var k = 1
        while (k < bins) {
            // Bin k is stored as the re/im byte pair at 2k. Starting at 1 skips the DC and Nyquist
            // bytes packed into indices 0 and 1.
            val re = fft[2 * k].toFloat(); val im = fft[2 * k + 1].toFloat()
            val m = hypot(re.toDouble(), im.toDouble()).toFloat()
            if (k <= kick) bass += m
            whole += m
            k++
        }
        val now = SystemClock.uptimeMillis()
        // heardAt tracks any decoded signal (total output), not just bass.
        if (whole > 0f) heardAt = now
        if (avg == 0f) avg = bass
        // A hit needs bass at least 35% above its running average. The ratio is forced to 0 while
        // the average is near silence.
        val ratio = if (avg > 0.5f) bass / avg else 0f
        if (ratio > 1.35f && bass > 6f && now - lastHit > 260) {
            lastHit = now
            // Example: ratio 2.0 gives 0.55 + 0.65 × 0.6 = 0.94. The 260 ms gap above limits how
            // quickly hits can repeat.
            newHit = (0.55f + (ratio - 1.35f) * 0.6f).coerceIn(0.55f, 1f)
        }
        avg = avg * 0.92f + bass * 0.08f
        // Example: bass 20 against an average of 10 gives an energy of 20 / 21, about 0.95.
        energy = (bass / (avg * 2f + 1f)).coerceIn(0f, 1f)
    }
}
