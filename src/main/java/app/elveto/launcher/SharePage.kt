/*
 * Joins Share into the home screen. A SHARE intent from ShareActivity and openShare (the Powers
 * card, later the chat) both arrive at one SharePage over the home screen: the files to send from
 * Share.describe, a send button, progress while Share.send runs on a worker thread, then the link
 * with copy, share and one tap to delete the originals from the phone, and the past shares from
 * Share.list. Shares older than the keep-days setting leave Drive when the page opens while Drive
 * is linked. Every Drive call goes through onDrive, which gets a token for the user's Google
 * account from AccountManager; a 401 drops that token and the link, and asks once more.
 */
package app.elveto.launcher

import android.accounts.Account
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The action ShareActivity hands its files to HomeActivity with. */
const val SHARE_ACTION = "app.elveto.launcher.SHARE"
private const val GOOGLE = "com.google"

/** The keep-days choices offered in Settings; 0 keeps shares until the user deletes them. */
private val KEEP = intArrayOf(7, 30, 90, 365, 0)

private fun keepText(d: Int) = if (d <= 0) "Until I delete them" else "$d days"

/** Opens the share page for the files ShareActivity handed over; other intents are left alone. */
fun HomeActivity.takeShare(i: Intent?) {
    if (i?.action != SHARE_ACTION) return
    val uris = i.getParcelableArrayListExtra<Uri>("files")
    if (!uris.isNullOrEmpty()) showShare(uris)
}

/** The share page with [uris] to confirm; without them it opens the picker for photos and videos. */
fun HomeActivity.showShare(uris: List<Uri>? = null) {
    val page = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<SharePage>().firstOrNull()
        ?: SharePage(this).also { root.addView(it, root.indexOfChild(fx), FrameLayout.LayoutParams(-1, -1)); backs.add(it.back) }
    if (uris != null) page.take(uris) else pickMedia(page)
}

private fun HomeActivity.pickMedia(page: SharePage) {
    val i = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
    pickUris(i) { page.take(it) }
}

/** The Settings row for how long shares stay in Drive; a pick stores it and calls [changed]. */
fun HomeActivity.keepRow(changed: () -> Unit) = SetRow(SetIcon.LINK, "Keep Drive shares", keepText(Share.keepDays(this))) {
    AlertDialog.Builder(this).setTitle("Keep Drive shares").setItems(KEEP.map { keepText(it) }.toTypedArray()) { _, i ->
        Share.setKeepDays(this, KEEP[i]); changed()
    }.show()
}

/**
 * Runs [job] on a worker thread with a Drive token. A 401 invalidates the token, clears
 * Share.connected and asks for the account once more; any other failure, or no token, reaches
 * [failed] on the main thread as text.
 */
internal fun HomeActivity.onDrive(job: (String) -> Unit, failed: (String) -> Unit, again: Boolean = true) {
    driveToken { t ->
        if (t == null) { failed("I need your Google account to reach Drive."); return@driveToken }
        Thread {
            val err = try { job(t); null } catch (e: Share.DriveError) { e }
                catch (e: Exception) { Share.DriveError(0, "I couldn't reach Google Drive. Check your internet.") }
            if (err != null) runOnUiThread {
                if (err.code == 401) { AccountManager.get(this).invalidateAuthToken(GOOGLE, t); Share.setConnected(this, false) }
                if (err.code == 401 && again) onDrive(job, failed, false) else failed(err.message.orEmpty())
            }
        }.start()
    }
}

/** A token with Share.SCOPE for the first Google account, letting the user pick one when none is visible. */
private fun HomeActivity.driveToken(then: (String?) -> Unit) {
    val acct = AccountManager.get(this).getAccountsByType(GOOGLE).firstOrNull()
    if (acct != null) { tokenFor(acct, then); return }
    // The chooser also makes the chosen account visible to this app from then on.
    pick(AccountManager.newChooseAccountIntent(null, null, arrayOf(GOOGLE), null, null, null, null)) { code, data ->
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        if (code == Activity.RESULT_OK && name != null) tokenFor(Account(name, GOOGLE), then) else then(null)
    }
}

private fun HomeActivity.tokenFor(a: Account, then: (String?) -> Unit) {
    AccountManager.get(this).getAuthToken(a, "oauth2:" + Share.SCOPE, null, false, { f ->
        val b = try { f.result } catch (e: Exception) { null }
        val token = b?.getString(AccountManager.KEY_AUTHTOKEN)
        val ask = b?.getParcelable<Intent>(AccountManager.KEY_INTENT)
        when {
            token != null -> { Share.setConnected(this, true); then(token) }
            // The user allows Drive access on Google's own screen; the token comes after that.
            ask != null -> pick(ask) { code, _ -> if (code == Activity.RESULT_OK) tokenFor(a, then) else then(null) }
            else -> then(null)
        }
    }, null)
}

/**
 * Deletes [uris] from the phone and tells [done] how many went. Documents and this app's own
 * items go directly; on Android 11 and later the photos and videos that remain go through the
 * system's own delete confirmation.
 */
private fun HomeActivity.dropFiles(uris: List<Uri>, done: (Int) -> Unit) {
    val left = uris.filterNot { u ->
        try {
            if (DocumentsContract.isDocumentUri(this, u)) DocumentsContract.deleteDocument(contentResolver, u)
            else contentResolver.delete(u, null, null) > 0
        } catch (e: Exception) { false }
    }
    val media = if (Build.VERSION.SDK_INT < 30) emptyList() else left.mapNotNull { u ->
        if (u.authority == MediaStore.AUTHORITY) u
        else try { MediaStore.getMediaUri(this, u) } catch (e: Exception) { null }
    }
    if (media.isEmpty()) { done(uris.size - left.size); return }
    pick(MediaStore.createDeleteRequest(contentResolver, media).intentSender) { code, _ ->
        done(uris.size - left.size + if (code == Activity.RESULT_OK) media.size else 0)
    }
}

/** The share page: confirm, progress and result in [box], the past shares in [past]. */
@SuppressLint("ViewConstructor")
class SharePage(private val home: HomeActivity) : FrameLayout(home) {
    private val unit = home.unit
    private val box = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL }
    private val past = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL }
    private val note = TextView(home)
    private var items: List<Share.Item> = emptyList()
    private var busy = false
    /** The back hook HomeActivity holds while the page is open. */
    val back: () -> Boolean = { close(); true }

    private fun px(v: Float) = (v * unit).toInt()

    private fun txt(s: String, size: Float, color: Int, face: Typeface = home.fonts.label) = TextView(home).apply {
        text = s; typeface = face; setTextColor(Skin.c(color)); setTextSize(TypedValue.COMPLEX_UNIT_PX, size * unit)
    }

    private fun glass() = GradientDrawable(GradientDrawable.Orientation.TL_BR,
        intArrayOf(Skin.c(0x29ff6fb8), Skin.c(0x148a2fd8))).apply { cornerRadius = 20f * unit; setStroke(px(1f).coerceAtLeast(1), Skin.c(0x4dff8ac6)) }

    /** A pill button whose [act] runs on the button itself; the main one wears the pink-to-violet gradient. */
    private fun button(s: String, main: Boolean, act: TextView.() -> Unit) = txt(s, 15f, 0xffffffff.toInt()).apply {
        gravity = Gravity.CENTER; isClickable = true; setOnClickListener { act() }
        background = if (main) GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Skin.c(0xffff3da6.toInt()), Skin.c(0xff8a3cff.toInt()))).apply { cornerRadius = 24f * unit }
        else GradientDrawable().apply { cornerRadius = 24f * unit; setColor(Skin.c(0x26FFFFFF)) }
    }

    private fun add(v: View, top: Float = 10f, h: Int = -2) = box.addView(v, LinearLayout.LayoutParams(-1, h).apply { topMargin = px(top) })

    init {
        // Clickable, so taps on empty parts of the page don't reach the home screen behind it.
        isClickable = true
        background = PageBg.make(home, GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Skin.c(0xff1e0b22.toInt()), Skin.c(0xff10060f.toInt()), 0xff050205.toInt())))
        val col = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL; setPadding(px(16f), px(28f), px(16f), px(28f)) }
        col.addView(LinearLayout(home).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(txt("Photos and videos to Drive", 22f, 0xffffd1ec.toInt(), home.fonts.hour).apply {
                setShadowLayer(12f * unit, 0f, 0f, Skin.c(0x99e0308f.toInt())) }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(CloseView(home).apply { contentDescription = "Close"; setOnClickListener { close() } },
                LinearLayout.LayoutParams(px(36f), px(36f)))
        })
        col.addView(box, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8f) })
        col.addView(txt("Sent before", 17f, 0xffffd1ec.toInt(), home.fonts.hour), LinearLayout.LayoutParams(-2, -2).apply { topMargin = px(26f) })
        col.addView(past, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(6f) })
        col.addView(note, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(12f) })
        addView(ScrollView(home).apply { isVerticalScrollBarEnabled = false; addView(col) }, LayoutParams(-1, -1))
        Motion.polish(this)
        showFiles(); showPast(); clean()
    }

    /** New files to confirm; while a send runs they are turned away. */
    fun take(uris: List<Uri>) {
        if (busy) { Toast.makeText(home, "I'm still sending. Share these again when I'm done.", Toast.LENGTH_LONG).show(); return }
        items = Share.describe(home, uris); showFiles()
    }

    private fun showFiles() {
        box.removeAllViews()
        if (items.isEmpty()) {
            add(txt("Pick photos and videos and I put them in your Google Drive, in a folder you can share by link.", 14f, 0xccffffff.toInt()))
            add(button("Pick photos and videos", true) { home.showShare() }, 14f, px(48f))
            return
        }
        val list = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL; background = glass(); setPadding(px(14f), px(8f), px(14f), px(8f)) }
        for (item in items) list.addView(LinearLayout(home).apply {
            setPadding(0, px(6f), 0, px(6f))
            addView(txt(item.name, 14f, 0xffffffff.toInt()).apply { maxLines = 1 }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(txt(Share.sizeText(item.size), 13f, 0xb3ffffff.toInt()))
        })
        add(list, 4f)
        val total = items.sumOf { it.size.coerceAtLeast(0) }
        add(txt("${items.size} ${if (items.size == 1) "file" else "files"}, ${Share.sizeText(total)}" +
            if (Share.connected(home)) "" else ". I'll ask for your Google account first.", 13f, 0xb3ffffff.toInt()))
        add(button("Send to Drive", true) { send() }, 14f, px(48f))
        if (Army.paired(home)) add(button("Send to the laptop", false) { home.sendToLaptop(items.map { it.uri }) }, 10f, px(44f))
    }

    private fun send() {
        busy = true
        val sending = items
        box.removeAllViews()
        val status = txt("Getting ready…", 14f, 0xffffffff.toInt())
        val bar = FrameLayout(home)
        add(status, 4f); add(bar, 10f, px(8f))
        var shown = -1
        home.onDrive({ t ->
            val m = Share.send(home, t, sending) { i, sent, total ->
                // Unknown sizes leave total at 0, and then the count of files started is the measure.
                val part = if (total > 0) sent.toFloat() / total else (i - 1f) / sending.size
                val pct = (part * 100).toInt()
                if (pct != shown) {
                    shown = pct
                    val line = "Sending $i of ${sending.size}" + if (total > 0) ", ${Share.sizeText(sent)} of ${Share.sizeText(total)}" else ""
                    home.runOnUiThread { status.text = line; bar.removeAllViews(); bar.addView(ShareBar(home, part, unit), LayoutParams(-1, -1)) }
                }
            }
            home.runOnUiThread { busy = false; done(m, sending) }
        }, { msg -> busy = false; failed(msg) })
    }

    private fun done(m: Share.Made, sent: List<Share.Item>) {
        items = emptyList()
        box.removeAllViews()
        add(txt(if (m.folder) "Your ${m.count} files are in Drive, in “${m.title}”." else "${m.title} is in Drive.", 15f, 0xffffffff.toInt()), 4f)
        add(txt(m.link, 13f, 0xffffc2e6.toInt()).apply { setTextIsSelectable(true) })
        add(LinearLayout(home).apply {
            addView(button("Copy link", false) { copy(m.link) }, LinearLayout.LayoutParams(0, px(44f), 1f).apply { rightMargin = px(8f) })
            addView(button("Share link", false) { shareLink(m.link) }, LinearLayout.LayoutParams(0, px(44f), 1f))
        }, 12f)
        val bytes = sent.sumOf { it.size.coerceAtLeast(0) }
        add(button("Delete ${sent.size} from this phone (${Share.sizeText(bytes)})", true) {
            isEnabled = false
            home.dropFiles(sent.map { it.uri }) { n ->
                text = if (n == sent.size) "Deleted from this phone. They stay safe in Drive."
                    else "Deleted $n of ${sent.size}. The rest stay on this phone."
            }
        }, 12f, px(48f))
        add(button("Send more", false) { home.showShare() }, 10f, px(44f))
        showPast(); clean()
    }

    private fun failed(msg: String) {
        box.removeAllViews()
        add(txt(msg, 14f, 0xffffc2e6.toInt()), 4f)
        add(button("Try again", true) { send() }, 14f, px(48f))
    }

    private fun copy(link: String) {
        (home.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Drive link", link))
        Toast.makeText(home, "Link copied", Toast.LENGTH_SHORT).show()
    }

    private fun shareLink(link: String) {
        home.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), null))
    }

    /** The history, newest first; a tap shares that link again. */
    private fun showPast() {
        past.removeAllViews()
        val fmt = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
        val all = Share.list(home).asReversed()
        if (all.isEmpty()) past.addView(txt("Nothing yet.", 13f, 0x99ffffff.toInt()))
        for (m in all) past.addView(LinearLayout(home).apply {
            orientation = LinearLayout.VERTICAL; background = glass(); isClickable = true
            setPadding(px(14f), px(10f), px(14f), px(10f)); setOnClickListener { shareLink(m.link) }
            addView(txt(m.title, 14f, 0xffffffff.toInt()).apply { maxLines = 1 })
            addView(txt("${m.count} ${if (m.count == 1) "file" else "files"}, ${fmt.format(Date(m.at))}", 12f, 0xb3ffffff.toInt()))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(6f) })
        val days = Share.keepDays(home)
        note.text = if (days > 0) "Shares leave your Drive after $days days (Settings, Keep Drive shares)." else "Shares stay in your Drive until you delete them."
        note.setTextColor(Skin.c(0x99ffffff.toInt())); note.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * unit)
    }

    /** Removes the expired shares from Drive, and with them from the history; only while Drive is linked. */
    private fun clean() {
        val old = Share.expired(home)
        if (old.isEmpty() || !Share.connected(home)) return
        home.onDrive({ t ->
            for (m in old) Share.delete(home, t, m.id)
            home.runOnUiThread { showPast() }
        }, { })
    }

    fun close() {
        home.root.removeView(this); home.backs.remove(back)
    }
}
