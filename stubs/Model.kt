/*
 * Stand-in for the OpenAI API (api.openai.com); not part of the app. It works every answer out
 * from the request, with no model behind it:
 *  - chat/completions answers the last message. A user line of the fixed form
 *    `/tool NAME {"arg": ...}` becomes a call to that tool, when the request offers it; after tool
 *    messages it reports what the tools returned; a photo is described by its size; the notebook
 *    question (Heart) gets its JSON from the user's lines, a list of apps to sort gets a section
 *    for each package; anything else is answered by repeating what the user said.
 *  - audio/speech returns a WAV with one tone per word of the input.
 *  - responses (web_search) answers from its input: a JSON array of items when asked for one,
 *    else a short paragraph about the query.
 * A key must look like "sk-..." and a model must be a known family, as the real service demands.
 * `spoken` and `asked` keep what came in, for tests to look at.
 */
package app.elveto.launcher.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin

object Model : StandIn.Service {
    override val host = "api.openai.com"

    /** The inputs of every audio/speech call. */
    val spoken = CopyOnWriteArrayList<String>()
    /** Every chat/completions body. */
    val asked = CopyOnWriteArrayList<JSONObject>()

    private val n = AtomicInteger()

    override fun answer(c: StandIn.Call): StandIn.Answer? {
        if (c.method != "POST") return null
        if (c.header("authorization")?.removePrefix("Bearer ")?.startsWith("sk-") != true)
            return fail(401, "Incorrect API key provided.")
        val body = JSONObject(c.text)
        val model = body.optString("model")
        if (!Regex("(gpt-|tts-|o\\d).*").matches(model)) return fail(404, "The model `$model` does not exist or you do not have access to it.")
        return when (c.path) {
            "/v1/chat/completions" -> { asked.add(body); StandIn.json(chat(body).toString()) }
            "/v1/audio/speech" -> {
                val input = body.optString("input")
                if (input.isBlank()) return fail(400, "Input is empty.")
                spoken.add(input)
                StandIn.Answer(200, "audio/wav", wav(input))
            }
            "/v1/responses" -> StandIn.json(responses(body).toString())
            else -> null
        }
    }

    private fun fail(code: Int, msg: String) =
        StandIn.json(JSONObject().put("error", JSONObject().put("message", msg)).toString(), code)

    // ---- chat ----------------------------------------------------------------

    /** What the model does next: say [text], or call [tool] with [args]. */
    class Thought(val text: String, val tool: String? = null, val args: JSONObject? = null)

    /** One message as both APIs carry it: its role, its text, its photo's byte count, tool results. */
    class Turn(val role: String, val text: String, val photo: Int = 0, val results: List<String> = emptyList())

    private fun chat(body: JSONObject): JSONObject {
        val all = body.optJSONArray("messages") ?: JSONArray()
        val system = (0 until all.length()).map { all.getJSONObject(it) }.filter { it.optString("role") == "system" }
            .joinToString("\n") { it.optString("content") }
        // The tool messages after the last assistant one answer its calls.
        val msgs = (0 until all.length()).map { all.getJSONObject(it) }.filter { it.optString("role") != "system" }
        val last = msgs.lastOrNull() ?: JSONObject().put("role", "user").put("content", "")
        val turn = if (last.optString("role") == "tool")
            Turn("tool", "", results = msgs.takeLastWhile { it.optString("role") == "tool" }.map { it.optString("content") })
        else {
            val parts = last.optJSONArray("content")
            if (parts == null) Turn(last.optString("role"), last.optString("content"))
            else {
                val items = (0 until parts.length()).map { parts.getJSONObject(it) }
                Turn("user", items.filter { it.optString("type") == "text" }.joinToString(" ") { it.optString("text") },
                    items.filter { it.optString("type") == "image_url" }.sumOf {
                        it.getJSONObject("image_url").optString("url").substringAfter("base64,").length * 3 / 4
                    })
            }
        }
        val tools = body.optJSONArray("tools")?.let { t -> (0 until t.length()).map { t.getJSONObject(it).getJSONObject("function").optString("name") } }
        val t = think(system, turn, tools?.toSet() ?: emptySet())
        val msg = JSONObject().put("role", "assistant")
        if (t.tool != null) {
            msg.put("content", JSONObject.NULL).put("tool_calls", JSONArray().put(JSONObject()
                .put("id", "call_" + n.incrementAndGet()).put("type", "function")
                .put("function", JSONObject().put("name", t.tool).put("arguments", t.args.toString()))))
        } else msg.put("content", t.text)
        return JSONObject().put("id", "chatcmpl-" + n.incrementAndGet()).put("object", "chat.completion")
            .put("model", body.optString("model"))
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", msg)
                .put("finish_reason", if (t.tool != null) "tool_calls" else "stop")))
    }

    private val toolForm = Regex("^/tool\\s+(\\w+)\\s*(\\{.*\\})?\\s*$", RegexOption.DOT_MATCHES_ALL)

    /** The shared reasoning of this stand-in and Claude's. */
    fun think(system: String, turn: Turn, tools: Set<String>): Thought {
        val name = Regex("You are ([^,. ]+)").find(system)?.groupValues?.get(1) ?: "I"
        if (turn.role == "tool")
            return Thought("Done. " + turn.results.joinToString(" ") { it.trim().take(400) })
        val said = turn.text.trim()
        toolForm.find(said)?.let { m ->
            val tool = m.groupValues[1]
            if (tool !in tools) return Thought("I have no tool called $tool.")
            return Thought("", tool, JSONObject(m.groupValues[2].ifEmpty { "{}" }))
        }
        if ("Answer with this JSON" in said && "\"facts\"" in said) return Thought(notebook(said).toString())
        if ("Sort these apps" in said) return Thought(sections(said).toString())
        if (turn.photo > 0) return Thought("$name sees your photo (${turn.photo / 1024} KB). You asked: $said")
        if (said.isEmpty()) return Thought("$name is listening.")
        return Thought("$name heard you: $said")
    }

    /** Heart's notebook: facts from the user's "I ..." and "My ..." lines, a summary of the rest. */
    private fun notebook(q: String): JSONObject {
        val lines = q.substringAfter("THE NEW PART OF THE CONVERSATION\n").substringBefore("\nAnswer with").lines()
        val user = lines.filter { it.startsWith("User: ") }.map { it.removePrefix("User: ").trim() }
        val facts = JSONArray()
        user.filter { Regex("^(I|My|I'm|I am)\\b.*", RegexOption.IGNORE_CASE).matches(it) }.take(4)
            .forEach { facts.put(JSONObject().put("text", "The user said: $it").put("importance", 3)) }
        return JSONObject().put("facts", facts)
            .put("summary", "We talked about " + user.joinToString("; ") { it.take(60) }.ifEmpty { "little so far" } + ".")
            .put("followups", JSONArray()).put("events", JSONArray())
    }

    /** `pkg | label` lines, each given the first section id its package or label names. */
    private fun sections(q: String): JSONObject {
        val ids = Regex("Section ids: ([a-z, ]+)").find(q)?.groupValues?.get(1)?.split(",")?.map { it.trim() } ?: listOf("other")
        val out = JSONObject()
        for (line in q.lines().filter { " | " in it }) {
            val pkg = line.substringBefore(" | ").trim(); val words = line.lowercase()
            out.put(pkg, ids.firstOrNull { it != "other" && words.contains(it.removeSuffix("s")) } ?: "other")
        }
        return out
    }

    // ---- speech ----------------------------------------------------------------

    /** 16 kHz mono PCM: a 120 ms tone per word, its pitch from the word's letters, 40 ms apart. */
    private fun wav(text: String): ByteArray {
        val rate = 16_000
        val pcm = ByteArrayOutputStream()
        for (w in text.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val hz = 180.0 + (w.sumOf { it.code } % 40) * 10
            for (i in 0 until rate * 120 / 1000) {
                val v = (sin(2 * PI * hz * i / rate) * 9000).toInt()
                pcm.write(v and 0xff); pcm.write((v shr 8) and 0xff)
            }
            repeat(rate * 40 / 1000 * 2) { pcm.write(0) }
        }
        val data = pcm.toByteArray()
        val out = ByteArrayOutputStream()
        fun str(s: String) = out.write(s.toByteArray(Charsets.US_ASCII))
        fun le(v: Int, bytes: Int) { for (b in 0 until bytes) out.write((v shr (8 * b)) and 0xff) }
        str("RIFF"); le(36 + data.size, 4); str("WAVE")
        str("fmt "); le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate * 2, 4); le(2, 2); le(16, 2)
        str("data"); le(data.size, 4); out.write(data)
        return out.toByteArray()
    }

    // ---- web search ------------------------------------------------------------

    private fun responses(body: JSONObject): JSONObject {
        val input = body.optString("input")
        val text = if ("JSON array" in input) {
            val place = Regex("in or near (.+?) that").find(input)?.groupValues?.get(1) ?: "town"
            val a = JSONArray()
            for ((i, what) in listOf("night market", "new cafe", "pickleball open play").withIndex())
                a.put(JSONObject().put("title", "$what in $place").put("kind", "local").put("fact", "Item ${i + 1} found for $place this week."))
            for (what in listOf("game release", "film premiere", "music chart"))
                a.put(JSONObject().put("title", "This week's $what").put("kind", "global").put("fact", "Trending in searches today."))
            a.toString()
        } else {
            val q = input.substringAfter("no links: ").trim()
            "Searched the web for \"$q\". ${q.split(Regex("\\s+")).size} words matched in the newest pages; they say $q is being talked about this week."
        }
        return JSONObject().put("id", "resp_" + n.incrementAndGet()).put("output", JSONArray()
            .put(JSONObject().put("type", "web_search_call").put("status", "completed"))
            .put(JSONObject().put("type", "message").put("role", "assistant").put("content", JSONArray()
                .put(JSONObject().put("type", "output_text").put("text", text)))))
    }
}
