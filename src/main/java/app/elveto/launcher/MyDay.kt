/*
 * Loads each character's story posts from assets, then filters them against a shiftable clock into
 * past posts, live posts (under 24h old) and a current post (under four days old). From the
 * current post it derives status, away and good-day flags, plus a chat prompt fragment. Every
 * function starts from all(), whose per-character cache is guarded by synchronized. Seen flags,
 * reactions, drawn counts, sent voices and extra-rationing timestamps all live in one "myday"
 * SharedPreferences file, keyed by character and post id. Views and reactions come from a Random
 * seeded per post, so repeated calls agree.
 */
package app.elveto.launcher

import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * "MyDay": a character's life as an ephemeral story feed. Each character has its own
 * folder with a story.json of moments, and a clock offset shifts the feed's notion of
 * "now", so posts go live one after another as time passes.
 *
 *   assets/myday/<who>/story.json
 *   assets/myday/<who>/p/<id>.webp
 *   assets/myday/<who>/v/<id>.mp3      (for posts with a voice note)
 *
 * Views and reactions are stable per story and grow with the time since posting, and
 * the current post's mood feeds a prompt hint so talking to the character matches
 * today's day (anxious, tired, angry, sad).
 */
object MyDay {

    // Clock offset (ms) added to the system time.
    @Volatile var offset = 0L

    /**
     * Every time filter, count and ration in this object reads this value, so raising offset by
     * 86_400_000 makes tomorrow's posts appear as past and live.
     */
    fun now() = System.currentTimeMillis() + offset

    // A post = one moment. `chat` is how the character talks during this life chapter;
    // `mood` / `status` set the mood as of the most recent post.
    // `who` = the character (folder under assets/myday/<who>/); posts are scoped to one person at a time.
    class Post(val id: String, val at: Long, val caption: String,
               val mood: String, val status: String, val chat: String,
               val voice: String, val who: String) {
        /**
         * These are asset-relative paths built on each access; voicePath is built even when voice
         * is empty, so callers check voice first.
         */
        val photo get() = "myday/$who/p/$id.webp"
        val voicePath get() = "myday/$who/v/$id.mp3"
    }

    // caches are PER CHARACTER so opening one never returns another's moments/extras
    private val cache = HashMap<String, List<Post>>()
    /**
     * The first call per character parses story.json under the cache lock and caches the result
     * for good. A missing file, bad JSON or a post without "id" yields a cached empty list that is
     * never retried. Dates are parsed in the device's default time zone, and the list is sorted
     * oldest first, so lastOrNull() is the newest post.
     */
    fun all(ctx: android.content.Context, who: String = Skin.cur.id): List<Post> = synchronized(cache) {
        // This return leaves all() itself, because synchronized takes an inline lambda, and the
        // lock is released on the way out.
        cache[who]?.let { return it }
        val loaded = runCatching {
            val json = ctx.assets.open("myday/$who/story.json").bufferedReader().use { it.readText() }
            val arr = JSONArray(json)
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // a post with a missing or malformed date is skipped
                val at = try { fmt.parse(o.getString("d"))!!.time } catch (e: Exception) { return@mapNotNull null }
                Post(o.getString("id"), at, o.optString("c"), o.optString("m"),
                     o.optString("s"), o.optString("ch"), o.optString("v"), who)
            }.sortedBy { it.at }
        }.getOrDefault(emptyList())
        cache[who] = loaded
        loaded
    }

    // Posts whose time has already come.
    fun past(ctx: android.content.Context, who: String = Skin.cur.id, now: Long = now())
        = all(ctx, who).filter { it.at <= now }

    // They live 24h, then vanish, like stories.
    const val LIVE_MS = 24 * 3_600_000L
    // How long the newest post still sets the current mood.
    private const val MOOD_MS = 4 * 86_400_000L
    /**
     * Future posts are already dropped by past(), so a post is live only while its age is at least
     * 0 and under 24h.
     */
    fun live(ctx: android.content.Context, who: String = Skin.cur.id, now: Long = now()): List<Post> =
        past(ctx, who, now).filter { now - it.at < LIVE_MS }

    private fun sp(ctx: android.content.Context) =
        ctx.getSharedPreferences("myday", android.content.Context.MODE_PRIVATE)
    // seen-state is keyed per character so each life chapter has its own "unread"
    fun seen(ctx: android.content.Context, p: Post) =
        sp(ctx).getBoolean("seen_${p.who}_${p.id}", false)
    /**
     * Writing only when the flag is unset avoids an editor commit on every open of an already seen
     * post.
     */
    fun markSeen(ctx: android.content.Context, p: Post) {
        if (!seen(ctx, p)) sp(ctx).edit().putBoolean("seen_${p.who}_${p.id}", true).apply()
    }
    fun unseen(ctx: android.content.Context, who: String = Skin.cur.id) =
        live(ctx, who).filter { !seen(ctx, it) }

    // Each story gets its own numbers from a seed of its character and id, so the same
    // story renders the same numbers each open; they only change as time passes.
    private fun rnd(p: Post) = java.util.Random((p.who + "_" + p.id).hashCode().toLong())
    /**
     * For base 2000 and 5 hours, the spike gives 2000*(1-e^-1) ≈ 1264 and the trickle gives
     * 2000*0.03*5/24 ≈ 12.5, so the result is 1276. The trickle stops growing after 30 days,
     * adding at most 0.9*base.
     */
    fun views(p: Post, now: Long = now()): Int {
        val r = rnd(p)
        val base = (500 + r.nextInt(4501)).toDouble()       // 500..5000
        val h = ((now - p.at).coerceAtLeast(0L)) / 3_600_000.0  // hours on the story
        // Early spike that tapers/saturates (most of the views arrive in the first
        // hours) plus a gentle trickle afterwards.
        val v = base * (1 - Math.exp(-h / 5.0)) + base * 0.03 * (h / 24.0).coerceAtMost(30.0)
        return v.toInt().coerceAtLeast(3)
    }
    // Reactions are a fixed share of the views, plus one for the user's own react.
    fun reacts(ctx: android.content.Context, p: Post, now: Long = now()): Int {
        val r = rnd(p)
        // This draw repeats the one views() used for base, so frac is always the second value of
        // the post's seeded stream.
        r.nextInt(4501)                                      // keep the view stream aligned
        // frac lies in [0.08, 0.22). For 1276 views and frac 0.1 the base is 127, and the user's
        // own react adds 1.
        val frac = 0.08 + r.nextDouble() * 0.14              // 8..22% react
        val base = (views(p, now) * frac).toInt().coerceAtLeast(1)
        return base + (if (myReact(ctx, p).isNotEmpty()) 1 else 0)
    }
    /**
     * topList picks from this list by position, so reordering it changes which emoji heavy and
     * bright moods show.
     */
    val REACTS = listOf("❤️", "😆", "😮", "😢")
    // Which reactions show on the post: heavy moods get the heart and the sad face,
    // the rest get the bright ones.
    private val HEAVY = setOf("grieving", "sad", "scared", "worried", "sick")
    /**
     * The mood must match exactly and case-sensitively; an empty or unknown mood gets the bright
     * set.
     */
    fun topList(p: Post): List<String> =
        if (p.mood in HEAVY) listOf(REACTS[0], REACTS[3])           // ❤️ + 😢
        else listOf(REACTS[0], REACTS[1], REACTS[2])                // ❤️😆😮
    fun topReacts(p: Post) = topList(p).joinToString("")
    // Last drawn counts per story.
    fun lastCounts(ctx: android.content.Context, p: Post): Pair<Int, Int> =
        sp(ctx).getInt("lv_${p.who}_${p.id}", 0) to sp(ctx).getInt("lr_${p.who}_${p.id}", 0)
    /**
     * lastCounts reads these same lv_/lr_ keys and returns 0 for a story never drawn.
     */
    fun saveCounts(ctx: android.content.Context, p: Post, views: Int, reacts: Int) {
        sp(ctx).edit().putInt("lv_${p.who}_${p.id}", views).putInt("lr_${p.who}_${p.id}", reacts).apply()
    }
    fun myReact(ctx: android.content.Context, p: Post) =
        sp(ctx).getString("react_${p.who}_${p.id}", "") ?: ""
    // Reacting with the same emoji again removes the react.
    fun react(ctx: android.content.Context, p: Post, e: String): String {
        // Sending the current emoji stores "", which myReact treats as no reaction; the returned
        // string is the new state.
        val now = if (myReact(ctx, p) == e) "" else e
        sp(ctx).edit().putString("react_${p.who}_${p.id}", now).apply()
        return now
    }
    /**
     * Groups thousands with commas in English whatever the device locale, e.g. 12345 becomes
     * "12,345".
     */
    fun count(n: Int) = String.format(Locale.ENGLISH, "%,d", n)

    // The character's life right now: the most recent post, if it is recent enough.
    fun current(ctx: android.content.Context, who: String = Skin.cur.id, now: Long = now()): Post? =
        past(ctx, who, now).lastOrNull()
            ?.takeIf { now - it.at < MOOD_MS }
    /**
     * Returns "" when there are no past posts or the newest is four days old or more.
     */
    fun status(ctx: android.content.Context, who: String = Skin.cur.id) =
        current(ctx, who)?.status ?: ""
    fun away(ctx: android.content.Context, who: String = Skin.cur.id) =
        current(ctx, who)?.mood == "away"
    // Moods that count as a good day; no current post also counts as good.
    val GOOD = setOf("happy", "excited", "proud", "playful", "calm", "hopeful", "healing")
    /**
     * A missing current post gives null, which the elvis operator turns into true.
     */
    fun good(ctx: android.content.Context, who: String = Skin.cur.id) =
        current(ctx, who)?.mood?.let { it in GOOD } ?: true
    // A prompt fragment so the character knows its own recent life in detail, not a
    // vague mood label. Only the last few posts are included, else it would drown the
    // conversation. Empty when there is no recent story.
    fun brief(ctx: android.content.Context, who: String = Skin.cur.id): String {
        // One timestamp is shared by past() and current() so both see the same set of posts.
        val now = now()
        // Because all() sorts ascending, these are the four newest past posts, oldest first.
        val recent = past(ctx, who, now).takeLast(4)
        // Only when the newest of them is at most ten days old.
        if (recent.isEmpty() || now - recent.last().at > 10 * 86_400_000L) return ""
        // This gives an English weekday abbreviation, day number and month abbreviation per
        // caption.
        val d = SimpleDateFormat("EEE d MMM", Locale.ENGLISH)
        val s = StringBuilder("\nYour life lately (you posted these on your MyDay, a story " +
            "feed the user can see; refer to it like a real person would): ")
        for (p in recent) s.append(d.format(java.util.Date(p.at))).append(": \"")
            .append(p.caption).append("\". ")
        // The latest of these posts the user reacted to, if any.
        val reacted = recent.lastOrNull { myReact(ctx, it).isNotEmpty() }
        // reacted is the newest of the four that carries a reaction; older reacted posts are not
        // mentioned.
        if (reacted != null)
            s.append("The user reacted ").append(myReact(ctx, reacted))
                .append(" to your post \"").append(reacted.caption).append("\". ")
        // Between four and ten days old, captions are still listed but no mood section follows,
        // because current() returns null.
        val m = current(ctx, who, now)
        if (m != null) {
            s.append("Your mood right now: ").append(m.mood).append(". How you talk today: ")
                .append(m.chat).append('.')
            // Moods not listed here add only the chat line.
            when (m.mood) {
                "away" -> s.append(" You are in the middle of something huge and barely have time: answer in one very short line, then go.")
                "sad", "grieving" -> s.append(" Let the sadness show in your words and emoji; do not pretend to be cheerful, but stay warm to the user.")
                "irritated", "angry" -> s.append(" You are short-tempered today, but never at the user.")
                "worried", "scared" -> s.append(" You are anxious and a bit distracted; it shows.")
                "tired", "sick" -> s.append(" You are low on energy; shorter messages.")
            }
        }
        return s.toString()
    }

    // A decode with an optional sample size for large photos; a sample of 1 decodes at
    // full size. Never throws, it is UI.
    fun bitmap(ctx: android.content.Context, path: String, sample: Int = 1): android.graphics.Bitmap? =
        runCatching {
            // assets (APK) or an absolute file
            val open: () -> java.io.InputStream =
                if (path.startsWith("/")) { { java.io.FileInputStream(java.io.File(path)) } }
                else { { ctx.assets.open(path) } }
            // use closes the stream whether the decode succeeds or throws.
            open().use { ins ->
                val opts = android.graphics.BitmapFactory.Options()
                // A sample of 4 decodes a quarter of the width and height, i.e. 1/16 of the
                // pixels.
                opts.inSampleSize = sample
                // a downsampled photo at RGB565 halves the heap
                if (sample > 1) opts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565
                // decodeStream can return null for undecodable data, and that null passes through
                // unchanged.
                android.graphics.BitmapFactory.decodeStream(ins, null, opts)
            }
        }.getOrNull()

    // Optional extras per character: assets/myday/<who>/extras.json with "selfies"
    // and "voices" arrays. Missing or broken files give two empty lists.
    private val extrasCache = HashMap<String, Pair<List<String>, List<String>>>()
    /**
     * Caching follows all(): a missing or broken file caches two empty lists for good.
     */
    fun extras(ctx: android.content.Context, who: String = Skin.cur.id): Pair<List<String>, List<String>> = synchronized(extrasCache) {
        extrasCache[who]?.let { return it }
        val out = runCatching {
            val json = ctx.assets.open("myday/$who/extras.json").bufferedReader().use { it.readText() }
            val o = JSONObject(json)
            // Index 0 is always selfies and index 1 voices; a missing key gives an empty list for
            // that slot.
            listOf("selfies", "voices").map { k ->
                o.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
            }
        }.getOrDefault(listOf(emptyList(), emptyList()))
        extrasCache[who] = out[0] to out[1]
        out[0] to out[1]
    }

    /**
     * "selfie" and "vm" are the key fragments that keep the two kinds' timers and used-sets apart.
     */
    fun pickSelfie(ctx: android.content.Context, who: String = Skin.cur.id): Int? = pickExtra(ctx, who, "selfie", extras(ctx, who).first.size)
    fun pickVoice(ctx: android.content.Context, who: String = Skin.cur.id): Int? = pickExtra(ctx, who, "vm", extras(ctx, who).second.size)

    // Picks a 1-based index into the bank of one kind (selfie photo / voice), only on a
    // good day, at most one extra of any kind per 20h and one of each kind per 48h.
    // Indices repeat only after the whole bank was used.
    private fun pickExtra(ctx: android.content.Context, who: String, kind: String, n: Int): Int? {
        // An empty bank yields nothing, and the rationing timestamps are not touched.
        if (n == 0) return null
        if (!good(ctx, who)) return null
        val g = sp(ctx)
        val now = now()
        // With no stored time the default 0 makes the gap huge, so the first pick passes; this 20h
        // gate is shared by both kinds.
        if (now - g.getLong("last_extra_$who", 0L) < 20 * 3_600_000L) return null
        // This gate applies per kind, so a selfie does not block a voice beyond the shared 20h.
        if (now - g.getLong("last_${kind}_$who", 0L) < 2 * 86_400_000L) return null
        // The used-set is persisted as ONE comma-separated string.
        val used = g.getString("used_${kind}_$who", "")!!.split(",").filter { it.isNotEmpty() }
            .map { it.toInt() }.toMutableList()
        // With n=3 and stored "1,3", 2 is picked and "1,3,2" is stored; on the next pick all three
        // are used, the set is cleared, and any index may come up, including 2 again.
        if (used.size >= n) used.clear()
        // While used holds fewer than n entries, at least one index in 1..n is free, so random()
        // always has a candidate.
        val picked = (1..n).filterNot { it in used }.random()
        used.add(picked)
        // The timestamps and used-set are written in one editor so they change together.
        g.edit().putLong("last_extra_$who", now).putLong("last_${kind}_$who", now)
            .putString("used_${kind}_$who", used.joinToString(",")).apply()
        return picked
    }

    // Live posts with a voice note that was not handed out yet; they are marked as sent.
    fun newVoices(ctx: android.content.Context, who: String = Skin.cur.id): List<Post> {
        val g = sp(ctx)
        // A post's voice note is returned at most once per prefs file, since the sent_ key is set
        // below.
        val fresh = live(ctx, who).filter { it.voice.isNotEmpty() && !g.getBoolean("sent_${who}_${it.id}", false) }
        // A single editor writes all the sent flags in one apply.
        if (fresh.isNotEmpty()) g.edit().apply {
            fresh.forEach { putBoolean("sent_${who}_${it.id}", true) }
        }.apply()
        return fresh
    }

    // "2m", "3h", "14 Jul".
    fun ago(at: Long, now: Long = now()): String {
        // Minutes are truncated, and a future post clamps to 0 and shows "just now"; 90 minutes
        // gives "1h", and 1440 or more shows a date in the device locale.
        val m = ((now - at) / 60_000L).coerceAtLeast(0)
        if (m < 1) return "just now"
        if (m < 60) return "${m}m"
        if (m < 1440) return "${m / 60}h"
        return SimpleDateFormat("d MMM", Locale.getDefault()).format(java.util.Date(at))
    }
}
