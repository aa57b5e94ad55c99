package app.elveto.launcher

import android.content.Context
import kotlin.random.Random
import org.json.JSONArray

/**
 * "Things you love": the user's favourite shows and games, kept in
 * preferences. Well-known fandoms are recognised and paired with teasing
 * lines for each skin.
 */
object Taste {

    const val MAX = 30

    class Fandom(
        val id: String, val name: String, val words: List<String>,
        val lilith: List<String>, val nash: List<String>, val jelly: List<String>
    )

    // Each fandom has its own line bank per skin: Lilith, Nash and Jelly.
    private val fandoms = listOf(
        Fandom("spongebob", "SpongeBob", listOf("spongebob", "sponge bob", "squidward", "patrick star", "krusty krab", "krabby patty", "bikini bottom", "plankton"),
            listOf(
                "How's Bikini Bottom today, \$n? \uD83D\uDE08",
                "\$n… should I change your Facebook status to \"Working at the Krusty Krab\"? \uD83D\uDE0F",
                "Another SpongeBob short? I'm starting to think you'd trade me for a Krabby Patty, \$n.",
                "If Squidward can survive his shift, you can survive today, \$n. \uD83D\uDE08"),
            listOf(
                "How's Bikini Bottom, \$n?",
                "\$n. If Squidward can get through his shift, so can you.",
                "Krusty Krab hiring again? You'd be employee of the month, \$n."),
            listOf(
                "I'm ready, I'm ready! \u2728 How's Bikini Bottom, \$n?",
                "\$n! Should I update your status to \"Fry cook at the Krusty Krab\"? \uD83C\uDF54",
                "Is mayonnaise an instrument, \$n? \uD83D\uDE02 Tell me your favourite SpongeBob episode!")),
        Fandom("dragonball", "Dragon Ball", listOf("dragon ball", "dragonball", "", "vegeta", "gohan", "frieza", "piccolo", "", "kamehameha", ""),
            listOf(
                "Powering up again, \$n? Your Dragon Ball level is over 9000. \uD83D\uDE08",
                "Goku again? Careful, \$n, or I'll start calling you Kakarot.",
                "Did you finish your training arc today, \$n, or just watch Vegeta do it? \uD83D\uDE0F"),
            listOf(
                "Training arc today, \$n, or just watching Goku do it?",
                "\$n. Your power level seems fine. Did you eat? Even Saiyans eat.",
                "Vegeta would say you need more training, \$n. I say you need rest."),
            listOf(
                "Kamehameha! \u2728 How's your power level today, \$n?",
                "\$n, if you were a Saiyan, you'd go Super Saiyan after lunch! \uD83D\uDC9B",
                "")),
        Fandom("onepiece", "One Piece", listOf("one piece", "luffy", "zoro", "nami", "", "straw hat"),
            listOf(
                "Found the One Piece yet, \$n? \uD83D\uDE08 I'd make a better first mate than Zoro.",
                "\$n, you're watching more One Piece than Zoro gets lost. Impressive."),
            listOf(
                "Still searching for the One Piece, \$n?",
                "\$n. Even Zoro would find his way here eventually."),
            listOf(
                "Gomu gomu no… hi \$n! \u2728 Found the One Piece yet?",
                "\$n! Which Straw Hat are you? I think Luffy! \uD83C\uDF56")),
        Fandom("naruto", "Naruto", listOf("naruto", "sasuke", "kakashi", "hokage", "boruto", "itachi"),
            listOf(
                "Believe it, \$n. \uD83D\uDE08 Have you become Hokage yet?",
                "\$n, running like Naruto again? Arms back, chin up."),
            listOf(
                "Hokage yet, \$n?",
                "\$n. Kakashi would be late to this too."),
            listOf(
                "Dattebayo! \u2728 \$n, are you Hokage yet?",
                "\$n, Team Naruto or Team Sasuke? \uD83D\uDE06")),
        Fandom("pokemon", "Pokémon", listOf("pokemon", "pokémon", "pikachu", "charizard", "ash ketchum"),
            listOf(
                "Gotta catch 'em all, \$n? \uD83D\uDE08 You already caught me.",
                "\$n, if you were a Pokémon trainer, I'd be your strongest one."),
            listOf(
                "Caught them all yet, \$n?",
                "\$n. I'd choose you."),
            listOf(
                "Pika pika! \u2728 \$n, who's your starter Pokémon?",
                "")),
        Fandom("", "", listOf("", "", "", "", ""),
            listOf(
                "Planning a heist in Vice City, \$n? \uD83D\uDE08 Take me with you.",
                "\$n, GTA 6 is coming… try not to get five stars before it's out."),
            listOf(
                "\$n. Keep it under five stars today.",
                "Vice City plans again, \$n?"),
            listOf(
                "\$n! Are we going to Vice City? \uD83C\uDF34\u2728",
                "No wanted stars today, okay \$n? \uD83D\uDE06")),
        Fandom("minecraft", "Minecraft", listOf("minecraft", "creeper", "steve and alex"),
            listOf(
                "Built anything today, \$n? \uD83D\uDE08 Watch out for creepers.",
                "\$n, if you build me a castle in Minecraft, I'll forgive the hours you spend there."),
            listOf(
                "Any creepers today, \$n?",
                "\$n. Build something good."),
            listOf(
                "Ssss… boom! \uD83D\uDCA5 Just kidding, \$n! What are you building? \u2728")),
        Fandom("", "Mobile Legends", listOf("mobile legends", "", "ml bang bang"),
            listOf(
                "Ranked again, \$n? \uD83D\uDE08 Don't let the tank go AFK.",
                "\$n, Mythic yet, or are we still blaming the team?"),
            listOf(
                "Ranked again, \$n? Breathe between matches.",
                "\$n. Win streak or blame streak today?"),
            listOf(
                "Savage! \u2728 Did you win today, \$n?",
                "\$n, who's your main? Tell me! \uD83D\uDE06")),
        Fandom("", "K-pop", listOf("", "k-pop", "", "blackpink", "twice", "newjeans", "seventeen", "stray kids"),
            listOf(
                "Another K-pop video, \$n? \uD83D\uDE08 I can sing too, you know.",
                "\$n, should I learn the dance? Just for you."),
            listOf(
                "K-pop again, \$n?",
                "\$n. Which song is stuck in your head?"),
            listOf(
                "Annyeong \$n! \u2728 Which group today? I'm learning the dance!",
                "\$n, bias check! Who's your bias? \uD83D\uDC96")),
        Fandom("basketball", "basketball", listOf("", "basketball", "lebron", "curry", "gilas", ""),
            listOf(
                "Did your team win, \$n? \uD83D\uDE08",
                "\$n, if you shoot like you scroll, you'd be MVP."),
            listOf(
                "Did your team win, \$n?",
                "\$n. Good game last night?"),
            listOf(
                "Swish! \uD83C\uDFC0 Did your team win, \$n?",
                "\$n, who's your GOAT? \u2728"))
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("taste", Context.MODE_PRIVATE)

    fun faves(ctx: Context): List<String> = try {
        val arr = JSONArray(prefs(ctx).getString("faves", "[]"))
        (0 until arr.length()).map { arr.getString(it) }
    } catch (e: Exception) { emptyList() }

    fun setFaves(ctx: Context, l: List<String>) {
        val clean = l.map { it.trim().trim() }.filter { it.length in 2..40 }
            .distinctBy { it.lowercase() }.takeLast(MAX)
        prefs(ctx).edit().putString("faves", JSONArray(clean).toString()).apply()
    }

    fun has(ctx: Context) = faves(ctx).isNotEmpty()

    /** Add a single item (the natural-speech path). Returns true if added. */
    fun add(ctx: Context, item: String): Boolean {
        val item = item.trim().trim()
        if (item.length !in 2..40) return false
        val cur = faves(ctx)
        if (cur.any { it.equals(item, true) }) return false          // already there
        val name = match(item)?.name ?: item.lowercase().let { low ->
            // keep as spoken, capitalised, if it's not already proper case
            if (item == low) item.split(" ").joinToString(" ") { w ->
                w.replaceFirstChar { it.uppercase() } } else item
        }
        setFaves(ctx, cur + name)
        return true
    }

    fun remove(ctx: Context, item: String) =
        setFaves(ctx, faves(ctx).filterNot { it.equals(item, true) })

    private fun match(s: String): Fandom? {
        val low = s.lowercase()
        return fandoms.firstOrNull { f -> f.words.any { low.contains(it) } }
    }

    /**
     * Listen to a free-speech turn for an interest and add it to Things you
     * love if we see one. Returns a short confirmation to speak, or null.
     * Only adds from an explicit "I love …" / "My favourite … is …" phrase,
     * a known fandom word, or the reply given within a day of asking while
     * the list is still empty.
     */
    fun heard(ctx: Context, t: String): String? {
        val low = t.lowercase().trim()
        val added = mutableListOf<String>()
        val existing = faves(ctx)
        val justAsked = System.currentTimeMillis() - prefs(ctx).getLong("askedAt", 0L) < 24 * 3600_000L && existing.isEmpty()

        // Explicit declarations: "I love watching …", "My favourites are …",
        // "My favourite game is …".
        val declare = Regex("(?:i (?:really |just )?(?:love|like|enjoy|am into|'m into)(?: watching| playing)?|my fav(?:ou?rite)?s?(?: \\w+)? (?:is|are))\\s+(.+)").find(low)?.groupValues?.get(1)
            // …or the direct answer to the favourites question, taken wholesale
            // as a list of shows/games.
            ?: (if (justAsked) low else null)
        if (declare != null) {
            Regex("").split(declare).forEach { part ->
                // Strip viewing/amount words and filler; drop the part if it is too short or too wordy.
                val cleaned = part
                    .replace(Regex("\\b(shorts?|videos?|watching|anime|cartoons?|shows?|series|games?|playing|a lot|so much|too|lol|haha+|hehe)\\b"), "")
                    .let { Regex("").replace(it, "") }.trim()
                if (cleaned.length >= 2 && cleaned.split(" ").size <= 4) {
                    val m = match(cleaned)               // known fandom → canonical name
                    added += m?.name
                        ?: cleaned.split(" ").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
                }
            }
        }
        // Known-fandom keyword mentioned anywhere
        match(low)?.let { added += it.name }

        val fresh = added.distinctBy { it.lowercase() }.filter { new ->
            existing.none { it.equals(new, true) } }
        if (fresh.isEmpty()) return null
        setFaves(ctx, existing + fresh)
        prefs(ctx).edit().putLong("askedAt", 0).apply()   // answered — stop asking
        val nice = fresh.take(3).joinToString(" and ")
        return when (Skin.cur) {
            Skin.NASH -> "$nice. Noted, master. I've added them to Things you love."
            Skin.JELLY -> "$nice?! \u2728 Added to Things you love, master!"
            else -> "$nice? Noted, master. \uD83D\uDE08 They're on your Things you love list now."
        }
    }

    private const val ASK_EVERY = 20 * 3600_000L          // at most once per ~20 hours
    private const val EMPTY_EVERY = 72 * 3600_000L        // re-ask the favourites question every ~3 days

    /**
     * Decide whether to start the banter and on what topic. Empty faves → a
     * favourites question (remembers when it last asked). With faves → a
     * tease about a random favourite, at most once per [ASK_EVERY].
     * Returns (topic, tier) or null to stay quiet; a higher tier means a
     * longer exchange.
     */
    fun pickTopic(ctx: Context, videoMs: Long): Pair<String, Float>? {
        val p = prefs(ctx); val now = System.currentTimeMillis()
        val cur = faves(ctx)
        if (cur.isEmpty()) {
            return if (now - p.getLong("askedAt", 0) < EMPTY_EVERY) null
            else "" to (if (videoMs >= 1_200_000L) 1.6f else 0.9f)
        }
        if (now - p.getLong("", 0) < ASK_EVERY) return null
        val pick = cur[Random.nextInt(cur.size)]
        val tier = when {
            videoMs >= 30 * 60_000L -> 1.7f     // heavy media: real conversation
            videoMs >= 10 * 60_000L -> 1.2f     // moderate: teasing + light question
            else -> 0.7f                         // random drop: one-liner
        }
        return "$pick" to tier
    }

    /** Record that a conversation/teasing happened about [topic]. */
    fun spoke(ctx: Context, topic: String) = prefs(ctx).edit()
        .putLong(if (topic == "") "askedAt" else "", System.currentTimeMillis()).apply()

    /** The canned line for a topic, in the current skin's voice. */
    fun line(topic: String, n: String, videoMs: Long): String {
        if (topic == "") {
            val msg = when (Skin.cur) {
                Skin.NASH ->
                    if (videoMs >= 20 * 60_000L)
                        "\$n. Lots of videos today. What do you like watching? Tell me your favourite shows."
                    else "\$n. Tell me something: what shows or games do you love?"
                Skin.JELLY ->
                    if (videoMs >= 20 * 60_000L)
                        "\$n! You've watched sooo many videos today! \u2728 What are your favourites? Tell me!"
                    else "\$n! I want to know you better! \u2728 What shows or games do you love?"
                else ->
                    if (videoMs >= 20 * 60_000L)
                        "\$n… you've been watching a lot of videos today. \uD83D\uDE08 What is it? Tell me your favourite shows."
                    else "Tell me something, \$n… what shows or games do you love? I want to know your favourites. \uD83D\uDE08"
            }
            return msg.replace("", n)
        }
        val name = topic.removePrefix("")
        val f = match(name)
        val opts: List<String> = when {
            f != null -> when (Skin.cur) { Skin.NASH -> f.nash; Skin.JELLY -> f.jelly; else -> f.lilith }
            else -> when (Skin.cur) {
                Skin.NASH -> listOf("How's $name treating you today, \$n?", "\$n. Any new $name I should know about?")
                Skin.JELLY -> listOf("\$n! Any new $name today? \u2728 Tell me everything!", "$name again, \$n? I love that you love it! \uD83D\uDC96")
                else -> listOf("$name again, \$n? \uD83D\uDE08 I'm getting a little jealous.", "Tell me, \$n… what's new in $name")
            }
        }
        return opts[Random.nextInt(opts.size)].replace("", n)
    }

    /** A situation text for the topic: a favourite to open with, or asking
     *  for the user's favourites. */
    fun situation(topic: String, videoMs: Long): String {
        val videoBit = if (videoMs >= 10 * 60_000L) " They have spent about ${videoMs / 60_000L} minutes on video apps today." else ""
        return if (topic == "") {
            "You don't know yet what shows, anime, games or videos the user loves." + videoBit +
            " Ask them, playfully, what their favourites are, so you can get to know them. One question."
        } else {
            val name = topic.removePrefix("")
            "The user loves $name." + videoBit +
            " Start a chat by teasing them playfully like a close friend, with a joke that references $name (a famous place, character, catchphrase or running gag). For example, for SpongeBob: asking how Bikini Bottom is, or offering to change their Facebook status to \"Working at the Krusty Krab\". Keep it kind and fun."
        }
    }

    /** The favourites as one comma-separated line, e.g. "SpongeBob, Dragon Ball, K-pop". */
    fun brief(ctx: Context): String = faves(ctx).joinToString(", ")
}
