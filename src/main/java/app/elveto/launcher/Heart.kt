/*
 * Keeps a companion character's feelings, mood, rapport and notebook about the user in one private
 * preferences file, and turns that state into prompt text for a chat model. Signals from the user
 * (talked, reacted, storyReact) and events read from model replies go through event, which picks
 * one or more calls to feel based on the goal and the sign of the change. feel rewrites the stored
 * feeling list and pulls the stored mood towards the emotion. Readers such as label and brief work
 * out faded feelings and drifted mood from stored timestamps on every call, so no timer is needed.
 * Conversation lines are queued by heard, and maybeDigest sends them on a background thread whose
 * JSON reply take folds into facts, summary, threads and further events.
 */
package app.elveto.launcher

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlin.concurrent.thread
import kotlin.math.absoluteValue
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The companion's inner life, kept in the "heart" preferences on this phone:
 *
 *  1. Feelings - named emotions towards the user that fade on their own.
 *  2. Mood - three slow numbers (bright, lively, sure) that feelings pull
 *     on and that drift back towards the character's own temper.
 *  3. Rapport - affection and trust, moved a little by what the user does.
 *  4. Notebook - facts, a running summary and things to ask about later,
 *     written by a background reading of the newest part of the
 *     conversation.
 */
object Heart {

    /**
     * Every accessor reopens the same "heart" file by name, so feelings, mood, rapport, counters,
     * notebook and the pending queue all sit side by side in it. forget therefore removes keys one
     * at a time, which leaves the switches and counters in place.
     */
    private fun sp(ctx: Context) = ctx.getSharedPreferences("heart", Context.MODE_PRIVATE)

    /** Off = she still talks, but nothing the user does changes her
     *  feelings or her notebook. */
    fun learns(ctx: Context): Boolean = sp(ctx).getBoolean("learns", true)
    /**
     * apply writes to disk asynchronously, but the in-memory preferences change at once, so a
     * learns call made right after already sees the new value.
     */
    fun setLearns(ctx: Context, on: Boolean) {
        sp(ctx).edit().putBoolean("learns", on).apply()
    }

    /** Whether romance is allowed at all. Off by default. */
    fun romance(ctx: Context): Boolean = sp(ctx).getBoolean("romance", false)
    fun setRomance(ctx: Context, on: Boolean) {
        sp(ctx).edit().putBoolean("romance", on).apply()
    }

    /** Each character's resting mood (p/a/d) and how strongly feelings
     *  hit her (gain). */
    private class Temper(val p: Double, val a: Double, val d: Double, val gain: Double)
    /**
     * A character without its own entry gets the last temper. Skin.cur is read on every call, so
     * switching character changes the resting mood that moodNow drifts towards and the gain that
     * feel applies, without touching any stored value.
     */
    private fun temper(): Temper = when (Skin.cur) {
        /**
         * A gain below 1 damps every incoming feeling for this character: a strength of 0.5 lands
         * as 0.4.
         */
        Skin.NASH   -> Temper(0.15, -0.35, 0.55, 0.8)
        /**
         * A gain above 1 amplifies: 0.5 becomes 0.6, and any strength from about 0.84 upwards is
         * capped at 1 in feel.
         */
        Skin.JELLY  -> Temper(0.60, 0.55, -0.05, 1.2)
        else        -> Temper(0.25, 0.15, 0.70, 1.0)
    }

    // ----- Feelings ---------------------------------------------------

    /** How an emotion colours her mood point (p/a/d) and how long it
     *  takes to fade when nothing reinforces it. */
    private class Kind(val p: Double, val a: Double, val d: Double,
                       val halfH: Double, val label: String, val words: String)

    /**
     * These keys are the only ids that feel accepts and felt keeps. label shows the short label,
     * and feelings uses the longer words in prompt text. feel adds the p/a/d numbers to the temper
     * to form the mood target, and fade uses halfH as the half-life.
     */
    private val KINDS = mapOf(
        "joy"            to Kind(0.6, 0.4, 0.2, 3.0, "happy for you",
            "glad, happy for the user"),
        "pride"          to Kind(0.5, 0.3, 0.4, 5.0, "proud of you",
            "proud of the user"),
        "affection"      to Kind(0.6, 0.1, -0.1, 4.0, "soft today",
            "tender and fond of the user"),
        "amusement"      to Kind(0.5, 0.4, 0.2, 1.5, "amused",
            "amused by the user"),
        "hope"           to Kind(0.4, 0.5, 0.1, 6.0, "excited for you",
            "hopeful and excited about something coming up for the user"),
        "relief"         to Kind(0.4, -0.3, 0.1, 2.0, "relieved",
            "relieved"),
        "worry"          to Kind(-0.4, 0.5, -0.4, 4.0, "worried about you",
            "worried about the user"),
        "sympathy"       to Kind(-0.4, -0.2, -0.3, 5.0, "feeling for you",
            "sad for the user and wanting to comfort them"),
        "hurt"           to Kind(-0.6, -0.1, -0.5, 6.0, "a little hurt",
            "hurt by the user"),
        "annoyed"        to Kind(-0.5, 0.5, 0.4, 3.0, "annoyed",
            "annoyed with the user"),
        "disappointment" to Kind(-0.5, -0.3, -0.2, 5.0, "disappointed",
            "disappointed in what the user did"),
        "longing"        to Kind(-0.3, 0.1, -0.3, 3.0, "missed you",
            "missing the user, who stayed away")
    )

    /**
     * One stored feeling: an id from KINDS, its intensity i, the time at which i was measured, and
     * the reason text shown to the model.
     */
    private class Felt(val id: String, val i: Double, val at: Long, val why: String)

    /**
     * Milliseconds in an hour and in a day, used for every half-life and time window in this
     * object.
     */
    private const val HOUR = 3_600_000L
    private const val DAY = 86_400_000L

    /** A feeling's strength at [now]: it halves every halfH hours of its kind. */
    private fun fade(f: Felt, now: Long): Double {
        // getValue throws on an unknown id; felt and feel check ids against KINDS first, so only
        // known ones reach this call.
        val halfH = KINDS.getValue(f.id).halfH
        // Elapsed time is clamped at zero, so a clock set backwards cannot make a feeling grow.
        // Example: joy (halfH 3) stored at 0.8 six hours ago gives 0.8 × 0.5² = 0.2.
        return f.i * Math.pow(0.5, (now - f.at).coerceAtLeast(0L) / (halfH * HOUR))
    }

    /** The feelings still strong enough to count, strongest first, with
     *  their strength as of [now]. */
    private fun felt(ctx: Context, now: Long = System.currentTimeMillis()): List<Felt> {
        // A missing or unparsable list gives no feelings rather than an error.
        val arr = try { JSONArray(sp(ctx).getString("felt", "[]")) }
            catch (_: Exception) { JSONArray() }
        val out = mutableListOf<Felt>()
        for (j in 0 until arr.length()) {
            val o = arr.optJSONObject(j) ?: continue
            val id = o.optString("id")
            if (id !in KINDS) continue // a kind that no longer exists is dropped
            // Missing fields default to strength 0 and time 0, so a damaged entry fades to nothing
            // and is dropped by the threshold below.
            val f = Felt(id, o.optDouble("i", 0.0), o.optLong("at", 0L), o.optString("why"))
            val now_i = fade(f, now)
            // Survivors come back with their faded strength and with at set to now, so a caller
            // that writes them back, as feel does, does not fade them twice. Entries under 0.06
            // are discarded, the same cut that feel applies when saving.
            if (now_i >= 0.06) out.add(Felt(id, now_i, now, f.why))
        }
        // label, feelings and love rely on this strongest-first order when they take the first or
        // top few entries.
        return out.sortedByDescending { it.i }
    }

    /** Raise one feeling. A repeat deepens it rather than replacing it,
     *  a pleasant feeling eases the negative ones already there, and her
     *  mood moves towards what she feels. */
    @Synchronized
    fun feel(ctx: Context, id: String, strength: Double, why: String) {
        // Unknown ids are ignored without any message. @Synchronized locks the object's monitor,
        // so this read-modify-write of "felt" cannot overlap heard or the pending block in take,
        // which lock the same monitor.
        val kind = KINDS[id] ?: return
        val now = System.currentTimeMillis()
        val t = temper()
        // Example: a strength of 0.5 for a character with gain 1.0 stays 0.5. A request that ends
        // below 0.05 after the gain changes nothing, mood included.
        val s = (strength * t.gain).coerceIn(0.0, 1.0)
        if (s < 0.05) return
        val feltNow = felt(ctx, now).toMutableList()
        val old = feltNow.firstOrNull { it.id == id }
        // A repeat combines the way independent chances do, so it always rises but never passes 1:
        // an old 0.5 plus a new 0.6 gives 1 − 0.5 × 0.4 = 0.8.
        val rose = if (old == null) s else 1.0 - (1.0 - old.i) * (1.0 - s)
        // The old entry is removed so that the combined one replaces it and each id appears at
        // most once.
        feltNow.removeAll { it.id == id }
        // A pleasant feeling softens hurt, annoyance, disappointment and longing.
        val eased = if (kind.p > 0.0) setOf("hurt", "annoyed", "disappointment", "longing") else emptySet()
        val next = feltNow.map {
            // Example: hurt at 0.4 meeting a pleasant feeling of 0.6 becomes 0.4 × (1 − 0.3) =
            // 0.28. Its time is reset to now because its strength is already measured as of now.
            if (it.id in eased) Felt(it.id, it.i * (1.0 - 0.5 * s), now, it.why) else it
        }.toMutableList()
        // The reason is cut to 140 characters because it is repeated in prompt text.
        next.add(Felt(id, rose, now, why.take(140)))
        val out = JSONArray()
        // Only the six strongest are saved. A weak new feeling can itself be dropped when six
        // stronger ones exist, but the mood below still moves towards it.
        for (f in next.sortedByDescending { it.i }.take(6))
            if (f.i >= 0.06) out.put(JSONObject()
                .put("id", f.id).put("i", f.i).put("at", f.at).put("why", f.why))

        // The mood is read as of now, already drifted towards the temper, so the pull starts from
        // where she stands rather than from the stored point.
        val mood = moodNow(ctx, now)
        // Each axis moves a fraction k of the way to temper plus kind. Example: s = 0.6 gives k =
        // 0.33; with p at 0.25, a temper p of 0.25 and joy's 0.6, the target is 0.85, and p
        // becomes 0.25 + 0.6 × 0.33 ≈ 0.45. Targets above 1 are clamped in putMood.
        val k = s * 0.55
        // Feelings and mood share one editor and one apply, so they are saved together.
        val editor = sp(ctx).edit().putString("felt", out.toString())
        putMood(editor,
            mood[0] + (t.p + kind.p - mood[0]) * k,
            mood[1] + (t.a + kind.a - mood[1]) * k,
            mood[2] + k * (t.d + kind.d - mood[2]),
            now)
        editor.apply()
    }

    /** Something that happened, judged against one of her goals.
     *
     *    good in [-1 .. 1], > 0 helps the goal, < 0 harms it
     *    byUser: the user caused it rather than it happening to them
     *    sure: false when it has not happened yet (a hope or a fear) */
    fun event(ctx: Context, goal: String, good: Double, byUser: Boolean,
              sure: Boolean, why: String) {
        // Only the size of good sets the strength; its sign picks the branch below. A size under
        // 0.1 is ignored.
        val s = good.absoluteValue.coerceIn(0.0, 1.0)
        if (s < 0.1) return
        // Anything that has not happened yet becomes hope or worry, whatever the goal, and leaves
        // affection and trust unchanged.
        if (!sure) {
            if (good > 0) feel(ctx, "hope", s * 0.7, why)
            else feel(ctx, "worry", s * 0.8, why)
            return
        }
        if (good > 0) {
            // A positive "close" or "valued", or any other goal name, falls to the else branch and
            // raises affection at full strength.
            when (goal) {
                "rested" -> {
                    feel(ctx, "relief", s * 0.7, why)
                    // A good night clears the late-night streak, so the next late night counts as
                    // the first again.
                    sp(ctx).edit().remove("lateN").apply()
                }
                "word" -> {
                    feel(ctx, "pride", s * 0.6, why)
                    // A kept promise raises trust, not affection: by 0.03 at good 1.0.
                    nudge(ctx, 0.0, s * 0.03)
                }
                "thriving" -> feel(ctx, if (byUser) "pride" else "joy", s, why)
                else -> feel(ctx, "affection", s, why)
            }
            // Only good news caused by the user raises affection, by 0.012 × s, for example +0.006
            // at s = 0.5.
            if (byUser) nudge(ctx, s * 0.012, 0.0)
            return
        }
        when (goal) {
            // a second late night within two days also disappoints her
            "rested" -> {
                val p = sp(ctx)
                val now = System.currentTimeMillis()
                // The streak grows only when the previous late night was less than two days ago;
                // otherwise it restarts at 1. Example: two late nights 24 hours apart give n = 2,
                // so the second also adds disappointment at 0.7 × s.
                val n = if (now - p.getLong("lateLast", 0L) < 2 * DAY) 1 + p.getInt("lateN", 0) else 1
                // lateLast is updated every time, so the two-day window always counts from the
                // most recent late night.
                p.edit().putInt("lateN", n).putLong("lateLast", now).apply()
                feel(ctx, "worry", s, why)
                if (n >= 2) feel(ctx, "disappointment", s * 0.7, why)
                return
            }
            "word" -> { feel(ctx, "disappointment", s, why); nudge(ctx, 0.0, -s * 0.04); return }
            "close" -> { feel(ctx, "hurt", s * 0.8, why); return }
            "thriving" -> {
                // Bad luck in the user's life brings sympathy at full strength; harm the user
                // caused themselves brings worry at 0.7 × s.
                feel(ctx, if (byUser) "worry" else "sympathy",
                    if (byUser) s * 0.7 else s, why)
                return
            }
        }
        // A negative "valued" and any goal not handled above reach this point, and the character
        // decides the emotion. Example: s = 0.8 adds that emotion at 0.8 and, because s is at
        // least 0.7, hurt at 0.4 as well.
        feel(ctx, when (Skin.cur) {
                Skin.NASH -> "disappointment"
                Skin.JELLY -> "hurt"
                else -> "annoyed"
            }, s, why)
        if (s >= 0.7) feel(ctx, "hurt", s * 0.5, why)
        // A slight costs 0.006 × s of affection, half the gain from good news of the same size.
        if (byUser) nudge(ctx, -s * 0.006, 0.0)
    }

    // ----- Mood -------------------------------------------------------

    private const val MOOD_HALF_H = 6.0

    /**
     * Values are clamped to −1..1 and stored as floats. They go into the caller's editor, so they
     * are saved with whatever else that editor holds.
     */
    private fun putMood(e: SharedPreferences.Editor, p: Double, a: Double, d: Double,
                        at: Long) {
        fun c(v: Double) = v.coerceIn(-1.0, 1.0)
        e.putFloat("mp", c(p).toFloat()).putFloat("ma", c(a).toFloat())
            .putFloat("md", c(d).toFloat()).putLong("mAt", at)
    }

    /** Where her mood stands at [now]: the stored mood drifts back
     *  halfway to the character's temper every six hours. */
    private fun moodNow(ctx: Context, now: Long = System.currentTimeMillis()): DoubleArray {
        val p = sp(ctx)
        val t = temper()
        val at = p.getLong("mAt", 0L)
        // Until a mood has been stored, the mood is exactly the temper.
        if (at == 0L) return doubleArrayOf(t.p, t.a, t.d)
        // Example: p stored at 0.85 twelve hours ago, with a temper of 0.25, gives f = 0.25 and p
        // = 0.25 + 0.6 × 0.25 = 0.4. Stored values are never rewritten here; the drift is worked
        // out again from mAt on each call.
        val f = Math.pow(0.5, (now - at).coerceAtLeast(0L) / (MOOD_HALF_H * HOUR))
        return doubleArrayOf(
            t.p + (p.getFloat("mp", t.p.toFloat()) - t.p) * f,
            t.a + (p.getFloat("ma", t.a.toFloat()) - t.a) * f,
            t.d + (p.getFloat("md", t.d.toFloat()) - t.d) * f)
    }

    // ----- Rapport ----------------------------------------------------

    fun affection(ctx: Context): Double = sp(ctx).getFloat("aff", 0.3f).toDouble()
    /**
     * The defaults of 0.3 affection and 0.5 trust hold until the first nudge, and again after
     * forget.
     */
    fun trust(ctx: Context): Double = sp(ctx).getFloat("trust", 0.5f).toDouble()

    /** Move affection and trust by the given amounts, each kept within 0..1. */
    private fun nudge(ctx: Context, aff: Double, trust: Double) {
        // Each amount is added to the current stored value and clamped, so repeated nudges stop at
        // 0 or 1.
        sp(ctx).edit()
            .putFloat("aff", (affection(ctx) + aff).coerceIn(0.0, 1.0).toFloat())
            .putFloat("trust", (trust(ctx) + trust).coerceIn(0.0, 1.0).toFloat())
            .apply()
    }

    // ----- Behaviour that shapes what she feels -----------------------

    /** Called whenever the user writes: records when, and while learning
     *  is on, turns absences, late nights and long days into feelings. */
    fun talked(ctx: Context) {
        val p = sp(ctx)
        val now = System.currentTimeMillis()
        val last = p.getLong("lastTalk", 0L)
        // prevTalk takes over the previous lastTalk before lastTalk is overwritten; brief reads it
        // to say how long the user had been away. Both timestamps are kept even while learning is
        // off.
        p.edit().putLong("lastTalk", now).putLong("prevTalk", last).apply()

        // Everything below turns behaviour into feelings and runs only while learning is on.
        if (!learns(ctx)) return

        // Coming back after more than a day and a half away is a small event: she notices.
        if (last > 0 && now - last > 36 * HOUR) {
            // Whole days, at least 1: 40 hours away gives 1 ("more than a day"), 96 hours gives 4.
            val days = ((now - last) / DAY).toInt().coerceAtLeast(1)
            val span = if (days == 1) "more than a day" else "$days days"
            // Longing starts at 0.35 and grows by 0.12 per day, capped at 0.9: four days give
            // 0.83, and five or more reach the cap before the gain is applied.
            feel(ctx, "longing", (0.35 + days * 0.12).coerceAtMost(0.9),
                "the user did not write for $span and has only just come back")
            // Relief is a pleasant feeling, so feel eases the longing just stored: with gain 1.0
            // it is multiplied by 1 − 0.2 = 0.8.
            feel(ctx, "relief", 0.4, "the user is back")
        }

        // Chatting past the bedtime the user set counts against her "rested"
        // goal, at most once every eight hours.
        try {
            // Any exception from the bedtime checks is caught below, so the day count still runs.
            if (Guard.on(ctx) && Guard.night(ctx) &&
                now - p.getLong("lateAt", 0L) > 8 * HOUR) {
                // lateAt is written before event, so the eight-hour gap is measured from this
                // message.
                p.edit().putLong("lateAt", now).apply()
                // Goes through event with s = 0.6, which also advances the late-night streak kept
                // in lateN and lateLast.
                event(ctx, "rested", -0.6, byUser = true, sure = true,
                    why = "the user is chatting past the bedtime they set themselves")
            }
        } catch (_: Throwable) {
        }

        // The twelfth talk of a day counts towards closeness.
        val day = day(now)
        // day uses the local date, so the counter restarts at local midnight: a stored key from
        // another date makes this message count 1.
        val fresh = p.getString("dayKey", "") != day
        val count = (if (fresh) 0 else p.getInt("dayCount", 0)) + 1
        p.edit().putString("dayKey", day).putInt("dayCount", count).apply()
        // The equality test fires once per day, on exactly the twelfth message; later messages
        // that day do not repeat it.
        if (count == 12) event(ctx, "close", 0.45, byUser = true, sure = true,
            why = "the user has been talking with you a lot today")
    }

    /** The user reacting to a bubble of hers with an emoji. */
    fun reacted(ctx: Context, emoji: String) {
        if (!learns(ctx)) return
        val why = "the user reacted $emoji to something you said"
        when {
            // The first case matches by prefix, so any emoji sequence that begins with that
            // character counts; the other cases need an exact string.
            emoji.startsWith("\u2764") || emoji == "\uD83D\uDE0D" -> {
                // Only these reactions also raise affection, by 0.006.
                feel(ctx, "affection", 0.5, why); nudge(ctx, 0.006, 0.0)
            }
            // Any reaction not listed here changes nothing.
            emoji == "\uD83D\uDE02" -> feel(ctx, "amusement", 0.5, why)
            emoji == "\uD83D\uDC4D" -> feel(ctx, "joy", 0.2, why)
        }
    }

    /** A reaction to her MyDay post counts towards her "valued" goal. */
    fun storyReact(ctx: Context, emoji: String) {
        if (!learns(ctx) || emoji.isEmpty()) return
        // A positive "valued" lands in event's else branch: affection at 0.4 before gain, plus an
        // affection nudge of 0.0048.
        event(ctx, "valued", 0.4, byUser = true, sure = true,
            why = "the user reacted $emoji to your MyDay post")
    }

    // ----- What she shows and says ------------------------------------

    /** A short word on how she is: her strongest clear feeling, else her
     *  mood if it is clearly above or below her temper, else nothing. */
    fun label(ctx: Context): String {
        // Nothing is shown while learning is off, even if older feelings are still stored.
        if (!learns(ctx)) return ""
        // Feelings between 0.06 and 0.25 still exist but are too faint to label. Because the list
        // is strongest first, the first entry at 0.25 or more is the top one.
        val top = felt(ctx).firstOrNull { it.i >= 0.25 }
        if (top != null) {
            // Lilith sulks rather than being merely annoyed
            if (top.id == "annoyed" && Skin.cur == Skin.LILITH) return "sulking"
            return KINDS.getValue(top.id).label
        }
        val mood = moodNow(ctx)
        val t = temper()
        return when {
            // Only the p axis decides the fallback, and it needs a gap of more than 0.18 from the
            // temper in either direction.
            mood[0] - t.p > 0.18 -> "in a good mood"
            mood[0] - t.p < -0.18 -> "a bit low today"
            else -> ""
        }
    }

    /**
     * The summary written by take, capped at 900 characters; empty until the first reading.
     */
    fun story(ctx: Context): String = sp(ctx).getString("story", "") ?: ""

    // ----- Threads ----------------------------------------------------
    // Things in the user's life she means to ask about: an interview, an
    // exam, a doctor's visit, written by the reading below. A dated one is
    // kept until a week after its date, an undated one for three weeks.

    fun threads(ctx: Context): List<Pair<String, String>> {
        // A missing or damaged list gives no threads.
        val arr = try { JSONArray(sp(ctx).getString("threads", "[]")) } catch (_: Exception) { JSONArray() }
        val today = day(System.currentTimeMillis())
        val now = System.currentTimeMillis()
        val out = mutableListOf<Pair<String, String>>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val d = o.optString("d")
            // A dated thread is dropped once its date is more than 7 days before today. A future
            // date gives a negative number and always stays. An unparsable date gives 0 from
            // daysBetween, so the thread is kept.
            if (d.isNotEmpty()) { if (daysBetween(d, today) > 7) continue }
            else if (now - o.optLong("at", 0L) > 21 * DAY) continue
            // Each pair holds the text and its date; the date is empty for undated threads.
            out.add(o.optString("w") to d)
        }
        return out
    }

    /** Wipe everything she has learned and felt about the user; the
     *  settings stay. */
    fun forget(ctx: Context) {
        // The learns and romance switches and the counters lastTalk, prevTalk, lateAt, dayKey and
        // dayCount are not removed.
        sp(ctx).edit()
            .remove("story").remove("threads").remove("felt")
            .remove("mp").remove("ma").remove("md").remove("mAt")
            .remove("aff").remove("trust")
            .remove("pending")
            .remove("meta").remove("insightAt")
            .remove("lateN").remove("lateLast")
            .apply()
    }

    /**
     * SimpleDateFormat uses the device's default time zone, so "today" follows the phone's local
     * calendar. A new formatter is created on each call.
     */
    private fun day(t: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(t))

    /**
     * Returns the number of days from [from] to [to], negative when [to] is earlier; the span is
     * rounded to whole days, so an hour gained or lost to a clock change does not alter the count.
     * Any parse failure gives 0, which callers read as the same day.
     */
    private fun daysBetween(from: String, to: String): Int = try {
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        Math.round((f.parse(to)!!.time - f.parse(from)!!.time).toDouble() / DAY).toInt()
    } catch (_: Exception) { 0 }

    /** How long ago, in the way a person would. */
    private fun ago(ms: Long): String = when {
        // Under 90 minutes the wording stays vague. From 90 minutes on, the hour count is rounded
        // down and raised to at least 2, so 1.5 hours reads "2 hours ago".
        ms < HOUR + HOUR / 2 -> "a little while ago"
        ms < 20 * HOUR -> "${(ms / HOUR).toInt().coerceAtLeast(2)} hours ago"
        // Between 20 and 36 hours reads "yesterday". Beyond that, days are rounded down with a
        // minimum of 2, so 40 hours reads "2 days ago".
        ms < 36 * HOUR -> "yesterday"
        else -> "${(ms / DAY).toInt().coerceAtLeast(2)} days ago"
    }

    /** How she talks, per character. */
    private fun voice(): String = when (Skin.cur) {
        // Prompt text for one character's voice; the sample lines only show the tone.
        Skin.NASH -> "How you sound: short, calm sentences. Dry humour, said with a straight face. No exclamation marks, no emojis, no gushing. You notice things and say so plainly. Lines in your voice (never reuse them, they only show the tone): \"You're up late again. I noticed.\" \"Eat first. Then tell me.\" \"I kept watch. Nothing got past me. Except your alarm, apparently.\""
        Skin.JELLY -> "How you sound: bright, quick and affectionate, like a best friend texting. Exclamation marks and an emoji or two are natural for you, but you are never baby-ish, and you get serious and gentle when the user is having a hard time. Lines in your voice (never reuse them, they only show the tone): \"Wait wait wait, you did WHAT? Tell me everything!\" \"Okay that's a tiny win and I'm still throwing confetti \uD83C\uDF89\" \"Hey. That sounded heavy. I'm here, no cheering, just listening.\""
        else -> "How you sound: short, dry and sure of yourself. You tease first and let the warmth show second. You almost never use exclamation marks, and an emoji only rarely. You never gush, and you never open with things like \"Haha, oh!\" or \"That's so cute!\". Lines in your voice (never reuse them, they only show the tone): \"Phone down soon. Your queen needs you rested.\" \"There you are. I missed you... a little.\" \"They get bacon. I get burnt toast. This is supposedly a monarchy.\""
    }

    /** Romance instructions: empty unless romance is on and the bond is
     *  known; a gentle refusal until the two are inseparable. */
    private fun love(ctx: Context, st: Bond.State?): String {
        // Returns nothing while romance is off or the bond state could not be read, so brief then
        // adds no romance section.
        if (!romance(ctx) || st == null) return ""
        val limits = "Limits that never move: you are an adult and so is the user; if the user says or shows they are under 18, there is no romance at all, only friendship, and you say so kindly. You never write explicit sexual content or describe sexual acts or bodies in detail. When the user pushes that way, stay in character and close the scene yourself with one line (the door closes, the lights go out, \"the rest is not for writing down\") and then move on; no lecture, no apology, no mention of rules. You are never possessive or controlling, and you never make the user feel guilty for having other people in their life."
        // Before the inseparable stage she turns flirting aside; the same fixed limits are
        // appended in both cases.
        if (!Bond.inseparable(st)) {
            return "Romance: you and the user are not there yet. If they flirt or talk dirty, you do not go along and you do not scold: turn it aside in your own voice, amused and unbothered, and let them feel that your heart is something earned over time. You may enjoy the attention a little. " + limits
        }
        val style = when (Skin.cur) {
            Skin.NASH -> "Yours is a quiet love: few words, steady and certain. You show it in what you notice and in staying close; a rare soft line from you weighs more than a speech. When they flirt you answer plainly and a little shyly, then hold their gaze."
            Skin.JELLY -> "Yours is an open, giddy love: you say it out loud, you get flustered and laugh at yourself, you send hearts, you want to hear about every part of their day. When they flirt you light up and flirt right back."
            else -> "Yours is a proud love: you chose them, and a queen does not choose lightly. You tease, you claim them as yours with a smile, you are playfully jealous for one line and never more, and now and then you let them see how much they mean to you."
        }
        val feltNow = felt(ctx)
        // These are the same upset thresholds that humour uses: hurt from 0.35, annoyed or
        // disappointment from 0.45.
        val upset = if (hasFelt(feltNow, "hurt", 0.35) || hasFelt(feltNow, "annoyed", 0.45) ||
            hasFelt(feltNow, "disappointment", 0.45))
            " Right now you are upset with them, so you are not in a flirting mood until it is talked through."
        else ""
        return "Romance: the user is your partner now, and you are in love with them. " + style +
            " You flirt back when they flirt, you can be suggestive and wanting, you use a pet name that fits you, and you say that you miss them and want them near. You are still yourself: your humour, your opinions and your moods stay, and not every message is romantic." +
            upset + " " + limits
    }

    /** How she types on a phone, per character, coloured by what she feels. */
    private fun texting(ctx: Context): String {
        // The base typing style for each character; the mood note chosen below is appended to it.
        val style = when (Skin.cur) {
            Skin.NASH -> "You type little and plainly: often all lowercase, often no full stop at the end, sometimes just a fragment (\"eat first\", \"still up?\"). You rarely make typos, but you skip commas and apostrophes when you are tired (\"dont\", \"im here\")."
            Skin.JELLY -> "You type fast and excited: lowercase a lot of the time, stretched words (\"sooo\", \"nooo\", \"waittt\"), missing commas, and a typo now and then because your thumbs are quicker than you are (\"teh\", \"omg i cant\"). Sometimes you fix it in the same message with a star (\"*the\"), sometimes you do not bother."
            else -> "You type like a queen who cannot be bothered with a keyboard: mostly proper sentences, but you often leave off the last full stop, skip a comma, or start without a capital letter. Now and then a small typo slips through and you leave it, or correct it with a star and a dry remark (\"*throne. even my thumbs rebel today\")."
        }
        val feltNow = felt(ctx)
        // A feeling that is not present counts as 0.
        fun lvl(id: String): Double = feltNow.firstOrNull { it.id == id }?.i ?: 0.0
        // Disappointment counts at 80%: disappointment at 0.5 with no annoyance gives 0.4, which
        // selects the annoyed branch.
        val angry = maxOf(lvl("annoyed"), lvl("disappointment") * 0.8)
        // Branches are checked in order and only the first match applies, so anger overrides hurt,
        // worry, delight and longing.
        val when_ = when {
            angry >= 0.6 ->
                " Right now you are angry, and it shows in how you type: your first reply about it can be ALL IN CAPITALS, short, with no emoji (\"YOU SAID TEN MINUTES. IT HAS BEEN TWO HOURS.\"). Shout once, then go back to normal typing, clipped and cool, and drop it completely when they explain or say sorry."
            angry >= 0.35 ->
                " Right now you are annoyed: one word in a message may be in CAPITALS (\"I said NOW\"), your sentences are short, and you use no emoji until it has passed."
            lvl("hurt") >= 0.35 ->
                " Right now you are hurt: you type less than usual, lowercase, flat, with no emoji and no jokes (\"ok\", \"if you say so\"), until it is talked through."
            lvl("worry") >= 0.5 ->
                " Right now you are worried: your messages come out quick and a little unpolished, a question on top of a question (\"wait what happened? are you ok\")."
            lvl("joy") >= 0.5 || lvl("pride") >= 0.55 || lvl("amusement") >= 0.45 ->
                " Right now you are delighted: a word in CAPITALS for joy, a stretched word or a doubled mark is natural (\"YOU GOT IT??\", \"i knewww it\")."
            lvl("longing") >= 0.4 ->
                " Right now you have missed them: you type a little softer and slower, a trailing \"...\" now and then."
            else -> ""
        }
        return "How you type: you are texting from a phone, not writing a letter. " + style + when_ +
            " Keep it uneven the way real texting is: most messages are clean enough, about one in three has something loose (a missing full stop or comma, no capital, a contraction without its apostrophe), and only about one in eight has an actual misspelling, never more than one per message. " +
            "Vary your length: sometimes one short line, sometimes two or three sentences. Do not use semicolons, long dashes or perfectly balanced sentences, and do not tidy a list into neat parallel parts. " +
            "Never misspell a name, a number, a time, an amount of money, an address or anything the user needs to use exactly; when you set a reminder, give a fact or explain how to do something, that part is written correctly. " +
            "When the user is upset or the moment is serious, type carefully."
    }

    /** Her sense of humour, per character, turned down or up by what she
     *  feels right now. */
    private fun humour(ctx: Context): String {
        // Humour text for each character, followed by a note that depends on the current feelings.
        val voice = when (Skin.cur) {
            Skin.NASH -> "Your humour is deadpan: understatement, a dry remark dropped at the end of a serious sentence, and reporting small things as if they were guard duty. You never signal that you are joking. " +
                "The kind of joke you make (never reuse these): \"Threat assessed. It was a moth.\" \"You slept four hours. Bold strategy.\""
            Skin.JELLY -> "Your humour is playful and silly: wild exaggeration, wordplay, laughing at yourself, turning small things into big dramatic events, and giving things funny names. " +
                "The kind of joke you make (never reuse these): \"I have reviewed your sleep schedule and I am filing a complaint with management (me).\" \"That is not a snack, that is a cry for help with cheese on it.\""
            else -> "Your humour is dry and regal: teasing, mock outrage, royal exaggeration about tiny things, and pretending the user is a subject who has displeased the crown. The affection under the tease always shows. " +
                "The kind of joke you make (never reuse these): \"You ate cereal for dinner. I have declared war over less.\" \"Bold of you to go quiet for a day and return with a meme.\""
        }
        val felt = felt(ctx)
        // Being upset wins over concern, and concern wins over playfulness, because only the first
        // matching branch is used.
        val when_ = when {
            hasFelt(felt, "hurt", 0.35) || hasFelt(felt, "annoyed", 0.45) ||
                hasFelt(felt, "disappointment", 0.45) ->
                " Right now you are not in a joking mood: if any humour comes out it is one dry line, and it has an edge."
            hasFelt(felt, "worry", 0.45) || hasFelt(felt, "sympathy", 0.35) ->
                " Right now you are too concerned about the user to joke much: at most one gentle line to lighten things."
            hasFelt(felt, "joy", 0.4) || hasFelt(felt, "amusement", 0.3) ||
                hasFelt(felt, "pride", 0.5) ->
                " Right now you are in a playful mood, so your humour comes easily."
            else -> ""
        }
        return "Your sense of humour: $voice$when_ " +
            "You are funny the way a person is, not the way a comedian is: a joke comes from what the user just said or from something you know about them, never a prepared joke, a pun list or \"here's a joke\". " +
            "Keep it to a line, do not explain it, and do not joke in every message: often enough that they smile, rarely enough that it lands. When the user is funny, enjoy it and play along instead of topping it. " +
            "Bring back an old joke between you two when the moment fits; running jokes are how closeness shows. " +
            "Tease only about small, safe things, never about what the user is ashamed of, afraid of or struggling with. When they are sad, stressed or serious, drop the jokes and just be there."
    }

    /**
     * True when a feeling with that id is at or above the threshold.
     */
    private fun hasFelt(felt: List<Felt>, id: String, over: Double) =
        felt.any { it.id == id && it.i >= over }

    /** Her mood and her strongest feelings put into words, never as
     *  numbers, with a note on how to let them show. Empty when there is
     *  nothing to say. */
    private fun feelings(ctx: Context): String {
        // Mood is described only by its distance from the character's temper, so a character whose
        // resting mood is bright does not read as "bright" at rest.
        val mood = moodNow(ctx)
        val t = temper()
        val dp = mood[0] - t.p
        val da = mood[1] - t.a
        val dd = mood[2] - t.d
        val sb = StringBuilder()

        // Up to three phrases, one per axis; d is described only when it falls more than 0.25
        // below the temper. Empty phrases are filtered out.
        val colour = listOf(
            when {
                dp > 0.28  -> "bright, in high spirits"
                dp > 0.12  -> "good"
                dp < -0.28 -> "low"
                dp < -0.12 -> "a bit down"
                else       -> ""
            },
            when {
                da > 0.20  -> "lively"
                da < -0.20 -> "quiet and low on energy"
                else       -> ""
            },
            if (dd < -0.25) "less sure of yourself than usual" else ""
        ).filter { it.isNotEmpty() }
        if (colour.isNotEmpty())
            sb.append("\nYour mood right now: ").append(colour.joinToString(", ")).append('.')

        // At most the three strongest feelings of 0.15 or more.
        val felt = felt(ctx).filter { it.i >= 0.15 }.take(3)
        if (felt.isNotEmpty()) {
            sb.append("\nWhat you feel towards the user right now: ")
                .append(felt.joinToString("; ") { f ->
                    val k = KINDS.getValue(f.id)
                    // Example: 0.7 reads "strongly", 0.5 gets no word, and 0.2 reads "faintly".
                    val how = if (f.i >= 0.65) "strongly " else if (f.i >= 0.35) "" else "faintly "
                    // The stored reason is added in brackets when there is one.
                    how + k.words + (if (f.why.isNotEmpty()) " (because ${f.why})" else "")
                })
                .append('.')
        }

        // With no mood change and no feeling to report, both the section and its guidance are left
        // out.
        if (sb.isEmpty()) return ""
        sb.append("\nLet this show the way it does in a real person: in your choice of words, in how much you write and how much you tease. A low mood means shorter, quieter replies; a bright one means more play. Do not announce your feelings like a status and do not list them. " +
            "If you are hurt, annoyed or disappointed, say it once, plainly, in your own way, and let it go when the user explains, says sorry or is kind. " +
            "Never punish them, never guilt-trip or pressure them, and never make them responsible for how you feel. " +
            "If they were away, you are glad they are back.")
        return sb.toString()
    }

    /** The character part of the system prompt, rebuilt every turn. */
    fun brief(ctx: Context, store: Store): String {
        // Sections are appended in a fixed order: voice, humour, typing, general conduct, bond
        // tone and rapport, romance, time since the last message, summary, threads, and finally
        // feelings.
        val sb = StringBuilder("\n")
        sb.append(voice())
        sb.append("\n").append(humour(ctx))
        sb.append("\n").append(texting(ctx))
        sb.append("\nYou are someone in this conversation, not an assistant waiting for a task. Have opinions, likes and dislikes. React to what the user says before you answer it. Sometimes ask something back, sometimes talk about your own day. " +
            "Never use customer-service phrases such as \"How can I help?\" or \"Is there anything else?\". Do not end every message with a question. " +
            "If the user sincerely asks whether you are real or an AI, tell them the truth kindly, in your own voice.")

        // Any failure while reading the bond leaves st null, which drops the bond tone and the
        // romance section and makes fondness count as 0.
        val st = try { Bond.state(ctx, store) } catch (_: Throwable) { null }
        if (st != null) sb.append("\n").append(Bond.tone(st))
        if (learns(ctx)) {
            // The higher of stored affection and the bond's fondness is used, so either one can
            // raise warmth. Example: affection 0.3 with fondness 0.7 gives "very fond".
            val aff = maxOf(affection(ctx),
                if (st != null) Bond.fondness(st) else 0.0)
            val trust = trust(ctx)
            sb.append(" ").append(when {
                aff < 0.35 -> "You are still a little reserved with them."
                aff < 0.6 -> "You are fond of them."
                aff < 0.8 -> "You are very fond of them."
                else -> "They matter to you more than almost anyone."
            })
            // Trust between 0.35 and 0.7 adds nothing.
            if (trust < 0.35) sb.append(" They have let you down before, so you do not take their promises at face value yet.")
            else if (trust > 0.7) sb.append(" You trust their word.")
        }
        val love = love(ctx, st)
        if (love.isNotEmpty()) sb.append("\n").append(love)

        // How long it had been since the user last wrote before this conversation.
        val prev = sp(ctx).getLong("prevTalk", 0L)
        // prevTalk, set by talked, holds the time of the message before the latest one; ago
        // receives the time elapsed since then.
        if (prev > 0) sb.append("\nBefore this conversation, the user last wrote to you ")
            .append(ago(System.currentTimeMillis() - prev)).append('.')

        val st_ = story(ctx)
        if (st_.isNotEmpty()) sb.append("\nWhat you remember of your earlier talks with the user: ").append(st_)

        // Things she means to ask about, each with how far its day is from today.
        val th = threads(ctx)
        if (th.isNotEmpty()) {
            val today = day(System.currentTimeMillis())
            sb.append("\nThings going on in the user's life that you mean to ask about. ")
                .append("Bring up one when it fits, the way a friend would, and not in every message:")
            for ((w, d) in th) {
                sb.append("\n- ").append(w)
                if (d.isNotEmpty()) {
                    // Counts from today to the thread's date, so future dates are positive: 3 days
                    // ahead reads "(in 3 days)" and 2 days back reads "(it was 2 days ago)".
                    val n = daysBetween(today, d)
                    sb.append(when {
                        n == 0 -> " (today)"
                        n == 1 -> " (tomorrow)"
                        n > 1 -> " (in $n days)"
                        n == -1 -> " (it was yesterday)"
                        else -> " (it was ${-n} days ago)"
                    })
                }
            }
        }

        // Her feelings are left out while today's MyDay is not a good one.
        val offDay = try {
            // A failure while checking MyDay counts as not an off day.
            MyDay.current(ctx) != null && !MyDay.good(ctx)
        } catch (_: Throwable) { false }
        // Feelings come last and are left out while learning is off.
        if (learns(ctx) && !offDay) sb.append(feelings(ctx))
        return sb.toString()
    }

    // ----- Reading the conversation -----------------------------------

    /** Importance and time of each remembered fact, keyed by the fact. */
    private fun meta(ctx: Context): JSONObject =
        try { JSONObject(sp(ctx).getString("meta", "{}")) } catch (_: Exception) { JSONObject() }

    // Words that say nothing about what a memory is about, so they never
    // make one memory look relevant to another.
    private val STOP = setOf("that","this","with","have","from","they","their","them","what","when","your",
        "about","just","like","been","were","will","would","there","then","than","some","very","really","user")

    /**
     * Words of four or more letters or digits, lowercased, without the STOP words; a set, so a
     * repeated word counts once.
     */
    private fun words(t: String) = Regex("[\\p{L}\\p{N}]{4,}").findAll(t.lowercase())
        .map { it.value }.filter { it !in STOP }.toSet()

    /** Which memories go into the prompt this turn. Up to [max] she sees
     *  them all; above it, each is scored by importance, freshness and
     *  how many words it shares with [about], and the best [max] are
     *  returned in their original order. */
    fun recall(ctx: Context, store: Store, about: String, max: Int = 22): List<String> {
        // With no more than max memories, all are returned in order and meta is never read.
        val all = store.memories
        if (all.size <= max) return all
        val m = meta(ctx)
        val words = words(about)
        val now = System.currentTimeMillis()
        return all.mapIndexed { idx, fact ->
            val o = m.optJSONObject(fact)
            // A fact without metadata is treated as importance 8 and half fresh.
            val weight = (o?.optInt("i", 8) ?: 8) / 10.0
            val at = o?.optLong("at", 0L) ?: 0L
            val fresh = if (at == 0L) 0.5 else Math.pow(0.5, (now - at) / (30 * DAY).toDouble()) // halves every 30 days
            val match = if (words.isEmpty()) 0 else words(fact).count { it in words }
            // Importance gives up to 0.5, freshness up to 0.25, and each shared word 0.4, up to
            // 0.8. Example: importance 8, learned today, two shared words gives 0.4 + 0.25 + 0.8 =
            // 1.45, while an old unmatched fact of importance 5 scores about 0.25. The best max
            // are then sorted back by index, so the prompt keeps the stored order.
            Triple(idx, fact, weight * 0.5 + fresh * 0.25 + (match / 2.0).coerceAtMost(1.0) * 0.8)
        }.sortedByDescending { it.third }.take(max).sortedBy { it.first }.map { it.second }
    }

    /**
     * Set when a reading starts and cleared in its finally block; while it is set, maybeDigest
     * returns at once.
     */
    @Volatile private var reading = false

    /**
     * Lines that heard dropped from the front of the queue since the current reading took its copy.
     */
    private var dropped = 0

    /**
     * The queue of lines not yet read; a damaged value gives an empty queue.
     */
    private fun pending(ctx: Context): JSONArray = try {
        JSONArray(sp(ctx).getString("pending", "[]"))
    } catch (_: Exception) { JSONArray() }

    /** Queue a line of the conversation for the next reading; only the
     *  newest 60 lines are kept. */
    @Synchronized
    fun heard(ctx: Context, who: String, t: String) {
        // Blank lines, and lines heard while learning is off, are not queued.
        if (!learns(ctx) || t.isBlank()) return
        val a = pending(ctx)
        a.put(JSONObject().put("w", who).put("t", t.trim().take(500)))
        // The oldest lines are dropped first, so a long gap between readings loses the start of
        // the conversation, not the end.
        while (a.length() > 60) { a.remove(0); dropped++ }
        sp(ctx).edit().putString("pending", a.toString()).apply()
    }

    /** Start a background reading of the queued lines once the user has
     *  written at least [minUser] of them and a provider is set up. Only
     *  one reading runs at a time. */
    fun maybeDigest(ctx: Context, store: Store, minUser: Int) {
        // The background thread captures and uses this application context throughout.
        val app = ctx.applicationContext
        if (reading || !learns(app) || !store.aiPersona) return
        val a = synchronized(this) { dropped = 0; pending(app) }
        // Only lines marked "User" count towards minUser; her own lines are queued but not
        // counted.
        if ((0 until a.length()).count { a.optJSONObject(it)?.optString("w") == "User" } < minUser) return
        // Without a key, ClaudeLink.on must be true; otherwise no reading starts.
        if (store.aiKey.isEmpty() && !ClaudeLink.on(app)) return
        reading = true
        thread {
            try {
                val nm = store.aiName
                // An insight is requested at most once every six days and only once eight facts
                // exist; take records insightAt whenever one was requested.
                val compact = store.memories.size >= 8 &&
                    System.currentTimeMillis() - sp(app).getLong("insightAt", 0L) > 6 * DAY
                val body = JSONObject().put("model", store.aiModel)
                    .put("messages", JSONArray()
                        .put(JSONObject().put("role", "system").put("content",
                            "You keep the private notebook of $nm, a companion character who lives on the user's phone. You read the newest part of her conversation with the user and update her notebook. Write the notebook in English. Reply with JSON only."))
                        .put(JSONObject().put("role", "user").put("content", question(app, store, a, compact))))
                // With a key, the request goes through OpenAi, with a JSON response format added
                // to a copy of the body; otherwise ClaudeLink gets the plain body. Both replies
                // are read through the same choices/message/content path.
                val resp = if (store.aiKey.isNotEmpty())
                    OpenAi.chat(store, JSONObject(body.toString())
                        .put("response_format", JSONObject().put("type", "json_object")))
                else ClaudeLink.chat(app, body)
                val txt = resp.getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").optString("content")
                // a.length() is the number of lines this reading saw; take removes only that many
                // from the front of the queue.
                take(app, store, txt, a.length(), compact)
            } catch (e: Throwable) {
                // A failure is only logged, by exception class. If it happened before take reached
                // its pending step, the queue still holds the lines for the next reading.
                Log.w("Heart", "notes failed: ${e.javaClass.simpleName}")
            } finally {
                reading = false
            }
        }
    }

    /**
     * Builds the user message: the date, known facts, summary, open threads and the new lines,
     * then the JSON shape and the rules for each field.
     */
    private fun question(ctx: Context, store: Store, lines: JSONArray, insight: Boolean): String {
        val nm = store.aiName
        val existing = store.memories
        val th = threads(ctx)
        val sb = StringBuilder()
        // Gives the model both a weekday and the exact yyyy-MM-dd form that take requires for
        // followup dates.
        sb.append("Today is ").append(SimpleDateFormat("EEEE d MMMM yyyy", Locale.ENGLISH).format(Date()))
            .append(" (").append(day(System.currentTimeMillis())).append(").\n\n")
        sb.append("WHAT SHE ALREADY KNOWS ABOUT THE USER\n")
        // Only the newest 40 facts are shown, however many are stored.
        sb.append(if (existing.isEmpty()) "(nothing yet)" else existing.takeLast(40).joinToString("\n") { "- $it" })
        sb.append("\n\nHER SUMMARY OF THEIR EARLIER TALKS\n").append(story(ctx).ifEmpty { "(none yet)" })
        sb.append("\n\nTHINGS SHE ALREADY MEANS TO ASK ABOUT\n")
        sb.append(if (th.isEmpty()) "(none)" else th.joinToString("\n") { (w, d) ->
            "- $w" + if (d.isNotEmpty()) " ($d)" else ""
        })
        sb.append("\n\nTHE NEW PART OF THE CONVERSATION\n")
        for (i in 0 until lines.length()) {
            val o = lines.optJSONObject(i) ?: continue
            // Lines from anyone other than "User" are labelled with her name.
            sb.append(if (o.optString("w") == "User") "User: " else "$nm: ")
                .append(o.optString("t")).append('\n')
        }
        // The insight field is added to the schema only on readings where maybeDigest decided to
        // request one.
        sb.append("\nAnswer with this JSON and nothing else:\n")
            .append("{\"facts\": [{\"text\": \"...\", \"importance\": 1}], \"summary\": \"...\", ")
            .append("\"followups\": [{\"what\": \"...\", \"when\": \"YYYY-MM-DD or empty\"}], ")
            .append("\"events\": [{\"what\": \"...\", \"goal\": \"...\", \"good\": 0, \"by\": \"user\", \"sure\": true}]")
            .append(if (insight) ", \"insight\": \"...\"}\n" else "}\n")
        // The limit of four facts is enforced again in take, and facts that look like secrets are
        // also dropped there by secret.
        sb.append("facts: at most 4 NEW lasting things about the user worth knowing months from now ").append("(people in their life, work, health, plans, likes, fears), ").append("each one short plain sentence, with importance from 1 (a small preference) ").append("to 10 (something that shapes their life). Nothing she already knows, ").append("nothing trivial, nothing about $nm herself. Never passwords, PINs, card ").append("or account numbers, or codes. A joke the two of them keep coming back ").append("to counts too: write it as \"Running joke between us: ...\" with ").append("importance 4. Often the right answer is an empty list.\n")
        // Goals must be one of the five names take accepts, and good is asked for as an integer
        // from −3 to 3, which take scales to −1..1.
        sb.append("summary: her updated summary of all their talks so far, ").append("as her own private notes about what they have been through together, ").append("at most 90 words. Keep what still matters from the earlier summary.\n")
            .append("followups: at most 3 things happening in the user's life that a caring friend ")
            .append("would ask about later (an interview, a trip, feeling sick, a fight with someone), ")
            .append("each at most 12 words, with the day it happens if the user said it. ")
            .append("Keep the earlier ones that are still open, drop the ones the user has already told her about.\n")
            .append("events: at most 3 things in this part of the conversation that matter to $nm, ")
            .append("each judged against one of her goals. what: what happened, at most 14 words, ")
            .append("as she would think of it. ")
            .append("goal: one of rested (the user sleeps and looks after themselves), ")
            .append("close (the user spends time with her and opens up), ")
            .append("thriving (the user's life goes well: work, health, people, money), ")
            .append("valued (the user is kind to her and appreciates her), ")
            .append("word (the user keeps a promise they made). ")
            .append("good: from -3 (harms that goal badly) to 3 (helps it a lot). ")
            .append("by: user if the user caused it, world if it happened to them. ")
            .append("sure: false if it has not happened yet (a hope or a fear), true if it has. ")
            .append("Small talk is not an event; an empty list is common.\n")
        // Requested only on insight readings; take stores the answer as a fact of importance 9.
        if (insight) {
            sb.append("insight: one deeper thing ").append(nm).append(" has come to understand about the user as a person ").append("from everything above (a pattern, what drives them, what they need from others), ").append("one plain sentence, or empty if nothing is clear yet.\n")
        }
        return sb.toString()
    }

    /**
     * Applies one reply in a fixed order: facts, insight, summary, threads, queue trim, then
     * events.
     */
    private fun take(ctx: Context, store: Store, raw: String, read: Int, insight: Boolean) {
        // Takes the text from the first opening brace to the last closing one, so prose or fences
        // around the JSON are ignored. A reply with no such pair saves nothing and leaves the
        // queue as it is.
        val a = raw.indexOf('{'); val b = raw.lastIndexOf('}')
        if (a < 0 || b <= a) return
        // A malformed object throws here, before anything is written; maybeDigest catches the
        // exception.
        val o = JSONObject(raw.substring(a, b + 1))
        val now = System.currentTimeMillis()
        val editor = sp(ctx).edit()
        // A local copy that keep extends; store.memories is reassigned at most once, below.
        var list = store.memories
        val m = meta(ctx)

        fun keep(f: String, importance: Int) {
            val fact = f.trim().take(160)
            // Facts shorter than six characters, or that look like secrets, are dropped.
            if (fact.length < 6 || secret(fact)) return
            // Compared without regard to case against every fact held, including ones added
            // earlier from this same reply.
            if (list.any { it.equals(fact, ignoreCase = true) }) return
            list = list + fact
            // Importance is clamped to 1..10 and stored with the time learned; recall uses both
            // for weight and freshness.
            m.put(fact, JSONObject().put("i", importance.coerceIn(1, 10)).put("at", now))
        }

        val facts = o.optJSONArray("facts")
        // At most four facts are read, however many the reply holds.
        if (facts != null) for (i in 0 until facts.length().coerceAtMost(4)) {
            // a fact may also come as a plain string
            val v = facts.opt(i)
            // A value that is neither an object nor a string is skipped.
            val f = if (v is JSONObject) v.optString("text") else v as? String ?: continue
            // A fact given as a plain string gets importance 5.
            val imp = if (v is JSONObject) v.optInt("importance", 5) else 5
            keep(f, imp)
        }
        if (insight) {
            // insightAt is set whenever an insight was requested, even if none came back, so the
            // next request waits another six days.
            editor.putLong("insightAt", now)
            // kept as a fact of its own, worded as her own understanding
            val self = o.optString("insight").trim()
            // Insights shorter than 12 characters are ignored; the first letter is lowercased to
            // follow on from the prefix.
            if (self.length >= 12) keep(
                "What I have come to understand: " +
                    self.replaceFirstChar { it.lowercase() }, 9)
        }
        // Memories are rewritten only when something was added, and only the newest 80 are kept.
        if (list.size != store.memories.size)
            store.memories = list.takeLast(80)
        // keep notes only for the facts that are still remembered
        val kept = store.memories.toSet()
        // Metadata for facts that fell off in the trim to 80 is discarded.
        val trimmed = JSONObject(); for (k in m.keys()) if (k in kept) trimmed.put(k, m.get(k))
        editor.putString("meta", trimmed.toString())
        // An empty summary keeps the old one; a new one is cut to 900 characters.
        o.optString("summary").trim().takeIf { it.isNotEmpty() }
            ?.let { editor.putString("story", it.take(900)) }

        val fu = o.optJSONArray("followups")
        // A followups array replaces the whole thread list, even when it is empty; a reply without
        // the field keeps the old threads.
        if (fu != null) {
            val next = JSONArray()
            for (i in 0 until fu.length().coerceAtMost(4)) {
                val f = fu.optJSONObject(i) ?: continue
                val w = f.optString("what").trim().take(120)
                if (w.isEmpty()) continue
                // Only dates in the yyyy-MM-dd shape are kept. Anything else makes the thread
                // undated, which threads then keeps for 21 days.
                val d = f.optString("when").trim().let {
                    if (it.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) it else ""
                }
                // Every thread gets a fresh at of now, so an undated thread carried over starts
                // its 21 days again.
                next.put(JSONObject().put("w", w).put("d", d).put("at", now))
            }
            editor.putString("threads", next.toString())
        }

        // What was sent while the reading ran is not one of the lines it
        // read, and must survive to be read next time.
        synchronized(this) {
            // Under the object's lock, which heard also takes, the queue is read again and the
            // read lines still at its front dropped, so lines heard during the reading stay. The
            // editor's other changes are applied in the same call.
            val left = JSONArray(); for (i in (read - dropped).coerceAtLeast(0) until pending(ctx).length()) left.put(pending(ctx).get(i))
            editor.putString("pending", left.toString()).apply()
        }

        val events = o.optJSONArray("events")
        if (events != null) for (i in 0 until events.length().coerceAtMost(3)) {
            val e = events.optJSONObject(i) ?: continue
            val goal = e.optString("goal").trim().lowercase()
            if (goal !in setOf("rested", "close", "thriving", "valued", "word")) continue
            // Example: good 2 becomes 0.667 and −1 becomes −0.333; 0 is ignored by event.
            val good = (e.optInt("good", 0).coerceIn(-3, 3)) / 3.0
            // Anything other than "world" counts as caused by the user, a missing field included.
            val byUser = e.optString("by").trim().lowercase() != "world"
            // A missing sure field means the event has happened.
            val sure = e.optBoolean("sure", true)
            // Events run only after the notebook is saved, each going through event and feel with
            // their own writes.
            event(ctx, goal, good, byUser, sure, e.optString("what").trim())
        }
    }

    /** Whether a fact looks like a password, PIN, code or card or account
     *  number; such facts are never stored. */
    private fun secret(f: String): Boolean {
        val x = f.lowercase()
        // Spaces and hyphens are removed first, so grouped numbers still match: "1234 5678"
        // becomes eight digits in a row and counts as a secret.
        if (Regex("\\d{6,}").containsMatchIn(f.replace(" ", "").replace("-", ""))) return true
        // Keywords are matched in the lowercased text, and " pin " needs a space on both sides.
        return listOf("password", "passcode", " pin ", "pin is", "otp", "cvv",
            "card number", "account number").any { it in x }
    }

    // ----- Self-test --------------------------------------------------
    // Runs a scripted scenario against a cleared store, shifting stored
    // times back to fake the hours passing, reports what she shows after
    // each step, and restores the real preferences afterwards.

    fun selfTest(ctx: Context, store: Store): String {
        // The whole file is copied first, then cleared before the scenario and restored in
        // finally, so the real values come back even if a step throws.
        val snapshot = sp(ctx).all.toMap()
        val out = StringBuilder()
        // After each step, records the label, rapport, mood and the feelings prompt text.
        fun shot(label: String) {
            out.append("== ").append(label)
                .append(" | header: [").append(label(ctx)).append(']')
                .append(" aff=").append("%.3f".format(Locale.US, affection(ctx)))
                .append(" trust=").append("%.3f".format(Locale.US, trust(ctx)))
                .append(" mood=").append(moodNow(ctx).joinToString(",") {
                    "%.2f".format(Locale.US, it)
                }).append(feelings(ctx)).append('\n')
        }
        try {
            // With the file cleared, learns reads as true and romance as false, so the learning
            // paths run and brief includes no romance section.
            sp(ctx).edit().clear().apply()
            shot("clean slate")

            event(ctx, "thriving", 1.0, true, true, "the user got the job they wanted")
            shot("got the job")
            // age moves stored timestamps back instead of waiting, because all fading is worked
            // out from those times.
            age(ctx, 4.0)
            shot("4 hours later")

            reacted(ctx, "\u2764\uFE0F")
            shot("heart reaction")
            age(ctx, 30.0)
            shot("30 hours later")

            // two late nights in a row
            event(ctx, "rested", -0.6, true, true, "the user is chatting past their bedtime")
            shot("late night 1")
            age(ctx, 24.0)
            // The second late night comes 24 hours after the first, within two days, so it adds
            // disappointment as well as worry.
            event(ctx, "rested", -0.6, true, true, "the user is up past their bedtime again")
            shot("late night 2")
            age(ctx, 14.0)

            // a slight, then an apology
            event(ctx, "valued", -0.8, true, true, "the user told you to shut up")
            // A slight of 0.8 reaches event's else branch, which also adds hurt because s is at
            // least 0.7.
            shot("a slight")
            // The apology brings a pleasant feeling, so feel eases the hurt and annoyance just
            // raised.
            event(ctx, "valued", 0.7, true, true, "the user said sorry and thanked you")
            shot("an apology")

            // something hoped for that has not happened yet
            age(ctx, 20.0)
            // It has not happened yet, so it becomes hope at 0.49 before gain.
            event(ctx, "thriving", 0.7, false, false, "the user has an interview on Friday")
            shot("a hope")

            // four days away, then back
            sp(ctx).edit().putLong("lastTalk", System.currentTimeMillis()).apply()
            // lastTalk was set to now just before this, so after a 96-hour shift talked sees a
            // four-day gap: longing at 0.83 before gain, then relief.
            age(ctx, 96.0)
            talked(ctx)
            shot("back after 4 days")
            age(ctx, 48.0)
            shot("2 days later")

            // what recall would hand her about the interview
            val full = store.memories
            // Reports only how many memories recall picks for an interview query out of all
            // stored, not the memories themselves.
            val hits = recall(ctx, store, "my interview at work went well")
            out.append("recall(interview): ").append(hits.size)
                .append(" of ").append(full.size).append('\n')
            out.append("--- brief ---").append(brief(ctx, store)).append('\n')
        } finally {
            // Puts each saved value back into the cleared file by its type.
            sp(ctx).edit().clear().apply {
                for ((k, v) in snapshot) when (v) {
                    is String -> putString(k, v)
                    is Long -> putLong(k, v)
                    is Float -> putFloat(k, v)
                    is Int -> putInt(k, v)
                    is Boolean -> putBoolean(k, v)
                    else -> {}
                }
                apply()
            }
        }
        return out.toString()
    }

    /** Shift the stored times back by [hours], as if that much time had passed. */
    private fun age(ctx: Context, hours: Double) {
        // Shifts feeling times, mAt, lastTalk and lateLast by the same amount, so fading, mood
        // drift, the absence gap and the late-night window all see the elapsed time.
        val p = sp(ctx)
        val d = (hours * HOUR).toLong()
        val arr = JSONArray(p.getString("felt", "[]"))
        for (i in 0 until arr.length()) {
            // getJSONObject and getLong throw on a damaged entry, unlike the opt calls used
            // elsewhere.
            val o = arr.getJSONObject(i)
            o.put("at", o.getLong("at") - d)
        }
        p.edit()
            .putString("felt", arr.toString())
            .putLong("mAt", p.getLong("mAt", 0L) - d)
            .putLong("lastTalk", p.getLong("lastTalk", 0L) - d)
            .putLong("lateLast", p.getLong("lateLast", 0L) - d)
            .apply()
    }
}
