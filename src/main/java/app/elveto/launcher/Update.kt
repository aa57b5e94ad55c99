/*
 * Keeps one update offer in the "update" preferences. check fetches the release list at most once
 * per twenty hours and stores its version, page and note with the fetch time, and the other calls
 * read these back. waiting weighs that version against the installed one through newer, and due
 * and told keep one reminder time per version.
 */
package app.elveto.launcher

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Asks the release list now and then and remembers a newer version, its page and a short note. */
object Update {
  // The release list, and the page offered when the list names none of its own.
  private const val LATEST = "https://updates.example/launcher/latest.json"
  private const val PAGE = "https://updates.example/launcher/"
  /** Twenty hours between asks. */
  private const val EVERY = 72_000_000L
  /** Three days quiet after the user was told. */
  private const val AGAIN = 259_200_000L

  private fun prefs(c: Context) = c.getSharedPreferences("update", Context.MODE_PRIVATE)

  /**
   * Installed version name, or "" on any failure. newer reads "" as 0, so every stored version
   * with a nonzero part then counts as newer.
   */
  private fun mine(c: Context) =
    runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName.orEmpty() }.getOrDefault("")

  /** Compares dotted versions number by number, so 0.10.0 sorts above 0.9.5; missing or unreadable parts count as 0. */
  fun newer(a: String, b: String): Boolean {
    val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
      val p = x.getOrElse(i) { 0 }
      val q = y.getOrElse(i) { 0 }
      // The first differing part decides; 1.2 and 1.2.0 pad to equal, so the result is false.
      if (p != q) return p > q
    }
    return false
  }

  fun check(c: Context) {
    val now = System.currentTimeMillis()
    // The time is written only after a good answer, so a failure, a bad status or bad data is
    // retried on the next call.
    if (now - prefs(c).getLong("at", 0) < EVERY) return
    // Any exception ends the check silently. The returns inside this inline lambda leave check
    // itself, and finally still disconnects.
    runCatching {
      val conn = URL(LATEST).openConnection() as HttpURLConnection
      conn.connectTimeout = 8000; conn.readTimeout = 8000
      conn.setRequestProperty("User-Agent", "SampleLauncher")
      try {
        if (conn.responseCode != 200) return
        val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }.take(4000))
        val v = j.optString("version")
        // Two to four dotted numbers, or the list is ignored whole.
        if (!Regex("""[0-9]+([.][0-9]+){1,3}""").matches(v)) return
        // Only a page on the launcher's own site is accepted; anything else falls back to PAGE.
        val page = j.optString("page")
          .let { if (it.startsWith("https://updates.example/")) it else PAGE }
        prefs(c).edit().putLong("at", now).putString("version", v).putString("page", page)
          .putString("note", j.optString("note").take(160)).apply()
      } finally {
        conn.disconnect()
      }
    }
  }

  /** What is waiting, or null: the fetched version, if it is newer than the installed one. */
  fun waiting(c: Context): String? {
    val v = prefs(c).getString("version", "").orEmpty()
    return if (v.isNotEmpty() && newer(v, mine(c))) v else null
  }

  fun page(c: Context) = prefs(c).getString("page", PAGE) ?: PAGE
  fun note(c: Context) = prefs(c).getString("note", "") ?: ""

  fun due(c: Context): Boolean {
    val v = waiting(c) ?: return false
    // Keyed by version, so a newer release is due at once; a version never told reads 0 and is
    // also due.
    return System.currentTimeMillis() - prefs(c).getLong("told_$v", 0) > AGAIN
  }

  fun told(c: Context) {
    val v = waiting(c) ?: return
    prefs(c).edit().putLong("told_$v", System.currentTimeMillis()).apply()
  }
}
