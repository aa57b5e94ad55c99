/*
 * Scores how well the assistant knows the user on a 0 to 100 scale and turns that score into
 * labels, in-character lines, prompt text and a view card. The only persisted state is a small
 * preferences file holding the first-meeting time and an exchange count. state() combines these
 * with counts read from Store, Taste and Watch into a State snapshot. Every text helper goes
 * through tier(), so level, line, fondness, inseparable and tone all change together. card()
 * builds its whole view from a single state() call.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Relationship meter between the user and the assistant. The score is
 * computed on demand from stored signals: days since meeting, exchanges,
 * memories, learned favourites, a learned rhythm and whether the user gave
 * a name to be called by.
 */
object Bond {

    /** When the user and the assistant first met: stored on the first ask,
     *  taken from the package's first install time. */
    private fun metAt(ctx: Context): Long {
        // The "bond" file is shared with talked and state; a missing metAt reads as 0, which means
        // no meeting time has been stored yet.
        val p = ctx.getSharedPreferences("bond", Context.MODE_PRIVATE)
        val saved = p.getLong("metAt", 0L)
        if (saved > 0) return saved
        // If the package lookup throws, the current time is used instead, so days starts at 0.
        val first = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).firstInstallTime
        } catch (_: Throwable) { System.currentTimeMillis() }
        // Once stored, later calls return this value and never look up the install time again.
        p.edit().putLong("metAt", first).apply()
        return first
    }

    /** Counts one more exchange with the assistant. */
    fun talked(ctx: Context) {
        val p = ctx.getSharedPreferences("bond", Context.MODE_PRIVATE)
        // A missing count reads as 0, so the first call stores 1.
        p.edit().putInt("talks", p.getInt("talks", 0) + 1).apply()
    }

    /** Snapshot of the signals the score is built from. */
    class State(val score: Int, val days: Int, val talks: Int,
                val memories: Int, val loves: Int, val rhythm: Boolean, val named: Boolean)

    /**
     * Nothing is cached: each call rereads every signal, and on the first call metAt also stores
     * the meeting time as a side effect.
     */
    fun state(ctx: Context, store: Store): State {
        /**
         * Integer division gives whole elapsed days, so 36 hours counts as 1. The clamp turns a
         * meeting time later than now into 0 rather than a negative count.
         */
        val days = (((System.currentTimeMillis() - metAt(ctx)) / 86_400_000L)).toInt().coerceAtLeast(0)
        val talks = ctx.getSharedPreferences("bond", Context.MODE_PRIVATE).getInt("talks", 0)
        val mems = store.memories.size
        /**
         * A failure reading favourites counts as none rather than breaking the score.
         */
        val loves = try { Taste.faves(ctx).size } catch (_: Throwable) { 0 }
        /**
         * Rhythm counts only when Watch is enabled, allowed and returns a rhythm; any exception
         * counts as false.
         */
        val rhythm = try { Watch.enabled(ctx) && Watch.allowed(ctx) && Watch.rhythm(ctx) != null } catch (_: Throwable) { false }
        val named = store.callMe.isNotBlank()

        // Diminishing returns: the time and chat terms rise fast then flatten,
        // the memory and favourite terms are capped.
        val s = 38 * (1 - exp(-days / 30.0)) +
                33 * (1 - exp(-talks / 60.0)) +
                12 * (mems.coerceAtMost(12) / 12.0) +
                10 * (loves.coerceAtMost(5) / 5.0) +
                2 * (if (rhythm) 1 else 0) +
                5 * (if (named) 1 else 0)
        /**
         * The weights add to 100, but the two exponential terms only approach theirs, so coerceIn
         * is a guard. Example: 30 days, 60 talks, 6 memories, 5 favourites, no rhythm and a name
         * give 24.02 + 20.86 + 6 + 10 + 0 + 5 = 65.88. That rounds to 66, which is tier 3.
         */
        return State(s.roundToInt().coerceIn(0, 100), days, talks, mems, loves, rhythm, named)
    }

    /** Tier 0..4 for a score. */
    private fun tier(score: Int): Int = when {
        // Lower bounds are inclusive, so a score of 15 is tier 1 and 85 is tier 4. The same
        // thresholds appear as tick positions in BondBar and as the nudge cutoff in card, so
        // changing one means changing the others.
        score < 15 -> 0
        score < 35 -> 1
        score < 60 -> 2
        score < 85 -> 3
        else -> 4
    }

    /**
     * Names follow tier order: a score of 60 is tier 3, "Close friends".
     */
    fun level(score: Int): String = when (tier(score)) {
        0 -> "Strangers"
        1 -> "Getting to know you"
        2 -> "Friends"
        3 -> "Close friends"
        else -> "Inseparable"
    }

    /** In-character line for the current skin at this score's tier. */
    fun line(score: Int, n: String): String = when (Skin.cur) {
        // The wording is chosen by the current skin first and then by tier. Skins other than JELLY
        // and NASH use the default set. No tier-1 line inserts n.
        Skin.JELLY -> when (tier(score)) {   // warm, giggly
            0 -> "Hiii! We just met, so tell me everything about you! ✨"
            1 -> "I'm learning sooo much about you! Keep chatting with me!"
            2 -> "We're real friends now, $n! I know your favourites!"
            3 -> "You're my bestie, $n! I know you so well! 💖"
            else -> "We're inseparable, $n! Your biggest fan forever! ✨"
        }
        Skin.NASH -> when (tier(score)) {    // steady, loyal, quietly warm
            0 -> "We've only just met, $n. I'm still learning who you are."
            1 -> "I'm beginning to understand you. Talk to me more."
            2 -> "I know your ways now, $n. I keep better watch because of it."
            3 -> "I trust you, $n. And I know you well."
            else -> "I'd know you anywhere, $n. Always by your side."
        }
        else -> when (tier(score)) {         // default skin, knowing with a wink
            0 -> "We've only just met, $n. I barely know you… yet. 😈"
            1 -> "I'm starting to figure you out. Keep talking to me."
            2 -> "I know your habits now. You can't hide much from me."
            3 -> "I know you better than most people do, $n."
            else -> "There's nothing about you I don't know, $n. 😈"
        }
    }

    /** "You met today" / "Together for 42 days" */
    fun together(days: Int): String = when (days) {
        0 -> "You met today"
        1 -> "Together for 1 day"
        else -> "Together for $days days"
    }

    /** Fondness level for the state's tier: none below the friends tier. */
    fun fondness(st: State): Double = when (tier(st.score)) {
        // The value steps with the tier rather than growing with the score: 34 gives 0.0 and 35
        // gives 0.35.
        0 -> 0.0; 1 -> 0.0; 2 -> 0.35; 3 -> 0.6; else -> 0.8
    }

    /** Whether the top tier has been reached. */
    fun inseparable(st: State): Boolean = tier(st.score) == 4

    /** Prompt text describing the relationship at the state's tier. */
    fun tone(st: State): String {
        // Only the first letter is lowercased, so the phrase reads naturally inside the
        // parentheses, e.g. "together for 42 days".
        val td = together(st.days).let { it.replaceFirstChar { c -> c.lowercase() } }
        return when (tier(st.score)) {
            0 -> "You and the user have only just met ($td). You are curious about them and a little guarded: you do not act as if you know them well yet, and you ask who they are."
            1 -> "You are still getting to know the user ($td). You are warming to them and you ask about their life now and then."
            2 -> "You and the user are friends ($td). You are relaxed with them, you tease them freely and you bring up things you know about them."
            3 -> "You and the user are close friends ($td). You are open about your own feelings, protective of them, and you remember what they told you."
            else -> "You and the user are inseparable ($td). You talk like someone who has known them a long time: inside jokes, honest worry, real affection, and no need to be polite."
        }
    }

    /** The bond card: level, score, time together, bar, line, stats and a nudge. */
    fun card(ctx: Context, store: Store, f: Fonts, u: Float, onTap: () -> Unit): View {
        val st = state(ctx, store)
        val n = store.aiName.ifEmpty { Skin.cur.name }
        // A blank call-me name falls back to "master". Only its first letter is capitalised, so
        // the fallback shows as "Master".
        val user = store.callMe.ifBlank { "master" }.let { it.replaceFirstChar { c -> c.uppercase() } }
        val pad = (16 * u).roundToInt()
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, (14 * u).roundToInt(), pad, (14 * u).roundToInt())
            isClickable = true
            setOnClickListener { onTap() }
            contentDescription = "How well $n knows you: ${level(st.score)}, ${st.score} percent. ${together(st.days)}"
        }

        // Level title and the score.
        val titleRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
        }
        // Zero width with weight 1 lets the title fill the row and pushes the percentage to the
        // right edge.
        titleRow.addView(TextView(ctx).apply {
            text = level(st.score)
            typeface = f.hour
            setTextColor(Skin.c(0xFFFFE3F1L.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * u)
            includeFontPadding = false
            setShadowLayer(10f * u, 0f, 0f, Skin.c(0xAAFF3DA6.toInt()))
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        titleRow.addView(TextView(ctx).apply {
            text = "${st.score}%"
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            // The percentage uses the first colour of the skin's frame pair, the same pair BondBar
            // uses for its gradient.
            setTextColor(Skin.frame().first)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * u)
        })
        card.addView(titleRow)

        // Together-for line.
        card.addView(TextView(ctx).apply {
            text = together(st.days)
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            setTextColor(Skin.c(0xBFD9B8FF.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * u)
            setPadding(0, (4 * u).roundToInt(), 0, 0)
        })

        // The animated bar.
        card.addView(BondBar(ctx, st.score / 100f, u),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (16 * u).roundToInt())
                .apply { topMargin = (10 * u).roundToInt() })

        // The line for this level.
        card.addView(TextView(ctx).apply {
            // The line is filled with the capitalised call-me name, not the assistant name n, and
            // is wrapped in curly quotes.
            text = "\u201C" + line(st.score, user) + "\u201D"
            typeface = Typeface.create("sans-serif", Typeface.ITALIC)
            setTextColor(Skin.c(0xF2FFFFFF.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * u)
            setLineSpacing((2 * u).roundToInt().toFloat(), 1f)
            setPadding(0, (12 * u).roundToInt(), 0, 0)
        })

        // The key numbers, as plain words.
        val chips = mutableListOf<String>()
        // Zero takes the plural form, e.g. "0 messages"; only exactly 1 uses the singular.
        chips.add(if (st.talks == 1) "1 message" else "${st.talks} messages")
        chips.add(if (st.memories == 1) "1 thing remembered" else "${st.memories} things remembered")
        chips.add(if (st.loves == 1) "knows 1 thing you love" else "knows ${st.loves} things you love")
        if (st.rhythm) chips.add("knows your daily rhythm")
        card.addView(TextView(ctx).apply {
            // The chips are joined with commas, e.g. "12 messages, 3 things remembered, knows 1
            // thing you love".
            text = chips.joinToString(", ").replaceFirstChar { it.uppercase() }
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            setTextColor(Skin.c(0x99FFFFFF.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * u)
            setPadding(0, (10 * u).roundToInt(), 0, 0)
        })

        // Nudge shown below the top tier.
        if (st.score < 85) {
            // The nudge shows only while the score is under 85, the same cutoff as tier()'s top
            // threshold.
            card.addView(TextView(ctx).apply {
                text = "Chat with $n, tell her what you love and what to remember. " +
                    "She gets to know you over time. Tap to talk."
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                setTextColor(Skin.c(0x80FFFFFF.toInt()))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.5f * u)
                setPadding(0, (6 * u).roundToInt(), 0, 0)
            })
        }
        // The card is returned unattached; BondBar starts its animation only once the caller puts
        // the card in a window.
        return card
    }
}
