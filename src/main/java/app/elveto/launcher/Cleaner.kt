/*
 * Walks shared external storage depth first, counts every regular file into totals by type and by
 * top folder, and puts each file into at most one cleanup bucket. It then looks for duplicate
 * copies and the largest leftovers among files that no bucket claimed, and packs everything into a
 * Report. summary turns a Report into one paragraph of text. delete removes the chosen Items and
 * asks the media scanner to refresh those paths.
 */
package app.elveto.launcher

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.DataInputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Locale

/**
 * FILE CLEANER
 *
 * Scans shared phone storage (DCIM, Download, WhatsApp media, etc.) and finds:
 *  - Junk/cache and temp files
 *  - Already-trashed files
 *  - Installer .apk files
 *  - Exact duplicate copies (size → quick hash)
 *  - The biggest files
 *  - Chat media you sent
 *  - Screen recordings
 *  - Old downloads
 *
 * Everything is reported per-category; delete() only removes the items it is
 * given. Needs "All files access" (MANAGE_EXTERNAL_STORAGE) on Android 11+.
 */
object Cleaner {

    /**
     * group is "" for every Item that scan creates; only duplicates rebuilds Items with "dupe".
     */
    class Item(val file: File, val size: Long, val group: String)
    class Group(val id: String, val title: String, val note: String, val safe: Boolean, val items: List<Item>) {
        /**
         * Recomputed from items on every read, so summary walks the list again each time it asks
         * for bytes.
         */
        val bytes get() = items.sumOf { it.size }
    }
    /**
     * byType holds every type label found, while folders holds only the eight largest; freeBytes
     * and totalBytes describe the data directory, not the scanned root.
     */
    class Report(
        val files: Int,
        val bytes: Long,
        val byType: List<Pair<String, Long>>,
        val folders: List<Pair<String, Long>>,
        val groups: List<Group>,
        val freeBytes: Long,
        val totalBytes: Long
    )

    /**
     * On API 30 and up only the all-files-access grant counts; below that the read permission is
     * compared with 0, which is PERMISSION_GRANTED.
     */
    fun allowed(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager()
        else ctx.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == 0

    private val VIDEO = setOf("mp4","mkv","mov","3gp","webm","avi","m4v","ts","flv","wmv")
    private val PHOTO = setOf("jpg","jpeg","png","webp","heic","heif","gif","bmp","dng","raw")
    private val AUDIO = setOf("mp3","m4a","aac","wav","ogg","opus","flac","amr","wma")
    private val DOCS  = setOf("pdf","doc","docx","xls","xlsx","ppt","pptx","txt","epub","csv")
    private val ARCH  = setOf("zip","rar","7z","tar","gz","obb")
    private val APK   = setOf("apk","apks","xapk","apkm")

    /**
     * The sets share no extension, so the order of checks changes nothing; a name without a dot
     * gets "" and falls to Other.
     */
    private fun typeOf(ext: String): String = when {
        ext in VIDEO -> "Videos"
        ext in PHOTO -> "Photos"
        ext in AUDIO -> "Music & voice"
        ext in DOCS  -> "Documents"
        ext in APK   -> "App installers"
        ext in ARCH  -> "Archives"
        else -> "Other"
    }

    fun scan(progress: (Int) -> Unit): Report {
        val root = Environment.getExternalStorageDirectory()
        val rootPath = root.absolutePath
        val all = ArrayList<Item>(20000)
        val byType = LinkedHashMap<String, Long>()
        val byFolderAll = HashMap<String, Long>()

        val junk = ArrayList<Item>()
        val trashed = ArrayList<Item>()
        val apks = ArrayList<Item>()
        val oldDl = ArrayList<Item>()
        val screenrec = ArrayList<Item>()
        val sentMedia = ArrayList<Item>()

        val now = System.currentTimeMillis()
        // Used as a stack: removeLast takes the newest folder added, so the walk goes depth first.
        val q = ArrayDeque<File>()
        q.add(root)
        var count = 0
        // Caps counted files, not folders; the cap is checked only between folders, so a folder's
        // whole listing is processed and count can end above it.
        val limit = 600_000

        while (q.isNotEmpty() && count < limit) {
            val dir = q.removeLast()
            // A folder that can't be listed yields null and is skipped.
            val kids = dir.listFiles() ?: continue
            for (f in kids) {
                val path = f.absolutePath
                // E.g. "/storage/emulated/0/DCIM/a.jpg" becomes "DCIM/a.jpg"; every bucket rule
                // and topFolder test this relative form.
                val rel = path.removePrefix(rootPath).trimStart('/')
                if (f.isDirectory) {
                    // skip hidden app data dirs we must not walk
                    if (rel == "Android/data" || rel == "Android/obb") continue
                    q.add(f); continue
                }
                // These marker files are neither counted, totalled nor reported.
                if (f.name == ".nomedia" || f.name.startsWith(".database_uuid")) continue
                val size = f.length()
                count++
                if (count % 2000 == 0) progress(count)
                val name = f.name
                val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
                val relLow = rel.lowercase(Locale.US)
                val item = Item(f, size, "")
                all.add(item)
                val t = typeOf(ext)
                byType[t] = (byType[t] ?: 0L) + size
                val top = topFolder(rel)
                byFolderAll[top] = (byFolderAll[top] ?: 0L) + size

                // The first matching branch wins, so a file lands in at most one bucket: an .apk
                // inside a cache folder counts as junk, not as an installer.
                when {
                    name.startsWith(".trashed-") -> trashed.add(item)
                    relLow.contains("/.thumbnails/") || relLow.startsWith(".thumbnails/") ||
                        relLow.contains("/.statuses/") || ext == "tmp" || ext == "temp" ||
                        ext == "log" || relLow.contains("/.cache/") || relLow.contains("/cache/") ->
                        junk.add(item)
                    ext in APK -> apks.add(item)
                    "screenrecord" in relLow || "screen_record" in relLow || "screen record" in relLow -> {
                        // A non-video file on a screen-record path still takes this branch and so
                        // joins no bucket, which leaves it to the duplicate and biggest checks.
                        if (ext in VIDEO) screenrec.add(item)
                    }
                    // chat media sent by you (originals stay in your gallery)
                    (relLow.contains("whatsapp") || relLow.contains("messenger") || relLow.contains("telegram")) && "/sent/" in relLow ->
                        sentMedia.add(item)
                    // Needs at least 1,000,000 bytes and an age over 90 days. The age is computed
                    // in Long milliseconds (90 × 86,400,000 = 7,776,000,000), which would overflow
                    // Int.
                    relLow.startsWith("download/") && size >= 1_000_000 &&
                        now - f.lastModified() > 90L * 86_400_000L -> oldDl.add(item)
                }
            }
        }
        // A final call reports the exact count even when it isn't a multiple of 2000.
        progress(count)

        // Files already in a bucket are kept here so the duplicate and biggest lists never repeat
        // them.
        val used = HashSet<File>()
        fun mark(list: List<Item>) { for (i in list) used.add(i.file) }
        mark(junk); mark(trashed); mark(apks); mark(screenrec); mark(sentMedia); mark(oldDl)

        // duplicates among files not already claimed
        val dupes = duplicates(all.filter { it.size >= 512 * 1024 && it.file !in used })
        // Marks only the extra copies; the kept copy of each set can still show up among the
        // biggest files.
        mark(dupes)

        // biggest = largest leftovers
        val biggest = all.filter { it.size >= 100L * 1024 * 1024 && it.file !in used }.sortedByDescending { it.size }.take(40)

        // List order sets the order of groups in summary; the first four are flagged safe. Empty
        // groups are dropped, so every group in a Report has items.
        val groups = listOf(
            Group("trash", "Already in the trash", "Photos and videos you deleted that still take space. Safe to empty.", true,
                trashed.sortedByDescending { it.size }),
            Group("junk", "Junk and cache files", "Thumbnails, temporary files, logs and viewed WhatsApp statuses. They come back on their own if needed.", true,
                junk.sortedByDescending { it.size }),
            Group("apk", "App installers (.apk)", "Setup files of apps. The apps stay installed after you delete these.", true,
                apks.sortedByDescending { it.size }),
            Group("dupe", "Duplicate copies", "Exact copies of the same file. One copy of each is kept.", true,
                dupes.sortedByDescending { it.size }),
            Group("big", "Biggest files", "Large files. Check before deleting: these may be videos you want.", false,
                biggest),
            Group("sent", "Chat media you sent", "Copies of photos and videos you sent in chats. Your originals stay in your gallery.", false,
                sentMedia.sortedByDescending { it.size }),
            Group("rec", "Screen recordings", "Videos of your screen. Keep the ones you still need.", false,
                screenrec.sortedByDescending { it.size }),
            Group("olddl", "Old downloads", "Downloads over 90 days old.", false,
                oldDl.sortedByDescending { it.size })
        ).filter { it.items.isNotEmpty() }

        // Free and total space come from the internal data partition.
        val stat = StatFs(Environment.getDataDirectory().path)
        return Report(
            count,
            all.sumOf { it.size },
            byType.entries.sortedByDescending { it.value }.map { it.key to it.value },
            byFolderAll.entries.sortedByDescending { it.value }.take(8).map { it.key to it.value },
            groups,
            stat.availableBytes,
            stat.totalBytes
        )
    }

    /**
     * Messaging checks run before the DCIM check. "Android/media/com.whatsapp/x.jpg" gives
     * WhatsApp, "Pictures/Messenger/a.jpg" gives Messenger, "notes.txt" gives Main folder, and
     * "Music/a.mp3" gives "Music" in its original case.
     */
    private fun topFolder(rel: String): String {
        val r = rel.lowercase(Locale.US)
        return when {
            "com.whatsapp" in r || r.startsWith("whatsapp/") -> "WhatsApp"
            "org.telegram" in r || r.startsWith("telegram/") -> "Telegram"
            "com.facebook.orca" in r || "messenger" in r -> "Messenger"
            r.startsWith("dcim/") -> "Camera (DCIM)"
            '/' !in rel -> "Main folder"
            else -> rel.substringBefore('/')
        }
    }

    // size → quick hash; returns duplicate EXTRA copies (keeps the oldest one)
    private fun duplicates(cands: List<Item>): List<Item> {
        // Holds only the extra copies; one file of each matching set is left out of it.
        val out = ArrayList<Item>()
        // Size is compared first, so only files that share an exact length ever get hashed.
        val bySize = cands.groupBy { it.size }
        for ((_, group) in bySize) {
            if (group.size < 2) continue
            val byQuick = group.groupBy { quickHash(it.file) }
            for ((_, g2) in byQuick) {
                if (g2.size < 2) continue
                // Keeps the copy with the oldest lastModified; on a tie minByOrNull takes the
                // first in list order.
                val keep = g2.minByOrNull { it.file.lastModified() } ?: continue
                // Identity comparison excludes the kept Item itself, only files whose bytes all
                // match the kept copy are taken, and the extras are rewrapped with group "dupe".
                out.addAll(g2.filter { it !== keep && sameBytes(keep.file, it.file) }.map { Item(it.file, it.size, "dupe") })
            }
        }
        return out
    }

    // True only when both files can be read and hold the same bytes from start to end. They are
    // compared 64 KB at a time; a file shorter than the first ends the read with an exception.
    private fun sameBytes(a: File, b: File): Boolean = try {
        DataInputStream(a.inputStream()).use { x ->
            DataInputStream(b.inputStream()).use { y ->
                val p = ByteArray(65536); val q = ByteArray(65536)
                var left = a.length(); var same = true
                while (same && left > 0) {
                    val n = minOf(left, 65536L).toInt()
                    x.readFully(p, 0, n); y.readFully(q, 0, n)
                    same = ByteBuffer.wrap(p, 0, n) == ByteBuffer.wrap(q, 0, n)
                    left -= n
                }
                same && x.read() < 0 && y.read() < 0
            }
        }
    } catch (e: Exception) { false }

    // MD5 over first + last 64KB; falls back to the path when the file can't be read
    private fun quickHash(f: File): String = try {
        // Reads the first min(65,536, length) bytes, plus the last 65,536 for files over 131,072
        // bytes. For a 200,000-byte file that is bytes 0–65,535 and 134,464–199,999. Files in
        // between are judged by their head alone.
        val md = MessageDigest.getInstance("MD5")
        RandomAccessFile(f, "r").use { raf ->
            val buf = ByteArray(65536)
            val len = raf.length()
            var read = raf.read(buf, 0, minOf(65536L, len).toInt())
            if (read > 0) md.update(buf, 0, read)
            if (len > 65536 * 2) {
                raf.seek(len - 65536)
                read = raf.read(buf); if (read > 0) md.update(buf, 0, read)
            }
        }
        // Lowercase hex, 32 characters. The path fallback is unique per file, so an unreadable
        // file never matches another.
        md.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) { f.absolutePath }

    /**
     * Returns the number of files removed and their byte total, taken from each Item's size as
     * recorded at scan time.
     */
    fun delete(ctx: Context, items: Collection<Item>): Pair<Int, Long> {
        val root = Environment.getExternalStorageDirectory().absolutePath + "/"
        var n = 0; var b = 0L
        val paths = ArrayList<String>()
        for (it in items) {
            val p = it.file.absolutePath
            // The root ends with "/", so only paths beneath the storage root pass the check, not a
            // sibling whose name merely starts the same.
            if (!p.startsWith(root)) continue
            if (it.file.isDirectory) continue
            if (it.file.delete()) { n++; b += it.size; paths.add(p) }
        }
        if (paths.isNotEmpty()) {
            // Only paths that were really deleted are sent, so the media index drops those
            // entries; no MIME types or callback are given.
            MediaScannerConnection.scanFile(ctx, paths.toTypedArray(), null, null)
        }
        return n to b
    }

    // ── summary text ──
    fun size(b: Long): String = when {
        b >= 1_000_000_000 -> String.format(Locale.US, "%.1f GB", b / 1e9)
        b >= 1_000_000 -> String.format(Locale.US, "%.0f MB", b / 1e6)
        b >= 1_000 -> String.format(Locale.US, "%.0f KB", b / 1e3)
        else -> "$b B"
    }

    fun summary(r: Report): String {
        val sb = StringBuilder()
        sb.append("Phone storage: ").append(size(r.freeBytes)).append(" free of ").append(size(r.totalBytes))
        sb.append(". Your files use ").append(size(r.bytes)).append(" in ").append(String.format(Locale.US, "%,d", r.files)).append(" files. ")
        sb.append("Most space: ").append(r.byType.take(3).joinToString(", ") { "${it.first} ${size(it.second)}" }).append(". ")
        // Bytes are split by each Group's safe flag into a safe-to-delete total and a
        // worth-checking total.
        var safe = 0L; r.groups.filter { it.safe }.forEach { safe += it.bytes }
        var review = 0L; r.groups.filter { !it.safe }.forEach { review += it.bytes }
        if (safe > 0) sb.append("Safe to delete: ").append(size(safe)).append(" (")
            .append(r.groups.filter { it.safe }.joinToString(", ") { "${it.title.lowercase(Locale.US)} ${size(it.bytes)}" }).append("). ")
        if (review > 0) sb.append("Worth checking: ").append(size(review)).append(" (")
            .append(r.groups.filter { !it.safe }.joinToString(", ") { "${it.title.lowercase(Locale.US)} ${size(it.bytes)}" }).append("). ")
        if (r.groups.isNotEmpty()) {
            // Picks the five largest Items across all groups, whichever buckets they came from.
            val big = r.groups.flatMap { it.items }.sortedByDescending { it.size }.take(5)
            sb.append("The biggest: ").append(big.joinToString(", ") { "${it.file.name} ${size(it.size)}" }).append('.')
        }
        // trim drops the trailing space left after the last ". ".
        return sb.toString().trim()
    }
}
