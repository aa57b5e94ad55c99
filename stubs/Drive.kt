/*
 * Stand-in for Google Drive (www.googleapis.com), not part of the app: the v3 files, upload and
 * permissions endpoints as Share calls them. It keeps what it is sent in memory, so a run can check
 * what arrived: metadata creates (folders), lookups by id, the two-step resumable upload (a POST
 * answered with a session Location, then a PUT of the bytes there), "anyone" reader permissions
 * and deletes, which take a folder's contents along. Every call but the session PUT needs a Bearer
 * token, and the tokens in `expired` get Google's 401.
 */
package app.elveto.launcher.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

object Drive : StandIn.Service {
    override val host = "www.googleapis.com"
    private const val FILES = "/drive/v3/files"
    private const val UPLOAD = "/upload/drive/v3/files"

    /** One stored file or folder; readers holds the permission types granted the reader role. */
    class File(val id: String, val name: String, val mime: String, val parents: List<String>) {
        var bytes = ByteArray(0)
        val readers = mutableListOf<String>()
    }

    /** Everything stored, by id. */
    val files = ConcurrentHashMap<String, File>()
    /** Tokens Drive no longer takes, as after a sign-in expired. */
    val expired: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val sessions = ConcurrentHashMap<String, Pair<File, Long>>()
    private val next = AtomicInteger()

    fun children(id: String) = files.values.filter { id in it.parents }

    override fun answer(c: StandIn.Call): StandIn.Answer? {
        val p = c.path
        // The session URL is its own authorisation, as on Drive.
        if (c.method == "PUT" && p == UPLOAD) return put(c)
        val token = c.header("Authorization")?.removePrefix("Bearer ")
        if (token.isNullOrBlank() || token in expired) return error(401, "authError", "Invalid Credentials")
        val id = p.removePrefix("$FILES/").substringBefore('/')
        return when {
            c.method == "POST" && p == FILES -> create(JSONObject(c.text))
            c.method == "POST" && p == UPLOAD && c.query["uploadType"] == "resumable" -> start(c)
            !p.startsWith("$FILES/") -> null
            files[id] == null -> error(404, "notFound", "File not found: $id.")
            c.method == "GET" && p == "$FILES/$id" -> StandIn.json(JSONObject().put("id", id).put("name", files[id]!!.name)
                .put("mimeType", files[id]!!.mime).put("trashed", false).toString())
            c.method == "DELETE" && p == "$FILES/$id" -> { drop(id); StandIn.Answer(204, "application/json", "") }
            c.method == "POST" && p == "$FILES/$id/permissions" -> {
                val b = JSONObject(c.text)
                if (b.optString("role") == "reader") files[id]!!.readers.add(b.optString("type"))
                StandIn.json(JSONObject().put("id", "anyoneWithLink").put("type", b.optString("type")).put("role", b.optString("role")).toString())
            }
            else -> null
        }
    }

    /** A new file from metadata, or Drive's 404 text when a parent is missing. */
    private fun file(meta: JSONObject, mime: String): Pair<File?, StandIn.Answer?> {
        val parents = meta.optJSONArray("parents")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        parents.firstOrNull { !files.containsKey(it) }?.let { return null to error(404, "notFound", "File not found: $it.") }
        return File("d" + next.incrementAndGet(), meta.optString("name", "Untitled"), mime.ifEmpty { "application/octet-stream" }, parents) to null
    }

    /** A metadata create, as for folders. */
    private fun create(meta: JSONObject): StandIn.Answer {
        val (f, no) = file(meta, meta.optString("mimeType"))
        if (f == null) return no!!
        files[f.id] = f
        return StandIn.json(JSONObject().put("id", f.id).toString())
    }

    /** Opens an upload session for the metadata in the body; the file appears once its bytes come. */
    private fun start(c: StandIn.Call): StandIn.Answer {
        val (f, no) = file(JSONObject(c.text), c.header("X-Upload-Content-Type").orEmpty())
        if (f == null) return no!!
        val session = "s" + next.incrementAndGet()
        sessions[session] = f to (c.header("X-Upload-Content-Length")?.toLong() ?: -1L)
        return StandIn.Answer(200, "application/json", ByteArray(0),
            mapOf("Location" to "https://$host$UPLOAD?uploadType=resumable&upload_id=$session"))
    }

    private fun put(c: StandIn.Call): StandIn.Answer {
        val (f, length) = sessions.remove(c.query["upload_id"]) ?: return error(404, "notFound", "No such upload session.")
        if (length >= 0 && length != c.body.size.toLong()) return error(400, "badContent", "Sent ${c.body.size} bytes, announced $length.")
        f.bytes = c.body
        files[f.id] = f
        return StandIn.json(JSONObject().put("id", f.id).toString())
    }

    private fun drop(id: String) {
        children(id).forEach { drop(it.id) }
        files.remove(id)
    }

    private fun error(code: Int, reason: String, msg: String) = StandIn.json(JSONObject().put("error", JSONObject()
        .put("code", code).put("message", msg)
        .put("errors", JSONArray().put(JSONObject().put("domain", "global").put("reason", reason).put("message", msg)))).toString(), code)
}
