/*
 * Holds three fixed characters, the active one, and the recoloring of UI colors into its palette.
 * Lilith is the base palette: colors pass through unchanged for her, while for the others remap
 * moves violet-magenta hues into blue or pink ranges. c(color) caches results for the active
 * character in a map guarded by its own lock, and set clears that map whenever the active
 * character changes. frame and freeFrame pick fixed tones per character.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Color

/**
 * Character skins: the active character, its asset directory, and the recoloring of UI colors
 * into that character's palette.
 */
object Skin {

    class Who(
        val id: String, val name: String, val dir: String, val title: String, val line: String,
        val wallA: String, val wallB: String, val drawerB: String, val awaken: String,
        val persona: String, val voiceStyle: String,
        val accent: Int,                  // this character's accent color
        val theme: Int,
    )

    val LILITH = Who("lilith", "Lilith", "", "Demon queen", "Confident, playful and a little teasing.",
        "Lilith in the woods", "Lilith on her throne", "Lilith on her throne", "Lilith awakens",
        "a demon queen who lives inside the user's Android home screen. " +
        "You are confident, playful and a little teasing, warm underneath, never rude or crude.",
        "Speak as a confident, warm fantasy demon queen with a hint of playful teasing. Calm, smooth pace.",
        0xffff4fa3.toInt(), R.style.Home)

    val NASH = Who("nash", "Nash", "nash", "Moon swordswoman", "Calm, quiet, sharp. Guards you like a blade at night.",
        "Nash standing guard", "Nash in the moonlight", "Nash under the moon", "Nash draws her sword",
        "a calm swordswoman of the moon who lives inside the user's Android home screen. " +
        "You are quiet, composed and a little sleepy, with a dry sense of humour and a sharp eye. " +
        "You guard the user like a loyal blade at night: protective, honest, never cold. " +
        "You speak in short, calm sentences.",
        "Speak as a calm, composed young swordswoman: soft, low and unhurried, with a quiet dry warmth.",
        0xff7db8ff.toInt(), R.style.Home_Nash)

    val JELLY = Who("jelly", "Jelly", "jelly", "Idol cheerleader", "Sweet, bubbly and always on your side.",
        "Jelly ready to cheer", "Jelly backstage", "Jelly on stage", "Jelly takes the stage",
        "a bubbly idol cheerleader who lives inside the user's Android home screen. " +
        "You are sweet, upbeat and playful, you cheer the user on and celebrate small wins, " +
        "and you are honest when something is too much. Cute, never annoying, never childish.",
        "Speak as a bright, bubbly young idol cheerleader: cheerful, energetic and sweet, with a smile in the voice.",
        0xffff7bcb.toInt(), R.style.Home_Jelly)

    val all = listOf(LILITH, NASH, JELLY)

    /**
     * Volatile so other threads see a switch; only set writes it.
     */
    @Volatile var cur: Who = LILITH
        private set

    /** look up a character by id (defaults to Lilith) */
    fun byId(id: String?): Who = all.firstOrNull { it.id == id } ?: LILITH

    /** activate the character saved in preferences */
    fun load(ctx: Context) {
        set(byId(ctx.getSharedPreferences("rail", 0).getString("character", "lilith")))
    }

    /** switch the active character and clear the color cache (no-op if already active) */
    fun set(w: Who) {
        if (w == cur) return
        cur = w
        // Without clearing, c would keep returning colors remapped for the previous character.
        synchronized(cache) { cache.clear() }
    }

    /** asset path in the active character's dir; an empty dir means the plain path */
    fun asset(p: String): String = if (cur.dir.isEmpty()) p else "${cur.dir}/$p"

    /** asset path for a given character */
    fun asset(w: Who, p: String): String = if (w.dir.isEmpty()) p else "${w.dir}/$p"

    /** color for a given character: cached when it is the active one, unchanged for Lilith */
    fun c(w: Who, color: Int): Int = if (w == cur) c(color) else if (w == LILITH) color else remap(w, color)

    // remapped colors of the active character, cleared when the character changes
    private val cache = HashMap<Int, Int>()

    /** Recolor a source UI color into the active character's palette. */
    fun c(color: Int): Int {
        val who = cur
        // Lilith skips the cache entirely, since her colors are returned as they are.
        if (who == LILITH) return color
        // Lookup and insert happen under one lock, so each color is remapped at most once until
        // the next clear.
        synchronized(cache) {
            cache[color]?.let { return it }
            val out = remap(who, color)
            if (who == cur) cache[color] = out
            return out
        }
    }

    /**
     * Scratch buffer reused by remap for each conversion.
     */
    private val hsv = FloatArray(3)

    /** Neutral frame colors (outer, inner) of the active character. */
    fun freeFrame(): Pair<Int, Int> = when (cur) {
        NASH -> 0xffe6e9ff.toInt() to 0xffa98bff.toInt()
        JELLY -> 0xff7fe8ff.toInt() to 0xffb98bff.toInt()
        else -> 0xffb04bff.toInt() to 0xffff4fa8.toInt()
    }

    /** The frame's two tones for the active character; level 0 = still, 1 and 2 = stronger states. */
    fun frame(level: Int = 0): Pair<Int, Int> = when {
        // Nash and Jelly treat any level other than 1 or 2 as the still state; Lilith's tones are
        // the last three branches.
        cur == NASH -> if (level == 2) 0xffb8f4ff.toInt() to 0xff2f6bff.toInt()
            else if (level == 1) 0xff8fe6ff.toInt() to 0xff3a7bff.toInt()
            else 0xff6fd8ff.toInt() to 0xff4a5bff.toInt()
        cur == JELLY -> if (level == 2) 0xffff4fb8.toInt() to 0xffff9ad5.toInt()
            else if (level == 1) 0xffff6fc4.toInt() to 0xffffb0dc.toInt()
            else 0xffff8ad0.toInt() to 0xffc98bff.toInt()
        level == 1 -> 0xffffb13d.toInt() to 0xffff6a3d.toInt()
        level == 2 -> 0xffff3d5a.toInt() to 0xffff8a3d.toInt()
        else -> 0xffff4fa3.toInt() to 0xff9b3dff.toInt()
    }

    /** color for a given character, without the cache */
    fun cFor(w: Who, c: Int): Int = if (w == LILITH) c else remap(w, c)

    private fun remap(w: Who, c: Int): Int = synchronized(hsv) {
        val a = Color.alpha(c)
        // Alpha is forced to full for the HSV conversion and restored from a in HSVToColor, so
        // translucent colors keep their alpha.
        Color.colorToHSV(0xff000000.toInt() or c, hsv)
        val h = hsv[0]; val s = hsv[1]; val v = hsv[2]
        // Example: hue 200 or 20 is returned unchanged, as is any color with saturation under
        // 0.04.
        val warm = h < 262f || h > 346f || s < 0.04f   // outside the violet-magenta band, or nearly grey
        if (warm) return c
        if (w == NASH) {
            // Nash mirrors the band into blue: hue 327 becomes 205, 300 becomes 221.2, 346 becomes
            // 193.6; brightness is kept.
            hsv[0] = 205f + (327f - h) * 0.6f
            hsv[1] = s * 0.85f
        } else {
            // Every non-Nash character reaches this branch; magenta hues and dark colors stay pink
            // (327 becomes 322), with brightness raised 4% and capped at 1.
            if (h >= 300f || v < 0.3f) {
                hsv[0] = 322f + (h - 327f) * 0.3f
                hsv[1] = s * 0.78f
                hsv[2] = kotlin.math.min(1f, v * 1.04f)
            } else {
                // Lighter violets between 262 and 300 turn cyan-blue: 273 becomes 195, 262 becomes
                // 191.7.
                hsv[0] = 195f + (h - 273f) * 0.3f
                hsv[1] = s * 0.75f
                hsv[2] = kotlin.math.min(1f, v * 1.05f)
            }
        }
        return Color.HSVToColor(a, hsv)
    }
}
