/*
 * Sorts a file by its lowercase extension, sends images to decode and videos to ThumbnailUtils
 * through make, and load wraps make with a cache keyed by absolute path and a tag check on the
 * target view. Two worker threads do the decoding, and the main-looper Handler carries the results
 * back. The cache is shared by every caller. A failed or unsupported file leaves the view blank.
 */
package app.elveto.launcher

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import android.widget.ImageView
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * Media thumbnails for photos and clips. Images are decoded with a
 * power-of-two sample size on a small background pool, videos use frame
 * extraction. Results go into a byte-bounded LRU and are applied on the UI
 * thread.
 */
object Thumbs {

    /**
     * Two threads limit how many decodes run at once; any further load calls wait in the
     * executor's unbounded queue.
     */
    private val pool = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    // LRU by decoded bytes, not entry count.
    private val cache = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
        // byteCount is width times height times bytes per pixel. For example, a 256x256 ARGB_8888
        // bitmap counts 262144 bytes, so about 48 of them fit in the 12 MiB budget.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    private val images = setOf("jpg","jpeg","png","webp","gif","heic","heif","bmp")
    private val videos = setOf("mp4","mkv","mov","3gp","webm","avi","m4v")

    /** 1 = image, 2 = video, 0 = no thumbnail (icon). */
    fun kind(f: File): Int {
        // extension is the text after the last dot and is empty when there is none, so a dotless
        // file returns 0.
        val ext = f.extension.lowercase()
        return when {
            ext in images -> 1
            ext in videos -> 2
            else -> 0
        }
    }

    /**
     * Set [into] to a thumbnail for [f], decoded at [px] pixels. Cache hit
     * paints instantly; miss decodes in the background and fades in on the
     * UI thread.
     */
    fun load(f: File, px: Int, into: ImageView) {
        val key = f.absolutePath
        into.tag = key  // recycled cards must not accept a stale decode
        // A hit never touches the pool. The tag was set just before, so an earlier pending decode
        // for this view cannot paint over this bitmap.
        cache.get(key)?.let { bm -> into.setImageBitmap(bm); return }
        // Clears the previous image so a recycled view shows nothing, rather than another file,
        // while the decode runs.
        into.setImageDrawable(null)
        pool.execute {
            // runCatching turns an IOException or any other exception from make into null, so a
            // failure is neither cached nor painted.
            val bm = runCatching { make(f, px) }.getOrNull()
            if (bm != null) cache.put(key, bm)
            main.post {
                // The tag is compared on the UI thread after any rebinding. If the view now holds
                // another path, the bitmap stays cached but is not shown.
                if (into.tag == key && bm != null) {
                    into.alpha = 0f
                    into.setImageBitmap(bm)
                    into.animate().alpha(1f).setDuration(160).start()
                }
            }
        }
    }

    @Throws(IOException::class)
    fun make(f: File, px: Int): Bitmap? = when (kind(f)) {
        1 -> decode(f, px)
        // From API 29 the frame is asked to fit a px*2 square. Older versions use the path-based
        // MINI_KIND call, whose size the caller cannot choose.
        2 -> if (Build.VERSION.SDK_INT >= 29)
                ThumbnailUtils.createVideoThumbnail(f, Size(px * 2, px * 2), null)
             else @Suppress("DEPRECATION")
                ThumbnailUtils.createVideoThumbnail(f.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
        else -> null
    }

    /** Bounds pass, then a decode at the largest power-of-2 sample that still
     *  decodes to >= [px] - full photos never get decoded end to end. */
    fun decode(f: File, px: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, bounds)
        // A file that BitmapFactory cannot parse leaves a non-positive outWidth, so the method
        // returns null before the full decode.
        if (bounds.outWidth <= 0) return null
        var sample = 1
        // Example: a 4000x3000 photo at px=256 gives 3000/2, /4 and /8 as 1500, 750 and 375, all
        // at least 256, so sample becomes 8. Then 3000/16=187 ends the loop, and the decode is
        // 500x375. If the smaller side is already below px, sample stays 1.
        while (min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= px) sample *= 2
        val opt = BitmapFactory.Options().apply { inSampleSize = sample }
        val raw = BitmapFactory.decodeFile(f.absolutePath, opt) ?: return null
        // Apply the EXIF orientation tag so rotated camera photos render upright.
        val deg = runCatching {
            // Any failure while reading EXIF falls back to 0 degrees, and so do the flip and
            // transpose orientations, so the unrotated bitmap is returned.
            when (ExifInterface(f.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }.getOrDefault(0f)
        if (deg == 0f) return raw
        val m = Matrix().apply { postRotate(deg) }
        // A 90 or 270 degree rotation swaps the result's width and height; filter=true smooths the
        // resampling.
        return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
    }
}
