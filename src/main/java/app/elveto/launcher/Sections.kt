/*
 * Sorts an installed app into one of a fixed set of section ids, and lets callers look those
 * sections up. ALL sets the sections and their order, and ids is derived from it. byId falls back
 * to the last entry of ALL, and of accepts an override only when it names an id in ids. Inside of,
 * sorting runs a fixed cascade: override, exact label, substring keywords over label and package,
 * then the app's cat and sys fields. The first step that yields an id ends it.
 */
package app.elveto.launcher

/*
 * Built-in app sections and the rules that sort an app into one of them.
 *
 *  -  FAV is a separate constant and is never part of ALL.
 *  -  Keyword rules are checked in order; the first match wins.
 */
object Sections {

    /**
     * Order matters here: byId returns the final entry for an unknown id, which is "other" only
     * while it stays last.
     */
    val ALL: List<Section> = listOf(
        Section("social",  "Social & Chat", Skin.c(0xFFFF4FA3.toInt()), 3),
        Section("money",   "Money",         Skin.c(0xFFFFC53D.toInt()), 8),
        Section("games",   "Games",         Skin.c(0xFF3DE08A.toInt()), 4),
        Section("shop",    "Shopping & Food", Skin.c(0xFFFF8A3D.toInt()), 6),
        Section("media",   "Photos & Video", Skin.c(0xFF35D0FF.toInt()), 2),
        Section("music",   "Music",         Skin.c(0xFFB46BFF.toInt()), 0),
        Section("work",    "Work & Tools",  Skin.c(0xFFC9A8FF.toInt()), 9),
        Section("web",     "Web & Google",  Skin.c(0xFF5C9BFF.toInt()), 10),
        Section("system",  "Phone & System", Skin.c(0xFFEDE3FF.toInt()), 11),
        Section("other",   "Others",        Skin.c(0xFFFF7AC8.toInt()), 7)
    )

    /**
     * Since it sits outside ALL, "fav" is not in ids, so of ignores a "fav" override and
     * byId("fav") returns "other".
     */
    val FAV = Section("fav", "Favorites", Skin.c(0xFFFF4D6D.toInt()), 1)

    val ids: List<String> = ALL.map { it.id }

    /** Section with the given id, or the last one if the id is unknown. */
    fun byId(id: String): Section = ALL.find { it.id == id } ?: ALL.last()

    // Exact lowercase labels that map straight to a section.
    private val exact = mapOf("fm" to "music", "x" to "social", "line" to "social", "maps" to "web")

    // Ordered keyword rules (first match wins).
    private val rules: List<Pair<String, List<String>>> = listOf(
        "web" to listOf("chatgpt", "openai", "claude", "gemini", "perplexity", "copilot"),
        "money" to listOf("gcash", "maya", "binance", "gotyme", "bpi", "bdo", "unionbank",
            "metrobank", "seabank", "coins.ph", "paypal", "wallet", "bank", "crypto",
            "bybit", "okx", "landbank", "rcbc", "tonik", "gcrypto", "billease", "tala",
            "homecredit", "home credit", "payment", "finance", "remit", "westernunion",
            "palawan", "mlhuillier", "cebuana", "atome", "trading", "invest", "loan"),
        "games" to listOf("game", "mobile.legends", "mobilelegends", "roblox", "pubg",
            "callofduty", "genshin", "clash", "minecraft", "dota", "valorant",
            "freefire", "free fire", "honkai", "supercell", "miniclip"),
        "shop" to listOf("grab", "foodpanda", "shopee", "lazada", "temu", "shein", "amazon",
            "joyride", "angkas", "lalamove", "jollibee", "mcdo", "mcdonald", "zalora",
            "ebay", "aliexpress", "moveit", "move it", "food", "delivery", "shop", "lazmall"),
        "music" to listOf("spotify", "music", "podcast", "soundcloud", "boomplay",
            "audiomack", "deezer", "radio", "shazam"),
        "social" to listOf("facebook", "messenger", "instagram", "tiktok", "musically",
            "twitter", "threads", "telegram", "whatsapp", "viber", "discord", "snapchat",
            "jp.naver.line", "wechat", "reddit", "messaging", "messages", "mms", "signal",
            "kakao", "tinder", "bumble", "linkedin", "pinterest", "chat"),
        "media" to listOf("camera", "gallery", "photo", "video", "youtube", "netflix",
            "capcut", "vlc", "mxplayer", "player", "iqiyi", "viu", "disney", "com.hbo",
            "hbo max", "primevideo", "prime video", "editor", "picsart", "lightroom",
            "snapseed", "canva", "screenshot", "recorder"),
        "work" to listOf("dingtalk", "authenticator", "office", "docs", "sheets", "slides",
            "notion", "slack", "zoom", "teams", "outlook", "gmail", "keep", "translate",
            "calculator", "calendar", "drive", "onedrive", "dropbox", "notes", "pdf", "wps",
            "scanner", "lark", "meet", "todo", "tasks", "mail", "excel", "word"),
        "system" to listOf("settings", "dialer", "phone", "contacts", "clock", "files",
            "file manager", "filemanager", "documentsui", "safety", "carlcare", "app center",
            "appcenter", "theme", "weather", "stk", "sim toolkit", "tmoble", "compass",
            "flashlight", "backup", "security", "cleaner", "launcher", "play store",
            "vending", "feedback", "update", "assistant"),
        "web" to listOf("chrome", "browser", "firefox", "opera", "brave", "edge",
            "duckduckgo", "google", "maps", "hola", "phoenix", "search")
    )

    /**
     * Section id for an app:
     *  1. AI override (`ai[pkg]`)  2. exact label  3. keyword rules  4. app category.
     */
    fun of(a: AppInfo, ai: Map<String, String>): String {
        val override = ai[a.pkg]
        // An override naming an id outside ids, such as "fav" or a misspelt id, is ignored and
        // sorting goes on with the label.
        if (override != null && override in ids) return override

        val ln = a.label.lowercase().trim()
        // Only a whole-label match counts after lowercasing and trimming, so " X " becomes "x" and
        // maps to social, while "X Pro" falls through to the keyword rules.
        exact[ln]?.let { return it }

        // Joining label and package with a space lets one substring test cover both, so dotted
        // keywords can match package names and spaced ones like "home credit" can match labels.
        val s = "$ln ${a.pkg.lowercase()}"
        // Rule order decides overlaps. Label "YouTube Music" with package
        // "com.google.android.apps.youtube.music" matches nothing in the first web, money, games
        // or shop lists, then hits "music", so "youtube" in media and "google" in the final web
        // list are never reached.
        for ((id, kws) in rules) if (kws.any { it in s }) return id

        // Fallback on the app's category; unknown categories of system apps go to "system"
        return when (a.cat) {
            // Reached only when no keyword matched. cat values 0 through 8 map as listed, and any
            // other value is settled by sys alone.
            0 -> "games"
            1 -> "music"
            2, 3 -> "media"
            4 -> "social"
            5, 6 -> "web"
            7 -> "work"
            8 -> "system"
            else -> if (a.sys) "system" else "other"
        }
    }
}
