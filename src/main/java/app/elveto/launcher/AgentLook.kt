/*
 * Keeps each agent's face and each Skin.Who's chat background. Settings live in a private
 * preferences file, and user images are saved as JPEGs under the app's files directory. Agent
 * names are trimmed and lowercased first, so differences in case or spacing share one look.
 * Gallery picks are shrunk by decode and written by save, and every reader goes through load,
 * which memoizes decoded bitmaps.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

// ══════════════════════════════════════════════════════════════════════════
//  AGENT LOOKS — her agent için yüz ve sohbet arkaplanı.
// ══════════════════════════════════════════════════════════════════════════
object AgentLook {
    /**
     * Ready faces are numbered 1 to FACES; a stored 0, the default when nothing is saved, means
     * none is assigned yet.
     */
    const val FACES = 12

    private fun sp(c: Context) = c.getSharedPreferences("army_look", Context.MODE_PRIVATE)
    private fun key(name: String) = name.trim().lowercase()
    /**
     * Hex SHA-1 of the normalized name, cut to 16 characters, so any name gives a fixed-length
     * file name for its own face.
     */
    private fun hash(s: String) = MessageDigest.getInstance("SHA-1")
        .digest(s.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)

    // ── HAZIR YÜZLER ─────────────────────────────────────────────────────
    fun faceIndex(ctx: Context, name: String): Int {
        val k = "f_" + key(name)
        val sp = sp(ctx)
        val saved = sp.getInt(k, 0)
        if (saved in 1..FACES) return saved

        // Yeni agent → şu ana kadar en az kullanılan yüzü ver; arama ismin
        // karmasından başlar.
        val used = IntArray(FACES + 1)
        // Counts how many agents already hold each face by scanning every f_ entry; slot 0 of used
        // stays unused.
        for ((kk, v) in sp.all) {
            if (kk.startsWith("f_") && v is Int && v in 1..FACES) used[v]++
        }
        // The name's hash, made non-negative, picks where the circular search starts, and strict
        // less-than lets ties keep the earlier candidate. For example, start 11 tries face 12
        // first, then 1, 2 and so on, so with equal counts the agent gets face 12.
        val start = (key(name).hashCode() and 0x7fffffff) % FACES
        var best = -1
        for (off in 0 until FACES) {
            val cand = ((start + off) % FACES) + 1
            if (best < 0 || used[cand] < used[best]) best = cand
        }
        sp.edit().putInt(k, best).apply()
        return best
    }

    // ── KENDİ YÜZÜN ──────────────────────────────────────────────────────
    private fun ownFace(ctx: Context, name: String): File =
        File(ctx.filesDir, "army_faces").apply { mkdirs() }
            .let { File(it, hash(key(name)) + ".jpg") }

    fun hasOwnFace(ctx: Context, name: String) = ownFace(ctx, name).exists()

    /** Şu an agent'ın yüzünde ne varsa — memoized. */
    fun face(ctx: Context, name: String): Bitmap? {
        val own = ownFace(ctx, name)
        // An own photo wins over any ready face. Its key carries lastModified, so a replacement
        // written by useOwn is not served from the old cache entry.
        if (own.exists()) return load("o:" + own.path + ":" + own.lastModified()) {
            BitmapFactory.decodeFile(own.path)
        }
        // Without a photo, this may also assign and store a ready face on the first call.
        return readyFace(ctx, faceIndex(ctx, name))
    }

    fun readyFace(ctx: Context, i: Int): Bitmap? =
        load("d:" + i) {
            ctx.assets.open("agents/a%02d.jpg".format(i)).use { BitmapFactory.decodeStream(it) }
        }

    fun useReady(ctx: Context, name: String, i: Int) {
        // The photo must be removed, since face checks the file before it looks at the stored
        // index.
        ownFace(ctx, name).delete()
        sp(ctx).edit().putInt("f_" + key(name), i).apply()
    }

    /** Seçilen resmi ortadan kare kırpıp 384×384 olarak kendi yüzü diye kaydeder. */
    fun useOwn(ctx: Context, name: String, uri: Uri): Boolean {
        // Shrinks to about 900 pixels on the long side, then cuts the centered square; a 900×600
        // image gives side 600 at x offset 150, y 0.
        val src = decode(ctx, uri, 900) ?: return false
        val side = minOf(src.width, src.height)
        val sq = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
        val out = Bitmap.createScaledBitmap(sq, 384, 384, true)
        save(out, ownFace(ctx, name), 88)
        return true
    }

    // ── SOHBET ARKAPLANI ─────────────────────────────────────────────────
    // Seçenekler: "plain" (düz renk), sayı (assets/chatbg), "mine" (galeri).
    fun bgChoice(ctx: Context, who: Skin.Who): String =
        sp(ctx).getString("bg_" + who.id, "1") ?: "1"

    fun setBg(ctx: Context, who: Skin.Who, choice: String) {
        sp(ctx).edit().putString("bg_" + who.id, choice).apply()
    }

    /** Arkaplanın karartma yüzdesi; varsayılan 30, en fazla 85. */
    fun dim(ctx: Context, who: Skin.Who): Int =
        sp(ctx).getInt("dim_" + who.id, 30)

    fun setDim(ctx: Context, who: Skin.Who, pct: Int) {
        // Clamps to 0..85, so 120 is stored as 85 and -5 as 0.
        sp(ctx).edit().putInt("dim_" + who.id, pct.coerceIn(0, 85)).apply()
    }

    private fun ownBg(ctx: Context, who: Skin.Who) = File(ctx.filesDir, "army_bg_" + who.id + ".jpg")

    /** Bu numaralı hazır arkaplan assets içinde var mı. */
    fun hasReadyBg(ctx: Context, who: Skin.Who, n: Int): Boolean =
        runCatching { ctx.assets.open(readyPath(who, n)).close(); true }.getOrDefault(false)

    private fun readyPath(who: Skin.Who, n: Int) = "chatbg/${who.id}_$n.jpg"

    /** Kendi arkaplanın — uzun kenarı en çok 1800px olacak şekilde kaydedilir. */
    fun useOwnBg(ctx: Context, who: Skin.Who, uri: Uri): Boolean {
        // The choice becomes mine only after the file is written.
        val src = decode(ctx, uri, 1800) ?: return false
        save(src, ownBg(ctx, who), 86)
        setBg(ctx, who, "mine")
        return true
    }

    /** Seçili arkaplan. "plain" ya da dosya/kaynak yoksa null. */
    fun bg(ctx: Context, who: Skin.Who, choice: String = bgChoice(ctx, who)): Bitmap? {
        if (choice == "plain") return null
        if (choice == "mine") {
            val f = ownBg(ctx, who)
            if (!f.exists()) return null
            return load("bg:" + f.path + ":" + f.lastModified()) {
                BitmapFactory.decodeFile(f.path)
            }
        }
        // Any other choice names a numbered asset at readyPath; when that asset is absent the
        // result is null, not the default background.
        val n = choice.toIntOrNull() ?: 1
        if (!hasReadyBg(ctx, who, n)) return null
        return load("bg:${who.id}$choice") {
            ctx.assets.open(readyPath(who, choice.toInt())).use { BitmapFactory.decodeStream(it) }
        }
    }

    /** Seçici için küçük önizleme (1/4 örnekleme). */
    fun bgThumb(ctx: Context, who: Skin.Who, choice: String): Bitmap? {
        // Thumbnails use t: keys so they never collide with full-size bg entries; inSampleSize 4
        // turns an 1800×1200 file into 450×300.
        if (choice == "mine") {
            val f = ownBg(ctx, who)
            if (!f.exists()) return null
            return load("t:" + f.path + ":" + f.lastModified()) {
                BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = 4 })
            }
        }
        val n = choice.toInt()
        if (!hasReadyBg(ctx, who, n)) return null
        return load("t:${who.id}$choice") {
            ctx.assets.open(readyPath(who, choice.toInt())).use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 4 })
            }
        }
    }

    // ── ÖNBELLEK ─────────────────────────────────────────────────────────
    // Çözülen bitmap'ler anahtarıyla tutulur; çözme hata verirse null döner.
    private val cache = LruCache<String, Bitmap>(48)

    /**
     * The LruCache holds at most 48 bitmaps, counted by entry rather than by bytes. A failed or
     * null decode is not cached, so the next call tries again.
     */
    private fun load(k: String, make: () -> Bitmap?): Bitmap? {
        cache.get(k)?.let { return it }
        val b = runCatching { make() }.getOrNull() ?: return null
        cache.put(k, b)
        return b
    }

    // Uri'deki resmi uzun kenarı yaklaşık max olacak şekilde küçülterek çözer.
    private fun decode(ctx: Context, uri: Uri, max: Int): Bitmap? = runCatching {
        // On API 28 and later both sides are scaled by max/big, so 4000×3000 with max 900 becomes
        // 900×675; the software allocator avoids a hardware bitmap.
        if (Build.VERSION.SDK_INT >= 28) {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(ctx.contentResolver, uri)) { d, info, _ ->
                val big = maxOf(info.size.width, info.size.height)
                if (big > max) {
                    d.setTargetSize(info.size.width * max / big, info.size.height * max / big)
                }
                d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var s = 1
        // Doubles the sample size while the halved result would still reach max, so the long side
        // ends between max and twice max. A 4000 pixel side with max 900 stops at s 4, giving
        // 1000.
        while (maxOf(opts.outWidth, opts.outHeight) / s / 2 >= max) s *= 2
        ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s })
        }
    }.getOrNull()

    // Önce .tmp dosyasına yazar, sonra asıl dosyanın yerine taşır.
    private fun save(b: Bitmap, f: File, q: Int) {
        f.parentFile?.mkdirs()
        val tmp = File(f.path + ".tmp")
        FileOutputStream(tmp).use { b.compress(Bitmap.CompressFormat.JPEG, q, it) }
        // If renaming over the existing file fails, the old file is deleted and the rename is
        // retried.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }
}
