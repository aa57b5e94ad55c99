/*
 * Keeps the launcher's settings and small saved state in one app-private SharedPreferences file.
 * Each setting is a property whose getter reads the file on every access and whose setter writes
 * straight back with an asynchronous apply. Lists and maps are stored as JSON strings. Two values
 * are also held in memory: the pin list, loaded once at construction and written back only by
 * savePins, and the AI category map, cached on first read. One instance per process comes from
 * get, built on the application context.
 */
package app.elveto.launcher

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Tiny prefs wrapper. */
class Store private constructor(ctx: Context) {
    /**
     * Every key in this class lives in this one preferences file, so two properties must never
     * share a key name.
     */
    private val p: SharedPreferences = ctx.getSharedPreferences("rail", Context.MODE_PRIVATE)

    /** Single in-memory list of pins, loaded once; an unreadable saved list leaves it empty. */
    private val pinList = mutableListOf<Entry>()
    init {
        // Each element goes through Entry.fromJson. A failure on any element clears the pins
        // already added, so the list is never left half loaded.
        try { val a = JSONArray(p.getString("pins", "[]")); repeat(a.length()) { pinList.add(Entry.fromJson(a.getJSONObject(it))) } }
        catch (e: Exception) { pinList.clear() }
    }
    /**
     * Returns the backing list itself, typed as read-only, so readers see later in-memory changes
     * without reloading.
     */
    val pins: List<Entry> get() = pinList
    /** Writes the in-memory list out. Call after any change to [pins]. */
    fun savePins() { val a = JSONArray(); pinList.forEach { a.put(it.toJson()) }; p.edit().putString("pins", a.toString()).apply() }

    /**
     * seeded and powersPlaced both read false until something sets them.
     */
    var seeded: Boolean
        get() = p.getBoolean("seeded", false)
        set(v) = p.edit().putBoolean("seeded", v).apply()

    var powersPlaced: Boolean
        get() = p.getBoolean("powersPlaced", false)
        set(v) = p.edit().putBoolean("powersPlaced", v).apply()

    /** Neon vector icons app-wide. Off by default. */
    var neonIcons: Boolean
        get() = p.getBoolean("neon", false)
        set(v) = p.edit().putBoolean("neon", v).apply()

    /** Drawer "now playing" beat, on by default; [beatReal] switches it to real audio. */
    var beatOn: Boolean
        get() = p.getBoolean("beatOn", true)
        set(v) = p.edit().putBoolean("beatOn", v).apply()
    /**
     * With the key absent this reads false, so the beat uses its non-audio mode until switched.
     */
    var beatReal: Boolean
        get() = p.getBoolean("beatReal", false)
        set(v) = p.edit().putBoolean("beatReal", v).apply()

    /** Frosted-glass look. Read live rather than cached. Defaults on. */
    var glass: Boolean
        get() = p.getBoolean("glass", true)
        set(v) = p.edit().putBoolean("glass", v).apply()
    /** Smooth mode for the glass. Off by default. */
    var glassSmooth: Boolean
        get() = p.getBoolean("glassSmooth", false)
        set(v) = p.edit().putBoolean("glassSmooth", v).apply()
    /** The opacity slider's value, as a percentage, kept within 20..100. */
    var glassAlpha: Int
        get() = p.getInt("glassAlpha", 100)
        set(v) = p.edit().putInt("glassAlpha", v.coerceIn(20, 100)).apply()

    /** Which edge of the wall the rail sits on; 1 by default. */
    var side: Int
        get() = p.getInt("side", 1)
        set(v) = p.edit().putInt("side", v).apply()

    /**
     * Stored and returned exactly as given, defaulting to 1. Unlike glassAlpha and cols, there is
     * no range check on either side.
     */
    var panel: Int
        get() = p.getInt("panel", 1)
        set(v) = p.edit().putInt("panel", v).apply()

    /** Which wall background: 2 custom photo, 3 city. Without a saved choice, an install
     *  that has a custom wall reads as 2, any other as 3. */
    var wallMode: Int
        get() = p.getInt("wallMode", if (p.getBoolean("wall", false)) 2 else 3)
        set(v) = p.edit().putInt("wallMode", v).apply()

    /** Set once a custom wall photo has been picked; never cleared here. */
    val hasCustomWall: Boolean get() = p.getBoolean("wall", false)
    /**
     * This flag also drives wallMode's fallback: once it is set, an install with no saved wallMode
     * reads 2 instead of 3.
     */
    fun markCustomWall() { p.edit().putBoolean("wall", true).apply() }

    /** The wall's custom picture: a file name stored in My Assets. "" is no pick. */
    var wallPic: String
        get() = p.getString("wallPic", "") ?: ""
        set(v) = p.edit().putString("wallPic", v).apply()
    /** The drawer's custom picture. "" is no pick. */
    var drawerPic: String
        get() = p.getString("drawerPic", "") ?: ""
        set(v) = p.edit().putString("drawerPic", v).apply()
    /** Which drawer background: 2 custom photo, 3 city (default). */
    var drawerMode: Int
        get() = p.getInt("drawerMode", 3)
        set(v) = p.edit().putInt("drawerMode", v).apply()

    /** Drawer cells show icons (rounded square) instead of covers. Stored under "tiles2". */
    var tileIcons: Boolean
        get() = p.getBoolean("tiles2", false)
        set(v) = p.edit().putBoolean("tiles2", v).apply()

    /** Drawer grid columns: 1, 2, or 3. */
    var cols: Int
        get() = p.getInt("cols", 1).let { if (it >= 3) 3 else it.coerceIn(1, 2) }
        set(v) = p.edit().putInt("cols", v).apply()

    /** Show the temperature in Fahrenheit instead of Celsius. */
    var fahrenheit: Boolean
        get() = p.getBoolean("fahrenheit", false)
        set(v) = p.edit().putBoolean("fahrenheit", v).apply()

    // The forecast location
    /** A place typed by the user. */
    var city: String
        get() = p.getString("city", "") ?: ""
        set(v) = p.edit().putString("city", v).apply()
    /** Coordinates for the forecast. */
    var lat: String
        get() = p.getString("lat", "") ?: ""
        set(v) = p.edit().putString("lat", v).apply()
    /**
     * Like lat, this is kept as text, and an empty string means no coordinate has been saved.
     */
    var lon: String
        get() = p.getString("lon", "") ?: ""
        set(v) = p.edit().putString("lon", v).apply()

    // The AI brain
    var smartSections: Boolean
        get() = p.getBoolean("sections", true)
        set(v) = p.edit().putBoolean("sections", v).apply()

    /** API key for the AI model, kept in prefs on the device. */
    var aiKey: String
        get() = p.getString("aiKey", "") ?: ""
        set(v) = p.edit().putString("aiKey", v).apply()
    /**
     * Both a missing key and a saved empty string fall back to the built-in model name, so writing
     * "" restores the default.
     */
    var aiModel: String
        get() = p.getString("aiModel", "")?.ifEmpty { "gpt-4o-mini" } ?: "gpt-4o-mini"
        set(v) = p.edit().putString("aiModel", v).apply()
    /** In-memory mirror of [aiCats], filled on first read and replaced by the setter. */
    private var aiCache: Map<String, String>? = null
    /** Package -> AI-assigned category. */
    var aiCats: Map<String, String>
        get() = aiCache ?: run {
        val m = try {
            // Turns the stored JSON object into a key-to-string map. Any parse failure yields an
            // empty map instead of an exception.
            val j = JSONObject(p.getString("aiCats", "{}") ?: "{}"); j.keys().asSequence().associateWith { j.getString(it) }
        } catch (e: Exception) { emptyMap() }
        // The result is cached even when it is empty, so a broken saved value is parsed only once.
        // Later reads return the cache until the setter replaces it.
        aiCache = m; m
    }
        set(v) { aiCache = v; p.edit().putString("aiCats", JSONObject(v).toString()).apply() }

    // The spirit / onboarding
    /** What she calls the user. */
    var callMe: String
        get() = p.getString("callMe", "") ?: ""
        set(v) = p.edit().putString("callMe", v).apply()
    /** First-run setup finished. */
    var onboarded: Boolean
        get() = p.getBoolean("onboarded", false)
        set(v) = p.edit().putBoolean("onboarded", v).apply()
    /** Which friend (Skin id). */
    var character: String
        get() = p.getString("character", "lilith") ?: "lilith"
        // Written synchronously with commit().
        set(v) { p.edit().putString("character", v).commit() }
    /** Set once the user has picked a theme. */
    var picked: Boolean
        get() = p.getBoolean("picked", false)
        set(v) = p.edit().putBoolean("picked", v).apply()
    /** Custom name override; empty uses the friend's own name. */
    var aiName: String
        get() = p.getString("aiName", "")?.ifEmpty { Skin.byId(character).name } ?: Skin.byId(character).name
        set(v) = p.edit().putString("aiName", v).apply()
    /**
     * aiPersona defaults to on, aiVoice to 0 and aiLang to "English" when nothing has been saved.
     */
    var aiPersona: Boolean
        get() = p.getBoolean("aiPersona", true)
        set(v) = p.edit().putBoolean("aiPersona", v).apply()
    var aiVoice: Int
        get() = p.getInt("aiVoice", 0)
        set(v) = p.edit().putInt("aiVoice", v).apply()
    var aiLang: String
        get() = p.getString("aiLang", "English") ?: "English"
        set(v) = p.edit().putString("aiLang", v).apply()
    /** Morning/evening check-in greeting. */
    var aiGreet: Boolean
        get() = p.getBoolean("aiGreet", true)
        set(v) = p.edit().putBoolean("aiGreet", v).apply()
    /**
     * Empty until first written, and stored exactly as given with no parsing here.
     */
    var lastGreet: String
        get() = p.getString("lastGreet", "") ?: ""
        set(v) = p.edit().putString("lastGreet", v).apply()
    // switches for the morning/evening check-in.
    /** Speak the check-in aloud. */
    var greetVoice: Boolean
        get() = p.getBoolean("greetVoice", true)
        set(v) = p.edit().putBoolean("greetVoice", v).apply()
    /** How often the check-in runs; 1 by default. */
    var greetFreq: Int
        get() = p.getInt("greetFreq", 1)
        set(v) = p.edit().putInt("greetFreq", v).apply()
    /** Touch effects. */
    var touchFx: Boolean
        get() = p.getBoolean("touchFx", true)
        set(v) = p.edit().putBoolean("touchFx", v).apply()
    /** What the AI remembers about the person, one line per memory. */
    var memories: List<String>
        get() = try { val a = JSONArray(p.getString("memories", "[]")); (0 until a.length()).map { a.getString(it) } } catch (e: Exception) { emptyList() }
        set(v) { val a = JSONArray(); v.forEach { a.put(it) }; p.edit().putString("memories", a.toString()).apply() }

    /** Drawer sections the user folded shut. "system" folds by default. */
    var foldedSections: Set<String>
        get() = p.getStringSet("folded", null)?.toSet() ?: setOf("system")
        set(v) = p.edit().putStringSet("folded", v).apply()

    /** Package names the user starred for the drawer's favorites. */
    var favorites: List<String>
        get() = try { val a = JSONArray(p.getString("favs", "[]")); (0 until a.length()).map { a.getString(it) } } catch (e: Exception) { emptyList() }
        set(v) { val a = JSONArray(); v.forEach { a.put(it) }; p.edit().putString("favs", a.toString()).apply() }

    // The cached forecast.
    val weatherAt: Long get() = p.getLong("wAt", 0L)
    /**
     * Missing fields read as temperature 0, code 0 and daytime, so check hasWeather before showing
     * them.
     */
    val weatherTemp: Int get() = p.getInt("wTemp", 0)
    val weatherCode: Int get() = p.getInt("wCode", 0)
    val weatherDay: Boolean get() = p.getBoolean("wDay", true)
    /** A forecast is cached and there is a city set. */
    val hasWeather: Boolean get() = city.isNotEmpty() && weatherAt > 0L

    fun setWeather(temp: Int, code: Int, day: Boolean) {
        // All four values go through one editor, so they are applied together. The timestamp
        // records when the forecast was saved. clearWeather removes only that timestamp, so the
        // other values stay stored but hasWeather turns false.
        p.edit().putInt("wTemp", temp).putInt("wCode", code).putBoolean("wDay", day).putLong("wAt", System.currentTimeMillis()).apply()
    }

    /** Forgets when the forecast was fetched, so it no longer counts as cached. */
    fun clearWeather() { p.edit().remove("wAt").apply() }

    companion object {
        /**
         * Marked volatile so a thread that reads a non-null instance outside the lock sees it
         * fully built.
         */
        @Volatile private var one: Store? = null
        /**
         * The second null check inside the lock stops two racing threads from each building an
         * instance. Storing the application context keeps the singleton from holding any Activity.
         */
        fun get(ctx: Context): Store = one ?: synchronized(this) { one ?: Store(ctx.applicationContext).also { one = it } }
    }
}
