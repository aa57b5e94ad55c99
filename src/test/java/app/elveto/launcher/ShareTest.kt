/*
 * Tests sharing pictures to Drive. The Pics provider and pic() supply the bytes that ShareActivity
 * or HomeActivity upload, and the Drive object in stubs is then read for the files, folders and
 * readers the upload made. AccountManager shadows supply the OAuth tokens, so one test can swap an
 * expired token for a new one through the sign-in result. Uploads run on worker threads, so
 * until() keeps draining the main looper while polling the views or Drive. Share's saved list is
 * edited directly in its SharedPreferences to age entries for the keep-days cleanup.
 */
package app.elveto.launcher

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.elveto.launcher.stubs.Drive
import app.elveto.launcher.stubs.StandIn
import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Pictures on the phone: a name and a size, and a record of what was deleted; their bytes come from pic(). */
class Pics : ContentProvider() {
    companion object {
        /**
         * Shared across tests and cleared in setUp, so each test sees only its own deletes.
         */
        val deleted = mutableListOf<Uri>()
        /**
         * 300,000 bytes, each equal to its index plus the length of the last path segment, cut to
         * a byte. For example, "beach.jpg" (9) and "cake.jpg" (8) give different contents.
         */
        fun bytes(u: Uri) = ByteArray(300_000) { (it + u.lastPathSegment!!.length).toByte() }
    }
    override fun onCreate() = true
    /**
     * Ignores the projection and returns one row, with the last path segment as the name and
     * 300,000 as the size.
     */
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(u.lastPathSegment, 300_000L)) }
    override fun getType(u: Uri) = "image/jpeg"
    /**
     * Records the Uri and reports one row deleted.
     */
    override fun delete(u: Uri, s: String?, a: Array<out String>?) = 1.also { deleted.add(u) }
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The account whose auth tokens token() sets and the tests read back.
     */
    private val me = Account("me@example.com", "com.google")

    @Before fun setUp() {
        StandIn.start()
        // Serves Pics under the authority test.pics, which every pic() Uri uses.
        Robolectric.setupContentProvider(Pics::class.java, "test.pics")
        Pics.deleted.clear()
        shadowOf(AccountManager.get(app)).addAccount(me)
    }

    /**
     * Registers an input stream, so opening the Uri yields Pics.bytes for that name.
     */
    private fun pic(name: String): Uri = Uri.parse("content://test.pics/$name").also { u ->
        shadowOf(app.contentResolver).registerInputStreamSupplier(u) { ByteArrayInputStream(Pics.bytes(u)) }
    }

    /**
     * Tokens are stored under the type "oauth2:" plus Share.SCOPE.
     */
    private fun token(t: String) = AccountManager.get(app).setAuthToken(me, "oauth2:" + Share.SCOPE, t)

    private fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    /**
     * shows matches any substring of a TextView's text. tap clicks the first TextView whose text
     * starts with the string.
     */
    private fun HomeActivity.shows(s: String) = views(root).any { it is TextView && it.text.contains(s) }
    private fun HomeActivity.tap(s: String) = views(root).first { it is TextView && it.text.startsWith(s) }.performClick()

    /** Lets the worker threads and the main looper run until [what] holds. */
    private fun until(what: () -> Boolean) {
        // Fails the test through assertTrue once 20 s pass without the condition holding.
        val end = System.currentTimeMillis() + 20_000
        while (!what()) { assertTrue("timed out", System.currentTimeMillis() < end); ShadowLooper.idleMainLooper(); Thread.sleep(10) }
    }

    @Test fun twoSharedPicturesGoToOneNewDriveFolder() {
        token("t-share")
        val pics = arrayListOf(pic("beach.jpg"), pic("cake.jpg"))
        val share = Robolectric.buildActivity(ShareActivity::class.java,
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, pics)).setup().get()
        // ShareActivity passes the pictures on by starting an activity with SHARE_ACTION, and the
        // home screen is then built from that intent.
        val handed = shadowOf(share).nextStartedActivity
        assertEquals(SHARE_ACTION, handed.action)
        val home = Robolectric.buildActivity(HomeActivity::class.java, handed).setup().get()
        // 2 × 300,000 bytes = 600,000, and 600,000 / 1024 ≈ 585.9, shown as 585 KB.
        assertTrue(home.shows("beach.jpg") && home.shows("cake.jpg") && home.shows("2 files, 585 KB"))

        home.tap("Send to Drive")
        until { home.shows("drive.google.com/drive/folders/") }
        val made = Share.list(home).single()
        assertTrue(made.folder && home.shows(made.link))
        val folder = Drive.files[made.id]!!
        // The new folder is readable by anyone and sits inside a parent folder found through its
        // single parent id.
        assertEquals(listOf("anyone"), folder.readers)
        assertEquals("Hover80 Shares", Drive.files[folder.parents.single()]!!.name)
        val up = Drive.children(made.id).sortedBy { it.name }
        assertEquals(listOf("beach.jpg", "cake.jpg"), up.map { it.name })
        // Sorted by name, up[1] is cake.jpg, which must hold exactly pics[1]'s bytes.
        assertArrayEquals(Pics.bytes(pics[1]), up[1].bytes)
        assertTrue(Share.connected(home))

        home.tap("Copy link")
        assertEquals(made.link, (home.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        home.tap("Delete 2 from this phone")
        // Both pictures are deleted through the provider, in the order they were shared.
        assertEquals(pics, Pics.deleted)
        assertTrue(home.shows("Deleted from this phone"))
    }

    @Test fun a401FromDriveAsksForSignInAgain() {
        // t-old is put into Drive.expired before the upload uses it.
        token("t-old"); Drive.expired.add("t-old")
        // Registers an authenticator for the account type.
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google")
        val ctl = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = ctl.get()
        // The share reaches an already running home screen as a new intent carrying the pictures
        // under "files".
        ctl.newIntent(Intent(home, HomeActivity::class.java).setAction(SHARE_ACTION)
            .putParcelableArrayListExtra("files", arrayListOf(pic("note.jpg"))))
        home.tap("Send to Drive")
        // Waits until the home screen starts an activity for a result.
        until { shadowOf(home).peekNextStartedActivityForResult() != null }
        assertFalse(Share.connected(home))
        // The old token is gone from AccountManager and Share reports not connected.
        assertNull(AccountManager.get(app).peekAuthToken(me, "oauth2:" + Share.SCOPE))

        token("t-new")
        // With t-new stored, an OK result with no data lets the upload go on.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // A single picture gets a file link rather than a folder link.
        until { home.shows("drive.google.com/file/d/") }
        assertEquals("note.jpg", Drive.files[Share.list(home).single().id]!!.name)
    }

    @Test fun expiredSharesLeaveDriveAndTheHistory() {
        token("t-keep")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Two uploads made directly. The callbacks do nothing, and the returned entries give the
        // Drive ids.
        val old = Share.send(home, "t-keep", Share.describe(home, listOf(pic("old.jpg")))) { _, _, _ -> }
        val recent = Share.send(home, "t-keep", Share.describe(home, listOf(pic("new.jpg")))) { _, _, _ -> }
        val sp = home.getSharedPreferences("share", Context.MODE_PRIVATE)
        val made = JSONArray(sp.getString("made", "[]"))
        // The saved list is rewritten so that the first entry is 8 days old and the second 6.
        made.getJSONObject(0).put("at", System.currentTimeMillis() - 8 * 86_400_000L)
        made.getJSONObject(1).put("at", System.currentTimeMillis() - 6 * 86_400_000L)
        sp.edit().putString("made", made.toString()).commit()
        Share.setConnected(home, true)
        home.keepRow {}.act()
        // Item 0 in the keep-days dialog sets keepDays to 7.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(7, Share.keepDays(home))

        // Opening share starts the ACTION_OPEN_DOCUMENT picker. Meanwhile the entry older than 7
        // days leaves both Drive and the list, while the 6-day one stays.
        home.openShare()
        val picker = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        until { Drive.files[old.id] == null }
        until { Share.list(home).size == 1 }
        assertEquals(recent.id, Share.list(home).single().id)
        assertNotNull(Drive.files[recent.id])

        val picked = ClipData.newRawUri("", pic("dog.jpg")).apply { addItem(ClipData.Item(pic("cat.jpg"))) }
        // Picked documents come back as ClipData, and both names show with the send button.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        assertTrue(home.shows("dog.jpg") && home.shows("cat.jpg") && home.shows("Send to Drive"))
    }
}
