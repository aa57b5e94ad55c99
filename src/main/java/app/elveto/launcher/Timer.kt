/*
 * Keeps a single countdown in the prefs keys timerEnd, timerLen, timerRid and timerLast, and the
 * firing is left to a Remind entry whose id is stored. start and addMinute both call stop first,
 * so the old reminder is removed before a new one is scheduled. end treats the reminder as
 * authoritative: once it is gone or done, the keys are cleared and 0 means no timer.
 */
package app.elveto.launcher

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Countdown timer built on Remind: it's stored as a scheduled reminder plus a
 * pointer to it in the "rail" prefs.
 */
object Timer {
    private fun sp(c: Context) = c.getSharedPreferences("rail", Context.MODE_PRIVATE)

    /** active end-of-timer time (epoch ms) -- what the ticker renders down to */
    fun end(c: Context): Long {
        val e = sp(c).getLong("timerEnd", 0L)
        val rid = sp(c).getInt("timerRid", -1)
        if (e != 0L) {
            // A negative id, a missing reminder or a done reminder all count as expired. clear
            // removes the keys, so later calls return 0 straight away.
            val r = if (rid >= 0) Remind.get(c, rid) else null
            if (r == null || r.done) { clear(c); return 0L }
        }
        return e
    }

    /** total length of the active timer, in ms (drives the ring's progress) */
    fun length(c: Context): Long = sp(c).getLong("timerLen", 10 * 60_000L)

    /** last-used length in seconds */
    fun lastSec(c: Context): Int = sp(c).getInt("timerLast", 10 * 60)

    fun start(c: Context, sec: Int) {
        stop(c)
        // Multiplying by 1000L widens to Long, so long durations do not overflow Int.
        val len = sec * 1000L
        val r = Remind.add(c, System.currentTimeMillis() + len, "Your ${label(sec)} timer is up!")
        // timerEnd is taken from the returned reminder rather than recomputed, which keeps it tied
        // to what was scheduled.
        sp(c).edit().putLong("timerEnd", r.t).putLong("timerLen", len).putInt("timerRid", r.id)
            .putInt("timerLast", sec).apply()
    }

    /** add a minute to the active timer */
    fun addMinute(c: Context) {
        val e = end(c); if (e == 0L) return
        // The remaining time is truncated to whole seconds and floored at 0. For example, 125.7 s
        // left becomes 125, and then 185 after the extra minute.
        val remainSec = ((e - System.currentTimeMillis()) / 1000L).toInt().coerceAtLeast(0)
        val newSec = remainSec + 60
        // The length grows by the same minute; a 10-minute timer becomes 660000 ms.
        val newLen = length(c) + 60_000L
        stop(c)   // removes the old reminder; schedule a fresh one at the new end
        val r = Remind.add(c, System.currentTimeMillis() + newSec * 1000L, "Your timer is up!")
        sp(c).edit().putLong("timerEnd", r.t).putLong("timerLen", newLen).putInt("timerRid", r.id).apply()
    }

    fun stop(c: Context) {
        val rid = sp(c).getInt("timerRid", -1)
        if (rid >= 0) Remind.remove(c, rid)
        clear(c)
    }

    private fun clear(c: Context) {
        // timerLen and timerLast survive this, so length and lastSec still return the previous
        // values after a stop.
        sp(c).edit().remove("timerEnd").remove("timerRid").apply()
    }

    /** "10-minute", "2-hour 30-minute", "45-second" */
    fun label(sec: Int): String {
        val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
        val parts = ArrayList<String>()
        if (h > 0) parts.add("$h-hour")
        if (m > 0) parts.add("$m-minute")
        // Seconds are added when nonzero or when nothing else was added. So 0 gives "0-second" and
        // 3660 gives "1-hour 1-minute".
        if (s > 0 || parts.isEmpty()) parts.add("$s-second")
        return parts.joinToString(" ")
    }

    /** H:MM:SS or M:SS */
    fun clock(sec: Int): String {
        val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
        // Locale.ENGLISH keeps the digits ASCII. For example, 3725 gives 1:02:05 and 65 gives
        // 1:05.
        return if (h > 0) String.format(Locale.ENGLISH, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ENGLISH, "%d:%02d", m, s)
    }
}
