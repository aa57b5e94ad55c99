/*
 * Stand-in for Claude's Messages API (api.anthropic.com/v1/messages); not part of the app. It
 * checks what the real service checks (an "sk-ant-" key, the anthropic-version header, a user turn
 * first, max_tokens) and answers with the same reasoning as the OpenAI stand-in (Model.think):
 * a text block, or a tool_use block for a `/tool NAME {...}` line, or a report of the
 * tool_result blocks it was sent. `asked` keeps every request, for tests to look at.
 */
package app.elveto.launcher.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object Claude : StandIn.Service {
    override val host = "api.anthropic.com"

    val asked = CopyOnWriteArrayList<JSONObject>()
    private val n = AtomicInteger()

    override fun answer(c: StandIn.Call): StandIn.Answer? {
        if (c.method != "POST" || c.path != "/v1/messages") return null
        if (c.header("x-api-key")?.startsWith("sk-ant-") != true) return fail(401, "authentication_error", "invalid x-api-key")
        if (c.header("anthropic-version").isNullOrEmpty()) return fail(400, "invalid_request_error", "anthropic-version header is required")
        val body = JSONObject(c.text)
        val msgs = body.optJSONArray("messages") ?: JSONArray()
        if (msgs.length() == 0 || msgs.getJSONObject(0).optString("role") != "user")
            return fail(400, "invalid_request_error", "messages: first message must use the \"user\" role")
        if (body.optInt("max_tokens") <= 0) return fail(400, "invalid_request_error", "max_tokens: field required")
        asked.add(body)

        val blocks = msgs.getJSONObject(msgs.length() - 1).optJSONArray("content") ?: JSONArray()
        val items = (0 until blocks.length()).map { blocks.getJSONObject(it) }
        val results = items.filter { it.optString("type") == "tool_result" }.map { it.optString("content") }
        val turn = if (results.isNotEmpty()) Model.Turn("tool", "", results = results)
            else Model.Turn("user", items.filter { it.optString("type") == "text" }.joinToString(" ") { it.optString("text") },
                items.filter { it.optString("type") == "image" }.sumOf { it.getJSONObject("source").optString("data").length * 3 / 4 })
        val tools = body.optJSONArray("tools")?.let { t -> (0 until t.length()).map { t.getJSONObject(it).optString("name") }.toSet() } ?: emptySet()
        val t = Model.think(body.optString("system"), turn, tools)

        val content = JSONArray()
        if (t.tool != null) content.put(JSONObject().put("type", "tool_use").put("id", "toolu_" + n.incrementAndGet())
            .put("name", t.tool).put("input", t.args))
        else content.put(JSONObject().put("type", "text").put("text", t.text))
        return StandIn.json(JSONObject().put("id", "msg_" + n.incrementAndGet()).put("type", "message").put("role", "assistant")
            .put("model", body.optString("model")).put("content", content)
            .put("stop_reason", if (t.tool != null) "tool_use" else "end_turn").toString())
    }

    private fun fail(code: Int, type: String, msg: String) = StandIn.json(JSONObject().put("type", "error")
        .put("error", JSONObject().put("type", type).put("message", msg)).toString(), code)
}
