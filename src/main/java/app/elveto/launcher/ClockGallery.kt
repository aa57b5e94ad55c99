/*
 * Keeps the user's own photos for the home screen clock as scaled JPEGs in a private files
 * subfolder, and keeps the clock settings in the "rail" shared preferences. add decodes each
 * picked Uri through decode so the longer side lands near SIDE, then writes it through a temp
 * file. files lists the finished JPEGs in name order, and load decodes them for display. mode
 * reads the stored choice but reports CLASSIC whenever the gallery is empty, while savedMode
 * always returns the stored value.
 */
package app.elveto.launcher

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.FileOutputStream

/**
 * Gallery clock: your own photos as the home screen background. Picked photos are scaled
 * down and stored as JPEGs in the app's own files dir, at most [MAX] of them. This module
 * is file management and settings only, no views.
 */
object ClockGallery {

    /**
     * These four values are what "clockMode" holds, and they also index names and hints; setMode
     * clamps any input to 0..3.
     */
    const val CLASSIC = 0   // the neon clock
    const val BEHIND = 1    // photos behind the big time
    const val SMALL_TIME = 2 // photos with a small time below
    const val ONLY = 3      // just the photos, no clock
    const val MAX = 10

    /**
     * Target length in pixels for the longer side of each stored photo.
     */
    private const val SIDE = 720
    private fun prefs(c: Context) = c.getSharedPreferences("rail", Context.MODE_PRIVATE)

    /**
     * This lists the gallery folder on every call, so a photo mode survives in the prefs even
     * after the last photo is removed and comes back once photos are added again.
     */
    fun mode(c: Context) = prefs(c).getInt("clockMode", CLASSIC).let {
        if (it != CLASSIC && files(c).isEmpty()) CLASSIC else it   // no photos left: fall back to the classic clock
    }
    fun savedMode(c: Context) = prefs(c).getInt("clockMode", CLASSIC)
    /**
     * Out-of-range input is clamped rather than rejected: 7 is stored as 3 and -1 as 0.
     */
    fun setMode(c: Context, m: Int) = prefs(c).edit().putInt("clockMode", m.coerceIn(CLASSIC, ONLY)).apply()
    fun every(c: Context) = prefs(c).getInt("clockEvery", 6)
    /**
     * Stored unclamped, unlike mode and effect.
     */
    fun setEvery(c: Context, s: Int) = prefs(c).edit().putInt("clockEvery", s).apply()

    /** 0 fade, 1 slide, 2 slide up, 3 zoom, 4 flip, 5 mix. */
    fun effect(c: Context): Int = prefs(c).getInt("clockFx", 0)
    /**
     * The upper bound follows the effects list, so six names allow 0..5, and adding a name widens
     * the range with no other change.
     */
    fun setEffect(c: Context, e: Int) = prefs(c).edit().putInt("clockFx", e.coerceIn(0, effects.size - 1)).apply()
    val effects = listOf("Fade", "Slide", "Slide up", "Zoom", "Flip", "Mix")

    /**
     * The folder is created on every call, so callers can list it or write into it straight away.
     */
    fun dir(c: Context) = File(c.filesDir, "clockgallery").apply { mkdirs() }

    /** Sorted by name: names start with the time the photo was added, so this is album order. */
    fun files(c: Context) = dir(c).listFiles { f -> f.name.endsWith(".jpg") }
        .orEmpty().toList().sortedBy { it.name }

    /**
     * Example: 7 stored photos leave 3 free slots; coerceAtLeast keeps this at 0 if more than MAX
     * files are present.
     */
    fun room(c: Context) = (MAX - files(c).size).coerceAtLeast(0)

    /** Copy picked images into the gallery, scaled so the longer side is about SIDE. Returns # added. */
    fun add(c: Context, uris: List<Uri>): Int {
        var added = 0
        // Only the first room(c) Uris are tried, and a Uri that fails to decode still uses one of
        // them, so with 3 slots and 5 picks where the second fails, only 2 are added.
        for (uri in uris.take(room(c))) {
            val bmp = try { decode(c, uri) } catch (_: Throwable) { null } ?: continue
            // The millisecond prefix makes name order follow the order photos were added; the
            // counter suffix keeps names in one batch apart.
            val out = File(dir(c), "${System.currentTimeMillis()}_$added.jpg")
            val tmp = File(out.path + ".tmp")   // write-then-rename: a half-written file is never listed
            try {
                FileOutputStream(tmp).use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
                // A failed rename leaves nothing behind and is not counted.
                if (tmp.renameTo(out)) added++ else tmp.delete()
            } catch (_: Throwable) { tmp.delete() }
            // Each bitmap is freed before the next decode, so only one full picked image is in
            // memory at a time.
            bmp.recycle()
        }
        return added
    }

    /**
     * The delete result is ignored.
     */
    fun remove(c: Context, f: File) { f.delete() }

    /** Decode scaled down so the longer side is about SIDE, keeping the aspect. */
    private fun decode(c: Context, u: Uri): Bitmap? {
        if (Build.VERSION.SDK_INT >= 28) {
            val src = ImageDecoder.createSource(c.contentResolver, u)
            return ImageDecoder.decodeBitmap(src) { d, i, _ ->
                d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val big = maxOf(i.size.width, i.size.height)
                // Example: 4000x3000 gives big 4000 and a target of 720x540; toLong keeps the
                // product from overflowing Int, and coerceAtLeast(1) stops a very thin image from
                // getting a zero side.
                if (big > SIDE) d.setTargetSize(
                    (i.size.width.toLong() * SIDE / big).toInt().coerceAtLeast(1),
                    (i.size.height.toLong() * SIDE / big).toInt().coerceAtLeast(1))
            }
        }
        // Older APIs: read the bounds first, then decode with a power-of-two sample size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass only fills outWidth and outHeight; the stream is consumed, so the real decode
        // below opens it again.
        c.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Example: with a longer side of 4000, 4000/2 and 4000/4 are still at least 720, but
        // 4000/8 = 500 is not, so the sample is 4 and the result is about 1000 wide.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= SIDE) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return c.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }

    /** Decode the whole gallery for the home screen, as RGB_565. */
    fun load(c: Context): List<Bitmap> = files(c).mapNotNull {
        try {
            val o = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
            BitmapFactory.decodeFile(it.path, o)
        } catch (_: Throwable) { null }
    }

    /**
     * Both lists are indexed by the mode values CLASSIC through ONLY.
     */
    val names = listOf("Classic", "Behind the time", "Small time", "Photos only")
    val hints = listOf("The neon clock", "Photos fade behind the big time",
        "Photos with a small time below", "Just your photos, nothing else")
}
