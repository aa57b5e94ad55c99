package app.elveto.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private fun install(pkg: String, label: String, cat: Int = -1) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val cn = ComponentName(pkg, "$pkg.Main")
        val ai = ActivityInfo().apply {
            packageName = pkg; name = cn.className; nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { packageName = pkg; category = cat; nonLocalizedLabel = label }
        }
        pm.addOrUpdateActivity(ai)
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test fun startsWithThePowersEntryOnTheRail() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val rows = (0 until home.rail.childCount).map { home.rail.getChildAt(it) as RowView }
        assertTrue(rows.any { it.entry.special })
        assertTrue(Store.get(home).powersPlaced)
    }

    @Test fun drawerTapLaunchesTheApp() {
        install("com.example.chat", "Chat Pal")
        install("com.example.maps", "Maps")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.appsButton.performClick()
        val list = home.drawer!!.getChildAt(0) as ListView
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        ShadowLooper.idleMainLooper()
        val strip = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<LinearLayout>()
            .first { it !is ShelfHeader && (0 until it.childCount).any { i -> it.getChildAt(i).contentDescription == "Maps" } }
        (0 until strip.childCount).map { strip.getChildAt(it) }.first { it.contentDescription == "Maps" }.performClick()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(ComponentName("com.example.maps", "com.example.maps.Main"), started.component)
        // The round button stays over the drawer and takes you home.
        assertTrue(home.root.indexOfChild(home.appsButton) > home.root.indexOfChild(home.drawer))
        home.appsButton.performClick(); assertNull(home.drawer)
    }

    @Test fun drawerGroupsFavouritesFirstAndFoldsSections() {
        val chat = AppInfo("Messenger", "com.facebook.orca", "M", -1, false)
        val game = AppInfo("Roblox", "com.roblox.client", "R", -1, false)
        val calc = AppInfo("Calculator", "com.android.calc", "C", -1, true)
        val rows = HomeActivity.drawerRows(listOf(calc, chat, game), listOf("com.roblox.client"), true, emptyMap(), setOf("system"))
        assertEquals(Sections.FAV, rows[0].section)
        assertEquals(listOf(game), rows[1].apps); assertFalse(rows[1].first)
        val headers = rows.filter { it.header }.map { it.section!!.id }
        assertEquals(listOf("fav", "social", "games", "work"), headers)
        val flat = HomeActivity.drawerRows(listOf(calc, chat), emptyList(), false, emptyMap(), setOf("work"))
        assertEquals(1, flat.size); assertFalse(flat[0].header)
        assertTrue(flat[0].first && flat[0].last)
        val folded = HomeActivity.drawerRows(listOf(calc, chat), emptyList(), true, mapOf("com.android.calc" to "system"), setOf("system"))
        val sys = folded.first { it.section?.id == "system" }
        assertTrue(sys.header && sys.folded)
        assertTrue(folded.none { !it.header && it.section?.id == "system" })
    }

    @Test fun holdAndDragMovesARailRow() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.pin(AppInfo("Maps", "p.maps", "C", -1, false)); ShadowLooper.idleMainLooper()
        val before = home.store.pins.toList()
        val row = home.rail.getChildAt(0) as RowView
        val h = row.height.toFloat()
        fun touch(action: Int, y: Float) = row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, y, 0))
        touch(MotionEvent.ACTION_DOWN, h / 2); row.performLongClick()
        touch(MotionEvent.ACTION_MOVE, h * 1.7f); touch(MotionEvent.ACTION_UP, h * 1.7f)
        assertEquals(listOf(before[1], before[0]) + before.drop(2), home.store.pins)
    }

    @Test fun railRefusesPinsPastTheLimit() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        var n = 0
        while (home.store.pins.size < MAX_PINS) assertTrue(home.pin(AppInfo("A$n", "p.a$n", "C", -1, false)).also { n++ })
        assertFalse(home.pin(AppInfo("Z", "p.z", "C", -1, false)))
        assertEquals(MAX_PINS, home.rail.childCount)
    }
}
