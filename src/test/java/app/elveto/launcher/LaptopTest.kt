package app.elveto.launcher

import android.app.AlertDialog
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.elveto.launcher.stubs.Laptop
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import kotlin.random.Random

/** Documents to pick: content://doc/NAME reads the cache file NAME. */
class Doc : ContentProvider() {
    private fun file(u: Uri) = File(context!!.cacheDir, u.lastPathSegment!!)
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(u.lastPathSegment!!, file(u).length())) }
    override fun openFile(u: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(u: Uri) = "text/plain"
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class LaptopTest {
    private fun start(paired: Boolean = true): HomeActivity {
        Laptop.start(InetAddress.getByName("stand-in"))
        if (paired) Army.pairFrom(org.robolectric.RuntimeEnvironment.getApplication(), Laptop.link)
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    private fun texts(v: View) = all(v).filterIsInstance<TextView>().map { it.text.toString() }
    private fun tap(v: View, text: String) = all(v).filterIsInstance<TextView>().last { it.text.toString() == text }.performClick()
    private fun type(v: View, field: String, text: String) = (all(v).first { it.contentDescription == field } as EditText).setText(text)
    private fun until(what: () -> Boolean) {
        repeat(300) { ShadowLooper.idleMainLooper(); if (what()) return; Thread.sleep(20) }
        fail("timed out")
    }
    private inline fun <reified T : View> HomeActivity.page() = all(root).filterIsInstance<T>().single()
    private fun HomeActivity.laptop(): LaptopPage { openLaptop(); return page() }

    @Test fun pairingLinkAndHelloShowTheLaptopsName() {
        val home = start(paired = false)
        val page = home.laptop()
        type(page, "Pairing link", "https://example.com/?host=1.2.3.4&token=x")
        tap(page, "Pair")
        assertTrue(texts(page).contains("That isn't a pairing link."))
        type(page, "Pairing link", Laptop.link)
        tap(page, "Pair")
        until { texts(page).contains("Paired with ${Laptop.NAME}.") }
        assertTrue(texts(page).containsAll(listOf(Laptop.NAME, "${Laptop.host}:${Laptop.port}", "Unpair")))
        // Unpaired, the same page pairs again.
        tap(page, "Unpair")
        type(page, "Pairing link", Laptop.link)
        tap(page, "Pair")
        until { texts(page).contains("Paired with ${Laptop.NAME}.") }
        until { texts(page).any { it.startsWith("Battery") } }
        // Opening the link from another app pairs too.
        tap(page, "Unpair")
        assertFalse(Army.paired(home))
        Robolectric.buildActivity(PairActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(Laptop.link))).setup()
        until { ShadowToast.getTextOfLatestToast() == "Paired with ${Laptop.NAME}." }
        assertTrue(Army.paired(home))
    }

    @Test fun wrongCodeIsRefusedAndUnpairs() {
        val page = start(paired = false).laptop()
        type(page, "Address", Laptop.host); type(page, "Port", "${Laptop.port}"); type(page, "Code", "not-the-code")
        tap(page, "Pair by address")
        until { texts(page).contains("The pairing code was refused. Pair again with the code on the laptop.") }
        assertFalse(Army.paired(page.home))
        assertTrue(texts(page).contains("Pair by address"))
    }

    @Test fun laptopButtonsSetItsState() {
        val page = start().laptop()
        until { texts(page).any { it.contains("Volume ${Laptop.volume}%") } }
        val was = Laptop.volume
        tap(page, "Volume +")
        until { texts(page).any { it.contains("Volume ${was + 10}%") } }
        tap(page, "Mute")
        until { texts(page).any { it.contains("Muted") } }
        tap(page, "Lock")
        until { Laptop.locked && texts(page).any { it.endsWith("Locked") } }
        // Sleep waits for the confirm.
        tap(page, "Sleep")
        assertEquals("", Laptop.power)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { Laptop.power == "sleep" }
    }

    @Test fun taskGivenToAnAgentShowsInItsFeed() {
        val home = start()
        val list = home.laptop()
        until { all(list).any { it.contentDescription == "Nova" } }
        all(list).first { it.contentDescription == "Nova" }.performClick()
        val page = home.page<AgentPage>()
        type(page, "Task", "Rename the config loader")
        tap(page, "Give task")
        until { texts(page).contains("Done: Rename the config loader. That was 4 words of work.") }
        // A question waits for an answer; the chosen option goes on.
        type(page, "Task", "fix the login or write tests")
        tap(page, "Give task")
        until { texts(page).contains("Which first?") }
        assertEquals("needs you", texts(page).first { it.startsWith("needs") })
        tap(page, "write tests")
        until { texts(page).contains("Starting with write tests, then fix the login. Done: fix the login or write tests.") }
    }

    @Test fun filesGoBothWaysAndDownloadsAreChecked() {
        Robolectric.setupContentProvider(Media::class.java, "media")
        Robolectric.setupContentProvider(Doc::class.java, "doc")
        val plan = Random(7).nextBytes(300_000)
        Laptop.offer("plan.pdf", plan, "The plan")
        val home = start()
        // The home looks for sent files when it resumes.
        until { ShadowToast.getTextOfLatestToast() == "${Laptop.NAME} sent you a file. Get them in Powers, Laptop." }
        val page = home.laptop()
        until { texts(page).containsAll(listOf("plan.pdf", "The plan")) }
        tap(page, "Download")
        until { texts(page).contains("Saved in Download/Hover80") }
        tap(page, "Open")
        val saved = shadowOf(home).nextStartedActivity.data
        assertArrayEquals(plan, home.contentResolver.openInputStream(saved)!!.use { it.readBytes() })

        val notes = "meeting at nine".toByteArray()
        File(home.cacheDir, "notes.txt").writeBytes(notes)
        tap(page, "Send a file")
        val asked = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://doc/notes.txt")))
        until { texts(page).contains("Sent notes.txt to Downloads/Phone/notes.txt") }
        assertArrayEquals(notes, Laptop.received["Downloads/Phone/notes.txt"])

        // A file shared to the app goes to the laptop from the share page.
        File(home.cacheDir, "trip.txt").writeBytes("bus at ten".toByteArray())
        home.showShare(listOf(Uri.parse("content://doc/trip.txt")))
        tap(home.root, "Send to the laptop")
        until { Laptop.received.keys.any { it.endsWith("trip.txt") } }
    }
}
