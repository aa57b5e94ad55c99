/*
 * Top-level compile-time constants, readable from any file in this package without qualification,
 * and the home screen: the one activity that creates the launcher's parts and joins them.
 */
package app.elveto.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Toast
import java.io.File

const val AWAKEN_FADE = 0.14f
const val AWAKEN_SHIFT = 0.07f
const val BAND_PAD_BOTTOM = 4.0f
const val BAND_PAD_TOP = 16.0f
const val BAND_ROW = 74.0f
const val DOCK_PAD = 8.0f
const val DOCK_R = 26.0f
const val DOCK_SIDE = 12.0f
const val DRAWER_TILE = 3
const val MAX_PINS = 12
const val MAX_ROWS = 6

/** The home screen: wallpaper and glass panel, the pinned rail, and the app drawer. */
class HomeActivity : Activity(), AiHost {
    lateinit var root: FrameLayout
    /** Pixels per design unit: screen width / 360. */
    var unit = 1f
    lateinit var store: Store
    lateinit var fonts: Fonts
    lateinit var apps: Apps
    lateinit var backdrop: BackdropView
    lateinit var fx: TouchFx
    lateinit var rail: LinearLayout
    lateinit var appsButton: RoundButton
    /** The home's effects and pictures (Looks.kt). */
    lateinit var looks: Looks
    var drawer: FrameLayout? = null
    /** Closes the timer sheet; set only while it is open. */
    var timerClose: (() -> Unit)? = null
    private var drawerAdapter: DrawerAdapter? = null
    /** The assistant, her voice, her chat sheet and her card on the home page (joined in Talk.kt). */
    val brain by lazy { Brain(this, store, apps, this) }
    val voice by lazy { Voice(this, store) }
    var chat: AiSheet? = null
    var lilith: LilithCard? = null
    /** The settings sheet and the home clock. */
    val settings = SettingsPage(this)
    /** Her own doings on the home: her card and stories, messages, greetings, remarks, update offers. */
    val days = Days(this)

    override fun onCreate(saved: Bundle?) {
        Skin.load(this)
        setTheme(Skin.cur.theme)
        super.onCreate(saved)
        store = Store.get(this)
        unit = resources.displayMetrics.widthPixels / 360f
        fonts = Fonts(this)
        apps = Apps(this)
        root = FrameLayout(this)
        backdrop = BackdropView(this)
        root.addView(backdrop, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        showWall()
        rail = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; clipChildren = false }
        root.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(rail) }, railParams())
        appsButton = RoundButton(this, RoundButton.QUICK, unit).apply {
            contentDescription = "Apps"; setOnClickListener { if (drawer == null) openDrawer() else closeDrawer() }
        }
        root.addView(appsButton, FrameLayout.LayoutParams((56 * unit).toInt(), (56 * unit).toInt(),
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = (28 * unit).toInt() })
        fx = TouchFx(this, unit).apply { fxOn = store.touchFx }
        root.addView(fx, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        looks = Looks(this)
        if (saved == null) looks.awaken()
        setContentView(root)
        seed()
        buildRail()
        joinChat()
        settings.join()
        if (saved == null) takeShare(intent)
        tourOnFirstStart()
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        setIntent(i)
        takeShare(i)
    }

    override fun onDestroy() {
        looks.stop()
        voice.shutdown()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        fx.fxOn = store.touchFx
        wakeResumed()
        settings.resume()
        laptopResumed()
        moneyResumed()
        looks.resume()
        days.resumed()
    }

    override fun onPause() { looks.pause(); super.onPause() }

    override fun onStart() { super.onStart(); days.shown(true) }

    override fun onStop() { days.shown(false); super.onStop() }

    /** What back closes, newest last; each returns true when it took the back press. */
    val backs = mutableListOf<() -> Boolean>()

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (backs.asReversed().any { it() }) return
        if (drawer != null) closeDrawer()
    }

    private val waiting = HashMap<Int, (Int, Intent?) -> Unit>()
    private val asking = HashMap<Int, (Boolean) -> Unit>()
    private var nextCode = 1

    /** Starts [i] for a result, handed to [then] with the result code. */
    fun pick(i: Intent, then: (Int, Intent?) -> Unit) {
        val code = nextCode++
        waiting[code] = then
        try { startActivityForResult(i, code) } catch (e: Exception) { waiting.remove(code); then(RESULT_CANCELED, null) }
    }

    /** Starts [s], a system confirmation, for a result handed to [then] like [pick]'s. */
    fun pick(s: IntentSender, then: (Int, Intent?) -> Unit) {
        val code = nextCode++
        waiting[code] = then
        try { startIntentSenderForResult(s, code, null, 0, 0, 0) } catch (e: Exception) { waiting.remove(code); then(RESULT_CANCELED, null) }
    }

    /** Opens the picker [i] for several items and hands the picked Uris to [then]; nothing when cancelled. */
    fun pickUris(i: Intent, then: (List<android.net.Uri>) -> Unit) = pick(i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)) { code, data ->
        val clip = data?.clipData
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data?.data)
        if (code == RESULT_OK && uris.isNotEmpty()) then(uris)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        waiting.remove(code)?.invoke(result, data)
    }

    /** Asks for [perms]; [then] learns whether all were granted. */
    fun ask(vararg perms: String, then: (Boolean) -> Unit) {
        if (perms.all { checkSelfPermission(it) == android.content.pm.PackageManager.PERMISSION_GRANTED }) { then(true); return }
        val code = nextCode++
        asking[code] = then
        requestPermissions(perms, code)
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        asking.remove(code)?.invoke(results.isNotEmpty() && results.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED })
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_UP) fx.burstAt(ev.rawX, ev.rawY, false)
        return super.dispatchTouchEvent(ev)
    }

    /** The wallpaper and its blurred copy for the glass panel, set from Store. */
    fun showWall() {
        backdrop.side = store.side
        backdrop.glass = store.glass
        backdrop.smooth = store.glassSmooth
        backdrop.panelAlpha = store.glassAlpha / 100f
        backdrop.frac = panelFrac(store.panel)
        val wall: Bitmap? = try {
            if (store.wallMode == 2 && store.wallPic.isNotEmpty()) BitmapFactory.decodeFile(File(filesDir, store.wallPic).path)
            else assets.open(Skin.asset("wall.jpg")).use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) { null }
        backdrop.wall = wall
        backdrop.blurred = wall?.let { Icons.blur(it) }
        backdrop.reframe()
    }

    /** The rail: a band at the bottom, or on the panel's side under the clock at its top (HomeClock, at most about 236 units tall from 48). */
    fun railParams(): FrameLayout.LayoutParams = when (store.side) {
        2 -> FrameLayout.LayoutParams(MATCH_PARENT, (BAND_ROW * 2 * unit).toInt(), Gravity.BOTTOM)
        0 -> FrameLayout.LayoutParams((360 * backdrop.frac * unit).toInt(), MATCH_PARENT, Gravity.START)
        else -> FrameLayout.LayoutParams((360 * backdrop.frac * unit).toInt(), MATCH_PARENT, Gravity.END)
    }.apply { topMargin = ((if (store.side == 2) 48 else 290) * unit).toInt(); bottomMargin = (96 * unit).toInt() }

    private val pinList: MutableList<Entry> get() = store.pins as MutableList<Entry>

    /** First start: a few apps from the main sections, then the Powers entry, placed once. */
    private fun seed() {
        if (!store.seeded) {
            for (id in listOf("social", "media", "web", "system"))
                apps.all.firstOrNull { Sections.of(it, store.aiCats) == id }?.let { pinList.add(Entry.app(it)) }
            store.seeded = true; store.savePins()
        }
        if (!store.powersPlaced) {
            pinList.add(0, Entry.powers()); store.powersPlaced = true; store.savePins()
        }
    }

    /** The pinned rail: one RowView per pin, clipped to rounded tiles; a hold lifts a row to drag it. */
    fun buildRail() {
        rail.removeAllViews()
        for (e in store.pins) {
            val row = RowView(this, e, fonts, unit)
            // The label starts 68 units in and keeps to a side panel's width.
            row.padLeft = 14 * unit; row.labelWidth = (if (store.side == 2) 110f else minOf(110f, 360 * backdrop.frac - 76f)) * unit
            row.outlineProvider = TileOutline(this); row.clipToOutline = true
            val size = row.iconSize
            when {
                e.folder -> row.icon = Icons.folder(size, Icons.firstColor(1), Icons.secondColor(1))
                e.special -> row.icon = Icons.plain(getDrawable(R.drawable.ic_art)!!, size)
                else -> apps.icon(e.pkg, e.cls, size, -1, false) { row.icon = it }
            }
            row.setOnClickListener { tapped(e, row) }
            row.setOnLongClickListener { fx.linger(row, 900); row.lifted = true; rail.requestDisallowInterceptTouchEvent(true); true }
            row.setOnTouchListener { _, ev -> if (ev.actionMasked == MotionEvent.ACTION_DOWN) grabY = ev.rawY; row.lifted && drag(row, e, ev) }
            rail.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    /** Where the finger went down on a rail row. */
    private var grabY = 0f

    /** A lifted row follows the finger; let go, its entry takes the place it was dropped on. */
    private fun drag(row: RowView, e: Entry, ev: MotionEvent): Boolean {
        row.translationY = ev.rawY - grabY
        if (ev.actionMasked == MotionEvent.ACTION_UP) {
            val mid = row.top + row.translationY + row.height / 2f
            val at = (0 until rail.childCount).map { rail.getChildAt(it) }.count { it !== row && (it.top + it.bottom) / 2f < mid }
            pinList.remove(e); pinList.add(at, e); store.savePins()
        }
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) buildRail()
        return true
    }

    private fun tapped(e: Entry, v: View) {
        when {
            e.special -> openPowers()
            e.folder -> AlertDialog.Builder(this).setTitle(e.label)
                .setItems(e.items.map { it.label }.toTypedArray()) { _, i -> launch(e.items[i].pkg, e.items[i].cls, v) }.show()
            else -> launch(e.pkg, e.cls, v)
        }
    }

    /** The rail's Powers entry. */
    fun openPowers() = showPowers()

    // The pages that the Powers page's cards open.
    fun openAlarms() = showAlarms()

    fun openReminders() = showReminders()

    fun openLinks() = showLinks()

    fun openVault() = showVault()

    fun openShare() = showShare()

    fun openMoney() = showMoney()

    fun openLaptop() = showLaptop()

    fun openTour() = showTour(false)

    fun openSettings() = settings.open()

    fun openChat() = showChat()

    // What the assistant asks of the launcher (Talk.kt does the work).
    override fun hasPermission(p: String) = checkSelfPermission(p) == android.content.pm.PackageManager.PERMISSION_GRANTED
    override fun askPermission(vararg p: String) = runOnUiThread { ask(*p) {} }
    override fun startOut(i: Intent) = startOutside(i)
    override fun findApps(q: String) = appsNamed(q)
    override fun openApp(a: AppInfo) = onMain { launch(a.pkg, a.cls, null) }
    override fun storageScan() = storageReport()
    override fun weatherLine() = weatherText()
    override fun shareFiles() = runOnUiThread { openShare() }
    override fun launcherAction(action: String, value: String) = launcherDo(action, value)
    override fun facebook(query: String, where: String, group: String) = fbSearch(query, where, group)

    fun launch(pkg: String, cls: String, v: View?) {
        v?.let { fx.burstOn(it) }
        try {
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(pkg, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) { packageManager.getLaunchIntentForPackage(pkg)?.let { startActivity(it) } }
    }

    fun isPinned(a: AppInfo) = store.pins.any { it.pkg == a.pkg && it.cls == a.cls }

    /** Pins [a] to the rail; false when the rail already holds MAX_PINS. */
    fun pin(a: AppInfo): Boolean {
        if (isPinned(a)) return true
        if (store.pins.size >= MAX_PINS) return false
        pinList.add(Entry.app(a)); store.savePins(); buildRail(); return true
    }

    fun unpin(e: Entry) { pinList.remove(e); store.savePins(); buildRail() }

    fun unpin(a: AppInfo) { store.pins.firstOrNull { it.pkg == a.pkg && it.cls == a.cls }?.let { unpin(it) } }

    fun favorite(a: AppInfo, on: Boolean) {
        store.favorites = store.favorites.filter { it != a.pkg } + (if (on) listOf(a.pkg) else emptyList())
        refreshDrawer()
    }

    /** The app drawer over the home screen. */
    fun openDrawer() {
        if (drawer != null) return
        // The last rows scroll up clear of the round button.
        val list = ListView(this).apply { divider = null; isVerticalScrollBarEnabled = false; clipToPadding = false
            setPadding(0, 0, 0, (96 * unit).toInt()) }
        val adapter = DrawerAdapter(this, apps, unit, { store.tileIcons },
            { a, v -> launch(a.pkg, a.cls, v) }, { a, v -> hold(a, v) },
            fonts.hour, fonts.label) { sec -> fold(sec) }
        list.adapter = adapter
        drawerAdapter = adapter
        drawer = FrameLayout(this).apply {
            setBackgroundColor(0xCC0A0410.toInt())
            looks.drawerBg()?.let { background = it }
            addView(list, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { topMargin = (36 * unit).toInt() })
        }
        root.addView(drawer, root.indexOfChild(fx), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The round button stays over the drawer and takes you back home.
        root.removeView(appsButton); root.addView(appsButton, root.indexOfChild(fx))
        refreshDrawer()
    }

    fun closeDrawer() {
        drawer?.let { root.removeView(it) }; drawer = null; drawerAdapter = null
    }

    fun refreshDrawer() { drawerAdapter?.rows = drawerRows() }

    private fun fold(sec: Section) {
        looks.foldGhost(sec)
        val f = store.foldedSections
        store.foldedSections = if (sec.id in f) f - sec.id else f + sec.id
        refreshDrawer()
    }

    private fun hold(a: AppInfo, v: View) {
        fx.linger(v, 900)
        val pinned = isPinned(a); val fav = a.pkg in store.favorites
        AlertDialog.Builder(this).setTitle(a.label).setItems(arrayOf(
            if (pinned) "Unpin from home" else "Pin to home",
            if (fav) "Remove from favorites" else "Add to favorites")) { _, i ->
            if (i == 0) { if (pinned) unpin(a) else if (!pin(a)) Toast.makeText(this, "Your panel holds $MAX_PINS apps", Toast.LENGTH_SHORT).show() }
            else favorite(a, !fav)
        }.show()
    }

    /** Drawer rows: favourites first, then the sections (or one list), at most four apps a row. */
    fun drawerRows(): List<DrawerAdapter.Row> = drawerRows(apps.all, store.favorites, store.smartSections, store.aiCats, store.foldedSections)

    companion object {
        fun drawerRows(all: List<AppInfo>, favs: List<String>, smart: Boolean, ai: Map<String, String>,
                       folded: Set<String>): List<DrawerAdapter.Row> {
            val rows = mutableListOf<DrawerAdapter.Row>()
            fun group(sec: Section?, list: List<AppInfo>) {
                if (list.isEmpty()) return
                val shut = sec != null && sec.id in folded
                if (sec != null) rows.add(DrawerAdapter.Row(sec, emptyList(), header = true, count = list.size, folded = shut))
                if (shut) return
                val strips = list.chunked(4).map { DrawerAdapter.Row(sec, it) }
                // Under a header the first strip is open at the top, joining it.
                strips.first().first = sec == null; strips.last().last = true
                rows.addAll(strips)
            }
            group(Sections.FAV, favs.mapNotNull { p -> all.firstOrNull { it.pkg == p } })
            if (!smart) group(null, all)
            else {
                val by = all.groupBy { Sections.of(it, ai) }
                for (sec in Sections.ALL) group(sec, by[sec.id] ?: emptyList())
            }
            return rows
        }
    }
}
