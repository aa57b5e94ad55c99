package app.elveto.launcher

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object Army {

    const val APK = "application/vnd.android.package-archive"
    const val PORT = 47800

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("army", Context.MODE_PRIVATE)

    fun available(ctx: Context): Boolean = Money.available(ctx)

    fun host(ctx: Context): String = prefs(ctx).getString("host", "") ?: ""
    fun port(ctx: Context): Int = prefs(ctx).getInt("port", PORT)
    private fun token(ctx: Context): String = prefs(ctx).getString("token", "") ?: ""
    fun paired(ctx: Context): Boolean = host(ctx).isNotEmpty() && token(ctx).isNotEmpty()

    fun pair(ctx: Context, host: String, port: Int, token: String) {
        prefs(ctx).edit()
            .putString("host", host.trim())
            .putInt("port", port)
            .putString("token", token.trim())
            .apply()
    }

    fun unpair(ctx: Context) {
        prefs(ctx).edit().remove("host").remove("token").apply()
    }

    fun laptopName(ctx: Context): String = prefs(ctx).getString("name", "") ?: ""

    // A hover80army link carrying host, port and token pairs in one step. Never throws:
    // anything unreadable just returns false.
    fun pairFrom(ctx: Context, link: String): Boolean {
        return try {
            val u = Uri.parse(link.trim())
            val host = u.getQueryParameter("host") ?: ""
            val token = u.getQueryParameter("token") ?: ""
            if (u.scheme != "hover80army" || host.isEmpty() || token.isEmpty()) return false
            val port = u.getQueryParameter("port")?.toIntOrNull() ?: PORT
            pair(ctx, host, port, token)
            true
        } catch (_: Throwable) { false }
    }

    class Fail(val code: String, msg: String) : Exception(msg)

    private fun open(ctx: Context, method: String, path: String, readMs: Int): HttpURLConnection {
        if (!paired(ctx)) throw Fail("unpaired", "Not paired with the laptop yet.")
        // Bracket IPv6 literals for the URL.
        val addr = host(ctx).let { if (it.contains(':') && !it.startsWith("[")) "[$it]" else it }
        val c = URL("http://$addr:${port(ctx)}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 8000
        c.readTimeout = readMs
        c.useCaches = false
        c.setRequestProperty("Authorization", "Bearer ${token(ctx)}")
        return c
    }

    // One REST call. A failed connect is tried up to three times on a fresh connection;
    // read timeouts and HTTP errors are not retried. An "error" in the reply becomes a Fail.
    // A raw body is streamed by the given writer instead of a JSON body.
    private fun call(
        ctx: Context, method: String, path: String, body: JSONObject? = null,
        readMs: Int = 20000,
        rawType: String? = null, rawLen: Long = -1, raw: ((OutputStream) -> Unit)? = null
    ): JSONObject {
        var conn = open(ctx, method, path, readMs)
        var tries = 0
        while (true) {
            if (raw != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", rawType ?: "application/octet-stream")
                if (rawLen >= 0) conn.setFixedLengthStreamingMode(rawLen)
                else conn.setChunkedStreamingMode(65536)
            } else if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
            }
            try {
                conn.connect()
            } catch (_: IOException) {
                conn.disconnect()
                if (++tries >= 3) {
                    throw Fail("offline",
                        "Can't reach the laptop right now. Check that it is on and that " +
                        "this phone's link to it is connected, then send again.")
                }
                try { Thread.sleep(700) } catch (_: InterruptedException) { }
                conn = open(ctx, method, path, readMs)
                continue
            }
            try {
                if (raw != null) {
                    try { conn.outputStream.use { raw(it) } } catch (_: IOException) {
                        throw Fail("offline",
                            "The file didn't reach the laptop. Check the connection and try again.")
                    }
                } else if (body != null) {
                    try { conn.outputStream.use { it.write(body.toString().toByteArray()) } }
                    catch (_: IOException) {
                        throw Fail("offline",
                            "The message didn't reach the laptop. Check the connection and send it again.")
                    }
                }
                val code = try { conn.responseCode } catch (_: java.net.SocketTimeoutException) {
                    throw Fail("timeout", "The laptop did not answer in time.")
                } catch (_: IOException) {
                    throw Fail("offline", "Can't reach the laptop. Is it on, with XANDER ARMY open and Phone access switched on?")
                }
                val text = try {
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    stream?.bufferedReader()?.use { it.readText() } ?: ""
                } catch (_: java.net.SocketTimeoutException) {
                    throw Fail("timeout", "The laptop did not answer in time.")
                } catch (_: IOException) {
                    throw Fail("offline", "Can't reach the laptop. Is it on, with XANDER ARMY open and Phone access switched on?")
                }
                val json = try { JSONObject(if (text.isEmpty()) "{}" else text) }
                           catch (_: Throwable) { JSONObject().put("error", "bad_reply")
                               .put("message", "The laptop sent something I can't read.") }
                if (code == 401) throw Fail("bad token",
                    "The pairing code was refused. Pair again with the code on the laptop.")
                // Known error codes get their own message.
                when (json.optString("error")) {
                    "too_large" -> throw Fail("too_large", "That file is too big to send (50 MB at most).")
                    "protected" -> throw Fail("protected", "That one stays open: the laptop needs it.")
                    "no such app" -> {
                        // Offer up to four of the laptop's suggestions.
                        val near = json.optJSONArray("choices")
                        var more = ""
                        if (near != null && near.length() > 0)
                            more = " Did you mean " + (0 until minOf(near.length(), 4))
                                .joinToString(", ") { near.optString(it) } + "?"
                        throw Fail("no such app", "I couldn't find that on the laptop.$more")
                    }
                    "blocked" -> throw Fail("blocked",
                        "The laptop is refusing the phone for 5 minutes after too many wrong codes.")
                    "off" -> throw Fail("off", "Switched off on the laptop. Turn it on in XANDER ARMY, Phone panel.")
                    "busy" -> throw Fail("busy",
                        json.optString("message").ifEmpty { "It's busy right now. Try again when it has finished." })
                    "no_dialog" -> throw Fail("no_dialog", "That question was already answered.")
                    "not_found" -> if (path.startsWith("/v1/upload"))
                        throw Fail("old_laptop", "The laptop's XANDER ARMY can't receive files yet. Update it first.")
                    "not running" -> throw Fail("not running", "It isn't open on the laptop.")
                }
                // Any other error or non-2xx status: the code names it, the message is what is shown.
                if (code !in 200..299 || json.has("error"))
                    throw Fail(json.optString("error", "http_$code"),
                        json.optString("message", json.optString("error", "The laptop said no ($code).")))
                return json
            } finally {
                conn.disconnect()
            }
        }
    }

    // ---- the calls --------------------------------------------------------

    // The reachability check. Also remembers the laptop name it reports.
    fun hello(ctx: Context): String {
        val name = call(ctx, "GET", "/v1/hello").optString("laptop")
        if (name.isNotEmpty()) prefs(ctx).edit().putString("name", name).apply()
        return name
    }

    // Live agents (closed ones dropped), plus the usage windows when the laptop reports them.
    fun agents(ctx: Context): Pair<List<Agent>, Usage?> {
        val j = call(ctx, "GET", "/v1/agents")
        val arr = j.optJSONArray("agents") ?: JSONArray()
        val out = (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.optString("section") != "closed" }
            .map { a ->
                Agent(a.optString("name"), a.optString("kind", "claude"),
                    (a.optJSONArray("sessions") ?: JSONArray()).let { s ->
                        (0 until s.length()).map { s.getJSONObject(it) }.map { x ->
                            Session(x.optString("key"), x.optString("state"),
                                x.optString("task"), x.optString("summary"),
                                age(x.opt("for")))
                        }
                    },
                    a.optBoolean("manager"))
            }
        // Remember the names of the agents that take tasks, for matching what is said.
        prefs(ctx).edit().putStringSet("names", out.filter { it.takesTasks }.map { it.name }.toSet()).apply()
        val u = j.optJSONObject("usage")
        val usage = u?.let {
            val s = it.optJSONObject("session"); val w = it.optJSONObject("week")
            Usage(s?.optInt("pct", -1) ?: -1, w?.optInt("pct", -1) ?: -1,
                s?.optString("resets") ?: "", w?.optString("resets") ?: "")
        }
        return Pair(out, usage)
    }

    // One poll of a session's feed. waitS asks the laptop to hold the poll; the read timeout
    // allows for it.
    class Feed(val cursor: String, val state: String, val events: List<Event>)
    class Event(val id: String, val kind: String, val text: String,
                val options: List<Pair<String, String>>)

    fun feed(ctx: Context, key: String, after: String = "", waitS: Int = 0): Feed {
        val j = call(ctx, "GET", "/v1/feed/${Uri.encode(key)}?after=${Uri.encode(after)}" +
            (if (waitS > 0) "&wait=$waitS" else ""), readMs = (waitS + 15) * 1000)
        val arr = j.optJSONArray("events") ?: JSONArray()
        return Feed(j.optString("cursor", after), j.optString("state"),
            (0 until arr.length()).map { arr.getJSONObject(it) }.map { e ->
                Event(e.optString("id"), e.optString("kind"), e.optString("text"),
                    (e.optJSONArray("options") ?: JSONArray()).let { o ->
                        (0 until o.length()).map { o.getJSONObject(it) }
                            .map { Pair(it.optString("id"), it.optString("label")) }
                    })
            })
    }

    // Seconds as a short age (45s, 12m, 1h 39m, 2d); anything not a number is shown as it came.
    private fun age(v: Any?): String {
        val s = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull() ?: return v?.toString() ?: ""
        return when {
            s < 60 -> "${s}s"; s < 3600 -> "${s / 60}m"
            s < 86400 -> "${s / 3600}h" + if (s % 3600 / 60 > 0) " ${s % 3600 / 60}m" else ""
            else -> "${s / 86400}d"
        }
    }

    // ---- sending ----------------------------------------------------------

    fun task(ctx: Context, agent: String, prompt: String): String =
        call(ctx, "POST", "/v1/task", JSONObject().put("agent", agent).put("prompt", prompt)).optString("started")

    fun reply(ctx: Context, key: String, text: String) {
        call(ctx, "POST", "/v1/reply", JSONObject().put("session", key).put("text", text))
    }

    fun choose(ctx: Context, key: String, option: String) {
        call(ctx, "POST", "/v1/choose", JSONObject().put("session", key).put("option", option))
    }

    fun stopAll(ctx: Context) =
        call(ctx, "POST", "/v1/stop-all", JSONObject().put("confirm", true)).optInt("chats")

    // ---- the computer itself ---------------------------------------------

    class Laptop(val battery: Int, val charging: Boolean, val volume: Int, val muted: Boolean, val locked: Boolean)

    fun laptop(ctx: Context): Laptop {
        val j = call(ctx, "GET", "/v1/laptop")
        val b = j.optJSONObject("battery"); val v = j.optJSONObject("volume")
        return Laptop(b?.optInt("pct", -1) ?: -1, b?.optBoolean("charging") ?: false,
                      v?.optInt("pct", -1) ?: -1, v?.optBoolean("muted") ?: false,
                      j.optBoolean("locked"))
    }

    // Laptop commands, one call each. sleep/restart/shutdown carry the confirm flag.
    fun act(ctx: Context, action: String, body: JSONObject = JSONObject()) {
        if (action in setOf("sleep", "restart", "shutdown")) body.put("confirm", true)
        call(ctx, "POST", "/v1/laptop/$action", body)
    }

    // Where each laptop screen sits, and the bounds of them all. Null when the laptop can't say.
    class Screens(val list: List<Pair<Int, Rect>>, val bounds: Rect)

    fun screens(ctx: Context): Screens? = try {
        val j = call(ctx, "GET", "/v1/laptop/screens")
        val arr = j.optJSONArray("screens") ?: JSONArray()
        // Entries that aren't objects are skipped.
        val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .mapNotNull { s -> screensRect(s)?.let { Pair(s.optInt("n"), it) } }
            .sortedBy { it.second.x }
        val bounds = screensRect(j.optJSONObject("bounds"))
        if (bounds != null && list.isNotEmpty() && bounds.w > 0) Screens(list, bounds) else null
    } catch (f: Fail) {
        // Unreachable or unpaired is worth reporting; any other failure just means no screens.
        if (f.code == "offline" || f.code == "bad token") throw f
        null
    }

    private fun screensRect(o: JSONObject?): Rect? =
        o?.let { Rect(it.optInt("x"), it.optInt("y"), it.optInt("w"), it.optInt("h")) }

    class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        val q get() = "?x=$x&y=$y&w=$w&h=$h"
    }

    // Into the phone's gallery under Pictures/Hover80. Returns the new item's uri.
    fun saveToPhone(ctx: Context, f: java.io.File): android.net.Uri {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
            throw Fail("old_android", "Saving to the gallery needs Android 10 or newer.")
        val name = "Laptop " +
            java.text.SimpleDateFormat("yyyy-MM-dd HH.mm.ss", java.util.Locale.US)
            .format(java.util.Date()) + ".jpg"
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Hover80")
        }
        val resolver = ctx.contentResolver
        val uri = resolver.insert(
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw Fail("save", "The phone wouldn't save the picture.")
        resolver.openOutputStream(uri)?.use { out ->
            f.inputStream().use { it.copyTo(out) }
        } ?: throw Fail("save", "The phone wouldn't save the picture.")
        return uri
    }

    fun screenshot(ctx: Context, q: String = ""): java.io.File {
        val conn = open(ctx, "GET", "/v1/laptop/screenshot$q", 30000)
        try {
            val code = try { conn.responseCode } catch (_: IOException) {
                throw Fail("offline", "Can't reach the laptop. Is it on, with XANDER ARMY open and Phone access switched on?")
            }
            if (code == 401) throw Fail("bad token", "The pairing code was refused. Pair again with the code on the laptop.")
            if (code !in 200..299) throw Fail("http_$code", "The laptop could not take a screenshot.")
            // Keep the nineteen newest old shots; with the new one that makes twenty.
            val dir = java.io.File(ctx.filesDir, "army"); dir.mkdirs()
            dir.listFiles()?.sortedWith(
                Comparator { a, b -> b.name.compareTo(a.name) })
                ?.drop(19)?.forEach { it.delete() }
            val out = java.io.File(dir, "shot_${System.currentTimeMillis()}.jpg")
            conn.inputStream.use { inp -> out.outputStream().use { inp.copyTo(it) } }
            return out
        } finally { conn.disconnect() }
    }

    // Watches a session for up to an hour on its own thread; when it stops, done() gets the
    // last thing it said.
    fun watch(ctx: Context, key: String, done: (String) -> Unit): Thread = kotlin.concurrent.thread {
        val deadline = System.currentTimeMillis() + 60 * 60_000L
        var after = ""; var spoke = ""
        while (System.currentTimeMillis() < deadline) {
            val f = try { feed(ctx, key, after, 25) } catch (_: Fail) {
                // Back off and poll again.
                Thread.sleep(10_000)
                continue
            }
            after = f.cursor
            val text = f.events.lastOrNull { it.kind == "text" || it.kind == "ask" }
            if (text != null) spoke = text.text
            // Finished, waiting for an answer, or exited: the watch ends here.
            if (f.state == "done" || f.state == "needs_you" || f.state == "exited") {
                if (spoke.isNotEmpty()) done(spoke); return@thread
            }
        }
    }

    // An app or game on the laptop, and whether it is open.
    class App(val id: String, val name: String, val game: Boolean, val running: Boolean)

    // The laptop's apps, open ones first, then by name. Remembers the names, and which are games.
    fun apps(ctx: Context): List<App> {
        val arr = call(ctx, "GET", "/v1/laptop/apps").optJSONArray("apps") ?: JSONArray()
        val list = (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            App(o.optString("id"), o.optString("name"), o.optString("kind") == "game",
                o.optBoolean("running"))
        }.sortedWith(compareBy<App>({ !it.running }, { it.name.lowercase() }))
        prefs(ctx).edit()
            .putStringSet("apps", list.map { it.name }.toSet())
            .putStringSet("games", list.filter { it.game }.map { it.name }.toSet())
            .apply()
        return list
    }

    fun isGame(ctx: Context, name: String): Boolean =
        prefs(ctx).getStringSet("games", null)?.any { it.equals(name, ignoreCase = true) } ?: false

    fun knownApps(ctx: Context): List<String> =
        prefs(ctx).getStringSet("apps", null)?.toList() ?: emptyList()

    // Exact name, then the shortest that starts with what was said, then (3+ letters) the
    // shortest that contains it.
    fun appNamed(ctx: Context, said: String): String? {
        val n = said.trim().lowercase().removePrefix("the ").trim()
        if (n.length < 2) return null
        val apps = knownApps(ctx)
        return apps.firstOrNull { it.lowercase() == n }
            ?: apps.filter { it.lowercase().startsWith(n) }.minByOrNull { it.length }
            ?: apps.filter { n.length >= 3 && it.lowercase().contains(n) }.minByOrNull { it.length }
    }

    // Open. Returns the name the laptop says it opened.
    fun openApp(ctx: Context, app: String): String =
        call(ctx, "POST", "/v1/laptop/open", JSONObject().put("app", app)).optString("opened", app)

    // Close, forced or not. Returns how many closed.
    fun closeApp(ctx: Context, app: String, force: Boolean): Int =
        call(ctx, "POST", "/v1/laptop/close", JSONObject().put("app", app).put("force", force)).optInt("closed")

    // A picked file's name and size. Size -1 when the source doesn't say.
    fun fileInfo(ctx: Context, uri: Uri): Pair<String, Long> {
        var name = "file"; var size = -1L
        try {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val s = c.getColumnIndex(OpenableColumns.SIZE)
                    if (n >= 0) name = c.getString(n) ?: name
                    if (s >= 0 && !c.isNull(s)) size = c.getLong(s)
                }
            }
        } catch (_: Exception) { }
        return Pair(name, size)
    }

    // Phone to laptop: one raw streamed POST. Returns the path the laptop saved it under.
    fun upload(ctx: Context, uri: Uri): String {
        val (name, size) = fileInfo(ctx, uri)
        // Refuse over 50 MB before sending; a size the source doesn't state (-1) goes through.
        if (size > 52428800) throw Fail("too_large", "$name is too big to send (50 MB at most).")
        val j = call(ctx, "POST", "/v1/upload?name=" + java.net.URLEncoder.encode(name, "UTF-8"),
            readMs = 180000, rawType = ctx.contentResolver.getType(uri),
            rawLen = size) { out ->
            val input = ctx.contentResolver.openInputStream(uri)
                ?: throw Fail("unreadable", "Can't read $name.")
            input.use { it.copyTo(out, bufferSize = 65536) }
        }
        val path = j.optString("path")
        if (path.isEmpty()) throw Fail("upload", "The laptop didn't say where it saved $name.")
        return path
    }

    // Laptop to phone: files waiting since the last look. A laptop without the endpoint gives
    // an empty list, not an error.
    class InFile(
        val id: String, val name: String, val size: Long,
        val from: String, val text: String,
        val sha256: String = "")

    // Moves the stored cursor past what it returns.
    fun newFiles(ctx: Context): List<InFile> {
        val p = prefs(ctx)
        val after = p.getString("files_after", "") ?: ""
        val j = try {
            call(ctx, "GET", "/v1/files?after=" + Uri.encode(after))
        } catch (f: Fail) {
            if (f.code == "not_found" || f.code == "http_404") return emptyList()
            throw f
        }
        val arr = j.optJSONArray("files") ?: JSONArray()
        val files = (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            val id = o.optString("id"); if (id.isEmpty()) null
            else InFile(id, o.optString("name").ifEmpty { "file" }, o.optLong("size", -1L),
                        o.optString("from").ifEmpty { "XANDER ARMY" }, o.optString("text"),
                        o.optString("sha256").lowercase())
        }
        // The laptop's cursor when it sends one, else the last file's id.
        val newAfter = j.optString("cursor").ifEmpty {
            files.lastOrNull()?.id ?: after }
        p.edit().putString("files_after", newAfter).apply()
        return files
    }

    // Files fetched in the background are parked here until takeFiles: newFiles has already
    // moved the cursor past them.
    private fun pendingJson(ctx: Context) = try {
        JSONArray(prefs(ctx).getString("files_pending", "[]"))
    } catch (_: Exception) { JSONArray() }

    private fun toJson(f: InFile) = JSONObject()
        .put("id", f.id).put("name", f.name).put("size", f.size)
        .put("from", f.from).put("text", f.text).put("sha256", f.sha256)

    @Synchronized
    fun fetchPending(ctx: Context): List<InFile> {
        val fresh = newFiles(ctx)
        if (fresh.isEmpty()) return fresh
        val all = pendingJson(ctx)
        fresh.forEach { all.put(toJson(it)) }
        prefs(ctx).edit().putString("files_pending", all.toString()).apply()
        return fresh
    }

    // Parked files plus fresh ones, clearing the parked list.
    @Synchronized
    fun takeFiles(ctx: Context): List<InFile> {
        val all = pendingJson(ctx)
        val parked = (0 until all.length()).mapNotNull { i ->
            all.optJSONObject(i)?.let { o ->
                InFile(o.optString("id"), o.optString("name"), o.optLong("size", -1),
                       o.optString("from"), o.optString("text"), o.optString("sha256")) }
        }
        if (parked.isNotEmpty()) prefs(ctx).edit().remove("files_pending").apply()
        return parked + try { newFiles(ctx) } catch (_: Throwable) { emptyList() }
    }

    private fun sha(f: java.io.File): String {
        val d = java.security.MessageDigest.getInstance("SHA-256")
        f.inputStream().use { inp ->
            val buf = ByteArray(262144); var n: Int
            while (inp.read(buf).also { n = it } >= 0) d.update(buf, 0, n)
        }
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    fun mimeOf(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        // An apk gets the package-archive type explicitly.
        if (ext == "apk") return APK
        return android.webkit.MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    // Laptop to phone: a resumable download into a .part file in the cache, checked against
    // sha256 once the known size is reached, then copied into Download/Hover80. Returns the
    // saved item's uri.
    fun download(
        ctx: Context, id: String, name: String, size: Long, sha256: String, progress: (Long) -> Unit
    ): Uri {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            throw Fail("old_android", "Downloading needs Android 10 or newer.")
        val dir = java.io.File(ctx.cacheDir, "army-in").apply { mkdirs() }
        val part = java.io.File(dir, id.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".part")
        var bad = 0; var fails = 0
        loop@ while (true) {
            // Before resuming, drop the last MiB of a partial file.
            if (part.exists() && part.length() > 0 && (size <= 0 || part.length() < size))
                java.io.RandomAccessFile(part, "rw").use { it.setLength((it.length() - (1 shl 20)).coerceAtLeast(0)) }
            var have = if (part.exists()) part.length() else 0L
            // A complete file with the wrong digest is thrown away; the second time, give up.
            if (size > 0 && have >= size && sha256.isNotEmpty() && sha(part) != sha256) {
                part.delete()
                if (++bad >= 2) throw Fail("corrupt",
                    "The file arrived damaged twice. Ask for it to be sent again.")
                continue@loop
            }
            if (size > 0 && have >= size) break@loop
            var last = 0L
            var dead = false
            val conn = open(ctx, "GET", "/v1/files/${Uri.encode(id)}", 60000)
            try {
                try {
                    if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")
                    when (val code = conn.responseCode) {
                        401 -> throw Fail("bad token", "The pairing code was refused. Pair again with the code on the laptop.")
                        404 -> { part.delete(); throw Fail("expired",
                            "The laptop doesn't have this file anymore. Ask for it to be sent again.") }
                        416 -> { part.delete(); if (++fails >= 3) throw Fail("http_416", "The laptop could not send the file."); continue@loop }
                        !in 200..299 -> throw Fail("http_$code", "The laptop could not send the file.")
                    }
                    if (conn.responseCode != 206) have = 0L // Anything but 206 is the whole file from the start.
                    FileOutputStream(part, conn.responseCode == 206).use { out ->
                        conn.inputStream.use { inp ->
                            val buf = ByteArray(65536); var n: Int
                            while (inp.read(buf).also { n = it } >= 0) {
                                out.write(buf, 0, n); have += n
                                val now = System.currentTimeMillis()
                                if (now - last > 250) { progress(have); last = now }
                            }
                        }
                    }
                    progress(have)
                } catch (_: IOException) { dead = true }
                if (dead) { if (++fails >= 5) throw Fail("offline",
                    "The download broke off. Tap Download again to go on from where it stopped."); Thread.sleep(2000) }
                else if (size <= 0) break@loop
                else if (have < size && ++fails >= 5) throw Fail("offline",
                    "The download broke off. Tap Download again to go on from where it stopped.")
            } finally { conn.disconnect() }
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(name))
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Hover80")
        }
        val resolver = ctx.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw Fail("save", "The phone wouldn't save the file. Is the storage full?")
        // On a failed copy, remove the half-written entry from Downloads.
        try {
            resolver.openOutputStream(uri)?.use { out -> part.inputStream().use { it.copyTo(out) } }
                ?: throw Fail("save", "The phone wouldn't save the file.")
        } catch (e: IOException) {
            resolver.delete(uri, null, null)
            throw Fail("save", "The phone ran out of room saving the file.")
        }
        part.delete()
        return uri
    }

    // ---- matching ---------------------------------------------------------

    // Agent names remembered from the last agents() call.
    fun knownNames(ctx: Context): List<String> =
        prefs(ctx).getStringSet("names", null)?.toList() ?: emptyList()

    // Exact, then prefix either way, then (3+ letters) the name containing what was said.
    fun match(list: List<Agent>, said: String): Agent? {
        val n = said.trim().lowercase()
        return list.firstOrNull { it.name.lowercase() == n }
            ?: list.firstOrNull { it.name.lowercase().startsWith(n) || n.startsWith(it.name.lowercase()) }
            ?: list.takeIf { n.length >= 3 }?.firstOrNull { it.name.lowercase().contains(n) }
    }

    // One of an agent's sessions; age is already formatted for reading.
    class Session(val key: String, val state: String, val task: String, val summary: String, val age: String)

    // Session and week usage: percent used (-1 when unknown) and when each resets.
    class Usage(val sessionPct: Int, val weekPct: Int, val sessionResets: String, val weekResets: String)

    class Agent(val name: String, val kind: String, val sessions: List<Session>, val manager: Boolean = false) {
        val top: Session? get() = sessions.firstOrNull()
        val state: String get() = top?.state ?: "sleeping"
        val custom: Boolean get() = kind == "custom"
        // Agents that can be handed a task: not custom ones and not the manager.
        val takesTasks: Boolean get() = !custom && !manager
    }

    fun stateWord(s: String) = when (s) {
        "working" -> "working"; "starting" -> "starting"; "needs_you" -> "needs you"
        "ready" -> "ready"; "done" -> "done"; "exited" -> "closed"; else -> "sleeping" }

}
