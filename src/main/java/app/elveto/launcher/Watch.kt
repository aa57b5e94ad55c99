/*
 * Turns the phone's foreground-app events into per-day usage summaries, keeps them as JSON in one
 * private preferences file, and uses them to pick one thing worth remarking on and to voice it.
 * Data flows from measure (events to Day) through record (store finished days and today) into past
 * and rhythm (baseline and daily sleep and busy hours), then notice ranks candidate Seen items and
 * sentence, friendly or situation turn the winner into words. All state, from switches and day
 * records to the said topics, nudge counts and the spoke window, lives in that one preferences
 * file. After a line is shown, said must be called so the daily cap, the gap and the repeat filter
 * hold, and reply only sees what it answers if spoke was called within the previous 45 minutes.
 */
package app.elveto.launcher

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Watch: light phone-use observation. It only reads the usage stats that
 * Android already collects (which app is in front, and when), never message
 * content. Its notes are kept in the app's preferences. Its memory is used to
 * learn what is normal for the user, so that a change from that can be spotted.
 */
object Watch {
    /**
     * One minute in milliseconds; every duration limit and threshold in this object is a multiple
     * of it.
     */
    const val MIN = 60_000L

    /** Friendly names for app groups. */
    val groupNames = linkedMapOf(
        "short" to "short videos", "social" to "social media", "shop" to "shopping",
        "game" to "games", "video" to "videos", "chat" to "chatting",
        "music" to "music", "news" to "news", "work" to "work and study",
        "photo" to "photos", "other" to "other apps"
    )

    /** Package prefixes for each group. Checked before the system category. */
    private val known: List<Pair<String, List<String>>> = listOf(
        "shop" to listOf("com.shopee", "com.lazada", "com.einnovation.temu", "com.zzkko",
            "com.alibaba.aliexpresshd", "com.amazon.mShop", "com.ebay", "com.zalora",
            "com.shein", "com.taobao", "com.alibaba.intl"),
        "short" to listOf("com.zhiliaoapp.musically", "com.ss.android.ugc", "com.kwai",
            "com.likee", "video.like", "com.snackvideo", "com.lemon.lvoverseas"),
        "social" to listOf("com.facebook.katana", "com.facebook.lite", "com.instagram.android",
            "com.instagram.barcelona", "com.twitter.android", "com.snapchat.android",
            "com.reddit.frontpage", "com.pinterest", "com.tumblr", "com.linkedin"),
        "chat" to listOf("com.facebook.orca", "com.facebook.mlite", "com.whatsapp", "org.telegram",
            "org.thunderdog", "com.viber", "jp.naver.line", "com.discord", "com.google.android.apps.messaging",
            "com.kakao.talk", "com.tencent.mm", "com.skype"),
        "video" to listOf("com.google.android.youtube", "com.netflix", "com.disney",
            "com.amazon.avod", "tv.twitch", "com.iqiyi", "com.viu", "com.hbo"),
        "music" to listOf("com.spotify", "com.google.android.apps.youtube.music",
            "com.apple.android.music", "deezer", "com.soundcloud"),
        "game" to listOf("com.mobile.legends", "com.tencent.ig",
            "com.garena", "com.miHoYo", "com.HoYoverse", "com.supercell",
            "com.roblox", "com.mojang", "com.activision", "com.dts.freefire",
            "com.riotgames", "com.king."),
        "work" to listOf("com.google.android.apps.docs", "com.microsoft.office",
            "com.microsoft.teams", "com.notion", "com.duolingo", "com.google.android.apps.classroom",
            "com.quizlet", "com.slack", "com.google.android.gm", "com.microsoft.outlook",
            "com.google.android.calendar", "com.zoom", "us.zoom", "com.canva")
    )

    /** Home screen apps. Going home ends the current app's time. */
    private val homes = setOf("com.google.android.apps.nexuslauncher", "com.android.launcher3",
        "com.sec.android.app.launcher", "com.miui.home", "com.huawei.android.launcher",
        "com.oppo.launcher", "com.transsion.hilauncher", "com.transsion.XOSLauncher")

    /**
     * Things that show up on top of another app (notification shade, permission
     * pop-ups). When they are in front, we do not count it as changing apps.
     */
    private val overlays = setOf("com.android.systemui", "com.google.android.permissioncontroller",
        "com.android.permissioncontroller", "com.google.android.gms", "android",
        "com.android.intentresolver")

    // ---- what we keep, who to tell off, for what ---------------------------------

    /** When "over a limit" is worth commenting on, measured in time on the phone. */
    private val minMs = mapOf("short" to 60 * MIN, "social" to 90 * MIN, "game" to 90 * MIN,
        "video" to 120 * MIN, "chat" to 180 * MIN, "news" to 90 * MIN, "photo" to 60 * MIN,
        "other" to 240 * MIN)

    // ---- on/off and strictness ------------------------------------------------

    private fun sp(ctx: Context) = ctx.getSharedPreferences("lilith_watch", Context.MODE_PRIVATE)

    /** The master switch, default off. */
    fun enabled(ctx: Context) = sp(ctx).getBoolean("on", false)
    /**
     * The switch is written with apply, so the write is asynchronous but visible to later reads in
     * this process.
     */
    fun setEnabled(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("on", v).apply()

    /** How strict: 0 = relaxed, 1 = normal, 2 = strict. */
    fun strict(ctx: Context) = sp(ctx).getInt("strict", 1)
    /**
     * The value is stored as given; notice and mayNudge clamp it to 0..2 before using it as an
     * index into their three-entry tables.
     */
    fun setStrict(ctx: Context, v: Int) = sp(ctx).edit().putInt("strict", v).apply()

    /** Whether she may show little notes about your life. */
    fun messages(ctx: Context) = sp(ctx).getBoolean("msgs", true)
    /**
     * The notes switch is only read and written here, and forget carries it over.
     */
    fun setMessages(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("msgs", v).apply()

    // ---- "she just spoke, and is waiting for an answer" --------------------------

    /** Remember what she just said and when. */
    fun spoke(ctx: Context, kind: String, text: String) {
        // spokeAt starts the 45-minute window that justSpoke checks; kind and text say what is
        // awaiting an answer.
        val e = sp(ctx).edit().putLong("spokeAt", System.currentTimeMillis())
            .putString("spokeKind", kind).putString("spokeText", text)
        // Her first discovery also counts as revealing the rhythm.
        if (kind == "discover") e.putBoolean("discovered", true).putLong("revealed", System.currentTimeMillis())
        // Saving the current sleep start here gives notice a reference to measure a later shift
        // against; when no rhythm is known nothing is stored, and a sleepFrom of -1 is stored as
        // is and later read as unknown.
        if (kind == "discover" || kind == "shift") rhythm(ctx)?.let { e.putInt("lastSleep", it.sleepFrom) }
        // All keys go out in one apply, so the kind, text and time never land separately.
        e.apply()
    }

    /** The kind she just spoke, if that was within the last 45 minutes and not yet answered. */
    fun justSpoke(ctx: Context): String? {
        val s = sp(ctx)
        // Example: spoke at 10:00, checked at 10:44 gives the kind, at 10:46 gives null; after
        // answered sets spokeAt to 0 the difference is huge, so the result is null.
        return if (System.currentTimeMillis() - s.getLong("spokeAt", 0L) < 45 * MIN)
            s.getString("spokeKind", null) else null
    }

    // ---- lines waiting to be spoken ----------------------------------------------

    fun queueLine(ctx: Context, t: String): Boolean = synchronized(this) {
        // Locked on the object so a read-append-write here cannot interleave with takeLines in
        // this process; unreadable stored JSON is replaced by an empty array instead of failing.
        val a = try { JSONArray(sp(ctx).getString("pending", "[]")) } catch (e: Exception) { JSONArray() }
        a.put(t)
        // commit writes synchronously, so the Boolean result reports whether the write succeeded
        // and the next reader sees the new line.
        sp(ctx).edit().putString("pending", a.toString()).commit()
    }

    /**
     * Drains the queue: lines come back in the order they were queued and the stored list is
     * removed, so each line is handed out once.
     */
    fun takeLines(ctx: Context): List<String> = synchronized(this) {
        val a = try { JSONArray(sp(ctx).getString("pending", "[]")) } catch (e: Exception) { JSONArray() }
        // Removed with commit before the list is built, so a queueLine after this call starts from
        // an empty list.
        sp(ctx).edit().remove("pending").commit()
        (0 until a.length()).map { a.getString(it) }
    }

    /** A reply arrived. The awaiting window closes. */
    fun answered(ctx: Context) { sp(ctx).edit().putLong("spokeAt", 0L).apply() }

    /** "forget" for Watch. Wipe everything seen and learned, but keep the on/off switch, the strictness and the notes switch. */
    fun forget(ctx: Context) {
        // The three settings are read before clear, since clear would otherwise wipe them along
        // with day records, said sets, nudge counts and the spoke state.
        val on = enabled(ctx); val str = strict(ctx); val msg = messages(ctx)
        sp(ctx).edit().clear().putBoolean("on", on).putInt("strict", str).putBoolean("msgs", msg).apply()
    }

    // ---- how to measure ----------------------------------------------------------

    private fun midnight(daysAgo: Int): Long {
        // Local-time start of a day: daysAgo 0 is today's midnight and 1 is yesterday's; Calendar
        // carries the subtraction across month and year boundaries.
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_YEAR, -daysAgo)
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /** One day's notes: how long in each group, and how many times each app was opened. */
    class Day(
        val ms: HashMap<String, Long> = HashMap(),
        val opens: HashMap<String, Int> = HashMap(),
        val apps: HashMap<String, Long> = HashMap(),       // time per app
        val appOpens: HashMap<String, Int> = HashMap(),    // opens per app
        var late: Long = 0L,
        val hours: LongArray = LongArray(24)               // time per hour of the day
    ) {
        /**
         * Sum of all group times; every span adds to both ms and apps, so this also equals the
         * full app time measured for the day.
         */
        val total get() = ms.values.sum()

        /**
         * Only the 15 largest apps by time and by opens are kept, while group totals, late time
         * and the 24 hourly slots are stored in full, so a reloaded Day has exact totals but a
         * partial app list.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("ms", JSONObject(ms))
            .put("opens", JSONObject(opens))
            .put("apps", JSONObject(apps.entries.sortedByDescending { it.value }.take(15).associate { it.key to it.value }))
            .put("appOpens", JSONObject(appOpens.entries.sortedByDescending { it.value }.take(15).associate { it.key to it.value }))
            .put("late", late)
            .put("h", JSONArray().apply { hours.forEach { put(it) } })

        /**
         * from is the inverse of toJson and is what load uses to rebuild stored days.
         */
        companion object {
            // Missing keys leave the empty defaults, values that are not numbers read as 0, and an
            // hour array longer than 24 is cut while a shorter one leaves the rest at zero.
            fun from(o: JSONObject) = Day().apply {
                // Each stored key maps straight back, so group totals after a reload match what
                // toJson wrote.
                o.optJSONObject("ms")?.let { x -> x.keys().forEach { ms[it] = x.optLong(it) } }
                o.optJSONObject("opens")?.let { x -> x.keys().forEach { opens[it] = x.optInt(it) } }
                o.optJSONObject("apps")?.let { x -> x.keys().forEach { apps[it] = x.optLong(it) } }
                o.optJSONObject("appOpens")?.let { x -> x.keys().forEach { appOpens[it] = x.optInt(it) } }
                // A record without "late" reads as 0 instead of failing.
                late = o.optLong("late")
                // minOf keeps the copy within the 24 hourly slots whatever length was stored.
                o.optJSONArray("h")?.let { a -> for (i in 0 until minOf(24, a.length())) hours[i] = a.optLong(i) }
            }
        }
    }

    /** Which app belongs in which group (the fixed list first, then the phone's app category, else "other"). */
    fun groupOf(ctx: Context, pkg: String): String {
        // The first matching prefix wins, checked group by group in list order, so a package
        // matching entries in two groups takes the earlier group and never reaches the system
        // category.
        for ((g, list) in known) if (list.any { pkg.startsWith(it) }) return g
        // A package that cannot be looked up gives -1 here and so falls to "other".
        @Suppress("DEPRECATION") val cat = try { ctx.packageManager.getApplicationInfo(pkg, 0).category } catch (e: Exception) { -1 }
        return when (cat) {
            ApplicationInfo.CATEGORY_GAME -> "game"
            ApplicationInfo.CATEGORY_AUDIO -> "music"
            ApplicationInfo.CATEGORY_VIDEO -> "video"
            ApplicationInfo.CATEGORY_IMAGE -> "photo"
            ApplicationInfo.CATEGORY_SOCIAL -> "social"
            ApplicationInfo.CATEGORY_NEWS -> "news"
            ApplicationInfo.CATEGORY_PRODUCTIVITY -> "work"
            else -> "other"
        }
    }

    /** The app's label as the phone shows it, else the last part of the package name. */
    fun label(ctx: Context, pkg: String): String = try {
        // The label comes from the installed application info; any failure goes to the catch
        // below.
        val pm = ctx.packageManager
        // Example of the fallback below: a lookup failure for "com.example.notes" gives "notes".
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (e: Exception) { pkg.substringAfterLast('.') }

    /** Whether usage access is granted. */
    fun allowed(ctx: Context): Boolean {
        // Only MODE_ALLOWED counts as granted; a default or denied mode returns false.
        @Suppress("DEPRECATION")
        val mode = (ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).let {
            // From Android Q the check uses unsafeCheckOpNoThrow, on older versions
            // checkOpNoThrow; both ask for this app's own uid and package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                it.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName)
            else it.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName)
        }
        // Other modes, including MODE_DEFAULT, read as not granted.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Go through phone events between "from" and "to". Count whichever app is on
     * screen, the time between switches, and how many times each app was opened.
     * (Not content, just movement.)
     */
    fun measure(ctx: Context, from: Long, to: Long): Day {
        // Starts empty, so a failed query or an event-free range still yields a valid Day with
        // zero totals.
        val d = Day()
        val qm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // A null result from queryEvents returns the empty Day at once.
        val events = qm.queryEvents(from, to) ?: return d
        // One Event object is reused; getNextEvent overwrites it on each step.
        val e = UsageEvents.Event()
        // pkg is the app whose span is open and spanStart is when that span began; null means nothing is
        // being timed.
        var pkg: String? = null
        var spanStart = 0L
        // Groups are cached per package because groupOf may ask the package manager each time.
        val groupOfPkg = HashMap<String, String>()
        // lastOpen is the last package seen in front, which decides whether a foreground event
        // counts as a new open.
        var lastOpen: String? = null

        // Local helper that reads through the cache; the first call for a package fills it.
        fun g(p: String) = groupOfPkg.getOrPut(p) { groupOf(ctx, p) }
        // Closes the open span at "at", adding its time to the app, its group, the late total and
        // the hourly slots, then clears pkg; with no open span it does nothing.
        fun closeSpan(at: Long) {
            val p = pkg ?: return
            // Example: an app in front from 22:00 until the next event at 03:00 gives five hours,
            // counted as four.
            val len = (at - spanStart).coerceIn(0L, 240L * MIN)      // a single span counts at most four hours
            // Spans of zero length, or with an event time before the start, add nothing.
            if (len > 0) {
                d.apps[p] = (d.apps[p] ?: 0L) + len
                val gs = g(p); d.ms[gs] = (d.ms[gs] ?: 0L) + len
                // The late check uses only the hour the span began, so a span starting at 23:10
                // counts wholly as late while one starting at 22:50 adds nothing, however long
                // either runs.
                val h = Calendar.getInstance().also { it.timeInMillis = spanStart }.get(Calendar.HOUR_OF_DAY)
                if (h >= 23 || h < 5) d.late += len
                // Spread the time into the hours it was actually used in.
                var t = at - len
                // Example: a span from 10:40 to 12:15 puts 20 minutes in slot 10, 60 in slot 11
                // and 15 in slot 12.
                while (t < at) {
                    // Each slot is found by the local hour of the current position, which moves
                    // forward one hour boundary at a time.
                    val hh = Calendar.getInstance().also { it.timeInMillis = t }.get(Calendar.HOUR_OF_DAY)
                    val edge = Calendar.getInstance().also { it.timeInMillis = t
                        it.set(Calendar.MINUTE, 0); it.set(Calendar.SECOND, 0)
                        it.set(Calendar.MILLISECOND, 0); it.add(Calendar.HOUR_OF_DAY, 1) }.timeInMillis
                    // The step ends at the next full hour or at the span end, whichever comes
                    // first.
                    val next = minOf(edge, at)
                    d.hours[hh] += next - t
                    t = next
                }
            }
            // Clearing pkg makes a second close at the same moment a no-op.
            pkg = null
        }

        // Events arrive in time order, which the span logic relies on to pair each start with the
        // next close.
        while (events.hasNextEvent()) {
            events.getNextEvent(e)
            // Events with no package name are skipped without touching the open span.
            val pn = e.packageName ?: continue
            @Suppress("DEPRECATION")
            when (e.eventType) {
                // Only foreground moves and screen-off affect the tally; other event types fall
                // through the when.
                UsageEvents.Event.MOVE_TO_FOREGROUND -> {
                    // Overlays are ignored entirely, so time keeps running for the app underneath
                    // and coming back from the shade is not a new open.
                    if (pn in overlays) continue
                    // This app and home screens close the current span without opening one, so
                    // their time is not counted, and lastOpen is set so the next app counts as
                    // newly opened.
                    if (pn == ctx.packageName || pn in homes) { closeSpan(e.timeStamp); lastOpen = pn; continue }
                    // A new foreground event for the app already timed, such as another of its
                    // screens, keeps the span running instead of restarting it.
                    if (pkg != pn) {
                        closeSpan(e.timeStamp)
                        pkg = pn; spanStart = e.timeStamp
                    }
                    // Opens count only when the previous foreground package differs, after
                    // screen-off, after home, or after another app; returning from an overlay does
                    // not count.
                    if (lastOpen != pn) {
                        // The count goes both to the app and to its group, since later code reads
                        // both.
                        d.appOpens[pn] = (d.appOpens[pn] ?: 0) + 1
                        d.opens[g(pn)] = (d.opens[g(pn)] ?: 0) + 1
                    }
                    // Set after counting so repeated foreground events of the same app add no more
                    // opens.
                    lastOpen = pn
                }
                // Screen-off ends the span at that moment.
                UsageEvents.Event.SCREEN_NON_INTERACTIVE -> {
                    closeSpan(e.timeStamp)
                    // Clearing lastOpen makes the same app count as opened again once the screen
                    // is back on.
                    lastOpen = null
                }
            }
        }
        // An app still in front at the end of the range is counted up to "to"; spans only begin at
        // foreground events inside the range, so an app already in front at "from" with no such
        // event adds nothing.
        closeSpan(to)
        // The Day returned holds only what was seen between from and to.
        return d
    }

    // ---- daily record ---------------------------------------------------------------

    private val dayFmt get() = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * Day records live under "d_" plus the yyyy-MM-dd date; a record that no longer parses reads
     * as null, the same as a missing one.
     */
    private fun load(ctx: Context, key: String): Day? =
        sp(ctx).getString("d_$key", null)?.let { try { Day.from(JSONObject(it)) } catch (e: Exception) { null } }

    /**
     * Each day's notes are taken at most once, once that day is over. Past days
     * are kept as one summary only. Today is refreshed every sweep.
     * Notes older than about a month are erased.
     */
    fun record(ctx: Context): Day {
        // One timestamp is used for today's measurement and today's key so both refer to the same
        // moment.
        val now = System.currentTimeMillis()
        // One editor collects every write below and applies them together at the end.
        val s = sp(ctx).edit()
        // Backfill the finished days of the last week, once each.
        for (i in 7 downTo 1) {
            // The key is the date of day i's own midnight, in yyyy-MM-dd form.
            val k = dayFmt.format(Date(midnight(i)))
            // The full2_ flag marks a day measured after it ended; once set that day is never
            // measured again by this loop.
            if (sp(ctx).getBoolean("full2_$k", false)) continue
            // A finished day runs from its own midnight to the next one, so day 1 covers all of
            // yesterday.
            val f = measure(ctx, midnight(i), midnight(i - 1))
            // An empty measurement does not overwrite a day already stored.
            if (f.total > 0 || load(ctx, k) == null) s.putString("d_$k", f.toJson().toString())
            // The flag is set even when an empty measurement was not stored, so the day is not
            // retried on later sweeps.
            s.putBoolean("full2_$k", true)
        }
        // Today runs from this midnight to now and is rewritten on every call, so it always
        // reflects the latest sweep.
        val m = measure(ctx, midnight(0), now)
        // The key uses today's date, so later calls on the same day overwrite one entry.
        s.putString("d_${dayFmt.format(Date(now))}", m.toJson().toString())
        // Erase everything older than about a month.
        val cutoff = dayFmt.format(Date(midnight(30)))
        // Iterates the values stored before this sweep's edits, so the put above is not in this
        // set, but today's date is never older than the cutoff anyway.
        for (key in sp(ctx).all.keys) {
            // For both "d_" and "full2_" keys this yields the date part.
            val k = key.substringAfter('_')
            // Only keys with the d_ or full prefixes are considered for removal.
            if (!key.startsWith("d_") && !key.startsWith("full")) continue
            // yyyy-MM-dd strings sort in date order, so a plain string compare against the cutoff
            // picks the dates more than 30 days back.
            if (k < cutoff) s.remove(key)
        }
        // A single asynchronous apply writes the backfill, today's record and the removals
        // together.
        s.apply()
        // Today's measurement is returned directly, not read back from storage.
        return m
    }

    /** The last "n" days including today, newest last (from a quick sweep, not from the record). */
    fun week(ctx: Context, n: Int = 7): List<Pair<Long, Day>> =
        (n - 1 downTo 0).map { i ->
            val f = midnight(i)
            // Today ends at the current time, every other day at the next midnight.
            val t = if (i == 0) System.currentTimeMillis() else midnight(i - 1)
            // Each entry pairs a day's start time with a fresh measurement, so this does not read
            // or change the stored record.
            f to measure(ctx, f, t)
        }

    /** The last "n" past days (not today, today uses the quick sweep) that have a summary stored. */
    fun past(ctx: Context, n: Int): List<Day> {
        // Results follow i from 1 upward, so the most recent day comes first.
        val out = ArrayList<Day>()
        // Days with no stored record are skipped, so fewer than n may come back.
        for (i in 1..n) load(ctx, dayFmt.format(Date(midnight(i))))?.let { out.add(it) }
        // Ignore days with next to no use, they are not a true base.
        return out.filter { it.total > 5 * MIN }
    }

    /** The average of "f" over the given days, 0 when there are none. */
    fun usual(days: List<Day>, f: Day.() -> Long): Long =
        if (days.isEmpty()) 0L else days.sumOf { it.f() } / days.size

    // ---- the things she may notice -------------------------------------------------

    class Seen(val topic: String, val kind: String, val group: String, val app: String,
               val today: Long, val usual: Long, val opens: Int, val usualOpens: Int,
               val streak: Int, val score: Float)

    /**
     * What she has noticed today: the highest-scoring thing not yet said today.
     * The score is how far beyond normal it was, it is used to rank.
     */
    fun notice(ctx: Context, today: Day, hour: Int): Seen? {
        /**
         * The baseline is the last seven stored days, each with more than five minutes of use.
         */
        val base = past(ctx, 7)
        /**
         * Clamped so a stored value outside 0..2 cannot index past the tables below.
         */
        val strict = strict(ctx).coerceIn(0, 2)
        /**
         * How many times the usual amount triggers a note: relaxed 2x, normal 1.5x, strict 1.2x.
         */
        val margin = floatArrayOf(2f, 1.5f, 1.2f)[strict]      // times over normal
        /**
         * Topics already spoken today, from the date-keyed set that said() maintains.
         */
        val said = sp(ctx).getStringSet("said_${dayFmt.format(Date())}", emptySet()) ?: emptySet()
        val all = ArrayList<Seen>()
        // The last seven days in order, newest first, with an empty Day where nothing is stored;
        // read only once a note needs its streak.
        val recent by lazy { (1..7).map { load(ctx, dayFmt.format(Date(midnight(it)))) ?: Day() } }

        // Time per group: over the floor for this strictness, or over the usual by the margin.
        for ((g, floor) in minMs) {
            // The floor for the group comes from minMs; only groups listed there are checked.
            val t = today.ms[g] ?: 0L
            // Zero when there is no baseline, which leaves the scaled floor as the only bar.
            val u = usual(base) { ms[g] ?: 0L }
            // The bar is the larger of the floor scaled by margin/1.5 and the usual times margin;
            // example for short videos at normal strictness with a usual of 50 minutes: max(60,
            // 75) gives 75 minutes, at strict max(48, 60) gives 60.
            val high = maxOf((floor * (margin / 1.5f)).toLong(), (u * margin).toLong())
            // "other" has a floor but is never reported; the streak bar is the larger of the floor
            // and 1.2 times usual, and the score is today over the bar, at least 1, so 90 minutes
            // against 75 scores 1.2.
            if (t >= high && g != "other") all.add(Seen("over_$g", "over", g, topApp(today, ctx, g),
                t, u, 0, 0, streakOf(recent, g, maxOf(floor, (u * 1.2f).toLong())), t.toFloat() / maxOf(high, 1)))
        }
        // Shopping counts opens, not time.
        val so = today.opens["shop"] ?: 0
        /**
         * Integer average of daily shopping opens, 0 with no baseline.
         */
        val us = if (base.isEmpty()) 0 else base.sumOf { it.opens["shop"] ?: 0 } / base.size
        /**
         * The open bar at no baseline is 8 relaxed, 6 normal and 4 strict (6 times 0.8 is 4.8, cut
         * to 4).
         */
        val hi = maxOf((6 * (margin / 1.5f)).toInt(), (us * margin).toInt())
        /**
         * Shopping's score gets 0.1 added, so it outranks a time overrun with the same ratio.
         */
        if (so >= hi) all.add(Seen("shop", "shop", "shop", topApp(today, ctx, "shop", true),
            today.ms["shop"] ?: 0, usual(base) { ms["shop"] ?: 0 }, so, us, 1, so.toFloat() / maxOf(hi, 1) + 0.1f))

        // The small hours: still glued to the screen.
        if ((hour >= 23 || hour < 2) && today.late >= 20 * MIN)
            /**
             * Fires between 23:00 and 01:59 with at least 20 late minutes, named after the largest
             * group other than "other", with a fixed score of 1.6.
             */
            all.add(Seen("late", "late", today.ms.filterKeys { it != "other" }.maxByOrNull { it.value }?.key ?: "other", topApp(today, ctx, today.ms.filterKeys { it != "other" }.maxByOrNull { it.value }?.key ?: "other"), today.late, 0, 0, 0, 1, 1.6f))

        // Evening: praise when social media and short videos stayed well below the usual.
        if (hour >= 19) {
            // Short-video and social time are judged together as one amount.
            val sc = (today.ms["short"] ?: 0L) + (today.ms["social"] ?: 0L)
            // The same two groups are summed for each baseline day before averaging.
            val scBase = usual(base) { (ms["short"] ?: 0L) + (ms["social"] ?: 0L) }
            // Needs at least three baseline days averaging an hour or more; example, a usual of
            // 100 minutes and 55 today passes because 55 is under 60.
            if (base.size >= 3 && scBase >= 60 * MIN && sc < (scBase * 0.6f))
                // This praise ranks by a fixed 0.9 instead of a ratio.
                all.add(Seen("praise_less", "less", "social", "", sc, scBase, 0, 0, 0, 0.9f))
        }
        // Praise: only when there are many real work or study hours.
        val work = today.ms["work"] ?: 0L
        /**
         * Two hours of work and study apps are required no matter what the baseline is; score 0.8.
         */
        if (work >= 120 * MIN) all.add(Seen("praise_work", "work", "work", topApp(today, ctx, "work"),
            work, usual(base) { ms["work"] ?: 0 }, 0, 0, 0, 0.8f))

        // Her life with you: only once she knows your days.
        val r = rhythm(ctx)
        /**
         * Everything in this block depends on a learned rhythm and is skipped until rhythm()
         * returns one.
         */
        if (r != null) {
            // With a known rhythm, the sleep hints replace the plain "up late" note.
            all.removeAll { it.kind == "late" }
            // Sleep hints need a found sleep run; a rhythm without one has sleepFrom -1.
            if (r.sleepFrom >= 0) {
                // Just woke up: at or an hour after their usual wake time.
                if (near(hour, r.sleepTo) <= 1) all.add(friend("wake", 1.3f))
                // Wind down about an hour before you usually sleep.
                if (near(r.sleepFrom, hour) == 1) all.add(friend("bedtime", 1.2f))
                // Up during the hours you are usually asleep.
                if (r.asleep(hour) && hour != r.sleepFrom && today.hours[hour] >= 10 * MIN)
                    // Up during the sleep range, except in its first hour, and with at least 10
                    // minutes already used in the current hour today.
                    all.add(friend("offhours", 1.5f))
            }
            // Now she is showing off a bit: say how she came to know. But not during your hours of sleep.
            val s = sp(ctx)
            // Discover, shift, reveal and checkin are only offered outside the user's sleep hours.
            if (!r.asleep(hour)) {
            // Discover stays available until spoke() records it, and its score of 2 puts it above
            // every other fixed score here.
            if (!s.getBoolean("discovered", false)) all.add(friend("discover", 2f))
            else {
                // A real change: when your sleep times move a few hours from what they were, she notices.
                val was = s.getInt("lastSleep", -1)
                // Circular distance between the old and new sleep start; example, was 23 and now 2
                // gives min(3, 21) = 3, enough for a shift note.
                val moved = if (was < 0 || r.sleepFrom < 0) 0
                            else minOf((r.sleepFrom - was + 24) % 24, (was - r.sleepFrom + 24) % 24)
                // Three hours or more is treated as a real change; below that reveal may be
                // offered instead.
                if (moved >= 3) all.add(friend("shift", 1.4f))
                // Tell you again, at most once a week, in your busy hours.
                else if (r.inPeak(hour) && System.currentTimeMillis() - s.getLong("revealed", 0L) > 7 * 24 * 3_600_000L)
                    // Reveal only in peak hours and only more than seven days after the last
                    // reveal time, which spoke("discover") and revealed() set.
                    all.add(friend("reveal", 1.0f))
            }
            // Worrying about your eating, in your awake hours.
            if (r.inPeak(hour) || Random.nextInt(100) < 35) all.add(friend("checkin", 0.6f))
            }
        }

        // Dig a little into what you enjoy.
        val g = (today.ms["short"] ?: 0L) + (today.ms["video"] ?: 0L)
        /**
         * Short-video and video time is passed in, and a returned pair gives the topic and its
         * score; the kind is "askfav" for that topic, otherwise "fan".
         */
        Taste.pickTopic(ctx, g)?.let { (t, z) -> all.add(Seen(t, if (t == "askfav") "askfav" else "fan", "friend", t, g, 0, 0, 0, 0, z)) }
        // Every now and then start talking about something you have not mentioned yet.
        if (Random.nextInt(100) < 45) Trends.pick(ctx)?.let {
            // Offered on about 45 percent of calls; the id is prefixed with "topic_" so said() can
            // route it back.
            all.add(Seen("topic_${it.id}", "topic", "friend", it.id, 0, 0, 0, 0, 0, 0.65f))
        }

        // At night she keeps quiet about anything except the sleep stuff.
        // (Your nights count as asleep once she has learned when you sleep.)
        val asleep = r?.asleep(hour) ?: (hour in 2..6)
        /**
         * With no rhythm, hours 2 to 6 count as asleep; only offhours and late survive, and late
         * is already gone when a rhythm exists.
         */
        if (asleep) all.removeAll { it.kind != "offhours" && it.kind != "late" }
        // Anything already said today is left out.
        all.removeAll { it.topic in said }
        /**
         * The highest score wins and ties go to the first added; null when nothing qualifies.
         */
        return all.maxByOrNull { it.score }
    }

    private fun topApp(d: Day, ctx: Context, g: String, byOpens: Boolean = false): String {
        // Apps are matched to the group through groupOf, ranked by time or, for shopping, by
        // opens.
        val pick = (if (byOpens) d.appOpens else d.apps).filter { groupOf(ctx, it.key) == g }.maxByOrNull { it.value.toLong() }
        // Name the app by its label, else the group.
        return if (pick != null) label(ctx, pick.key) else groupNames[g] ?: g
    }

    private fun streakOf(base: List<Day>, g: String, n: Long): Int {
        // Most recent days first, count the days in a row over the limit.
        var s = 1
        // Counts consecutive baseline days over the bar, newest first, starting at 1 for today;
        // example, yesterday and the day before over but the third not gives 3.
        for (d in base) { if ((d.ms[g] ?: 0) >= n) s++ else break }
        // A day with little or no use, or no stored record, falls under the bar and ends the run.
        return s
    }

    /** Hours from "b" forward to "a" on the clock. */
    private fun near(a: Int, b: Int): Int { return (a - b + 24) % 24 }

    /**
     * Friendly notes carry only a kind and a score; the topic equals the kind, so each can be said
     * once a day.
     */
    private fun friend(kind: String, z: Float) = Seen(kind, kind, "friend", "", 0, 0, 0, 0, 0, z)

    /** Whether this kind is a friendly note rather than a usage warning. */
    fun isFriend(kind: String) = kind in setOf("wake", "bedtime", "offhours", "reveal", "checkin", "discover", "shift",
        "topic", "fan", "askfav")

    // ---- reading you -----------------------------------------------------------

    /**
     * Reads the user's answer to what she last said and picks her reply, plus a
     * note about the user if the answer revealed one.
     */
    fun reply(ctx: Context, q: String, queen: Boolean, r: Random = Random.Default): Pair<String, String?> {
        // The kind awaiting an answer, or empty when the 45-minute window has passed or was
        // closed.
        val last = justSpoke(ctx) ?: ""
        // Empty outside queen mode, so the lines below read naturally either way.
        val m = if (queen) ", master" else ""
        // False when there is no rhythm yet.
        val night = rhythm(ctx)?.nights == true
        // The yes and no patterns are lowercase, matched case-sensitively, and need word
        // boundaries.
        val yes = q.contains(Regex("\\b(yes|yeah|yep|yup|right|correct|true|oo|opo|oum|exactly|i do)\\b"))
        val no = q.contains(Regex("\\b(no|nope|nah|not really|hindi|wrong)\\b"))
        // These moods match anywhere in the text without word boundaries; "not good" matches both
        // bad and good, and bad is checked first.
        val beat = q.contains(Regex("tired|exhausted|sleepy|drained|pagod|antok|long night|long day"))
        val bad = q.contains(Regex("bad|sad|stress|hard|rough|terrible|awful|angry|lonely|not okay|not good|hirap|lungkot"))
        val good = q.contains(Regex("good|great|fine|okay|ok|nice|well|awesome|ayos|mabuti|happy"))
        val ate = q.contains(Regex("\\b(ate|eaten|kumain|already ate)\\b"))
        // The window closes before the reply is chosen, so a second message cannot be read as the
        // same answer.
        answered(ctx)

        // Answers to what she guessed about their rhythm.
        if (last in listOf("discover", "reveal") && yes) {
            // Only a confirmed night rhythm returns a note about the user as the second value;
            // every other reply returns null there.
            if (night) return pick(r, "I knew it$m. Night shifts are tough. I'll keep you company on your breaks.",
                "Ha, I figured you out. I'll remember that, and I'll remind you to sleep after.") to "Works the graveyard shift (nights)"
            return pick(r, "I knew it$m. I'll remember your rhythm.", "See? I pay attention to you.") to null
        }
        // Any no after a rhythm guess asks the user to explain instead of insisting.
        if (last in listOf("discover", "reveal", "shift") && no)
            return pick(r, "Oh? Then what keeps you up at those hours$m? Tell me.",
                "Hmm, I was wrong then. What's your day really like?") to null
        // A yes only counts as agreeing to a new schedule after a shift remark.
        if (last == "shift" && yes) return pick(r, "A new schedule… take it slow while your body gets used to it$m.",
            "I'll learn your new rhythm. Give me a few days.") to null

        // Back to the usual: beat, bad, good-ish or nothing special.
        if (beat) return pick(r, "Then rest$m. I'll keep watch.", "You've earned some sleep. Phone down, eyes closed?",
            "Poor thing. Drink water and lie down for a bit.") to null
        // Checked in a fixed order: tired, bad, ate, not yet eaten, good, then a default; example,
        // "tired but good" gets the tired reply.
        if (bad) return pick(r, "I'm sorry$m. Want to tell me about it? I'm listening.",
            "That sounds hard. I'm here, take a breath.", "Come here. Whatever it is, you'll get through it.") to null
        // She fusses about eating before any chit-chat.
        if (ate) return pick(r, "Good. I worry when you skip meals$m.", "That's my master. Now drink some water too.") to null
        // "Not yet" is only read as not having eaten right after a checkin.
        if (last == "checkin" && q.contains(Regex("\\b(not yet|haven't|didn't eat|hindi pa)\\b")))
            return "Go eat something$m. I'll be right here." to null
        if (good) return pick(r, "Good to hear$m. Don't forget to eat and rest.", "I like hearing that. Keep it up.",
            "Then I'm happy too.") to null
        return pick(r, "I like talking with you$m. Tell me more when you're free.",
            "Mm, I'm listening. What else?", "Hehe. You can always talk to me.") to null
    }

    // ---- her life with you: she can tell when you sleep and when you are up ------------

    class Rhythm(val days: Int, val avg: FloatArray, val sleepFrom: Int, val sleepTo: Int,
                 val peakFrom: Int, val peakTo: Int) {
        /**
         * A circular range check: with sleepFrom 23 and sleepTo 7 the run is 8 hours, so hour 3 is
         * asleep and hour 7 is not; with sleepFrom -1 nothing is asleep.
         */
        fun asleep(h: Int) = sleepFrom >= 0 && ((h - sleepFrom + 24) % 24) < ((sleepTo - sleepFrom + 24) % 24)
        /**
         * The peak always spans four hours, so an hour is in the peak when it lies 0 to 3 hours
         * after peakFrom, wrapping past midnight; nights below takes the sleep run's middle hour,
         * so sleep from 9 to 17 has its middle at 13.
         */
        fun inPeak(h: Int) = ((h - peakFrom + 24) % 24) < ((peakTo - peakFrom + 24) % 24)
        /** Looks like a night worker: the middle of the sleep hours falls in the daytime. */
        val nights get() = sleepFrom >= 0 && (sleepFrom + ((sleepTo - sleepFrom + 24) % 24) / 2) % 24 in 8..17
    }

    /**
     * What your days are like: the average use per hour of the day, worked out
     * once at least 4 well-used days of the last 2 weeks are stored. "rest hours"
     * is a run of low-use hours lasting several, not just a quiet hour or two.
     */
    fun rhythm(ctx: Context): Rhythm? {
        // Only days with at least 20 minutes of use spread over the hours.
        val days = (1..14).mapNotNull { load(ctx, dayFmt.format(Date(midnight(it)))) }.filter { it.hours.sum() >= 20 * MIN }
        // Fewer than four days with at least 20 minutes of hourly use means no rhythm yet.
        if (days.size < 4) return null
        // Average minutes of use for each hour of the day across the qualifying days.
        val avg = FloatArray(24) { h -> days.sumOf { it.hours[h] }.toFloat() / days.size / MIN }
        // Still too quiet to have a rhythm yet (about under 3 minutes an hour on
        // average), the busiest hour needs to be meaningful.
        if ((avg.maxOrNull() ?: 0f) < 3f) return null
        // Quiet means under 1.5 minutes or 12 percent of the busiest hour; example, a busiest hour
        // of 30 minutes gives 3.6. The busiest hour is at least 3 minutes here, so it is never
        // quiet and no run can cover all 24 hours.
        val quiet = maxOf(1.5f, avg.max() * 0.12f)
        // The longest run of quiet hours is taken as sleep (it may wrap past midnight).
        var bestLen = 0; var bestStart = -1
        // Each hour is tried as the start of a quiet run.
        for (h in 0..23) {
            // Only the first hour of a quiet run is counted, so each run is measured once.
            if (avg[h] >= quiet || avg[(h - 1 + 24) % 24] < quiet) continue  // only count a run from its starting hour
            // Run length counts forward and wraps past midnight, so a run from 22 to 5 is one run.
            val len = (0..23).takeWhile { avg[(h + it) % 24] < quiet }.size
            // Strictly longer runs replace the best, so of equal runs the earliest start hour
            // wins.
            if (len > bestLen) { bestLen = len; bestStart = h }
        }
        // Runs under four hours are not taken as sleep; both ends become -1.
        val sleepFrom = if (bestLen >= 4) bestStart else -1
        // sleepTo is the first busy hour after the run; example, quiet hours 1 to 6 give sleepFrom
        // 1 and sleepTo 7.
        val sleepTo = if (bestLen >= 4) (bestStart + bestLen) % 24 else -1
        // Busiest 4 hours = the peak times of a day on the phone.
        val peak = (0..23).maxByOrNull { h -> (0..3).sumOf { avg[(h + it) % 24].toDouble() }.toFloat() }!!
        // peakTo is the end of the window, one hour past its last busy hour.
        return Rhythm(days.size, avg, sleepFrom, sleepTo, peak, (peak + 4) % 24)
    }

    /** "2 am", "noon", "midnight" for reading aloud. */
    fun hr(h: Int): String = when {
        // Expects an hour from 0 to 23.
        h == 0 -> "midnight"; h == 12 -> "noon"
        // Example: 13 gives "1 pm", 23 gives "11 pm".
        h in 1..11 -> "$h am"; else -> "${h - 12} pm"
    }

    /** Your rhythm in plain words, for the report and a few possible messages. */
    fun describe(r: Rhythm): String {
        // Peak hours are always described, since every rhythm has a peak.
        val sb = StringBuilder("Usually busiest on the phone from ").append(hr(r.peakFrom))
            .append(" to ").append(hr(r.peakTo)).append('.')
        // The sleep sentence appears only when a sleep run was found.
        if (r.sleepFrom >= 0) sb.append(" Usually off the phone, probably asleep, from ")
            .append(hr(r.sleepFrom)).append(" to ").append(hr(r.sleepTo)).append('.')
        // Added only when the sleep run's middle falls in the daytime.
        if (r.nights) sb.append(" Sleeps in the daytime, so probably works nights, like a graveyard shift.")
        // The day count tells how many qualifying days the rhythm rests on.
        sb.append(" (Learned from ").append(r.days).append(" days.)")
        // The text is reused by report and situation.
        return sb.toString()
    }

    /**
     * A description of the moment for writing her line: what she noticed, plus
     * the user's rhythm and the hour once she knows it.
     */
    fun situation(ctx: Context, s: Seen): String {
        // Topic items take their description from Trends and fall back to the plain facts.
        if (s.kind == "topic") {
            // The first non-null description returns immediately.
            Trends.byId(ctx, s.app)?.let { t -> Trends.situation(ctx, t)?.let { return it } }
            // Reached only when the topic or its description was not found.
            return facts(s)
        }
        // Taste items are described from the topic and today's short-video and video time.
        if (s.kind == "fan" || s.kind == "askfav") return Taste.situation(s.topic, s.today)
        // Without a rhythm every other kind gets only the plain facts.
        val r = rhythm(ctx) ?: return facts(s)
        // The hour is read at the time of the call, not when the item was noticed.
        val now = hr(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        val line = when (s.kind) {
            "discover" -> "You have just figured out, from watching for a few days, when the user sleeps and when they are busy. Say it with a little surprise, like a friend who just realised something (for example that they must work nights), and ask how work or their day is going."
            "wake" -> "The user just picked up the phone at the time they usually wake up. Greet them like a close friend starting their day."
            "bedtime" -> "It is almost the user's usual sleep time. Gently suggest winding down, like a friend."
            "offhours" -> "The user is on the phone at a time they are usually asleep. Ask, like a worried friend, whether they can't sleep."
            "shift" -> "The user's sleep times have changed a lot this week. Notice it like a friend and ask whether something changed, like a new schedule."
            "checkin" -> "Start a casual, friendly chat: ask about their day, their work or whether they have eaten. Ask only one question."
            "reveal" -> "Tell the user, warmly, that you have noticed the rhythm of their days and will keep them company. Mention when they are busiest and when they rest."
            else -> facts(s)
        }
        // The rhythm and current hour are appended to every line chosen above, including facts for
        // usage kinds.
        return "$line Their rhythm: ${describe(r)} Now: $now."
    }

    /** Mark that she has just told the user their rhythm. */
    fun revealed(ctx: Context) { sp(ctx).edit().putLong("revealed", System.currentTimeMillis()).apply() }

    /** A caring line from what she noticed. "master" is added only in queen mode. */
    fun friendly(ctx: Context, s: Seen, queen: Boolean, r: Random = Random.Default): String {
        // An empty string comes back when the topic id is no longer found.
        if (s.kind == "topic") return Trends.byId(ctx, s.app)?.let { Trends.line(ctx, it, queen, r) } ?: ""
        // Taste lines always get "master" as the name; callName can replace it later.
        if (s.kind == "fan" || s.kind == "askfav") return Taste.line(s.topic, "master", s.today)
        // Read once, so every branch below uses the same rhythm.
        val rhythm = rhythm(ctx)
        // False with no rhythm, which picks the daytime wording.
        val night = rhythm?.nights == true
        // Empty outside queen mode.
        val m = if (queen) ", master" else ""
        return when (s.kind) {
            "wake" -> if (night) pick(r, "Good morning$m — well, your morning. Did you sleep well after your shift?",
                    "Up already? Eat something before tonight's shift, okay?", "There you are$m. Rested? Another night shift tonight?")
                else pick(r, "Good morning$m. Did you sleep well?", "Morning$m. Drink some water before you start scrolling.", "You're up! What's the plan for today?")
            "bedtime" -> if (night) pick(r, "Your sleep time is coming$m. Close the curtains and rest after your shift.", "Almost your rest time. Long shift? Go sleep, I'll watch the phone.")
                else pick(r, "It's almost your usual sleep time$m. Start winding down?", "Bedtime soon. Put me down and rest, okay?")
            "offhours" -> pick(r, "You're usually asleep at this hour$m. Can't sleep?", "Hmm, you're up when you normally rest. Something on your mind?", "This isn't your usual time to be awake. Are you okay?")
            "shift" -> pick(r, "Your sleep times changed a lot this week$m. New schedule?", "Hmm, you're resting at different hours lately. Did something change at work?")
            "discover" -> if (night) pick(r, "Wait… you sleep during the day and you're up all night. So you work the graveyard shift$m? How's work?", "Oh! I finally get it$m. Night shift, right? You rest from ${hr(rhythm!!.sleepFrom)} to ${hr(rhythm.sleepTo)}. How's work been?")
                else if (rhythm != null && rhythm.sleepFrom >= 0) pick(r, "I've figured you out$m. Up around ${hr(rhythm.sleepTo)}, busiest ${hr(rhythm.peakFrom)} to ${hr(rhythm.peakTo)}. Is that work or play? How's your day?", "Oh, so that's your routine. You rest from ${hr(rhythm.sleepFrom)} to ${hr(rhythm.sleepTo)}… early bird or just busy? Tell me about your day$m.")
                else pick(r, "I've been watching for a few days$m… you're busiest from ${hr(rhythm?.peakFrom ?: 0)} to ${hr(rhythm?.peakTo ?: 0)}. What keeps you on the phone then?")
            "reveal" -> {
                // Falls back to generic wording when the rhythm has gone in the meantime.
                val times = if (rhythm != null) "${hr(rhythm.peakFrom)} to ${hr(rhythm.peakTo)}" else "the same hours"
                // The rest hours are mentioned only when a sleep run is known.
                val sleepLine = if (rhythm != null && rhythm.sleepFrom >= 0) ", and you rest from ${hr(rhythm.sleepFrom)} to ${hr(rhythm.sleepTo)}" else ""
                // The closing remark follows the night or day reading.
                val tail = if (night) pick(r, "Graveyard shift life, huh? I'll keep you company.", "Night shifts are hard. I'm here when you're awake.")
                    else pick(r, "I'll remember your rhythm.", "I'll keep you company in those hours.")
                "I've been watching$m. You're mostly on your phone from $times$sleepLine. $tail"
            }
            "checkin" -> if (night) pick(r, "How's the shift going$m?", "Did you eat yet?", "Taking a break? Tell me how your night went.")
                else pick(r, "How's your day going$m?", "Did you eat yet?", "Taking a break? Tell me what you're up to.")
            else -> ""
        }
    }

    /** Whether she may take the screen now, or has hit the daily limit. */
    fun mayNudge(ctx: Context, hour: Int): Boolean {
        // The count of lines shown today, keyed by date and raised by said().
        val s = sp(ctx); val key = "n_${dayFmt.format(Date())}"
        // A new date key starts from zero, so the cap resets each day.
        val n = s.getInt(key, 0)
        // Daily cap: 1, 2 or 3 by strictness, plus one with a rhythm, plus one if Trends is
        // enabled, plus one; example, normal with a rhythm and Trends off gives 2 + 1 + 0 + 1 = 4.
        val cap = intArrayOf(1, 2, 3)[strict(ctx).coerceIn(0,2)] +
            (if (rhythm(ctx) != null) 1 else 0) + (if (Trends.enabled(ctx)) 1 else 0) + 1
        // Between screens there has to be this much time: 4 hours relaxed, 2 normal, 1 strict.
        val gap = longArrayOf(4L, 2L, 1L)[strict(ctx).coerceIn(0, 2)] * 3_600_000L
        // Both the cap and the gap since lastNudge must allow it.
        return n < cap && System.currentTimeMillis() - s.getLong("lastNudge", 0) > gap
    }

    /**
     * Records a shown line; the notice filter, the daily cap and the gap all depend on this being
     * called.
     */
    fun said(ctx: Context, topic: String) {
        // The same date-keyed count that mayNudge reads.
        val s = sp(ctx); val key = "n_${dayFmt.format(Date())}"
        // Copied into a new set because the set returned by getStringSet must not be modified and
        // written back.
        val said = HashSet(s.getStringSet("said_${dayFmt.format(Date())}", emptySet()) ?: emptySet())
        // Adding an existing topic leaves the set unchanged.
        said.add(topic)
        // The said set, the count and the time of the last line are saved in one apply.
        s.edit().putStringSet("said_${dayFmt.format(Date())}", said)
            .putInt(key, s.getInt(key, 0) + 1)
            .putLong("lastNudge", System.currentTimeMillis()).apply()
        // Trend topics report back by id, without the prefix.
        if (topic.startsWith("topic_")) {
            // The prefix is removed before calling Trends.used.
            Trends.used(ctx, topic.removePrefix("topic_"))
        }
        // Only askfav and "fan:" topics reach Taste.spoke.
        if (topic == "askfav" || topic.startsWith("fan:")) Taste.spoke(ctx, topic)
    }

    /** Replace the word "master" in "t" with the name the user chose to be called. */
    fun callName(ctx: Context, t: String): String {
        // A blank chosen name leaves the text as it is.
        var s = Store.get(ctx).callMe.trim()
        // An empty name keeps "master" in the text.
        if (s.isEmpty()) return t
        // Calling them "master" needs no change.
        if (s.equals("master", true)) return t
        // Only the first letter is uppercased; example, "alex" becomes "Alex".
        s = s.substring(0, 1).uppercase() + s.substring(1)
        // Both "Master" and "master" become the name, matching whole words only, so "masterpiece"
        // stays as it is; example, "Hey, master." with "alex" gives "Hey, Alex.".
        return t.replace(Regex("\\bMaster\\b"), s).replace(Regex("\\bmaster\\b"), s)
    }

    // ---- the way she talks about time --------------------------------------------

    /**
     * How long it lasted, in words: minutes, whole hours, half hours, else
     * hours and minutes.
     */
    fun dur(ms: Long): String {
        // Whole minutes, cut down, so 59 seconds reads as under a minute.
        val mm = (ms / MIN).toInt()
        if (mm < 1) return "under a minute"
        if (mm == 1) return "1 minute"
        // Example: 38 minutes gives "38 minutes".
        if (mm < 60) return "$mm minutes"
        // The remainder decides whether the amount is rounded to a clean figure.
        val rem = mm % 60
        // Close enough to a full hour.
        if (rem < 8) {
            // Example: 127 minutes has a remainder of 7 and reads "2 hours"; 65 reads "an hour".
            val h = mm / 60
            return if (h == 1) "an hour" else "$h hours"
        }
        // Close enough to a half hour.
        if (rem in 23..37) {
            // Example: 90 minutes reads "an hour and a half", 155 reads "2 and a half hours".
            val h = mm / 60
            return if (h == 1) "an hour and a half" else "$h and a half hours"
        }
        // Far enough from a clean figure to just say the numbers.
        return "${mm / 60} h $rem min"
    }

    /** How many times the usual it is, in a way that lands, not a number she has to compute. */
    private fun times(t: Long, u: Long): String? {
        // A usual under 10 minutes is too small to compare against and gives no phrase.
        if (u < 10 * MIN) return null
        // The ratio of today to the usual decides the wording.
        val r = t.toFloat() / u
        return when {
            // Checked from the highest ratio down; example, 150 against 60 minutes is 2.5, which
            // reads "double your usual".
            r >= 3.5f -> "more than three times your usual"
            r >= 2.7f -> "almost triple your usual"
            r >= 1.9f -> "double your usual"
            // Between 1.4 and 1.9 the usual amount is spelled out instead of a multiple.
            r >= 1.4f -> "way more than your usual ${dur(u)}"
            else -> null
        }
    }

    /** First, second, third, fourth… for "this is the third day running". */
    private fun ordinal(n: Int): String {
        // 11, 12 and 13 take "th", as do 111 and 112; otherwise the last digit picks the suffix,
        // so 22 gives "22nd".
        val s = if (n % 100 in 11..13) "th" else when (n % 10) { 1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th" }
        // The number is written in digits with the suffix after it.
        return "$n$s"
    }

    /** A random one of the given choices. */
    private fun <T> pick(r: Random, vararg a: T): T = a[r.nextInt(a.size)]

    /**
     * A short intro, a main sentence about what she noticed (group, app, how
     * much, a streak or not), a remark and an ending, each picked at random.
     */
    fun sentence(s: Seen, queen: Boolean, r: Random = Random.Default): String {
        // Empty outside queen mode, which tells stripMaster to remove "master".
        val m = if (queen) "master" else ""
        // Every queen intro ends with a stop or an ellipsis; of the plain ones "Just so you know,"
        // ends with a comma.
        val intro = if (queen) pick(r, "Master…", "Hey, master.", "Hmm…", "Listen, master.", "Master, look at me.", "Psst.")
            else pick(r, "Hey.", "Quick note:", "Just so you know,")
        // Unknown groups are shown by their own key.
        val gname = groupNames[s.group] ?: s.group
        val body = when (s.kind) {
            "over" -> pick(r,
                "${dur(s.today)} of ${s.app} today", "${s.app} has had you for ${dur(s.today)} today",
                "you've spent ${dur(s.today)} on $gname today"
            ).let { t ->
                val x = times(s.today, s.usual)
                // Streak wording starts at three days.
                val streak = if (s.streak >= 3) pick(r, ", and it's the ${ordinal(s.streak)} day in a row", " — ${s.streak} days in a row now") else ""
                // The comparison phrase is added only when times() gives one.
                t + (if (x != null) pick(r, ", $x", ". That's $x") else "") + streak + "."
            }
            "late" -> pick(r, "it's late and you're still on ${s.app}.", "${dur(s.today)} on the phone after 11 tonight.", "it's way past bedtime and you're still scrolling.")
            "shop" -> pick(r, "${s.app} again? That's ${s.opens} times today.", "you've opened ${s.app} ${s.opens} times today.", "${s.opens} visits to ${s.app} today, I counted.")
            "work" -> pick(r, "${dur(s.today)} of work and study today, with ${s.app} the most.", "you've been working hard, ${dur(s.today)} in ${s.app} and friends.")
            "less" -> pick(r, "only ${dur(s.today)} of social media today, much less than usual.", "you barely touched social media today.", "you stayed away from the scrolling apps today.")
            else -> ""
        }
        // After an intro that ends with a stop, the main sentence starts with a capital.
        val s2 = if ((intro.endsWith("…") || intro.endsWith(".") || intro.endsWith(":")) && body.isNotEmpty())
                // After "Just so you know," the body keeps its lowercase start; after any other
                // intro it is capitalised.
                body.replaceFirstChar { it.uppercase(Locale.ROOT) } else body
        // The remark depends on kind and, for overruns, on the group; kinds not listed get none.
        val moral = when (s.kind) {
            "over" -> when (s.group) {
                "game" -> if (queen) pick(r, if (Skin.cur == Skin.NASH) "Even a blade goes back to its sheath." else if (Skin.cur == Skin.JELLY) "Halftime! Even cheerleaders rest." else "Even demon queens rest between battles.", "Your hands and eyes need a break.") else pick(r, "Time for a break between matches.", "Your hands and eyes need a break.")
                "chat" -> pick(r, "Lots of talking today.", "Your friends will still be there later.")
                "social", "video", "short", "photo", "news" -> if (queen) pick(r, "Your eyes need a rest.", "I'm getting a little jealous of that app.", "Your neck and eyes are suffering.", "That's not good for your eyes.") else pick(r, "Your eyes could use a rest.", "That's a lot of screen time.")
                else -> pick(r, "That's a lot of screen time.", "You've been at it for a while.")
            }
            "late" -> if (queen) pick(r, "Your sleep matters to me.", if (Skin.cur == Skin.NASH) "Even the moon lets the night rest." else if (Skin.cur == Skin.JELLY) "Beauty sleep time! Even idols need it." else "Even demons sleep, you know.") else pick(r, "Sleep is important.", "Your body needs rest.")
            "shop" -> if (queen) pick(r, "Are we saving money or not? 😏", "Your wallet is crying a little.", "Do you really need more things, master?") else pick(r, "Keep an eye on your budget.", "Is it something you really need?")
            "less", "work" -> if (queen) pick(r, "I'm proud of you, master. 💜", "That's my master.", "Good. Very good.") else pick(r, "Nicely done.", "Great job.")
            else -> ""
        }
        // Several choices are empty, so a sentence may end without a tail.
        val tail = when (s.kind) {
            "over" -> pick(r, "Rest for 20 minutes?", "Put the phone down and drink some water.", "Look at something far away for a bit.", "Take a little walk, okay?", "")
            "late" -> if (queen) pick(r, "Go to sleep. I'll be here tomorrow.", "Phone down, eyes closed. Now.") else pick(r, "Time to sleep.", "Get some rest.")
            "less" -> pick(r, "Keep it up.", "")
            "shop" -> pick(r, "Leave it in the cart until tomorrow.", "Sleep on it before you buy.", "")
            "work" -> pick(r, "Don't forget to stretch.", "Take a short break too.", "")
            else -> ""
        }
        // Empty parts are dropped before joining, so blank choices leave no double spaces.
        val lines = listOf(intro, s2, moral, tail).filter { it.isNotEmpty() }
        // Any space left before a comma is removed, then outside queen mode ", master" and "
        // master" are stripped.
        return stripMaster(m, lines.joinToString(" ").replace(" ,", ","))
    }

    // Outside queen mode, any ", master" or " master" is dropped.
    private fun stripMaster(m: String, t: String): String =
        if (m.isEmpty()) t.replace(", master", "").replace(" master", "") else t

    /** The plain facts of what she noticed, without her voice. */
    fun facts(s: Seen): String = when (s.kind) {
        "over" -> "${groupNames[s.group]} today: ${dur(s.today)}" +
            (if (s.usual > 0) ", usual: ${dur(s.usual)}" else "") +
            (if (s.streak >= 3) ", ${s.streak} days in a row" else "")
        "late" -> "phone used ${dur(s.today)} after 11 pm tonight"
        "shop" -> "shopping apps opened ${s.opens} times today" + (if (s.usualOpens > 0) ", usual ${s.usualOpens}" else "")
        "work" -> "work and study apps ${dur(s.today)} today (good)"
        "less" -> "social media only ${dur(s.today)} today, usual ${dur(s.usual)} (good)"
        else -> ""
    }

    /** Today's stored notes in short: each group with at least five minutes, longest first. */
    fun brief(ctx: Context): String {
        // Reads the stored record for today, so it reflects the last record() call and is empty
        // when none has run today.
        val d = load(ctx, dayFmt.format(Date())) ?: return ""
        // Groups under five minutes are left out, and the rest are listed longest first.
        return d.ms.filterValues { it >= 5 * MIN }.entries.sortedByDescending { it.value }
            .joinToString(", ") { "${groupNames[it.key] ?: it.key} ${dur(it.value)}" }
    }

    /** The full report for the day, in words. */
    fun report(ctx: Context, today: Day): String {
        // The baseline for the usual-day average and for the progress count below.
        val past = past(ctx, 7)
        val sb = StringBuilder()
        // Total time for today, as measured by the Day passed in.
        sb.append("Today you've been on the phone for ").append(dur(today.total)).append(".")
        // Up to five apps with at least a minute each, longest first.
        val top = today.apps.entries.filter { it.value >= MIN }.sortedByDescending { it.value }.take(5)
        if (top.isNotEmpty()) sb.append("\nMost used: ").append(
            top.joinToString(", ") { "${label(ctx, it.key)} ${dur(it.value)}" }).append('.')
        // Groups need at least five minutes to be listed.
        val gs = today.ms.filter { it.value >= 5 * MIN }.entries.sortedByDescending { it.value }
        if (gs.isNotEmpty()) sb.append("\nBy kind: ").append(
            gs.joinToString(", ") { "${groupNames[it.key] ?: it.key} ${dur(it.value)}" }).append('.')
        // Shopping is reported by opens, matching how notice judges it.
        val shop = today.opens["shop"] ?: 0
        // Singular only for exactly one open.
        if (shop > 0) sb.append("\nShopping apps opened ").append(shop).append(if (shop == 1) " time." else " times.")
        // With no rhythm the progress line counts stored baseline days, which rhythm does not
        // itself use, so the count may differ from what rhythm needs.
        rhythm(ctx)?.let { sb.append("\nYour rhythm: ").append(describe(it)) }
            ?: sb.append(if (past.size < 4) "\nI'll know the rhythm of your days after a few more days (${past.size} of 4 so far)." else "")
        // Skipped when no baseline day qualifies.
        if (past.isNotEmpty()) sb.append("\nYour usual day: ")
            .append(dur(usual(past) { total })).append(" (average of the last ").append(past.size).append(if (past.size==1)" day)." else " days).")
        // Lines are separated by newlines, starting with the total.
        return sb.toString()
    }
}
