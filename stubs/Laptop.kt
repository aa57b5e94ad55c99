/*
 * Stand-in for the laptop program the phone pairs with; not part of the app. The real one is a
 * server on the user's own computer that runs coding agents and commands the machine, so this is a
 * plain HTTP server (not StandIn's HTTPS server, and not reached through stubs/hosts) on a free
 * port of the address it is started on, 127.0.0.1 unless told. It serves Army's /v1 endpoints and
 * refuses any other bearer token than the one in its pairing [link]. It keeps the files the phone
 * uploads ([received]), serves the files it holds for the phone ([offer]) with byte ranges, keeps
 * its volume, mute, lock and power state as set, and holds a few agents whose sessions take tasks
 * and answer them in their feeds: the answer is made from the task's words, and a task naming
 * choices ("this or that") asks which comes first and goes on once answered.
 */
package app.elveto.launcher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object Laptop {
    const val NAME = "Studio laptop"
    private var server: HttpServer? = null
    lateinit var host: String; private set
    var port = 0; private set
    val token: String = MessageDigest.getInstance("SHA-256").digest(System.nanoTime().toString().toByteArray())
        .joinToString("") { "%02x".format(it) }.take(24)

    /** The pairing link the laptop shows. */
    val link get() = "hover80army://pair?host=$host&port=$port&token=$token"

    /** Files the phone sent, by the path they were saved under. */
    val received = LinkedHashMap<String, ByteArray>()

    var volume = 40; var muted = false; var locked = false
    /** The last of sleep, restart or shutdown, confirmed. */
    var power = ""

    private class Held(val id: String, val name: String, val bytes: ByteArray, val text: String)
    private val held = mutableListOf<Held>()

    private class Session(val key: String, val task: String) {
        val began = System.currentTimeMillis()
        var state = "working"
        var choices: List<String> = emptyList()
        val events = JSONArray()
        fun say(kind: String, text: String, options: List<String> = emptyList()) {
            events.put(JSONObject().put("id", "${events.length() + 1}").put("kind", kind).put("text", text)
                .put("options", JSONArray(options.mapIndexed { i, o -> JSONObject().put("id", "${i + 1}").put("label", o) })))
        }
    }

    private class Agent(val name: String, val kind: String, val manager: Boolean = false) {
        val sessions = mutableListOf<Session>()
    }

    private val agents = listOf(Agent("Nova", "claude"), Agent("Rook", "codex"), Agent("Atlas", "claude", manager = true),
        Agent("Scribe", "custom"))
    private var tasks = 0

    private class App(val id: String, val name: String, val game: Boolean = false, val kept: Boolean = false)
    private val apps = listOf(App("code", "Visual Studio Code"), App("chrome", "Chrome"), App("spotify", "Spotify"),
        App("dota2", "Dota 2", game = true), App("explorer", "File Explorer", kept = true))
    private val running = mutableSetOf("explorer", "chrome")

    /** Starts the server once on [at], on a free port. */
    @Synchronized fun start(at: InetAddress = InetAddress.getByName("127.0.0.1")) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(at, 0), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "laptop stand-in").apply { isDaemon = true } }
            createContext("/") { ex -> handle(ex) }
            start()
        }
        host = at.hostAddress; port = server!!.address.port
    }

    /** Holds a file for the phone; returns its id. */
    @Synchronized fun offer(name: String, bytes: ByteArray, text: String = ""): String =
        "f${held.size + 1}".also { held.add(Held(it, name, bytes, text)) }

    private fun handle(ex: HttpExchange) {
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val body = ex.requestBody.readBytes()
        var type = "application/json"
        var code = 200
        val out: ByteArray = synchronized(this) {
            if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") { code = 401; fail("bad token", "Wrong code.") }
            else try {
                val path = ex.requestURI.path
                val j = if (ex.requestHeaders.getFirst("Content-Type") == "application/json" && body.isNotEmpty())
                    JSONObject(String(body)) else JSONObject()
                when {
                    path == "/v1/upload" -> upload(query["name"] ?: "file", body)
                    path.startsWith("/v1/files/") -> {
                        val f = held.firstOrNull { it.id == path.removePrefix("/v1/files/") }
                        val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
                        type = "application/octet-stream"
                        when {
                            f == null -> { code = 404; type = "application/json"; fail("not_found", "No such file.") }
                            from == null -> f.bytes
                            from >= f.bytes.size -> { code = 416; ByteArray(0) }
                            else -> {
                                code = 206
                                ex.responseHeaders.add("Content-Range", "bytes $from-${f.bytes.size - 1}/${f.bytes.size}")
                                f.bytes.copyOfRange(from, f.bytes.size)
                            }
                        }
                    }
                    path == "/v1/laptop/screenshot" -> { type = "image/jpeg"; shot(query) }
                    else -> answer(ex.requestMethod, path, query, j).toString().toByteArray()
                }
            } catch (e: Exception) { code = 500; fail("error", e.toString()) }
        }
        val msg = if (type == "application/json") JSONObject(String(out)) else null
        if (msg != null && msg.has("error") && code == 200)
            code = when (msg.getString("error")) { "not_found", "no such agent" -> 404; "too_large" -> 413; else -> 400 }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun fail(error: String, message: String) = JSONObject().put("error", error).put("message", message).toString().toByteArray()
    private fun err(error: String, message: String) = JSONObject().put("error", error).put("message", message)

    private fun answer(method: String, path: String, q: Map<String, String>, j: JSONObject): JSONObject = when ("$method $path") {
        "GET /v1/hello" -> JSONObject().put("laptop", NAME)
        "GET /v1/agents" -> JSONObject().put("agents", JSONArray(agents.map { a ->
            JSONObject().put("name", a.name).put("kind", a.kind).put("manager", a.manager).put("section", "live")
                .put("sessions", JSONArray(a.sessions.map { s ->
                    JSONObject().put("key", s.key).put("state", s.state).put("task", s.task)
                        .put("summary", s.task.split(' ').take(6).joinToString(" "))
                        .put("for", (System.currentTimeMillis() - s.began) / 1000)
                }))
        })).put("usage", JSONObject().put("session", JSONObject().put("pct", minOf(100, tasks * 5)).put("resets", "in 5h"))
            .put("week", JSONObject().put("pct", minOf(100, tasks)).put("resets", "Monday")))
        "POST /v1/task" -> task(j.optString("agent"), j.optString("prompt"))
        "POST /v1/reply", "POST /v1/choose" -> {
            val s = session(j.optString("session"))
            val said = if (path.endsWith("reply")) j.optString("text") else s?.choices?.getOrNull((j.optString("option").toIntOrNull() ?: 0) - 1)
            when {
                s == null -> err("not_found", "No such chat.")
                s.state != "needs_you" || said == null -> err("no_dialog", "Nothing to answer.")
                else -> {
                    s.say("user", said)
                    val rest = s.choices.filter { it != said }
                    s.say("text", "Starting with $said" + (if (rest.isEmpty()) "." else ", then ${rest.joinToString(", ")}.") +
                        " Done: ${s.task.trim().trimEnd('.', '?')}.")
                    s.state = "done"; s.choices = emptyList(); JSONObject().put("ok", true)
                }
            }
        }
        "POST /v1/stop-all" -> if (!j.optBoolean("confirm")) err("confirm", "Confirm first.") else {
            val live = agents.flatMap { it.sessions }.filter { it.state == "working" || it.state == "needs_you" }
            live.forEach { it.state = "exited" }
            JSONObject().put("chats", live.size)
        }
        "GET /v1/laptop" -> JSONObject().put("battery", JSONObject().put("pct", 80).put("charging", true))
            .put("volume", JSONObject().put("pct", volume).put("muted", muted)).put("locked", locked)
        "GET /v1/laptop/apps" -> JSONObject().put("apps", JSONArray(apps.map {
            JSONObject().put("id", it.id).put("name", it.name).put("kind", if (it.game) "game" else "app").put("running", it.id in running)
        }))
        "POST /v1/laptop/open" -> named(j.optString("app"))?.let { running.add(it.id); JSONObject().put("opened", it.name) }
            ?: err("no such app", "Not found.").put("choices", JSONArray(apps.filter { it.name[0].equals(j.optString("app").firstOrNull() ?: ' ', true) }.map { it.name }))
        "POST /v1/laptop/close" -> named(j.optString("app")).let { a ->
            when {
                a == null || a.id !in running -> err("not running", "Not open.")
                a.kept -> err("protected", "Kept open.")
                else -> { running.remove(a.id); JSONObject().put("closed", 1) }
            }
        }
        "GET /v1/laptop/screens" -> JSONObject().put("screens", JSONArray(SCREENS.mapIndexed { i, r -> rect(r).put("n", i + 1) }))
            .put("bounds", rect(intArrayOf(0, 0, 3200, 1080)))
        "POST /v1/laptop/lock" -> { locked = true; JSONObject().put("ok", true) }
        "POST /v1/laptop/mute", "POST /v1/laptop/unmute" -> { muted = path.endsWith("/mute"); JSONObject().put("ok", true) }
        "POST /v1/laptop/volume" -> {
            volume = (if (j.has("pct")) j.getInt("pct") else volume + j.optInt("step")).coerceIn(0, 100)
            JSONObject().put("ok", true).put("pct", volume)
        }
        "POST /v1/laptop/sleep", "POST /v1/laptop/restart", "POST /v1/laptop/shutdown" ->
            if (!j.optBoolean("confirm")) err("confirm", "Confirm first.")
            else { power = path.substringAfterLast('/'); locked = true; JSONObject().put("ok", true) }
        "GET /v1/files" -> {
            val after = held.indexOfFirst { it.id == q["after"] }
            val list = held.drop(after + 1)
            JSONObject().put("files", JSONArray(list.map {
                JSONObject().put("id", it.id).put("name", it.name).put("size", it.bytes.size).put("from", NAME).put("text", it.text)
                    .put("sha256", MessageDigest.getInstance("SHA-256").digest(it.bytes).joinToString("") { b -> "%02x".format(b) })
            })).put("cursor", list.lastOrNull()?.id ?: q["after"].orEmpty())
        }
        else -> if (method == "GET" && path.startsWith("/v1/feed/")) feed(URLDecoder.decode(path.removePrefix("/v1/feed/"), "UTF-8"), q["after"])
            else err("not_found", "No such endpoint.")
    }

    /** A session's events after the cursor (an event id); sessions answer at once, so nothing is held. */
    private fun feed(key: String, after: String?): JSONObject {
        val s = session(key) ?: return err("not_found", "No such chat.")
        val from = after?.toIntOrNull() ?: 0
        val events = (from until s.events.length()).map { s.events.getJSONObject(it) }
        return JSONObject().put("cursor", "${maxOf(from, s.events.length())}").put("state", s.state).put("events", JSONArray(events))
    }

    private fun session(key: String) = agents.flatMap { it.sessions }.firstOrNull { it.key == key }

    private fun named(said: String) = apps.firstOrNull { it.name.equals(said, true) || it.id == said.lowercase() }
        ?: apps.firstOrNull { said.length >= 3 && it.name.contains(said, true) }

    /** Starts a session on [agent]: choices in the task are asked about, anything else is done at once. */
    private fun task(agent: String, prompt: String): JSONObject {
        val a = agents.firstOrNull { it.name.equals(agent, true) } ?: return err("no such agent", "No agent called $agent.")
        if (a.manager || a.kind == "custom") return err("not_allowed", "${a.name} doesn't take tasks.")
        if (prompt.isBlank()) return err("empty", "Say what to do.")
        val s = Session("${a.name.lowercase()}-${++tasks}", prompt.trim())
        a.sessions.add(0, s)
        s.say("user", s.task)
        val choices = s.task.trimEnd('.', '?').split(Regex("\\s+or\\s+", RegexOption.IGNORE_CASE)).map { it.trim() }.filter { it.isNotEmpty() }
        if (choices.size > 1) { s.choices = choices; s.state = "needs_you"; s.say("ask", "Which first?", choices) }
        else { s.state = "done"; s.say("text", "Done: ${s.task.trimEnd('.')}. That was ${s.task.split(Regex("\\s+")).size} words of work.") }
        return JSONObject().put("started", s.key)
    }

    private fun upload(name: String, bytes: ByteArray): ByteArray {
        if (bytes.size > 52428800) return fail("too_large", "Too big.")
        val base = "Downloads/Phone/" + name.substringAfterLast('/')
        var path = base; var n = 1
        while (path in received) path = base.substringBeforeLast('.') + " (${++n})" + base.substring(base.substringBeforeLast('.').length)
        received[path] = bytes
        return JSONObject().put("path", path).toString().toByteArray()
    }

    private val SCREENS = listOf(intArrayOf(0, 0, 1920, 1080), intArrayOf(1920, 0, 1280, 1024))
    private fun rect(r: IntArray) = JSONObject().put("x", r[0]).put("y", r[1]).put("w", r[2]).put("h", r[3])

    /** The asked part of the desktop, each screen in its own colour, with a bar as long as the volume, at most 960 wide. */
    private fun shot(q: Map<String, String>): ByteArray {
        val x = q["x"]?.toInt() ?: 0; val y = q["y"]?.toInt() ?: 0; val w = q["w"]?.toInt() ?: 3200; val h = q["h"]?.toInt() ?: 1080
        val k = minOf(1.0, 960.0 / w)
        val img = BufferedImage((w * k).toInt(), (h * k).toInt(), BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        SCREENS.forEachIndexed { i, r ->
            g.color = if (i == 0) Color(0x2a4d7a) else Color(0x5a2a6e)
            g.fillRect(((r[0] - x) * k).toInt(), ((r[1] - y) * k).toInt(), (r[2] * k).toInt(), (r[3] * k).toInt())
        }
        g.color = if (locked) Color.DARK_GRAY else Color.WHITE
        g.fillRect(0, img.height - 8, img.width * volume / 100, 8); g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }
}
