package app.elveto.launcher

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Size
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream

// "Add files": a folder of the user's own files the launcher can read and present.
// Lives in the public Documents/Hover80 folder so it's user-visible.
object Vault {
    const val FOLDER = "Hover80"
    /**
     * Ends with a slash because it must equal the RELATIVE_PATH value that the list query compares
     * against and that add stores, for example "Documents/Hover80/".
     */
    private val relativePath = Environment.DIRECTORY_DOCUMENTS + "/$FOLDER/"

    class Item(val uri: Uri, val name: String, val mime: String, val size: Long, val added: Long)

    private fun dir(): File = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), FOLDER)

    /**
     * Returns true below Q, because only there do list and add read and write the public folder
     * directly as ordinary files instead of going through MediaStore.
     */
    fun needsWritePermission(): Boolean =
        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q

    // ---- list ---------------------------------------------------------------
    fun list(ctx: Context): List<Item> {
        val out = ArrayList<Item>()
        // From Q onward, files are found through MediaStore by relative path. Older versions list
        // the folder on disk.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val coll = MediaStore.Files.getContentUri("external")
            val proj = arrayOf(MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_ADDED)
            // Only OUR folder: relative_path equality, finalized files.
            val sel = "${MediaStore.Files.FileColumns.RELATIVE_PATH}=? AND " +
                "${MediaStore.Files.FileColumns.IS_PENDING}=0"
            val args = arrayOf(relativePath)
            try {
                ctx.contentResolver.query(coll, proj, sel, args,
                    "${MediaStore.Files.FileColumns.DATE_ADDED} DESC")?.use { c ->
                    while (c.moveToNext()) {
                        // Columns are read by their position in proj: 0 id, 1 name, 2 mime, 3
                        // size, 4 date added.
                        val id = c.getLong(0)
                        out.add(Item(
                            ContentUris.withAppendedId(coll, id),
                            c.getString(1) ?: "file",
                            c.getString(2) ?: mimeOf(c.getString(1) ?: ""),
                            c.getLong(3),
                            c.getLong(4) * 1000L))
                    }
                }
            } catch (_: Exception) {}
        } else {
            val d = dir()
            // A missing folder makes listFiles return null, so the list comes back empty rather
            // than failing.
            d.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() }
                ?.forEach { out.add(Item(Uri.fromFile(it), it.name, mimeOf(it.name),
                    it.length(), it.lastModified())) }
        }
        return out
    }

    /**
     * Uses the text after the last dot, lowercased. "Photo.JPG" looks up "jpg". A name with no dot
     * looks up "", and an unknown extension falls back to octet-stream.
     */
    fun mimeOf(name: String): String =
        MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"

    // ---- add (copy a uri into the folder) ------------------------------------
    fun add(ctx: Context, src: Uri): Boolean {
        val resolver = ctx.contentResolver
        var name = "file"
        try {
            resolver.query(src, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    name = c.getString(0) ?: name
                    c.getLong(1)
                }
            }
        } catch (_: Exception) {}
        // The provider's type is preferred. The extension of the display name is used only when
        // the provider reports none.
        val mime = resolver.getType(src) ?: mimeOf(name)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val d = dir(); d.mkdirs()
            // Keeps only the last path segment of the display name, so a name that contains
            // separators cannot point outside the folder.
            val base = File(name).name.ifEmpty { "file" }
            var target = File(d, base); var n = 1
            // Adds a counter until the name is free. If "a.txt" exists, this tries "a (1).txt",
            // then "a (2).txt". A name without a dot becomes "a (1)".
            while (target.exists()) {
                target = File(d, base.substringBeforeLast('.') + " (" + n + ")" +
                    (if (base.contains('.')) "." + base.substringAfterLast('.') else ""))
                n++
            }
            return try {
                // Refuses the copy unless the canonical target lies strictly below the folder's
                // canonical path.
                if (!isInside(d, target)) return false
                resolver.openInputStream(src)!!.use { inp ->
                    FileOutputStream(target).use { inp.copyTo(it, 65536) }
                }
                true
            } catch (_: Exception) { false }
        }

        val values = ContentValues().apply {
            put(MediaStore.Files.FileColumns.DISPLAY_NAME, name)
            put(MediaStore.Files.FileColumns.MIME_TYPE, mime)
            put(MediaStore.Files.FileColumns.RELATIVE_PATH, relativePath)
            // The row stays pending during the copy, so list, which requires IS_PENDING=0, does
            // not show a half-written file.
            put(MediaStore.Files.FileColumns.IS_PENDING, 1)
        }
        val coll = MediaStore.Files.getContentUri("external_primary")
        val uri = try { resolver.insert(coll, values) } catch (_: Exception) { null } ?: return false
        return try {
            resolver.openInputStream(src)!!.use { inp ->
                resolver.openOutputStream(uri)!!.use { inp.copyTo(it, 65536) }
            }
            // Clearing the pending flag after a complete copy is what makes the file visible to
            // list.
            resolver.update(uri, ContentValues().apply {
                put(MediaStore.Files.FileColumns.IS_PENDING, 0) }, null, null)
            true
        } catch (_: Exception) {
            // Any failure after the insert removes the row, so no empty or partial entry remains.
            try { resolver.delete(uri, null, null) } catch (_: Exception) {}
            false
        }
    }

    private fun isInside(dir: File, f: File): Boolean =
        f.canonicalPath.startsWith(dir.canonicalPath + File.separator)

    fun delete(ctx: Context, it: Item): Boolean = try {
        // File URIs come from the pre-Q listing and are deleted on disk. Content URIs are deleted
        // through the resolver and count as success only if a row was removed.
        if (it.uri.scheme == "file") File(it.uri.path!!).delete()
        else ctx.contentResolver.delete(it.uri, null, null) > 0
    } catch (_: Exception) { false }

    // ---- thumbnails (best-effort; null when none can be made) -----------------
    fun thumb(ctx: Context, it: Item, px: Int): Bitmap? {
        if (!it.mime.startsWith("image/") && !it.mime.startsWith("video/")) return null
        val r = ctx.contentResolver
        return try {
            // Content URIs on Q and later use the platform thumbnail loader. File URIs from the
            // legacy listing fall through to the branches below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && it.uri.scheme == "content") {
                r.loadThumbnail(it.uri, Size(px, px), null)
            } else if (it.mime.startsWith("video/")) {
                @Suppress("DEPRECATION")
                ThumbnailUtils.createVideoThumbnail(
                    it.uri.path ?: "", MediaStore.Images.Thumbnails.MINI_KIND)
            } else {
                // The first pass reads only the image dimensions, so the sample size can be chosen
                // before any pixels are decoded.
                val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                r.openInputStream(it.uri)?.use { BitmapFactory.decodeStream(it, null, o) }
                // Scales by the shorter side. A 4000×3000 image with px 200 gives 3000/200 = 15.
                // Images smaller than px give 1, meaning no subsampling.
                o.inSampleSize = maxOf(1, minOf(o.outWidth, o.outHeight) / px)
                o.inJustDecodeBounds = false
                // The stream is opened again because the bounds pass has already consumed the
                // first one.
                r.openInputStream(it.uri)?.use { BitmapFactory.decodeStream(it, null, o) }
            }
        } catch (_: Exception) { null }
    }

    /**
     * Returns -1 when the free space cannot be read, so callers can tell failure apart from zero
     * bytes free.
     */
    fun freeBytes(): Long = try { Environment.getExternalStorageDirectory().usableSpace } catch (_: Exception) { -1 }
}
