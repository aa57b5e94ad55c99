/*
 * Plays theme music decoded from OGG assets into 16-bit PCM, an intro followed by an endless loop.
 * load decodes each theme once and caches it. play starts a Track thread that loads the PCM,
 * builds a streaming AudioTrack and writes chunks whose gain is ramped. Once a new track is ready,
 * it posts to the main looper to mark the other tracks leaving, so they fade out. tick repeats
 * every 50 ms on the main looper while any track lives, pruning finished tracks and retargeting
 * gains from speaking(); the tracks list is also changed by those posts.
 */
package app.elveto.launcher

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.nio.ByteOrder

/** Theme music: an optional intro followed by a seamless loop. Themes are
 *  decoded on background threads and cached; each playing theme streams from
 *  its own thread, and a theme change fades the old track out while the new
 *  one fades in. While [speaking] reports true, tracks duck to a lower level. */
class ThemeMusic(private val ctx: Context, private val speaking: () -> Boolean) {
    private val h = Handler(Looper.getMainLooper())
    /**
     * Keyed by theme id and guarded by synchronizing on the map itself, since prefetch and track
     * threads both use it; only successful decodes are stored, so a failed theme is decoded again
     * on every request.
     */
    private val cache = HashMap<String, Pcm?>()
    /**
     * One monitor per theme id, so two threads asking for the same theme wait on a single decode
     * while different themes decode in parallel.
     */
    private val locks = HashMap<String, Any>()
    private val tracks = ArrayList<Track>()
    /**
     * True while the 50 ms tick runnable keeps rescheduling itself; stops a second loop from being
     * posted.
     */
    private var ticking = false
    /**
     * Copied into every new Track by play, so a theme started while paused stays parked.
     */
    private var paused = false

    /** Warm the decode cache off the UI thread, the active theme first. */
    fun prefetch(ids: List<String>, first: String) = Thread {
        // The active theme decodes at normal priority; the thread drops to background priority
        // only for the rest, and a Track asking for the same id meanwhile waits on its lock and
        // then gets the cached result.
        load(first)
        try { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) } catch (_: Throwable) {}
        ids.forEach { if (it != first) load(it) }
    }.start()

    fun play(id: String) {
        // Every current track is on its way out once the new one is audible.
        tracks.forEach {
            // At 0.9 gain per second a track at FULL (0.5) is silent after about 0.56 s, against 1
            // s for the 0.5 per second entrance ramp.
            it.outPerSec = 0.9f                  // leaving: quicker than the entrance
            if (!it.ready) { it.leaving = true; it.finish() }  // mid-decode: cut now
        }
        // The new track starts at gain zero and ramps up, so it overlaps the outgoing fades.
        val t = Track(id, duckFor(id))
        t.goal = if (speaking()) t.duck else FULL
        t.paused = paused
        tracks.add(t)
        t.start()
        // Starts the tick loop if it is idle, so the new track's goal keeps following speaking().
        tick()
    }

    /** Pause every track at once, without a fade. */
    fun pause() {
        paused = true
        // at is null until the track has built its output; the write loop notices paused at its
        // next pass and parks on lock.
        tracks.forEach { it.paused = true; runCatching { it.at?.pause() } }
    }

    /** Resume every paused track and wake their write loops. */
    fun resume() {
        if (!paused) return
        paused = false
        tracks.forEach {
            it.paused = false
            runCatching { it.at?.play() }
            // Wakes the lock.wait in Track.run so the write loop continues.
            synchronized(it.lock) { it.lock.notifyAll() }
        }
        tick()
    }

    /** Fade all tracks out over [ms], then release them. */
    fun stop(ms: Long = 900) {
        tracks.forEach {
            // For the default 900 ms this is 0.5 * 1000 / 900 ≈ 0.56 gain per second, reaching
            // zero from FULL in 0.9 s; the 50 ms floor caps the speed at 10 per second.
            it.outPerSec = FULL * 1000f / ms.coerceAtLeast(50)
            it.leaving = true
            // A parked track's write loop is asleep on its lock and would never
            // see the fade — end it outright.
            if (it.paused) it.finish()
        }
        tick()
    }

    // -- internals ------------------------------------------------------

    private fun duckFor(id: String) = when (id) {
        "lilith" -> 0.24f
        "nash" -> 0.34f
        else -> 0.46f
    }

    private class Pcm(val intro: ShortArray, val loop: ShortArray, val rate: Int, val ch: Int)

    private fun lockFor(id: String) = synchronized(locks) { locks.getOrPut(id) { Any() } }

    /**
     * Decodes the loop, then the intro, each capped to its FRAMES count. The intro is kept only
     * when its (rate, channels) pair equals the loop's; otherwise it is dropped and playback
     * starts on the loop.
     */
    private fun load(id: String): Pcm? = synchronized(lockFor(id)) {   // one decode per theme at a time
        synchronized(cache) { cache[id] }?.let { return@synchronized it }
        val frames = FRAMES[id]
        // Without a loop there is nothing to play, so the theme fails as a whole.
        val loop = decode("music/${id}_loop.ogg", frames?.second) ?: return@synchronized null
        val intro = decode("music/${id}_intro.ogg", frames?.first)
        val pcm = Pcm(
            if (intro != null && intro.second == loop.second) intro.first else ShortArray(0),
            loop.first, loop.second.first, loop.second.second
        )
        // An empty loop counts as failure: the write loop always reads src[i], and an empty array
        // would have no element.
        if (pcm.loop.isEmpty()) null else { synchronized(cache) { cache[id] = pcm }; pcm }
    }

    /** Decodes an asset to interleaved 16-bit PCM, capped at [frames] frames
     *  when given; returns the samples with (sample rate, channel count). */
    private fun decode(name: String, frames: Int?): Pair<ShortArray, Pair<Int, Int>>? {
        // Only track 0 of the asset is decoded; samples go into MediaCodec and the output is
        // drained into one growing array.
        val ex = MediaExtractor()
        var codec: MediaCodec? = null
        return try {
            ctx.assets.openFd(name).use { ex.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            ex.selectTrack(0)
            val fmt = ex.getTrackFormat(0)
            var rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(fmt, null, null, 0)
            codec.start()
            // Known length plus slack, or a 30 s start that doubles as needed
            var pcm = ShortArray(((frames ?: rate * 30) + 4096) * ch)
            var n = 0
            val info = MediaCodec.BufferInfo()
            var inEof = false
            while (true) {
                if (!inEof) {
                    // The 10 ms timeouts on both sides keep input feeding and output draining
                    // interleaved in one loop.
                    val ii = codec.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val buf = codec.getInputBuffer(ii)!!
                        val size = ex.readSampleData(buf, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inEof = true
                        } else {
                            codec.queueInputBuffer(ii, 0, size, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                val oi = codec.dequeueOutputBuffer(info, 10_000)
                // The decoder's output format can differ from the container's, so the returned
                // rate and channel count follow what the codec actually produces.
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    ch = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    continue
                }
                // Other negative codes, such as no output yet, just go round again.
                if (oi < 0) continue
                val out = codec.getOutputBuffer(oi)!!
                out.position(info.offset); out.limit(info.offset + info.size)
                // The decoder's bytes are read as little-endian 16-bit samples.
                val sb = out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                // Grows to double the size, or straight to the needed size if doubling is not
                // enough.
                if (n + sb.remaining() > pcm.size) pcm = pcm.copyOf(maxOf(pcm.size * 2, n + sb.remaining()))
                val k = sb.remaining(); sb.get(pcm, n, k); n += k
                codec.releaseOutputBuffer(oi, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
            // Trims to the samples decoded, or to frames * ch when a cap is known, so a decoder
            // tail past the expected length is cut.
            pcm.copyOf(if (frames != null) minOf(n, frames * ch) else n) to (rate to ch)
        } catch (_: Throwable) {
            // Any failure (missing asset, codec error) becomes null, which load treats as an
            // absent part.
            null
        } finally {
            // Codec and extractor are released on every path, including failure.
            runCatching { codec?.stop(); codec?.release() }
            ex.release()
        }
    }

    /**
     * One theme's player. Each track streams from its own thread through a
     * small AudioTrack, ramping its gain per buffer towards [goal]. A theme
     * change starts a second, concurrent Track: once it is ready, every other
     * track is marked leaving and fades out at its [outPerSec] speed.
     */
    private inner class Track(val trackId: String, val duck: Float) : Thread("theme-$trackId") {
        /**
         * Set once the output is built and cleared after release; volatile because pause, resume
         * and finish read it from other threads.
         */
        @Volatile var at: AudioTrack? = null
        @Volatile var goal = 0f                       // target gain: duck while speaking, else FULL
        @Volatile var leaving = false
        @Volatile var done = false
        @Volatile var ready = false                   // output built: predecessors may be cut
        @Volatile var paused = false                  // write loop parked
        val lock = Object()                           // parks the write loop while paused
        @Volatile var outPerSec = 0.9f                // this track's leave-fade speed

        override fun run() {
            try { Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO) } catch (_: Throwable) {}
            val pcm = load(trackId) ?: return
            // The track may have been marked done or leaving while load was blocked or decoding.
            if (done || leaving) return               // superseded before it ever started
            val outCh = if (pcm.ch == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
            val minBuf = AudioTrack.getMinBufferSize(pcm.rate, outCh, AudioFormat.ENCODING_PCM_16BIT)
            // The buffer is at least twice the minimum or rate * ch / 2 bytes, a quarter second:
            // 48000 Hz stereo gives 48000 bytes, 12000 frames.
            val t: AudioTrack = try {
                AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setSampleRate(pcm.rate).setChannelMask(outCh)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(maxOf(minBuf * 2, pcm.rate * pcm.ch / 2))
                    .setTransferMode(AudioTrack.MODE_STREAM).build()
            } catch (_: Throwable) { return }
            at = t
            ready = true
            // Runs on the main looper, where the list is changed; a track that is itself already
            // leaving does not push the others out.
            h.post { if (!leaving && tracks.lastOrNull() === this) tracks.forEach { o -> if (o !== this && !o.leaving) o.leaving = true } }

            // In shorts: 1024 frames, about 21 ms at 48000 Hz.
            val CHUNK = 1024 * pcm.ch                  // frames x channels, interleaved
            val chunk = ShortArray(CHUNK)
            val frames = CHUNK / pcm.ch
            var src = if (pcm.intro.isEmpty()) pcm.loop else pcm.intro
            var i = 0
            var cur = 0f
            try {
                if (!paused) t.play()
                while (!done) {
                    if (paused) synchronized(lock) { while (paused && !done) lock.wait() }
                    if (done) break
                    // When the intro ends mid-chunk, copying continues from the start of the loop
                    // in the same chunk.
                    for (k in 0 until CHUNK) {         // intro once, then the loop forever
                        chunk[k] = src[i++]
                        if (i >= src.size) { i = 0; src = pcm.loop }
                    }
                    // Ramp towards the goal (zero once leaving), at most `rate` gain per second
                    val gate = if (leaving) 0f else goal
                    val rate = if (leaving) outPerSec else if (gate > cur) 0.5f else 0.3f   // per second
                    // With 1024 frames at 44100 Hz rising at 0.5 per second, each chunk adds about
                    // 0.0116, so 0 to FULL takes about 43 chunks, roughly 1 s.
                    val next = if (gate > cur) minOf(gate, cur + rate * frames / pcm.rate)
                               else maxOf(gate, cur - rate * frames / pcm.rate)
                    for (f in 0 until frames) {       // interpolate the gain across the chunk
                        // Interpolating within the chunk moves the gain smoothly, without a step
                        // at each chunk boundary.
                        val mg = cur + (next - cur) * f / frames
                        for (c in 0 until pcm.ch) {
                            val s = pcm.ch * f + c
                            // Gain never exceeds FULL (0.5), so the scaled sample stays inside the
                            // Short range.
                            chunk[s] = (chunk[s] * mg).toInt().toShort()
                        }
                    }
                    cur = next
                    if (t.write(chunk, 0, CHUNK) < 0) break   // blocks while full
                    // A leaving track ends its thread only once it has reached zero, never
                    // mid-fade.
                    if (leaving && cur <= 0f) break    // faded out fully
                }
            } catch (_: Throwable) {}
            // Output is halted and emptied before release so no buffered audio plays afterwards.
            runCatching { t.pause(); t.flush() }
            runCatching { t.release() }
            at = null
        }

        /** Abandon immediately (teardown / full stop): silence, then end the thread. */
        fun finish() {
            // Set before the wake-up, so the unparked loop sees done and exits.
            done = true
            synchronized(lock) { lock.notifyAll() }   // unpark so the thread can end
            // Silences output now rather than after any remaining fade.
            runCatching { at?.stop() }
        }
    }

    /** Trim dead tracks off the list, keep ducks converging, repeat while live. */
    private fun tick() {
        if (ticking) return
        ticking = true
        h.post(object : Runnable {
            override fun run() {
                // Only tracks whose threads have ended are removed.
                tracks.removeAll { !it.isAlive && (it.leaving || it.done || it.state == Thread.State.TERMINATED) }
                if (tracks.isEmpty()) { ticking = false; return }
                val s = speaking()               // read the voice state once, not per track
                // Leaving tracks keep their goal, since the write loop ramps them to zero
                // regardless.
                tracks.forEach { if (!it.leaving) it.goal = if (s) it.duck else FULL }
                // Reschedules itself every 50 ms until the list empties, which clears ticking.
                h.postDelayed(this, 50)
            }
        })
    }

    companion object {
        /**
         * Maximum gain; samples are scaled to at most half their decoded amplitude.
         */
        private const val FULL = 0.5f
        /** Frame counts per theme: intro, loop. */
        private val FRAMES = mapOf(
            "lilith" to (495312 to 398976),
            "nash" to (240000 to 886080),
            "jelly" to (107520 to 682608),
        )
    }
}
