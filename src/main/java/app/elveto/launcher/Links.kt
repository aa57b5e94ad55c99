/*
 * Keeps a bounded, newest-first list of saved URLs and plain-text notes as one JSON string in
 * SharedPreferences, and derives a site label and, for YouTube, a title and thumbnail. Every
 * change reads the whole list through all(), edits it in memory and stores it back through
 * write(), which re-sorts by timestamp and keeps only the newest MAX rows. all() yields an empty
 * list when nothing is stored or the stored text cannot be parsed. enrich() is the only network
 * path, and it merges its result into a freshly read list while holding a lock on the object.
 */
package app.elveto.launcher

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

// ---------------------------------------------------------------------------
// Links: saved links and notes, with an optionally fetched title + thumbnail.
//
// Stored as a JSON array under "savedLinks" in the "rail" SharedPreferences.
//
// The fetch uses YouTube's public oEmbed endpoint over HTTPS. On any failure
// the title/thumb stay as they were.
// ---------------------------------------------------------------------------

object Links {
    private const val KEY = "savedLinks"
    private const val MAX = 300   // bounded list
    const val NOTE_MAX = 1000     // a note is a longer own-words string

    /** First web URL found in arbitrary shared text. Scheme-less domains like
     *  youtu.be/abc get https:// added; a match without a dot or with an '@'
     *  is skipped; nothing found → null. */
    fun findUrl(text: String?): String? {
        if (text.isNullOrBlank()) return null
        val matcher = android.util.Patterns.WEB_URL.matcher(text)
        while (matcher.find()) {
            val raw = matcher.group().trim().trimEnd('.', ',', ')', ']', '!', '?')
            if (raw.startsWith("http://", ignoreCase = true) ||
                raw.startsWith("https://", ignoreCase = true)) return raw
            if (raw.contains('.') && '@' !in raw) return "https://$raw"
        }
        return null
    }

    fun all(ctx: Context): List<SavedLink> {
        val raw = ctx.getSharedPreferences("rail", Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                SavedLink(
                    id = o.optLong("id"),
                    url = o.optString("url"),
                    title = o.optString("title"),
                    t = o.optLong("t"),
                    thumb = o.optString("thumb")
                )
            }.filter { it.url.isNotEmpty() || it.title.isNotEmpty() }
             .sortedByDescending { it.t }
        } catch (e: Exception) { emptyList() }
    }

    private fun write(ctx: Context, list: List<SavedLink>) {
        val arr = JSONArray()
        // Sorting before take means the oldest rows are the ones dropped, e.g. 301 rows become the
        // newest 300.
        list.sortedByDescending { it.t }.take(MAX).forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("url", it.url)
                    .put("title", it.title)
                    .put("t", it.t)
                    .put("thumb", it.thumb)
            )
        }
        ctx.getSharedPreferences("rail", Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    /** Saves [url], de-duplicated case-sensitively: an existing row with the
     *  same URL is replaced by a new one with a fresh id and timestamp. A
     *  null/blank [title] (or one equal to the URL) keeps the existing title,
     *  and an existing thumbnail is kept. Returns true only for a URL that was
     *  not saved before. */
    @Synchronized
    fun add(ctx: Context, url: String, title: String?): Boolean {
        val list = all(ctx).toMutableList()
        val existing = list.firstOrNull { it.url == url }
        list.removeAll { it.url == url }
        val safeTitle = (title?.trim()?.takeIf { it.isNotEmpty() && it != url }
            ?: existing?.title ?: "").take(160)
        val ts = System.currentTimeMillis()
        // The current time serves as both id and t, so a re-saved URL moves to the top under a new
        // id.
        list.add(SavedLink(ts, url, safeTitle, ts, existing?.thumb ?: ""))
        write(ctx, list)
        return existing == null
    }

    /**
     * Best-effort metadata fetch — blocking, must run on a worker thread.
     * Only YouTube links missing a title or thumbnail are fetched: the oEmbed
     * response fills an empty title and an empty thumbnail (only if its
     * thumbnail_url is https). Returns true only if it wrote something.
     */
    fun enrich(ctx: Context, l: SavedLink): Boolean {
        if (site(l.url) != "YouTube" || (l.title.isNotEmpty() && l.thumb.isNotEmpty())) return false
        return try {
            val endpoint = "https://www.youtube.com/oembed?format=json&url=" +
                URLEncoder.encode(l.url, "UTF-8")
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            // A non-200 reply returns before any body is read, leaving the row untouched.
            if (conn.responseCode != 200) { conn.disconnect(); return false }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val o = JSONObject(body)
            conn.disconnect()
            // ifEmpty runs the lambda only when the field is empty, so existing values are never
            // overwritten.
            val newTitle = l.title.ifEmpty { o.optString("title").trim().take(160) }
            val thumb = l.thumb.ifEmpty {
                o.optString("thumbnail_url").takeIf { it.startsWith("https://") } ?: ""
            }
            if (newTitle == l.title && thumb == l.thumb) return false  // oEmbed gave nothing
            synchronized(this) {
                // Merge into the current list (not the stale snapshot above)
                // so a link added meanwhile is never clobbered.
                val updated = all(ctx).map {
                    // Rows are matched by id; if the link was removed meanwhile, nothing matches
                    // and the list is rewritten unchanged.
                    if (it.id == l.id) SavedLink(it.id, it.url, newTitle, it.t, thumb) else it
                }
                write(ctx, updated)
            }
            true
        } catch (e: Exception) {
            false   // offline / bad JSON — card stays as-is
        }
    }

    /** Deletes and rewrites the whole list — same cost as add(); fine for the
     *  ≤300 entries kept. */
    @Synchronized
    fun remove(ctx: Context, id: Long) =
        write(ctx, all(ctx).filter { it.id != id })

    /** A note is a text entry without a URL (url == ""). */
    @Synchronized
    fun addNote(ctx: Context, text: String) {
        val ts = System.currentTimeMillis()
        // The note text goes into the title field, and the timestamp is both its id and its sort
        // key.
        write(ctx, all(ctx) + SavedLink(ts, "", text.trim().take(NOTE_MAX), ts))
    }

    /** Replaces a note's text in place — id and timestamp (the numbering and
     *  the sort position) never change. */
    @Synchronized
    fun editNote(ctx: Context, id: Long, text: String) {
        write(ctx, all(ctx).map {
            if (it.id == id) SavedLink(id, "", text.trim().take(NOTE_MAX), it.t) else it
        })
    }

    /** Domain mapping: YouTube/Facebook/Instagram/TikTok/X/Reddit, "Link" when
     *  there is no host, else the host itself (lowercased, without "www."/"m."). */
    fun site(url: String): String {
        // A scheme-less string such as "youtu.be/abc" parses with a null host, which becomes ""
        // and maps to "Link".
        val host = (try { Uri.parse(url).host } catch (e: Exception) { null })
            .orEmpty().lowercase().removePrefix("www.").removePrefix("m.")
        return when {
            // endsWith also matches subdomains, e.g. "music.youtube.com" is labelled YouTube.
            host == "youtu.be" || host.endsWith("youtube.com") -> "YouTube"
            host.endsWith("facebook.com") || host == "fb.watch" -> "Facebook"
            host.endsWith("instagram.com") -> "Instagram"
            host.endsWith("tiktok.com") -> "TikTok"
            host == "x.com" || host.endsWith("twitter.com") -> "X"
            host.endsWith("reddit.com") -> "Reddit"
            host.isEmpty() -> "Link"
            else -> host
        }
    }

    /**
     * Only the path text is checked, case-insensitively, regardless of host.
     */
    fun isShort(url: String) = url.contains("/shorts/", ignoreCase = true)
}
