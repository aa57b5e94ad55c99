/*
 * Sends one JSON request to the OpenAI API and turns both HTTP errors and connection exceptions
 * into short messages a reader can act on. post builds the request with the key from Store, writes
 * the body, and either returns the raw success bytes or throws AiFail with a message chosen from
 * the status code. why maps any thrown exception to a matching message and logs it with keys
 * masked. chat runs post against chat/completions and parses the reply as JSON.
 */
package app.elveto.launcher

import android.util.Log
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * The one seam to OpenAI: a single HTTPS POST authenticated with the user's
 * own key from this device's settings. Nothing here retries, appends, or ships
 * data anywhere but api.openai.com.
 *
 * Failures are translated to reader-level sentences and never contain the key
 * or raw provider plumbing.
 */
object OpenAi {
    /**
     * POST one JSON body to https://api.openai.com/v1/<path> and return the raw
     * response bytes. Callers read the parts they want without this layer
     * caring which.
     */
    @Throws(AiFail::class, IOException::class)
    fun post(store: Store, path: String, body: JSONObject, timeout: Int = 90_000): ByteArray {
        val conn = URL("https://api.openai.com/v1/$path").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            // Connecting gets a fixed 15 seconds; only the read wait follows the caller's timeout,
            // which defaults to 90 seconds.
            conn.connectTimeout = 15_000
            conn.readTimeout = timeout
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer ${store.aiKey}")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and blocks until the status arrives, so the
            // body must already be written by this point.
            val code = conn.responseCode
            if (code !in 200..299) {
                // The error stream can be null when the server sends no body, in which case raw
                // becomes an empty string.
                val raw = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // OpenAI's JSON error message is preferred; if raw isn't JSON or lacks "error",
                // detail falls back to its first 200 characters.
                val detail = runCatching {
                    JSONObject(raw).getJSONObject("error").optString("message")
                }.getOrElse { raw.take(200) }
                throw AiFail(
                    when (code) {
                        401 -> "My AI key isn't working anymore. It may have been deleted on " +
                            "OpenAI, or a letter got cut off when it was pasted. A new key " +
                            "takes about two minutes, and I'll show you how."
                        // A 429 is split by case-insensitive keywords, so a message saying "Quota
                        // exceeded" gets the credit text and any other 429 gets the slow-down
                        // text.
                        429 -> if (detail.contains("quota", true) ||
                            detail.contains("billing", true) ||
                            detail.contains("credit", true)) {
                            "Your OpenAI credit has run out, so my AI brain is resting. " +
                                "Top it up on OpenAI and I'll be right back. Everything " +
                                "that doesn't need AI still works."
                        } else {
                            "OpenAI asked me to slow down for a moment. Try again in a minute."
                        }
                        // The model name is read back from the request body and is empty if the
                        // body sets none.
                        404 -> "OpenAI does not offer the model \"${body.optString("model")}\". " +
                            "Change it in Settings, AI model."
                        else -> "OpenAI said: $detail"
                    },
                )
            }
            return conn.inputStream.use { it.readBytes() }
        } finally {
            // This runs after a success, an AiFail or an IOException alike.
            conn.disconnect()
        }
    }

    /**
     * A reader-safe one-liner for any failure reaching OpenAI, plus a log line
     * with the exception class. Anything shaped like a key is masked before it
     * is logged.
     */
    fun why(e: Throwable): String {
        // Masking happens before take(200), so a key that runs past the cut is still replaced and
        // never logged in part.
        Log.w("OpenAi", "${e.javaClass.name}: ${e.message.orEmpty().replace(Regex("sk-[A-Za-z0-9_\\-]+"), "[key]").take(200)}")
        // UnknownHostException, SocketTimeoutException and SSLException are all IOExceptions, so
        // each needs its own branch ahead of else to get its specific message.
        return when (e) {
            // The stored key holds a character a request header can't carry.
            is IllegalArgumentException, is IllegalStateException ->
                "The saved key has characters a key can't have (a space or a line break). " +
                    "Paste it again in Settings, OpenAI API key."
            is UnknownHostException ->
                "No internet right now, so I can't reach OpenAI."
            is SocketTimeoutException ->
                "OpenAI took too long to answer. Try again in a moment."
            is SSLException ->
                "A secure connection to OpenAI failed. Check that the phone's date " +
                    "and time are right."
            else ->
                "Could not reach OpenAI (${e.javaClass.simpleName}). Check your internet " +
                    "and try again."
        }
    }

    /** Convenience for the common case: one chat/completions turn, parsed. */
    fun chat(store: Store, body: JSONObject): JSONObject =
        JSONObject(String(post(store, "chat/completions", body), Charsets.UTF_8))
}
