/*
 * Keeps reminders as one JSON array in the "rail" preferences and rings them. One AlarmManager
 * alarm, a broadcast to WakeReceiver under its own action, waits for the soonest reminder not yet
 * done; WakeReceiver answers every action but WAKE_FIRE with Remind.schedule, which rings what is
 * due (WakeService's "remind" ring, with the text and link) and marks it done, then arms the next.
 * Done reminders stay in the list as past ones until the user removes them.
 */
package app.elveto.launcher

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** One reminder: when (epoch ms), what, an optional link to open, and whether it has rung. */
class Reminder(val id: Int, var t: Long, val text: String, val link: String = "", var done: Boolean = false) {
    fun json(): JSONObject = JSONObject().put("id", id).put("t", t).put("text", text).put("link", link).put("done", done)
    companion object {
        fun from(o: JSONObject) = Reminder(o.getInt("id"), o.getLong("t"), o.optString("text"), o.optString("link"), o.optBoolean("done"))
    }
}

/** Reminders: set by the chat, the timer and the Remind me page; rung by WakeService. */
object Remind {
    const val FIRE = "app.elveto.launcher.REMIND"
    private const val SNOOZE_MS = 10 * 60_000L

    private fun sp(c: Context) = c.getSharedPreferences("rail", Context.MODE_PRIVATE)

    fun all(c: Context): MutableList<Reminder> {
        val a = try { JSONArray(sp(c).getString("reminders", "[]")) } catch (e: Exception) { JSONArray() }
        return (0 until a.length()).mapNotNull { runCatching { Reminder.from(a.getJSONObject(it)) }.getOrNull() }.toMutableList()
    }

    private fun save(c: Context, list: List<Reminder>) =
        sp(c).edit().putString("reminders", JSONArray().apply { list.forEach { put(it.json()) } }.toString()).apply()

    /** Saves a reminder of [text] (and [link]) at [at] and arms it. */
    fun add(c: Context, at: Long, text: String, link: String = ""): Reminder {
        val id = sp(c).getInt("remindNext", 1)
        sp(c).edit().putInt("remindNext", id + 1).apply()
        val r = Reminder(id, at, text, link)
        save(c, all(c) + r); schedule(c)
        return r
    }

    fun get(c: Context, id: Int): Reminder? = all(c).firstOrNull { it.id == id }

    fun remove(c: Context, id: Int) { save(c, all(c).filter { it.id != id }); schedule(c) }

    /** Rings [id] again in ten minutes. */
    fun snooze(c: Context, id: Int) {
        val list = all(c)
        list.firstOrNull { it.id == id }?.let { it.t = System.currentTimeMillis() + SNOOZE_MS; it.done = false }
        save(c, list); schedule(c)
    }

    /** Rings the reminders that are due, then arms the alarm for the soonest one left. */
    fun schedule(c: Context) {
        val now = System.currentTimeMillis()
        val list = all(c)
        val due = list.filter { !it.done && it.t <= now }.sortedWith(ReminderByTime())
        if (due.isNotEmpty()) {
            due.forEach { it.done = true }; save(c, list)
            due.forEach { r ->
                c.startForegroundService(Intent(c, WakeService::class.java).setAction(WakeService.REMIND)
                    .putExtra("rid", r.id).putExtra("rtext", r.text).putExtra("rlink", r.link))
            }
        }
        val pi = PendingIntent.getBroadcast(c, 0, Intent(c, WakeReceiver::class.java).setAction(FIRE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val next = list.filter { !it.done }.minOfOrNull { it.t }
        if (next == null) c.getSystemService(AlarmManager::class.java).cancel(pi)
        else Wake.arm(c, next, pi)
    }

    /** When [at] is, in words: "today at 7:00 AM", "tomorrow at 7:00 AM", "on Friday, March 14 at 7:00 AM". */
    fun whenText(at: Long, now: Long = System.currentTimeMillis()): String {
        val z = ZoneId.systemDefault()
        val t = Instant.ofEpochMilli(at).atZone(z)
        val time = Wake.clock(t.hour, t.minute)
        return when (ChronoUnit.DAYS.between(Instant.ofEpochMilli(now).atZone(z).toLocalDate(), t.toLocalDate())) {
            0L -> "today at $time"
            1L -> "tomorrow at $time"
            else -> "on ${t.format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.ENGLISH))} at $time"
        }
    }
}
