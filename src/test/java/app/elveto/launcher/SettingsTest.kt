/*
 * Checks the settings sheet end to end. A long press on the backdrop opens it, tap() presses rows
 * by the title that starts their content description, and choice rows open AlertDialogs whose
 * items are clicked through Robolectric shadows. Each test then checks the Store, the views on the
 * home screen and the sheet's own summaries. The Store and Stats statics are cleared before every
 * test so state does not leak between them. Work done off the main thread, such as usage stats,
 * photo imports and the weather lookup, is awaited with until(), which keeps draining the main
 * looper.
 */
package app.elveto.launcher

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.elveto.launcher.stubs.StandIn
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** Store's instance and Stats' week live as long as the process; each test starts them afresh. */
    @Before fun fresh() {
        // set with a null receiver reaches a static field. Nulling it makes the next access build
        // a new one.
        Store::class.java.getDeclaredField("one").apply { isAccessible = true }.set(null, null)
        Stats::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out
     * before any lookup.
     */
    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Pre-order flatten of the tree, so first() picks the outermost or earliest match.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    private fun openSettings(home: HomeActivity): SettingsSheet {
        // The long press posts the opening of the sheet, so the looper is idled before the sheet
        // is returned.
        home.backdrop.performLongClick(); ShadowLooper.idleMainLooper()
        return home.settings.sheet
    }

    /** The row (or section summary) whose description starts with [title]. */
    private fun tap(sheet: View, title: String) {
        // Descriptions read "Title, value", for example "Panel side, Bottom". Requiring the comma
        // after the title makes it match only that whole title, and only PressLayout rows count.
        all(sheet).first { it is PressLayout && it.contentDescription?.startsWith("$title,") == true }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The cast fails if the newest dialog is not an AlertDialog.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 s plus idle time. Each round drains the
     * main looper so results posted back from worker threads arrive, and it throws when time runs
     * out.
     */
    private fun until(what: () -> Boolean) {
        repeat(200) { ShadowLooper.idleMainLooper(); if (what()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    /**
     * Writes a solid 300×600 PNG to the cache dir and returns a file Uri. The same name overwrites
     * the earlier file.
     */
    private fun photo(name: String, color: Int): Uri {
        val f = File(app.cacheDir, name)
        f.outputStream().use { Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    /**
     * Registers pkg.Main as a MAIN/LAUNCHER activity, labeling both the activity and its app, so
     * launcher queries find it under the given name.
     */
    private fun install(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        val cn = ComponentName(pkg, "$pkg.Main")
        pm.addOrUpdateActivity(ActivityInfo().apply {
            packageName = pkg; name = cn.className; nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test fun longPressOpensTheSectionsAndBackStepsOut() {
        val ops = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Usage access is refused, so the screen-time row takes its ask-for-access path.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val home = home()
        val sheet = openSettings(home)
        assertTrue(sheet.isOpen && sheet.visibility == View.VISIBLE)
        val shown = all(sheet).mapNotNull { it.contentDescription?.toString() }
        // Each section's summary row must be present, its description starting with the title and
        // a comma.
        for (t in listOf("Wallpaper", "Glass panel", "Panel position", "App list", "Touch effects", "Clock photos",
                "Assistant", "Weather", "Things you love", "What Lilith learns"))
            assertTrue(t, shown.any { it.startsWith("$t,") })
        assertTrue(shown.any { it.startsWith("How well Lilith knows you") })
        assertTrue(shown.any { it.startsWith("Your companion is Lilith") })
        // Screen time without usage access asks for it and opens the usage-access page.
        (all(sheet).first { it is TextView && it.text == "See your screen time" }.parent as View).performClick()
        // Without access, the row starts the system usage-access settings page.
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(home).nextStartedActivity.action)

        tap(sheet, "Wallpaper")
        assertEquals("Wallpaper", sheet.page)
        // The first back leaves the Wallpaper page but keeps the sheet open with no page. The
        // second back closes the sheet.
        home.onBackPressed()
        assertTrue(sheet.isOpen); assertEquals(null, sheet.page)
        home.onBackPressed()
        assertFalse(sheet.isOpen)
    }

    @Test fun rowsChangeStoreAndShowItAfterRefresh() {
        // One photo in BEHIND mode before the home screen is built, so the clock starts with a
        // photo behind it for the overlap checks.
        ClockGallery.add(app, listOf(photo("a.png", 0xFF3366AA.toInt()))); ClockGallery.setMode(app, ClockGallery.BEHIND)
        val home = home()
        val sheet = openSettings(home)
        // After these two taps, the store, the effects layer and the row's toggle must all read
        // off.
        tap(sheet, "Touch effects")
        tap(sheet, "Touch effects")
        assertFalse(home.store.touchFx); assertFalse(home.fx.fxOn)
        val row = all(sheet).first { it is PressLayout && it.contentDescription?.startsWith("Touch effects,") == true }
        val toggle = all(row).filterIsInstance<Toggle>().single()
        // The toggle's state is in a private field, read by reflection.
        assertFalse(Toggle::class.java.getDeclaredField("on").apply { isAccessible = true }.getBoolean(toggle))
        // The toggle itself is not clickable, so a press anywhere on the row goes to the row.
        assertFalse(toggle.isClickable)

        // A choice row: the panel moves to the bottom, and the rail with it; her card, the clock and
        // the rail stay apart on every side and width, and the time and the date over the clock's
        // photo each keep to one line.
        fun apart() = listOf(home.lilith!!, home.settings.clock, home.rail.parent as View).map { Rect(it.left, it.top, it.right, it.bottom) }
            .let { (card, clock, rail) -> !Rect.intersects(card, clock) && !Rect.intersects(card, rail) && !Rect.intersects(clock, rail) } &&
            all(home.settings.clock).filterIsInstance<TextView>().all { it.layout.lineCount == 1 }
        assertTrue(apart())
        // Back out of the Touch effects page first, because tap() searches only what the sheet
        // shows.
        sheet.back(); tap(sheet, "Panel position"); tap(sheet, "Panel side")
        // Item 2 is the side that both the store and the backdrop then report as 2, and that puts
        // the rail's container at Gravity.BOTTOM.
        shadowOf(dialog()).clickOnItem(2); ShadowLooper.idleMainLooper()
        assertEquals(2, home.store.side); assertEquals(2, home.backdrop.side)
        assertEquals(android.view.Gravity.BOTTOM, ((home.rail.parent as View).layoutParams as android.widget.FrameLayout.LayoutParams).gravity)
        assertTrue(all(sheet).any { it.contentDescription == "Panel side, Bottom" } && apart())
        // Item 0 moves the panel back, and the layout must still keep the three apart.
        tap(sheet, "Panel side"); shadowOf(dialog()).clickOnItem(0); ShadowLooper.idleMainLooper()
        assertTrue(apart())
        // Every width choice, 0 to 2, is picked in turn and the layout is rechecked after each
        // one.
        for (w in 0..2) { tap(sheet, "Panel width"); shadowOf(dialog()).clickOnItem(w); ShadowLooper.idleMainLooper(); assertTrue(apart()) }
    }

    @Test fun pickingAnotherCompanionRecreatesInItsTheme() {
        val made = mutableListOf<Activity>()
        // Records each activity as it is created, so the one made by recreation can be found after
        // the old one is destroyed.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) { made.add(a) }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        val home = home()
        val sheet = openSettings(home)
        all(sheet).first { it.contentDescription?.startsWith("Your companion is") == true }.performClick()
        // Picks the item by NASH's index in Skin.all, so the dialog must list skins in that order.
        shadowOf(dialog()).clickOnItem(Skin.all.indexOf(Skin.NASH)); ShadowLooper.idleMainLooper()
        assertEquals(Skin.NASH, Skin.cur)
        assertEquals("nash", home.store.character)
        // Changing companion destroys this activity, and the newest created activity is its
        // replacement.
        assertTrue(home.isDestroyed)
        val again = made.last() as HomeActivity
        // Reads colorAccent from the new activity's theme and recycles the TypedArray after use.
        val accent = again.theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent)).run { getColor(0, 0).also { recycle() } }
        assertEquals(0xFF7DB8FF.toInt(), accent)
    }

    @Test fun screenTimeShowsTodayTheWeekAndTopApps() {
        install("com.example.game", "Game Hub")
        val ops = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Usage access is granted, so the sheet loads stats and builds the chart.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        // Local midnight at the start of today.
        val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val now = System.currentTimeMillis()
        // An hour yesterday and a stretch today.
        usage.addEvent("com.example.game", midnight - 5 * 3_600_000L, UsageEvents.Event.MOVE_TO_FOREGROUND)
        usage.addEvent("android", midnight - 4 * 3_600_000L, UsageEvents.Event.SCREEN_NON_INTERACTIVE)
        // Today the game runs from a quarter to half of the time elapsed since midnight.
        usage.addEvent("com.example.game", midnight + (now - midnight) / 4, UsageEvents.Event.MOVE_TO_FOREGROUND)
        usage.addEvent("android", midnight + (now - midnight) / 2, UsageEvents.Event.SCREEN_NON_INTERACTIVE)
        val sheet = openSettings(home())
        // The chart is added once the stats are loaded, so the test waits for it.
        until { all(sheet).any { it is WeekChart } }
        val chart = all(sheet).filterIsInstance<WeekChart>().single()
        assertTrue(chart.contentDescription.startsWith("Last 7 days: "))
        val texts = all(sheet).filterIsInstance<TextView>().map { it.text.toString() }
        // An exact match that includes the two leading spaces.
        assertTrue(texts.contains("  today"))
        assertTrue(texts.contains("Most used this week"))
        assertTrue(texts.contains("Game Hub"))
    }

    @Test fun aPhotoIsFramedAndBecomesTheWallpaper() {
        val home = home()
        val sheet = openSettings(home)
        tap(sheet, "Wallpaper"); tap(sheet, "Home wallpaper")
        // Item 1 asks for a photo through an ACTION_GET_CONTENT picker.
        shadowOf(dialog()).clickOnItem(1)
        val asked = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(photo("p.png", 0xFF3366CC.toInt())))
        // Gives the decode 100 ms of looper time so the crop view is added to the root.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertNotNull(all(home.root).firstOrNull { it is CropView })
        all(home.root).first { it is TextView && it.text == "Set" }.performClick()
        // After "Set", the mode is 2, the file named by wallPic in filesDir is non-empty, the
        // backdrop has a wall, and the crop view is gone.
        assertEquals(2, home.store.wallMode)
        assertTrue(File(home.filesDir, home.store.wallPic).length() > 0)
        assertNotNull(home.backdrop.wall)
        assertTrue(all(home.root).none { it is CropView })
        assertTrue(all(sheet).any { it.contentDescription == "Home wallpaper, Your photo" })
    }

    @Test fun clockPhotosAreAddedShownAndRemoved() {
        val home = home()
        val sheet = openSettings(home)
        tap(sheet, "Clock photos"); tap(sheet, "Add photos")
        val asked = shadowOf(home).nextStartedActivityForResult
        // The picker must allow choosing more than one photo.
        assertTrue(asked.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val picked = Intent().apply {
            // Two picks come back as ClipData items, with an empty label.
            clipData = ClipData.newRawUri("", photo("a.png", 0xFFFF0000.toInt())).apply { addItem(ClipData.Item(photo("b.png", 0xFF00FF00.toInt()))) }
        }
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, picked)
        // The import runs in the background, so the test waits until the row counts 2 of 10.
        until { all(sheet).any { it.contentDescription == "Add photos, 2 of 10" } }
        tap(sheet, "Clock style")
        // ClockGallery.BEHIND is used as the item index, so the dialog's order must match the mode
        // values.
        shadowOf(dialog()).clickOnItem(ClockGallery.BEHIND); ShadowLooper.idleMainLooper()
        assertEquals(ClockGallery.BEHIND, home.settings.clock.mode)
        assertEquals(2, home.settings.clock.photos.size)
        tap(sheet, "Remove a photo")
        // Removing item 0 leaves one file on disk and one photo on the clock.
        shadowOf(dialog()).clickOnItem(0); ShadowLooper.idleMainLooper()
        assertEquals(1, ClockGallery.files(home).size)
        assertEquals(1, home.settings.clock.photos.size)
    }

    @Test fun theCityIsFetchedInTheChosenUnit() {
        StandIn.start()
        val home = home()
        val store = home.store
        val sheet = openSettings(home)
        // Opens the City dialog, types the name into its EditText view, then confirms with the
        // positive button.
        fun city(name: String) {
            tap(sheet, "City")
            (shadowOf(dialog()).view as EditText).setText(name)
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
        }
        tap(sheet, "Weather")
        city("Oslo")
        until { store.hasWeather }
        assertTrue(store.lat.isNotEmpty() && store.lon.isNotEmpty())
        val celsius = store.weatherTemp
        // The summary shows the city and the stored temperature with a °C suffix.
        until { all(sheet).any { it.contentDescription?.startsWith("City, Oslo · $celsius°C") == true } }

        tap(sheet, "Fahrenheit")
        until { store.hasWeather }
        // The Fahrenheit reading must equal celsius × 9 / 5 + 32 within 1 degree, for example 10
        // gives 50.
        assertEquals(celsius * 9 / 5.0 + 32, store.weatherTemp.toDouble(), 1.0)

        // A place the search can't find leaves no coordinates and no forecast.
        city("x")
        // Confirming a new city clears the forecast at once, before the lookup ends.
        assertFalse(store.hasWeather)
        // After 300 ms and a looper drain the failed lookup has finished, and it still leaves
        // empty coordinates.
        Thread.sleep(300); ShadowLooper.idleMainLooper()
        assertTrue(store.lat.isEmpty()); assertFalse(store.hasWeather)
    }
}
