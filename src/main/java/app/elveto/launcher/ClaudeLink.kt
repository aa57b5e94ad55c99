/*
 * The assistant's second provider: Claude, reached with the user's own key from the "claude"
 * preferences. chat takes the same chat-completions body that Brain and Heart build for OpenAI,
 * turns it into one Messages request (system text apart, tools as input schemas, tool calls and
 * results as tool_use and tool_result blocks, photos as base64 image blocks), and turns Claude's
 * answer back into the choices/message shape they read. Every failure, from the HTTP status or the
 * connection, comes out as Fail with a sentence a reader can act on.
 */
package app.elveto.launcher

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

/** Claude as the chat model, when the user has linked it. */
object ClaudeLink {
    /** Why Claude gave no answer, in plain words. */
    class Fail(message: String) : Exception(message)

    private const val MODEL = "claude-sonnet-4-5"

    private fun sp(ctx: Context) = ctx.getSharedPreferences("claude", Context.MODE_PRIVATE)

    fun key(ctx: Context): String = sp(ctx).getString("key", "") ?: ""

    /** Saves the key; a blank one unlinks Claude. */
    fun save(ctx: Context, key: String) { sp(ctx).edit().putString("key", key.trim()).apply() }

    /** True once the user has linked Claude with a key. */
    fun on(ctx: Context): Boolean = key(ctx).isNotEmpty()

    /**
     * Sends one chat-completions [body] to Claude and answers in the same shape:
     * {"choices":[{"message":{"role":"assistant","content":...,"tool_calls":[...]}}]}.
     */
    @Throws(Fail::class)
    fun chat(ctx: Context, body: JSONObject): JSONObject {
        return try { answer(post(key(ctx), ask(body))) }
            catch (f: Fail) { throw f }
            catch (e: UnknownHostException) { throw Fail("No internet right now, so I can't reach Claude.") }
            catch (e: SocketTimeoutException) { throw Fail("Claude took too long to answer.") }
            catch (e: IOException) { throw Fail("Could not reach Claude (${e.javaClass.simpleName}).") }
            catch (e: org.json.JSONException) { throw Fail("Claude's answer could not be read.") }
            catch (e: IllegalArgumentException) { throw Fail("The saved Claude key has characters a key can't have. Link Claude again in Settings.") }
    }

    private fun post(key: String, req: JSONObject): JSONObject {
        val conn = URL("https://api.anthropic.com/v1/messages").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 90_000
            conn.doOutput = true
            conn.setRequestProperty("x-api-key", key)
            conn.setRequestProperty("anthropic-version", "2023-06-01")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(req.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code !in 200..299) {
                val raw = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val detail = runCatching { JSONObject(raw).getJSONObject("error").optString("message") }.getOrElse { raw.take(200) }
                throw Fail(when (code) {
                    401, 403 -> "Claude didn't accept the key. Link Claude again in Settings."
                    429 -> "Claude asked me to slow down, or the credit ran out."
                    529 -> "Claude is overloaded right now."
                    else -> "Claude said: $detail"
                })
            }
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    /** The chat-completions body as a Messages request. */
    private fun ask(body: JSONObject): JSONObject {
        val system = StringBuilder()
        val msgs = JSONArray()
        val all = body.optJSONArray("messages") ?: JSONArray()
        for (i in 0 until all.length()) {
            val m = all.getJSONObject(i)
            val role = m.optString("role")
            if (role == "system") { system.append(if (system.isEmpty()) "" else "\n").append(m.optString("content")); continue }
            val blocks = JSONArray()
            when (role) {
                "tool" -> blocks.put(JSONObject().put("type", "tool_result")
                    .put("tool_use_id", m.optString("tool_call_id")).put("content", m.optString("content")))
                "assistant" -> {
                    if (!m.isNull("content") && m.optString("content").isNotEmpty())
                        blocks.put(JSONObject().put("type", "text").put("text", m.optString("content")))
                    val calls = m.optJSONArray("tool_calls") ?: JSONArray()
                    for (k in 0 until calls.length()) {
                        val c = calls.getJSONObject(k); val fn = c.getJSONObject("function")
                        val input = runCatching { JSONObject(fn.optString("arguments", "{}")) }.getOrElse { JSONObject() }
                        blocks.put(JSONObject().put("type", "tool_use").put("id", c.optString("id"))
                            .put("name", fn.optString("name")).put("input", input))
                    }
                }
                else -> {
                    val parts = m.optJSONArray("content")
                    if (parts == null) blocks.put(JSONObject().put("type", "text").put("text", m.optString("content")))
                    else for (k in 0 until parts.length()) {
                        val p = parts.getJSONObject(k)
                        if (p.optString("type") == "image_url") {
                            // data:image/jpeg;base64,AAAA
                            val url = p.getJSONObject("image_url").optString("url")
                            blocks.put(JSONObject().put("type", "image").put("source", JSONObject().put("type", "base64")
                                .put("media_type", url.substringAfter("data:").substringBefore(';'))
                                .put("data", url.substringAfter("base64,"))))
                        } else blocks.put(JSONObject().put("type", "text").put("text", p.optString("text")))
                    }
                }
            }
            // Tool results go back as the user's turn; a turn of the same role as the one before
            // joins it, since Claude wants user and assistant to alternate.
            val r = if (role == "assistant") "assistant" else "user"
            val prev = if (msgs.length() > 0) msgs.getJSONObject(msgs.length() - 1) else null
            if (prev != null && prev.getString("role") == r) {
                val into = prev.getJSONArray("content")
                for (k in 0 until blocks.length()) into.put(blocks.get(k))
            } else if (msgs.length() > 0 || r == "user") {
                // Claude wants the talk to open with the user, so her lines before it are left out.
                msgs.put(JSONObject().put("role", r).put("content", blocks))
            }
        }
        val req = JSONObject().put("model", MODEL).put("max_tokens", 1024).put("messages", msgs)
        if (system.isNotEmpty()) req.put("system", system.toString())
        body.optJSONArray("tools")?.let { t ->
            val tools = JSONArray()
            for (i in 0 until t.length()) {
                val fn = t.getJSONObject(i).optJSONObject("function") ?: continue
                tools.put(JSONObject().put("name", fn.optString("name")).put("description", fn.optString("description"))
                    .put("input_schema", fn.optJSONObject("parameters") ?: JSONObject().put("type", "object")))
            }
            if (tools.length() > 0) req.put("tools", tools)
        }
        return req
    }

    /** Claude's content blocks as one chat-completions choice. */
    private fun answer(out: JSONObject): JSONObject {
        val text = StringBuilder()
        val calls = JSONArray()
        val content = out.optJSONArray("content") ?: JSONArray()
        for (i in 0 until content.length()) {
            val b = content.getJSONObject(i)
            when (b.optString("type")) {
                "text" -> text.append(b.optString("text"))
                "tool_use" -> calls.put(JSONObject().put("id", b.optString("id")).put("type", "function")
                    .put("function", JSONObject().put("name", b.optString("name"))
                        .put("arguments", (b.optJSONObject("input") ?: JSONObject()).toString())))
            }
        }
        val msg = JSONObject().put("role", "assistant")
            .put("content", if (text.isEmpty() && calls.length() > 0) JSONObject.NULL else text.toString())
        if (calls.length() > 0) msg.put("tool_calls", calls)
        return JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", msg)))
    }
}
