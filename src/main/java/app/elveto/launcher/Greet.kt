/*
 * Chooses a spoken greeting for a persona based on the time-of-day window of the current hour, and
 * limits how often and which line is heard. Its state lives in the "greet" SharedPreferences: the
 * current day/window key, a count of lines spoken in it, the time of the last line, and for each
 * persona and window a bag of used indices plus the last index. pick maps the hour to a window,
 * decides whether this visit speaks, then draws an unused index and saves everything in one edit.
 * text and asset turn the returned window and index into a string and an mp3 path. alarmSpoke must
 * run when an alarm line plays so that pick counts it for that window.
 */
package app.elveto.launcher

object Greet {
    /**
     * Covers the hours from..to, both ends inclusive; whisper is carried for callers and is not
     * read in this object.
     */
    class Win(val id: String, val from: Int, val to: Int, val whisper: Boolean)

    // Most lines spoken in one window per day
    private const val MAX = 5

    /**
     * The ranges cover 0..23 with no gaps or overlaps, so every valid hour matches exactly one
     * window; for example 17 and 18 both give "gold".
     */
    val wins = listOf(
        Win("mid",0,2,true),   // quiet hours — low sweet talk
        Win("dawn",3,5,true),  // quiet hours — low sweet talk
        Win("morn",6,11,false),
        Win("noon",12,12,false),
        Win("aft",13,16,false),
        Win("gold",17,18,false),
        Win("eve",19,21,false),
        Win("night",22,23,false),
    )

    // Per-visit gate by TIER (0=off,1=a few,2=lots). The first visit in a window always speaks; after that t=0 stays silent, t=1 spaces out, t=2 chatty.
    private val chance = floatArrayOf(0f, 0.20f, 0.34f)           // probability a later visit speaks (0 = silent tier)
    /**
     * Indexed by tier, like chance: tier 1 needs 20 minutes since the last spoken line and tier 2
     * needs 10.
     */
    private val gapMs = longArrayOf(0, 20 * 60_000L, 10 * 60_000L) // min spacing per tier (0 = continuous)

    // Lines per persona and time window
    private val LINES: Map<String, Map<String, List<String>>> = mapOf(
        "lilith" to mapOf(
            "mid" to listOf("Still awake? Then keep me company a little longer.","The witching hour... my favourite. But you should be asleep.","Midnight suits you. Now close your eyes for me.","Can't sleep? Even demons rest sometimes.","Put the phone down soon, darling. That's an order."),
            "dawn" to listOf("Up before the sun? Even I'm impressed.","Dawn already? You and I keep strange hours.","The night is ending. Stay quiet with me a moment.","An early riser... how very disciplined of you.","The sky is still dark. Are you plotting something?"),
            "morn" to listOf("Good morning. Did you dream of me?","Good morning. The day is yours to conquer.","Morning, darling. How's your day starting?","Good morning. Breakfast first, then glory.","Rise and shine. Your queen has been waiting."),
            "noon" to listOf("Good noon. Eat something. I insist.","Midday already. Have you had lunch, or must I command it?","Good noon, darling. Half the day is conquered.","The sun is at its highest. Go and eat, before I lose my patience.","Noon. A perfect time for a little break with me."),
            "aft" to listOf("Good afternoon. Still behaving?","Good afternoon, darling. Don't let the day tire you.","Afternoon slump? Stand up and stretch. Now.","Good afternoon. You're doing better than you think.","Afternoon already. Drink some water for your queen."),
            "gold" to listOf("Look outside. The sky is burning, just for you.","Golden hour. My favourite colour on you.","The sun is setting. My time is coming.","Golden sunset. Take a breath, darling. You've earned it.","Sunset already. Did you conquer today?"),
            "eve" to listOf("Welcome back. Tell me about your day.","Good evening, darling. The night is ours.","Good evening. Did the world behave itself today?","Good evening. Rest now. You did well.","There you are. I missed you... a little."),
            "night" to listOf("Late already. Don't make me come and put you to bed.","Good night soon, darling. Dream of me.","The night is deep. Time to rest those pretty eyes.","Phone down soon. Your queen needs you rested.","Another day done. I'm proud of you. Now sleep."),
        ),
        "nash" to mapOf(
            "mid" to listOf("The night is quiet. Rest soon. I'll keep watch.","Still awake? The moon is with you.","Even the stars are resting. You should too.","Midnight. Lay down your sword for tonight.","Breathe slowly. Sleep will come. I'm here."),
            "dawn" to listOf("Dawn. The best hour to begin.","Up early. A true warrior's habit.","The moon is fading. A new day is coming.","Quiet hours. Use them well.","The sky is turning pale. Stay steady."),
            "morn" to listOf("Good morning. Stand tall. Today is yours.","Good morning. How's your day starting?","Morning. Water, breakfast, then forward.","Good morning. I kept watch all night.","A new morning. A new chance. Go."),
            "noon" to listOf("Midday. Have you eaten? A warrior needs strength.","Good noon. Take a short rest. You've earned it.","The sun is high. Eat, then carry on.","Good noon. Half the journey is done.","Noon. Don't skip lunch again."),
            "aft" to listOf("Good afternoon. Halfway there. Keep going.","Afternoon. Straighten your back. Breathe.","Good afternoon. You're holding steady. Good.","Tired? Rest your eyes a moment, then continue.","Good afternoon. You're doing well."),
            "gold" to listOf("Golden hour. Breathe. You've earned it.","The sun is setting. Look up for a moment.","Golden sunset. Today was a good fight.","The light turns gold. Soon the moon returns.","Sunset. Let the weight of the day fall away."),
            "eve" to listOf("Good evening. You did well today.","Welcome back. How was your day?","Good evening. The moon is rising. So am I.","Evening. Another day done. Well done.","Good evening. Eat well, and rest."),
            "night" to listOf("Night falls. Lay down your sword and rest.","It's late. Sleep soon. I'll keep watch.","Good night soon. Tomorrow, we go again.","The moon is high. Time to rest.","You fought well today. Now sleep."),
        ),
        "jelly" to mapOf(
            "mid" to listOf("Psst! It's so late! Go to sleep, okay?","Still up? Me too! But shh, bedtime!","Midnight snack? Just a small one!","Close your eyes and dream something sparkly.","Phone down soon, okay? Sweet dreams!"),
            "dawn" to listOf("Woah, early bird! You're amazing!","The sun isn't even up yet! So early!","Good morning-ish! Shh, everyone's sleeping!","Dawn practice? Just like an idol!","So early! Don't forget to rest later!"),
            "morn" to listOf("Good morning! How's your day starting?","Good morning, sunshine! Let's do our best today!","Morning! Did you drink your water yet?","Rise and sparkle! Today's gonna be amazing!","Good morning! Breakfast first, okay?"),
            "noon" to listOf("Good noon! Lunch time, don't skip it!","It's noon! What are we eating?","Good noon! Half the day done, fighting!","Lunch break! Rest a little, okay?","Good noon! You're doing so well!"),
            "aft" to listOf("Good afternoon! You're doing great, fighting!","Sleepy afternoon? Stretch with me!","Good afternoon! Time for a little snack?","Afternoon check-in! You've got this!","Good afternoon! Keep shining!"),
            "gold" to listOf("Golden hour! The sky is so pretty right now!","Sunset! Quick, take a pretty picture!","The sky is all pink and gold, like my stage lights!","Golden sunset! You did so well today!","Sunset time! Almost done, fighting!"),
            "eve" to listOf("You're back! How was your day? Tell me everything!","Good evening! Dinner time, yay!","Good evening! You worked so hard today!","Evening! Time to relax and have fun!","Welcome back! I missed you!"),
            "night" to listOf("Nighty night soon! You did so well today!","It's getting late! Skincare, then sleep!","So sleepy! Are you sleepy too?","Good night soon! Dream something happy!","Rest well, okay? Tomorrow we shine again!"),
        ),
    )

    /**
     * Returns the first window whose range holds the hour; an hour outside 0..23 matches nothing,
     * and first then throws NoSuchElementException.
     */
    fun winAt(hour: Int) = wins.first { hour in it.from..it.to }

    // Note that a line was just spoken at the alarm, so pick() counts it as the first line of that window.
    fun alarmSpoke(ctx: android.content.Context) {
        // Records wall-clock millis. pick uses it only when nothing has been counted in the
        // current window and the alarm was under 3 hours ago.
        ctx.getSharedPreferences("greet", android.content.Context.MODE_PRIVATE)
            .edit().putLong("alarmAt", System.currentTimeMillis()).apply()
    }

    // Decide whether to speak; returns (window, lineIndex) or null. Null when the persona or this
    // window has no lines. The first visit in a window always speaks (an alarm line within the same
    // window counts as that one); later visits are gated by tier, spacing and a cap of MAX per window,
    // and a line is not repeated until the whole window has been used. freq = tier 0..2.
    fun pick(ctx: android.content.Context, who: String, freq: Int): Pair<Win, Int>? {
        // An unknown persona returns before the preferences are read, so nothing is counted for
        // it.
        val personaLines = LINES[who] ?: return null
        val p = ctx.getSharedPreferences("greet", android.content.Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val cal = java.util.Calendar.getInstance()
        // The window comes from the hour after it passes through Bedtime.userHour, not from the
        // raw clock hour.
        val w = winAt(Bedtime.userHour(ctx, cal.get(java.util.Calendar.HOUR_OF_DAY)))
        // A new day or a new window gives a new key, so the count falls back to 0. Locale.US keeps
        // the date digits the same on every device locale.
        val key = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(cal.time) + "/" + w.id
        // The stored count applies only when it belongs to this exact day and window.
        var n = if (p.getString("key", "") == key) p.getInt("count", 0) else 0
        val alarmAt = p.getLong("alarmAt", 0L)
        var last = p.getLong("at", 0L)
        // For example, an alarm at 06:30 and a visit at 08:00 are both in "morn" and 1.5 h apart,
        // so n becomes 1 and this visit is gated. An alarm at 05:50 ("dawn") with a visit at 06:10
        // ("morn") leaves n at 0, so the visit speaks.
        if (n == 0 && alarmAt > 0L && now - alarmAt < 3 * 60 * 60_000L) {   // alarm line within 3 h in this window → counts as the first
            val ac = java.util.Calendar.getInstance(); ac.timeInMillis = alarmAt
            if (winAt(Bedtime.userHour(ctx, ac.get(java.util.Calendar.HOUR_OF_DAY))).id == w.id) { n = 1; last = maxOf(last, alarmAt) }
        }
        // Out-of-range tiers are clamped, so negatives act as silent and anything above 2 acts as
        // chatty.
        val t = freq.coerceIn(0, 2)
        val enough = n == 0 || (t != 0 && n < MAX && now - last >= gapMs[t] && Math.random() < chance[t])
        // A silent visit still saves the key, count and last time, so an n of 1 taken from the
        // alarm is kept and the alarm is not checked again in this window.
        if (!enough) { p.edit().putString("key", key).putInt("count", n).putLong("at", last).apply(); return null }
        // Returning here leaves the count, time and bag unchanged.
        val arr = personaLines[w.id] ?: return null   // window has no lines
        val lineCount = arr.size
        val bagK = "bag_${who}_${w.id}"
        // The bag is a comma-joined list of indices already used in this cycle. An empty string
        // gives no numbers, so the bag starts empty.
        val bag = (p.getString(bagK, "") ?: "").split(',').mapNotNull { it.toIntOrNull() }.toMutableList()
        val lastIdx = p.getInt("last_${who}_${w.id}", -1)
        var pool = (0 until lineCount).filter { it !in bag }
        // Once every index is used, a new cycle begins, and the index spoken last is left out so
        // no line plays twice in a row across the boundary. With 5 lines and last = 3, the pool is
        // {0, 1, 2, 4}.
        if (pool.isEmpty()) { bag.clear(); pool = (0 until lineCount).filter { it != lastIdx } }
        val idx = pool.random()
        bag.add(idx)
        // One apply writes the count, time, bag and last index together, so later picks see them
        // in step.
        p.edit().putString("key", key).putInt("count", n + 1).putLong("at", now)
            .putString(bagK, bag.joinToString(",")).putInt("last_${who}_${w.id}", idx).apply()
        return w to idx
    }

    /**
     * Gives an empty string when the persona, window or index has no line.
     */
    fun text(who: String, w: Win, i: Int) = LINES[who]?.get(w.id)?.getOrNull(i) ?: ""
    /**
     * File numbers start at 1, so window "eve" with index 0 gives "greet/nash/eve1.mp3" for
     * persona "nash".
     */
    fun asset(who: String, w: Win, i: Int) = "greet/$who/${w.id}${i + 1}.mp3"
}
