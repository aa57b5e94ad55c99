/*
 * Loads the app's typefaces from assets when a Fonts instance is built. The companion lets other
 * code load any character's display face directly; hour is chosen from Skin.cur at construction
 * and does not follow later changes.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Typeface
import android.os.Build

/** The three typefaces, loaded from assets; a missing asset falls back to the default typeface. */
class Fonts(ctx: Context) {
    private fun load(ctx: Context, path: String) = Companion.load(ctx, path)

    /** The hour & date wear the active character's own font. */
    val hour: Typeface = display(ctx, Skin.cur)
    /** Orbitron: the tech look. */
    val tech: Typeface = load(ctx, "fonts/orbitron.ttf")
    /** Meta: labels. */
    val label: Typeface = load(ctx, "fonts/meta.ttf")

    companion object {
        // Any failure, such as a missing file, yields Typeface.DEFAULT.
        fun load(ctx: Context, path: String): Typeface =
            try { Typeface.createFromAsset(ctx.assets, path) } catch (e: Exception) { Typeface.DEFAULT }

        // Applies weight 600, non-italic, only on API 28 and up; older devices get the face
        // unchanged.
        private fun weight(t: Typeface, w: Int) =
            if (Build.VERSION.SDK_INT >= 28) Typeface.create(t, w, false) else t

        /** The hour & date face of a given character: Cinzel for Nash, Fredoka for Jelly, Pirata otherwise. */
        fun display(ctx: Context, w: Skin.Who): Typeface = when (w) {
            Skin.NASH -> weight(load(ctx, "fonts/cinzel.ttf"), 600)
            Skin.JELLY -> weight(load(ctx, "fonts/fredoka.ttf"), 600)
            else -> load(ctx, "fonts/pirata.ttf")
        }
    }
}
