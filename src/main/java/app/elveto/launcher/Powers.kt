/*
 * The Powers page and its joining into HomeActivity. PowerPage is the full-screen shell every tool
 * page here uses: the page background, a back arrow and title, and a scrolling column; it sits
 * under the touch effects and takes the back press while open. showPowers lays out her line, the
 * storage gauge and one PowerCard per tool; a card shows and speaks her line for it, then opens the
 * tool's page through HomeActivity's openers. The gauge reads StatFs; a tap asks for all-files
 * access or runs Cleaner.scan on a worker thread and shows the result as a CleanCard, whose delete
 * also runs on a worker thread.
 */
package app.elveto.launcher

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread

/** A full-screen page over the home screen: back arrow, title and a scrolling [body]. */
internal open class PowerPage(val home: HomeActivity, title: String) : FrameLayout(home) {
    val unit = home.unit
    val body = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL; setPadding(px(16f), px(4f), px(16f), px(28f)) }
    // Back closes the page; close() takes it off the list again.
    private val back = { close(); true }

    init {
        // Clickable so taps on empty areas stay on the page instead of reaching the rail.
        isClickable = true
        background = PageBg.make(home, GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Skin.c(0xff1e0b22.toInt()), Skin.c(0xff10060f.toInt()), 0xff050205.toInt())))
        val col = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL; setPadding(0, px(28f), 0, 0) }
        col.addView(LinearLayout(home).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(px(6f), 0, px(16f), 0)
            addView(TextView(home).apply { text = "‹"; setTextColor(Skin.c(0xffffd1ec.toInt())); gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 34f * unit); contentDescription = "Back"; setOnClickListener { close() } },
                LinearLayout.LayoutParams(px(48f), px(48f)))
            addView(TextView(home).apply { text = title; typeface = home.fonts.hour; setTextColor(Skin.c(0xffffd1ec.toInt()))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 23f * unit); setShadowLayer(12f * unit, 0f, 0f, Skin.c(0x99e0308f.toInt())) })
        }, LinearLayout.LayoutParams(-1, px(56f)))
        col.addView(ScrollView(home).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; addView(body) },
            LinearLayout.LayoutParams(-1, 0, 1f))
        addView(col, LayoutParams(-1, -1))
        Motion.polish(this)
    }

    fun px(v: Float) = (v * unit).toInt()

    /** A text line sized in units, as the other pages draw theirs. */
    fun text(t: String, size: Float, color: Int, tf: Typeface? = null) = TextView(home).apply {
        text = t; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_PX, size * unit); setLineSpacing(2f * unit, 1f)
        if (tf != null) typeface = tf
    }

    /** A small rounded button. */
    fun pill(t: String, click: () -> Unit) = text(t, 12.5f, Skin.c(0xffffd1ec.toInt())).apply {
        setPadding(px(12f), px(6f), px(12f), px(6f))
        background = GradientDrawable().apply { cornerRadius = 14f * unit; setColor(Skin.c(0x26ff8ac6)); setStroke(px(1f), Skin.c(0x55ff8ac6)) }
        setOnClickListener { click() }
    }

    /** A translucent rounded row box. */
    fun box() = LinearLayout(home).apply {
        orientation = LinearLayout.VERTICAL; setPadding(px(12f), px(10f), px(12f), px(10f))
        background = GradientDrawable().apply { cornerRadius = 14f * unit; setColor(Skin.c(0x1AFFFFFF)); setStroke(px(1f), Skin.c(0x33ff8ac6)) }
    }

    /** Runs when the page closes. */
    open fun closed() {}

    /** Puts the page over the home screen, under the touch effects. */
    fun open() {
        home.root.addView(this, home.root.indexOfChild(home.fx), LayoutParams(-1, -1))
        home.backs.add(back)
        alpha = 0f; translationY = 60f * unit
        animate().alpha(1f).translationY(0f).setDuration(320).setInterpolator(Motion.emph).start()
    }

    fun close() {
        if (parent == null) return
        home.backs.remove(back)
        closed()
        animate().alpha(0f).translationY(40f * unit).setDuration(220).setInterpolator(Motion.inOut)
            .withEndAction { home.root.removeView(this) }.start()
    }
}

/** The Powers page: her line, the storage gauge and one card per tool. */
fun HomeActivity.showPowers() {
    val voice = Voice(this, store)
    // Her voice stops with the page.
    val page = object : PowerPage(this, "Powers") { override fun closed() = voice.shutdown() }
    val said = page.text("Pick a power. I'll open it for you.", 15f, 0xffffffff.toInt())
    page.body.addView(page.box().apply {
        addView(page.text(store.aiName, 14f, Skin.c(0xffff8ac6.toInt()), fonts.hour)); addView(said)
    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = page.px(10f) })

    val slot = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    page.body.addView(storageCard(slot))
    page.body.addView(slot)

    val powers = listOf(
        Power("Wake-up alarm", "I wake you with my voice", "ALARM", "Tell me when, and I'll be the one who wakes you.", "powers/alarm.jpg") { openAlarms() },
        Power("Remind me", "Things I remember for you", "REMINDERS", "Tell me what to remember. I'll nudge you on time.", "powers/remind.jpg") { openReminders() },
        Power("Links & notes", "What you saved to read later", "SAVED", "Everything you shared with me is kept here.", "powers/links.jpg") { openLinks() },
        Power("Send originals", "Files kept at full quality", "FILES", "Keep your files here. They go out just as they are.", "powers/vault.jpg") { openVault() },
        Power("Photos to Drive", "Photos and videos, backed up", "DRIVE", "I'll carry your photos and videos to your Drive.", "powers/drive.jpg") { openShare() },
        Power("Money Guard", "Where your money goes", "MONEY", "Let me keep an eye on your spending.", "powers/money.jpg") { openMoney() },
        Power("Laptop", "Your computer, from your phone", "LAPTOP", "I can reach your laptop for you.", "powers/laptop.jpg") { openLaptop() },
        Power("Facebook search", "Find posts and groups", "FACEBOOK", "Tell me what to look for on Facebook.", "powers/facebook.jpg") { Fb.showLogin(this, unit) },
        Power("Tour", "See what I can do", "TOUR", "Come, I'll show you around.", "powers/tour.jpg") { openTour() },
    )
    val tint = PowerCard.tintFor(Skin.cur)
    val face = Fonts.display(this, Skin.cur)
    // Two cards a row.
    powers.chunked(2).forEach { pair ->
        val row = LinearLayout(this)
        pair.forEachIndexed { i, p ->
            val card = PowerCard(this, unit, face, tint).apply {
                set(p.title, p.sub, p.tag); contentDescription = p.title
                art = try { assets.open(p.art).use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
                setOnClickListener { said.text = p.said; voice.speak(p.said); p.page?.invoke() }
            }
            row.addView(card, LinearLayout.LayoutParams(0, page.px(176f), 1f).apply { if (i == 1) leftMargin = page.px(10f) })
        }
        if (pair.size == 1) row.addView(View(this), LinearLayout.LayoutParams(0, 0, 1f).apply { leftMargin = page.px(10f) })
        page.body.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = page.px(10f) })
    }
    page.open()
}

/** Opens the Links & notes page. */
fun HomeActivity.showLinks() = LinksPage(this).open()

/** Opens the Send originals page. */
fun HomeActivity.showVault() = VaultPage(this).open()

/** The storage gauge; a tap asks for file access or checks storage into [slot]. */
private fun HomeActivity.storageCard(slot: LinearLayout): StatusCard {
    val card = StatusCard(this, fonts, unit)
    card.contentDescription = "Storage"
    gauge(card)
    var busy = false
    fun check() {
        if (busy) return
        busy = true
        val note = TextView(this).apply { text = "Checking your files…"; setTextColor(Skin.c(0xB3FFE3F3.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * unit); setPadding(0, (8 * unit).toInt(), 0, 0) }
        slot.removeAllViews(); slot.addView(note)
        scanStorage({ n -> note.text = "Checking your files… $n" }) { r ->
            busy = false
            slot.removeAllViews()
            slot.addView(cleanCard(r) { gauge(card) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = (10 * unit).toInt() })
        }
    }
    card.setOnClickListener { if (Cleaner.allowed(this)) check() else askFiles { if (Cleaner.allowed(this)) check() } }
    return card
}

/** Used share, free space and level of the data partition, from StatFs. */
private fun gauge(card: StatusCard) {
    val s = try { StatFs(Environment.getDataDirectory().path) } catch (e: Exception) { null }
    val total = s?.totalBytes ?: 0L; val avail = s?.availableBytes ?: 0L
    if (total <= 0L) { card.used = -1; card.free = ""; card.level = 0; return }
    card.used = ((total - avail) * 100 / total).toInt()
    card.free = Cleaner.size(avail) + " free"
    // Under 5% free is full, under 15% is low.
    card.level = when { avail * 20 < total -> 2; avail * 100 < total * 15 -> 1; else -> 0 }
}

/** All-files access from Android 11, the storage permissions before it; [then] runs on return. */
private fun HomeActivity.askFiles(then: () -> Unit) {
    if (Build.VERSION.SDK_INT >= 30)
        pick(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName"))) { _, _ -> then() }
    else ask(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE) { if (it) then() }
}

/** Runs Cleaner.scan on a worker thread; [progress] and [done] run on the main thread. */
fun HomeActivity.scanStorage(progress: (Int) -> Unit, done: (Cleaner.Report) -> Unit) {
    thread {
        val r = Cleaner.scan { n -> runOnUiThread { progress(n) } }
        runOnUiThread { done(r) }
    }
}

/** A CleanCard for [r] whose delete runs on a worker thread; [after] runs once the files are gone. */
fun HomeActivity.cleanCard(r: Cleaner.Report, after: () -> Unit = {}): CleanCard {
    lateinit var card: CleanCard
    card = CleanCard(this, unit, fonts, r) { items ->
        thread {
            val freed = Cleaner.delete(this, items).second
            runOnUiThread { card.done(Cleaner.size(freed)); after() }
        }
    }
    return card
}
