/*
 * Holds one alarm's schedule and options and converts it to and from a JSONObject. from restores
 * what json writes, and it fills in defaults for missing optional keys, so older saved data still
 * loads.
 */
package app.elveto.launcher

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WakeAlarm(
    val id: Int,
    var h: Int,
    var m: Int,
    var days: Set<Int> = emptySet(),
    var date: Long = -1L,
    var on: Boolean = true,
    var loud: Boolean = false,
    var lines: Set<Int> = emptySet(),
    var own: Boolean = false,
    var music: Int = 0,
    var who: String = ""
) {
    /**
     * days and lines are written sorted, so equal sets always give identical JSON.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("h", h).put("m", m)
        .put("days", JSONArray(days.sorted())).put("date", date).put("on", on).put("loud", loud)
        .put("lines", JSONArray(lines.sorted())).put("own", own).put("music", music).put("who", who)
    companion object {
        // A missing or non-integer id, h or m throws JSONException. Every other key falls back to
        // the same default the constructor uses.
        @Throws(JSONException::class)
        fun from(o: JSONObject) = WakeAlarm(o.getInt("id"), o.getInt("h"), o.getInt("m"),
            o.optJSONArray("days")?.let { a -> (0 until a.length()).map { a.getInt(it) }.toMutableSet() } ?: mutableSetOf(),
            o.optLong("date", -1L), o.optBoolean("on", true), o.optBoolean("loud", false),
            o.optJSONArray("lines")?.let { a -> (0 until a.length()).map { a.getInt(it) }.toMutableSet() } ?: mutableSetOf(),
            o.optBoolean("own", false), o.optInt("music", 0), o.optString("who", ""))
    }
}
