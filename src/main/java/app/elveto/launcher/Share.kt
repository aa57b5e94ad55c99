/*
 * Uploads a chosen set of content URIs to a folder in the user's Drive and makes the result
 * viewable by link. It also keeps a small history of those shares and settings in private
 * preferences. describe builds Items for a confirmation screen, and send takes those Items. send
 * finds or recreates the cached top folder, uploads each file with a two-request resumable upload,
 * grants an "anyone reader" permission, and appends the result to the history. delete and expired
 * read that same history, so removing a share on Drive also drops its entry.
 */
package app.elveto.launcher

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the signed-in user's own Google Drive (the drive.file scope means it can only
 * see files this app created).
 *
 * - We keep everything under one "Hover80 Shares" folder at the top of their Drive.
 * - Sending one file uploads it straight into that folder; sending several creates a new
 *   subfolder inside it (e.g. "3 files, 1 Jun 2026, 2:32 PM") and uploads the files there.
 *   The uploaded file or subfolder is then made "anyone with the link can view".
 * - We keep a small local history and can delete old shares (cleanup).
 */
object Share {

    private const val API = "https://www.googleapis.com/drive/v3/files"
    private const val UPLOAD = "https://www.googleapis.com/upload/drive/v3/files"
    private const val FOLDER = "application/vnd.google-apps.folder"
    const val SCOPE = "https://www.googleapis.com/auth/drive.file"

    /**
     * code is the HTTP status for server failures, and 0 for local failures such as a missing
     * upload Location header or an unopenable input stream.
     */
    class DriveError(val code: Int, msg: String) : Exception(msg)

    /**
     * size is -1 when the provider did not report it, and upload and progress code branch on that.
     */
    class Item(val name: String, val uri: Uri, val size: Long, val mime: String)

    /**
     * at is epoch milliseconds taken once at the start of send, and link is built from id rather
     * than read back from the server.
     */
    class Made(
        val id: String,
        val folder: Boolean,  // true = a subfolder holding several files
        val link: String,
        val count: Int,
        val at: Long,
        val title: String,
    )

    private fun sp(ctx: Context) = ctx.getSharedPreferences("share", Context.MODE_PRIVATE)

    /**
     * 30 applies until setKeepDays is called, and a value of 0 or below turns off expiry in
     * expired.
     */
    fun keepDays(ctx: Context): Int = sp(ctx).getInt("keep", 30)
    fun setKeepDays(ctx: Context, d: Int) {
        sp(ctx).edit().putInt("keep", d).apply()
    }

    fun connected(ctx: Context): Boolean = sp(ctx).getBoolean("connected", false)
    fun setConnected(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean("connected", v).apply()
    }

    // ---- the files to send, described for the confirmation screen ----

    fun describe(ctx: Context, uris: List<Uri>): List<Item> = uris.mapIndexed { i, uri ->
        var name = "file${i + 1}"
        // -1 marks an unknown size, which sizeText shows as "?" and upload sends as chunked data.
        var size = -1L
        // Any provider failure here is swallowed, so the item falls back to a name like "file2"
        // and an unknown size instead of failing the whole list.
        try {
            ctx.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.takeIf { it.isNotBlank() }?.let { name = it }
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        } catch (_: Exception) {
        }
        val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
        // Only names without a dot get an extension from the MIME type, so "file1" of type
        // image/png becomes "file1.png".
        if (!name.contains('.')) {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)?.let { name = "$name.$it" }
        }
        Item(name, uri, size, mime)
    }

    /**
     * The thresholds use powers of 1024, and anything under 1 MB is shown in whole KB with a floor
     * of 1. So 0 and 500 bytes show "1 KB", and 5,242,880 bytes shows "5.0 MB".
     */
    fun sizeText(b: Long): String = when {
        b < 0 -> "?"
        b >= 1024L * 1024 * 1024 -> "%.1f GB".format(Locale.ENGLISH, b / (1024.0 * 1024 * 1024))
        b >= 1024L * 1024 -> "%.1f MB".format(Locale.ENGLISH, b / (1024.0 * 1024))
        else -> "%d KB".format(Locale.ENGLISH, (b / 1024).coerceAtLeast(1))
    }

    // ---- raw HTTP ----

    // Opening or reading the stream may fail; the body then counts as empty.
    private fun readText(open: () -> InputStream?): String = try {
        open()?.bufferedReader()?.use { it.readText() } ?: ""
    } catch (_: Exception) {
        ""
    }

    /**
     * It sends an authorized request with optional JSON and returns the parsed JSON reply. A blank
     * 2xx body, as from a DELETE, becomes an empty object, and any non-2xx status throws
     * DriveError with a readable reason.
     */
    private fun call(token: String, method: String, url: String, body: JSONObject? = null): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20000
            readTimeout = 30000
            setRequestProperty("Authorization", "Bearer $token")
        }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        // Error responses are read from errorStream, which may be absent, and readText then yields
        // "".
        val text = readText { if (code < 400) conn.inputStream else conn.errorStream }
        conn.disconnect()
        if (code !in 200..299) throw DriveError(code, reason(code, text))
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    /**
     * It pulls the first errors[].reason from the error JSON, or "" if the body does not parse.
     * Known reasons take precedence over the status code, so a 403 with storageQuotaExceeded
     * reports a full Drive.
     */
    private fun reason(code: Int, text: String): String {
        val r = try {
            JSONObject(text).optJSONObject("error")?.optJSONArray("errors")
                ?.optJSONObject(0)?.optString("reason").orEmpty()
        } catch (_: Exception) {
            ""
        }
        return when {
            r == "accessNotConfigured" || text.contains("has not been used in project") ->
                "The Google Drive API is not switched on for this app yet."
            r == "storageQuotaExceeded" -> "Your Google Drive is full."
            code == 401 -> "Google sign-in expired. Try again."
            code == 404 -> "not found"
            else -> "Google Drive said no ($code${if (r.isNotEmpty()) ", $r" else ""})."
        }
    }

    // ---- drive operations ----

    private fun root(ctx: Context, token: String): String {
        // A cached folder id is reused only while it still exists and is not trashed. A 404 or a
        // trashed folder leads to a new folder, whose id replaces the cache, and any other error
        // is rethrown.
        val cached = sp(ctx).getString("root", null)
        if (cached != null) {
            try {
                val f = call(token, "GET", "$API/$cached?fields=id,trashed")
                if (!f.optBoolean("trashed")) return cached
            } catch (e: DriveError) {
                if (e.code != 404) throw e
            }
        }
        val id = call(
            token, "POST", "$API?fields=id",
            JSONObject().put("name", "Hover80 Shares").put("mimeType", FOLDER),
        ).getString("id")
        sp(ctx).edit().putString("root", id).apply()
        return id
    }

    /**
     * The first request posts only the metadata and returns a session URL in the Location header,
     * and the second request PUTs the raw bytes there. step receives the running byte count for
     * this file only.
     */
    private fun upload(ctx: Context, token: String, parent: String, item: Item, step: (Long) -> Unit): String {
        val start = (URL("$UPLOAD?uploadType=resumable&fields=id").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20000
            readTimeout = 30000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("X-Upload-Content-Type", item.mime)
            // The length header is sent only when the size is known, matching the streaming mode
            // chosen for the PUT below.
            if (item.size >= 0) setRequestProperty("X-Upload-Content-Length", item.size.toString())
        }
        start.outputStream.use {
            it.write(
                JSONObject().put("name", item.name).put("parents", JSONArray().put(parent))
                    .toString().toByteArray(Charsets.UTF_8),
            )
        }
        val code = start.responseCode
        if (code !in 200..299) {
            val text = readText { start.errorStream }
            start.disconnect()
            throw DriveError(code, reason(code, text))
        }
        val location = start.getHeaderField("Location")
            ?: throw DriveError(0, "Google Drive did not start the upload.")
        start.disconnect()

        val up = (URL(location).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            doOutput = true
            connectTimeout = 20000
            // The long read timeout covers the wait for the final response after a large body has
            // been streamed.
            readTimeout = 120000
            setRequestProperty("Content-Type", item.mime)
        }
        // With a known size the body is streamed at exactly that length. Otherwise 256 KiB chunked
        // encoding avoids buffering the whole file in memory.
        if (item.size >= 0) up.setFixedLengthStreamingMode(item.size) else up.setChunkedStreamingMode(256 * 1024)

        var sent = 0L
        val input = ctx.contentResolver.openInputStream(item.uri)
            ?: throw DriveError(0, "I couldn't open ${item.name}.")
        input.use { stream ->
            up.outputStream.use { out ->
                val buf = ByteArray(256 * 1024)
                while (true) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    sent += n
                    step(sent)
                }
            }
        }
        val status = up.responseCode
        val text = readText { if (status < 400) up.inputStream else up.errorStream }
        up.disconnect()
        if (status !in 200..299) throw DriveError(status, reason(status, text))
        // On success the body holds the new file's JSON, limited by fields=id in the start URL.
        return JSONObject(text).getString("id")
    }

    private fun anyoneCanView(token: String, id: String) {
        call(
            token, "POST", "$API/$id/permissions",
            JSONObject().put("role", "reader").put("type", "anyone"),
        )
    }

    /**
     * Send the files: new folder (or plain file for one item), upload, turn on the link.
     * progress(index, sentBytes, totalBytes). Throws DriveError on failure.
     */
    fun send(ctx: Context, token: String, items: List<Item>, progress: (Int, Long, Long) -> Unit): Made {
        // Unknown sizes count as 0, so for sizes 100, -1 and 200 the total is 300.
        val total = items.sumOf { it.size.coerceAtLeast(0) }
        val rootId = root(ctx, token)
        val now = System.currentTimeMillis()

        return if (items.size == 1) {
            // The progress index is 1-based, so a single upload reports index 1.
            val id = upload(ctx, token, rootId, items[0]) { p -> progress(1, p, total) }
            anyoneCanView(token, id)
            val m = Made(id, false, "https://drive.google.com/file/d/$id/view?usp=sharing",
                1, now, items[0].name)
            remember(ctx, m)
            m
        } else {
            // The subfolder title combines the item count with the local time of the send,
            // formatted in English.
            val title = "${items.size} files, " +
                SimpleDateFormat("d MMM yyyy, h:mm a", Locale.ENGLISH).format(Date(now))
            val folderId = call(
                token, "POST", "$API?fields=id",
                JSONObject().put("name", title).put("mimeType", FOLDER)
                    .put("parents", JSONArray().put(rootId)),
            ).getString("id")
            // base is the sum of the known sizes of the files already sent. With sizes 100 and
            // 200, bytes p of the second file report as 100 + p out of 300.
            var base = 0L
            items.forEachIndexed { i, item ->
                upload(ctx, token, folderId, item) { p -> progress(i + 1, base + p, total) }
                base += item.size.coerceAtLeast(0)
            }
            // The link is turned on only after every upload succeeds, so a failure partway leaves
            // a subfolder that is not shared and not recorded.
            anyoneCanView(token, folderId)
            val m = Made(folderId, true, "https://drive.google.com/drive/folders/$folderId?usp=sharing",
                items.size, now, title)
            remember(ctx, m)
            m
        }
    }

    // ---- local history ----

    fun list(ctx: Context): List<Made> = try {
        // If the stored JSON fails to parse, the history reads as empty, and the next remember
        // then writes only the new entry.
        val a = JSONArray(sp(ctx).getString("made", "[]"))
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Made(o.getString("id"), o.optBoolean("folder"), o.getString("link"),
                o.optInt("count", 1), o.getLong("at"), o.optString("title"))
        }
    } catch (_: Exception) {
        emptyList()
    }

    private fun save(ctx: Context, l: List<Made>) {
        val a = JSONArray()
        for (m in l) a.put(
            JSONObject().put("id", m.id).put("folder", m.folder).put("link", m.link)
                .put("count", m.count).put("at", m.at).put("title", m.title),
        )
        sp(ctx).edit().putString("made", a.toString()).apply()
    }

    private fun remember(ctx: Context, m: Made) {
        // Only the 200 newest entries are kept, because new shares are appended at the end.
        save(ctx, (list(ctx) + m).takeLast(200))
    }

    fun delete(ctx: Context, token: String, id: String) {
        try {
            // A 404 counts as already deleted, so the local entry is still removed. Any other
            // error leaves the history unchanged.
            call(token, "DELETE", "$API/$id")
        } catch (e: DriveError) {
            if (e.code != 404) throw e
        }
        save(ctx, list(ctx).filter { it.id != id })
    }

    /** Shares older than the keep-days setting, ready to delete all at once. */
    fun expired(ctx: Context): List<Made> {
        val days = keepDays(ctx)
        if (days <= 0) return emptyList()
        // With 30 days, the cutoff is now minus 2,592,000,000 ms, and entries whose at is strictly
        // earlier are returned.
        val cutoff = System.currentTimeMillis() - days * 86_400_000L
        return list(ctx).filter { it.at < cutoff }
    }
}
