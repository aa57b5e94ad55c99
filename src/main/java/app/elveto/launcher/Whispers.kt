/*
 * The recent notifications the chat may read, kept by MoneyListener in the "whispers" preferences
 * as one JSON array, newest first: at most KEEP of them, none older than a day. Each is a
 * JSONObject with time, app (the app's label, else its package), title and text. This app's own
 * notifications and empty ones are not kept.
 */
package app.elveto.launcher

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The newest notifications, for the chat's notifications tool and greeting. */
object Whispers {
    private const val KEEP = 50
    private const val DAY = 86_400_000L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("whispers", Context.MODE_PRIVATE)

    /** Whether this build has the notification listener. */
    fun available(ctx: Context) = Money.available(ctx)

    /** Whether the user has granted notification access. */
    fun enabled(ctx: Context) = Money.hasAccess(ctx)

    /** The kept notifications, newest first; an unreadable store gives none. */
    fun recent(ctx: Context): List<JSONObject> = synchronized(this) {
        val a = try { JSONArray(prefs(ctx).getString("list", "[]")) } catch (e: Exception) { JSONArray() }
        val cut = System.currentTimeMillis() - DAY
        (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optLong("time") > cut }
    }

    /** Keeps one notification; the same one seen again (at connect time) is kept once. */
    fun keep(ctx: Context, pkg: String, title: String, text: String, time: Long) = synchronized(this) {
        if (pkg == ctx.packageName || (title.isBlank() && text.isBlank())) return
        val app = try { ctx.packageManager.getApplicationInfo(pkg, 0)
            .loadLabel(ctx.packageManager).toString() } catch (e: Throwable) { pkg }
        val n = JSONObject().put("time", time).put("app", app).put("title", title).put("text", text)
        val cut = System.currentTimeMillis() - DAY
        val list = (recent(ctx).filterNot { it.toString() == n.toString() } + n)
            .filter { it.optLong("time") > cut }.sortedByDescending { it.optLong("time") }.take(KEEP)
        prefs(ctx).edit().putString("list", JSONArray(list).toString()).apply()
    }
}
