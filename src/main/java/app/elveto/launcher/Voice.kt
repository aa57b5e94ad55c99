/*
 * Turns reply text into speech: speak cleans it, then either hands it to the platform TextToSpeech
 * engine or fetches an MP3 from a remote speech endpoint on a worker thread and plays it with
 * MediaPlayer. The engine is created on first use, and its asynchronous init callback speaks the
 * single pending string, so only the newest text sent before init is heard. The remote path posts
 * back to the main looper before it touches the player or the phone fallback. stop halts both
 * outputs, and shutdown also frees the engine so the next phone call builds a new one.
 */
package app.elveto.launcher

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Her voice — reads text aloud in the selected AI language. Depending on the
 * voice setting she speaks either through the phone's own text-to-speech,
 * retuned per skin, or through the OpenAI speech endpoint (falling back to
 * the phone voice if that fails).
 */
class Voice(private val ctx: Context, private val store: Store) {
    private var tts: TextToSpeech? = null
    /**
     * Set only by the init callback, so it is false while the engine exists but is still starting,
     * and again after shutdown.
     */
    private var ready = false
    private var pending: String? = null
    private val main = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null

    /** True while the phone voice is talking. */
    fun speaking(): Boolean = try {
        // Reflects only the phone engine; MediaPlayer playback from the natural voice is not
        // counted.
        tts?.isSpeaking == true
    } catch (_: Throwable) {
        false
    }

    fun speak(text0: String) {
        // Strip emoji and markup before anything is spoken
        val text = forSpeech(text0)
        // If cleaning leaves nothing, as with an emoji-only reply, nothing is spoken and no engine
        // is created.
        if (text.isEmpty()) return
        when (store.aiVoice) {
            1 -> phone(text)
            2 -> natural(text)
            else -> return // any other setting: no sound
        }
    }

    /** Drop emoji and markup so neither TTS engine spells them out. */
    private fun forSpeech(t0: String): String {
        val s = buildString {
            var i = 0
            while (i < t0.length) {
                // Walks by code point, so a surrogate pair is tested and dropped as a whole rather
                // than as two lone halves.
                val cp = t0.codePointAt(i)
                i += Character.charCount(cp)
                val pictographic = cp >= 0x1F000 ||
                    (cp in 0x2600..0x27BF) || (cp in 0x2B00..0x2BFF) ||
                    cp == 0xFE0F || cp == 0x200D || cp in 0x1F3FB..0x1F3FF
                if (!pictographic) appendCodePoint(cp)
            }
        }
        return s.replace(Regex("[*_#`~>]+"), "")
            .replace(Regex("https?://\\S+"), "")
            .replace(Regex("[ \t]{2,}"), " ")
            .trim()
    }

    private fun phone(text: String) {
        if (tts == null) {
            pending = text
            // The constructor returns before the engine is ready, so language, tuning and the
            // first utterance happen in the callback.
            tts = TextToSpeech(ctx) { status ->
                ready = status == TextToSpeech.SUCCESS
                if (ready) {
                    langLocale()?.let { tts?.language = it }
                    tune()
                    pending?.let { tts?.speak(it, TextToSpeech.QUEUE_FLUSH, null, "her") }
                    pending = null
                } else {
                    try { tts?.shutdown() } catch (_: Exception) {}
                    tts = null
                    pending = null
                }
            }
            // Without a speech engine the constructor reports failure before it returns, while tts
            // is still unset, so the failed engine is let go here.
            if (!ready && pending == null) { tts?.shutdown(); tts = null }
            return
        }
        if (ready) {
            // Tuning is applied again on every call, so a skin change since the last utterance
            // takes effect.
            tune()
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "her")
        } else {
            pending = text
        }
    }

    private fun tune() {
        when (Skin.cur) {
            Skin.JELLY -> { tts?.setPitch(1.25f); tts?.setSpeechRate(1.08f) }
            Skin.NASH -> { tts?.setPitch(0.98f); tts?.setSpeechRate(0.95f) }
            else -> { tts?.setPitch(0.85f); tts?.setSpeechRate(0.92f) }
        }
    }

    /** Her voice language from the AI language setting. null = engine default. */
    private fun langLocale(): Locale? = when (store.aiLang) {
        "English" -> Locale.US
        "French" -> Locale.FRENCH
        "German" -> Locale.GERMAN
        "Spanish" -> Locale("es")
        "Portuguese" -> Locale("pt")
        "Hindi" -> Locale("hi")
        "Arabic" -> Locale("ar")
        "Japanese" -> Locale.JAPANESE
        "Korean" -> Locale.KOREAN
        "Chinese" -> Locale.CHINESE
        "Vietnamese" -> Locale("vi")
        "Thai" -> Locale("th")
        "Indonesian" -> Locale("id")
        "Filipino" -> Locale("fil", "PH")
        else -> null
    }

    /**
     * Natural voice: OpenAI gpt-4o-mini-tts with a per-skin voice and a style
     * instruction. Runs off the main thread, and any failure degrades to the
     * phone voice.
     */
    private fun natural(text: String) {
        thread {
            try {
                val voice = when (Skin.cur) {
                    Skin.JELLY -> "coral"
                    Skin.NASH -> "shimmer"
                    else -> "sage"
                }
                // An AiFail from the first model triggers one retry with a second model and the
                // stock voice. Any other error, or a failure of that retry, reaches the outer
                // catch and the phone voice.
                val bytes = try {
                    // Input is capped at 1500 characters, so longer text is cut off rather than
                    // split.
                    val req = JSONObject().put("model", "gpt-4o-mini-tts").put("voice", voice)
                        .put("input", text.take(1500))
                        .put("instructions", Skin.cur.voiceStyle)
                        .put("response_format", "mp3")
                    OpenAi.post(store, "audio/speech", req, 60000)
                } catch (e: AiFail) {
                    // fall back to tts-1 with the stock voice
                    val req = JSONObject().put("model", "tts-1").put("voice", "nova")
                        .put("input", text.take(1500)).put("response_format", "mp3")
                    OpenAi.post(store, "audio/speech", req, 60000)
                }
                // Every call writes its own cache file, removed once playback has been set up.
                val f = File.createTempFile("her", ".mp3", ctx.cacheDir)
                f.writeBytes(bytes)
                main.post {
                    try {
                        // Releasing the previous player first means a new reply cuts off one that
                        // is still playing.
                        player?.release()
                        player = MediaPlayer()
                        player?.apply {
                            setDataSource(f.absolutePath)
                            setOnCompletionListener {
                                it.release()
                                // The field is cleared only if no newer player has replaced this
                                // one in the meantime.
                                if (player == it) player = null
                            }
                            prepare()
                            start()
                        }
                    } catch (e: Exception) {
                        // Errors while setting up playback also fall back to reading the text with
                        // the phone engine.
                        try { player?.release() } catch (_: Exception) {}
                        player = null
                        phone(text)
                    } finally {
                        f.delete()
                    }
                }
            } catch (e: Throwable) {
                // speech request failed → use the phone voice instead
                main.post { phone(text) }
            }
        }
    }

    fun stop() {
        try { tts?.stop() } catch (_: Exception) {}
        try {
            player?.stop()
            player?.release()
        } catch (_: Exception) {}
        // The field is nulled even if stop or release threw, so the next playback starts from a
        // fresh player.
        player = null
    }

    fun shutdown() {
        stop()
        try { tts?.shutdown() } catch (_: Exception) {}
        tts = null
        ready = false
    }
}
