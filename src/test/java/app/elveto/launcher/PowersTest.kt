/*
 * Tests for the tools reached from the special rail entry: the card list, links and notes, the
 * file vault, and the storage check. Helpers flatten the view tree in pre-order and find views by
 * exact text, type or content description. Tests then wait with `until`, which repeatedly idles
 * the main looper while slower work finishes off it. `Media` keeps its rows in memory and its
 * bytes in per-instance files. The vault test registers two instances of it, under the authorities
 * "media" and "docs".
 */
package app.elveto.launcher

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.elveto.launcher.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import kotlin.random.Random

/** MediaStore and a document provider as far as Vault uses them: rows in memory, bytes in files. */
class Media : ContentProvider() {
    /**
     * Rows are kept in insertion order, so folder queries return them in the order they were
     * inserted.
     */
    private val rows = LinkedHashMap<Long, ContentValues>()
    /**
     * Each instance counts ids from 1 on its own, so both registered providers hand out id 1
     * first.
     */
    private var next = 1L
    /**
     * The directory is lazy because the context is not attached when the provider is constructed.
     * The hash code keeps the two instances' files apart even when their ids match.
     */
    private val dir by lazy { File(context!!.cacheDir, "media${hashCode()}").apply { mkdirs() } }
    /**
     * Returns null for a collection URI, which has no numeric last segment.
     */
    private fun id(u: Uri) = u.lastPathSegment?.toLongOrNull()
    override fun onCreate() = true
    override fun getType(u: Uri): String? = rows[id(u)]?.getAsString("mime_type")
    override fun insert(u: Uri, v: ContentValues?): Uri {
        val id = next++
        rows[id] = ContentValues(v).apply { put("_id", id); put("date_added", 1_700_000_000L) }
        return ContentUris.withAppendedId(u, id)
    }
    /**
     * Merges the new values into the row. Returns 1 if the row exists and 0 otherwise.
     */
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = rows[id(u)]?.let { it.putAll(v); 1 } ?: 0
    /**
     * Only the row is removed; the bytes file stays in the directory.
     */
    override fun delete(u: Uri, s: String?, a: Array<out String>?) = if (rows.remove(id(u)) != null) 1 else 0
    /**
     * The bytes for row n live in a file named n, opened in whatever mode string the caller gives,
     * such as "r" or "w".
     */
    override fun openFile(u: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, "${id(u)}"), ParcelFileDescriptor.parseMode(mode))
    // One row by id, or the rows of the folder asked for (relative_path=? AND is_pending=0).
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
        // The selection string is never read; only its first argument is used, as the folder path.
        // A query without selection arguments fails on `a!!`.
        val hits = id(u)?.let { listOfNotNull(rows[it]) }
            ?: rows.values.filter { it.getAsString("relative_path") == a!![0] && it.getAsInteger("is_pending") == 0 }
        return MatrixCursor(p).apply {
            // A projection is required. "_size" is the current length of the row's file; every
            // other column comes from the stored values.
            hits.forEach { r -> addRow(p!!.map { if (it == "_size") File(dir, "${r.getAsLong("_id")}").length() else r.get(it) }) }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class PowersTest {
    /**
     * `setup` takes the activity through create, start and resume, and makes it visible.
     */
    private fun start() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    private fun texts(v: View) = all(v).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Throws NoSuchElementException when no TextView has exactly this text.
     */
    private fun tap(v: View, text: String) = all(v).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()
    /**
     * `single` fails unless exactly one view of type T is in the tree.
     */
    private inline fun <reified T : View> HomeActivity.page() = all(root).filterIsInstance<T>().single()
    private fun until(what: () -> Boolean) {
        // Tries at most 300 times, 20 ms apart, which is about 6 seconds of real time, then fails
        // the test.
        repeat(300) { ShadowLooper.idleMainLooper(); if (what()) return; Thread.sleep(20) }
        fail("timed out")
    }
    private fun HomeActivity.powers(): PowerPage {
        (0 until rail.childCount).map { rail.getChildAt(it) as RowView }.first { it.entry.special }.performClick()
        return all(root).filterIsInstance<PowerPage>().single()
    }

    @Test fun powersEntryShowsACardPerToolAndACardOpensItsPage() {
        val home = start()
        val page = home.powers()
        val cards = all(page).filterIsInstance<PowerCard>()
        assertEquals(listOf("Wake-up alarm", "Remind me", "Links & notes", "Send originals", "Photos to Drive", "Money Guard", "Laptop", "Facebook search", "Tour"), cards.map { it.contentDescription })
        cards.first { it.contentDescription == "Send originals" }.performClick()
        // The vault page opens inside the tools page's tree, so its intro text is found there.
        assertTrue(texts(page).contains("Keep your files here. They go out just as they are."))
        home.page<VaultPage>()
        // Back closes the newest page only.
        home.onBackPressed()
        // A second of looper time is idled so the closing page finishes and is detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(all(home.root).none { it is VaultPage })
        // The tools page stays attached while only the vault page is gone.
        assertTrue(page.parent != null)
    }

    @Test fun sharedLinkShowsOnTheLinksPageAndGetsItsYouTubeTitle() {
        StandIn.start()
        val home = start()
        Robolectric.buildActivity(SaveLinkActivity::class.java,
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://youtu.be/dQw4w9WgXcQ")).setup()
        // Saving happens while SaveLinkActivity is set up, before the links page is opened.
        assertEquals("Saved! Find it in Powers, Links & notes.", ShadowToast.getTextOfLatestToast())
        all(home.powers()).first { it.contentDescription == "Links & notes" }.performClick()
        val page = home.page<LinksPage>()
        assertTrue(texts(page).containsAll(listOf("YOUTUBE", "https://youtu.be/dQw4w9WgXcQ")))
        // The title arrives after the link is first shown, so the test waits for it.
        until { texts(page).contains("Video dQw4w9WgXcQ") }
        // The thumbnail address is built from the video id in the shared link.
        assertEquals("https://i.ytimg.com/vi/dQw4w9WgXcQ/hqdefault.jpg", Links.all(home).single().thumb)
        tap(page, "Open")
        assertEquals(Uri.parse("https://youtu.be/dQw4w9WgXcQ"), shadowOf(home).nextStartedActivity.data)
        tap(page, "Remove")
        assertTrue(Links.all(home).isEmpty())
        assertTrue(texts(page).contains("Nothing saved yet."))
    }

    @Test fun linkSharedWithATitleStillGetsItsThumbnail() {
        StandIn.start()
        val home = start()
        Robolectric.buildActivity(SaveLinkActivity::class.java, Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, "https://youtu.be/jNQXAC9IVRw").putExtra(Intent.EXTRA_SUBJECT, "My favourite song")).setup()
        home.openLinks()
        val page = home.page<LinksPage>()
        // The thumbnail is waited for by watching for an ImageView to appear.
        until { all(page).any { it is ImageView } }
        assertEquals(listOf("My favourite song", "https://i.ytimg.com/vi/jNQXAC9IVRw/hqdefault.jpg"), Links.all(home).single().let { listOf(it.title, it.thumb) })
    }

    @Test fun noteIsAddedAndEditedInPlace() {
        val home = start()
        home.openLinks()
        val page = home.page<LinksPage>()
        fun write(text: String) {
            val d = ShadowAlertDialog.getLatestAlertDialog()
            // Each note dialog is expected to hold exactly one text box.
            all(d.window!!.decorView).filterIsInstance<EditText>().single().setText(text)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        tap(page, "Add a note"); write("Buy milk")
        val note = Links.all(home).single()
        assertTrue(note.isNote && texts(page).containsAll(listOf("NOTE", "Buy milk")))
        tap(page, "Edit"); write("Buy oat milk")
        val edited = Links.all(home).single()
        // Editing keeps the note's id and time and changes only its text.
        assertEquals(listOf(note.id, note.t), listOf(edited.id, edited.t))
        assertEquals("Buy oat milk", edited.title)
        assertTrue(texts(page).contains("Buy oat milk"))
    }

    @Test fun fileAddedToTheVaultIsListedAndDeleted() {
        Robolectric.setupContentProvider(Media::class.java, "media")
        Robolectric.setupContentProvider(Media::class.java, "docs")
        val home = start()
        val r = home.contentResolver
        // The first insert into this instance gets id 1, and the bytes written next go to that
        // id's file.
        val src = r.insert(Uri.parse("content://docs/document"), ContentValues().apply {
            put("_display_name", "report.pdf"); put("mime_type", "application/pdf") })!!
        r.openOutputStream(src)!!.use { it.write("quarterly".toByteArray()) }
        home.openVault()
        val page = home.page<VaultPage>()
        tap(page, "Add files")
        val asked = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        // The picker's reply is handed back as an OK result carrying the document URI.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(src))
        // Adding finishes after the reply is handled, so the test waits for the name to be listed.
        until { texts(page).contains("report.pdf") }
        val item = Vault.list(home).single()
        assertEquals("application/pdf", item.mime)
        // The vault item's URI reads back the same bytes that were written to the picked document.
        assertEquals("quarterly", r.openInputStream(item.uri)!!.use { it.reader().readText() })
        tap(page, "Delete")
        assertTrue(Vault.list(home).isEmpty())
        assertTrue(texts(page).contains("No files yet."))
    }

    @Test fun storageCheckShowsCopiesAndBigFilesAndDeletesOnlyTheChosen() {
        val home = start()
        val app = home.application
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // MODE_ERRORED denies all-files access for this app.
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        // Environment.isExternalStorageManager looks at the first external storage volume.
        ShadowEnvironment.addExternalDir("emulated")
        val root = Environment.getExternalStorageDirectory()
        // A fixed seed gives the same 600_000 bytes on every run.
        val bytes = Random(1).nextBytes(600_000)
        // The original gets a modification time far older than the copy's.
        val first = File(root, "Pictures/a.jpg").apply { parentFile!!.mkdirs(); writeBytes(bytes); setLastModified(1_000_000L) }
        val copy = File(root, "Pictures/Copies/a.jpg").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // Same size, start and end as the photo, but another middle: not a copy.
        val other = File(root, "Pictures/b.jpg").apply { writeBytes(bytes.copyOf().also { it[300_000] = (it[300_000] + 1).toByte() }) }
        val big = File(root, "Movies/trip.zip").apply { parentFile!!.mkdirs() }
        // Setting the length makes a 100 MiB file (104_857_600 bytes) without writing its
        // contents.
        RandomAccessFile(big, "rw").use { it.setLength(100L * 1024 * 1024) }

        val page = home.powers()
        val gauge = all(page).filterIsInstance<StatusCard>().single()
        // Without all-files access a tap asks for it, and the check starts once it is given.
        gauge.performClick()
        val asked = shadowOf(home).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.intent.action)
        assertTrue(all(page).none { it is CleanCard })
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        // The page checks access again after the result, whatever its code, and starts the scan.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        until { all(page).any { it is CleanCard } }
        val card = all(page).filterIsInstance<CleanCard>().single()
        assertTrue(texts(card).containsAll(listOf("Duplicate copies", "Biggest files", "a.jpg", "trip.zip")))
        // The copy is chosen from the start (a safe group); the big file is not.
        assertEquals("Delete 1 file  ·  free 600 KB", texts(card).first { it.startsWith("Delete") })
        // Each name sits two levels below its row, so the row is the grandparent of the name text.
        val bigRow = all(card).filterIsInstance<TextView>().first { it.text == "trip.zip" }.parent.parent as View
        bigRow.performClick()
        // 104_857_600 + 600_000 = 105_457_600 bytes, shown as "105 MB".
        assertEquals("Delete 2 files  ·  free 105 MB", texts(card).first { it.startsWith("Delete") })
        // The preview's tick takes the copy back out.
        val copyRow = all(card).filterIsInstance<TextView>().first { it.text == "a.jpg" }.parent.parent as ViewGroup
        // The row's second child opens the preview dialog rather than toggling the row.
        copyRow.getChildAt(1).performClick()
        val preview = ShadowDialog.getLatestDialog()
        all(preview.window!!.decorView).first { it.contentDescription == "Choose" }.performClick()
        // The tick is looked up again after the click, and it now reads off.
        assertFalse((all(preview.window!!.decorView).first { it.contentDescription == "Choose" } as TickView).on)
        preview.dismiss()
        // Without the copy, only 104_857_600 bytes remain chosen, which still rounds to "105 MB".
        tap(card, "Delete 1 file  ·  free 105 MB")
        until { texts(card).contains("Done  ·  freed 105 MB") }
        assertFalse(big.exists())
        // Only the chosen file is deleted: the original, the copy and the near-copy all stay.
        assertTrue(first.exists() && copy.exists() && other.exists())
    }
}
