package app.elveto.launcher

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Process
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.elveto.launcher.stubs.Releases
import app.elveto.launcher.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class LifeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun start() = Robolectric.buildActivity(HomeActivity::class.java).setup()
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    private fun texts(v: View?) = v?.let { all(it).filterIsInstance<TextView>().map { t -> t.text.toString() } } ?: emptyList()
    private fun until(what: () -> Boolean) {
        repeat(500) { ShadowLooper.idleMainLooper(); if (what()) return; Thread.sleep(20) }
        fail("timed out")
    }

    @Test fun resumeFetchesTrendsAndPlacesNearTheUser() {
        StandIn.start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 51.5074; longitude = -0.1278; time = System.currentTimeMillis() })
        start()
        until { Trends.trends(app).isNotEmpty() && Trends.places(app).isNotEmpty() }
        val country = java.util.Locale("", Trends.country(app)).getDisplayCountry(java.util.Locale.ENGLISH)
        val first = Trends.trends(app).first()
        assertEquals("$country weather", first.title)
        // The ht: headline and traffic are read, and the headline's markup is gone.
        assertEquals("Why \"$country weather\" is everywhere today", first.detail)
        assertEquals("6000+", first.extra)
        val places = Trends.places(app).associateBy { it.title }
        assertEquals("coffee shop", places["Black Rose Coffee"]!!.detail)
        assertEquals("100 m", places["Black Rose Coffee"]!!.extra)
        assertEquals("pickleball court", places["Southbank Pickleball Courts"]!!.detail)
        assertEquals("museum", places["Museum of Lost Clocks"]!!.detail)
        // Too far for its clause, or of a kind not asked for.
        assertFalse("Distant Beans" in places || "Crimson Noodles" in places)
        assertTrue(Trends.listPlaces(app, "coffee").contains("Black Rose Coffee, coffee shop, 100 m"))
    }

    @Test fun newerReleaseIsOfferedOnceWithAButtonToItsPage() {
        StandIn.start()
        synchronized(Releases.published) { Releases.published.clear(); Releases.published += "1.10.2" }
        val home = start().get()
        until { "Get it" in texts(home.days.bubble) }
        assertTrue(texts(home.days.bubble).contains("There's a newer version of me, 1.10.2. Version 1.10.2 is out with fixes and small improvements."))
        all(home.days.bubble!!).first { it.contentDescription == "Get it" }.performClick()
        val go = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, go.action)
        assertEquals(Uri.parse("https://updates.example/launcher/1.10.2/"), go.data)
        assertNull(home.days.bubble)
        // Told: not offered again on the next resume.
        assertFalse(Update.due(home))
        synchronized(Releases.published) { Releases.published.clear() }
    }

    @Test fun unlockOnTheHomeGreetsWithALineForThisHour() {
        val ctl = start(); val home = ctl.get()
        home.store.aiKey = ""
        home.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        ShadowLooper.idleMainLooper()
        val w = Greet.winAt(Bedtime.userHour(home, Calendar.getInstance().get(Calendar.HOUR_OF_DAY)))
        val said = texts(home.days.bubble)
        assertTrue(said.toString(), (0 until 5).any { Greet.text("lilith", w, it) in said })
        // Not while another app is in front: the receiver is gone once the home is stopped.
        home.days.bubble!!.performClick()
        ctl.pause().stop()
        home.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        ShadowLooper.idleMainLooper()
        assertNull(home.days.bubble)
    }

    @Test fun whatsNewListsTheLatestNewsAndEveryReleaseNote() {
        val home = start().get()
        val t = texts(home.whatsNew())
        assertTrue(Fresh.LATEST.all { "${it.icon}  ${it.title}" in t && it.line in t })
        assertTrue(Fresh.WHATS_NEW.all { "• $it" in t })
    }

    private fun touch(v: View, x: Float, y: Float) {
        v.measure(View.MeasureSpec.makeMeasureSpec(v.width.coerceAtLeast(1080), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(v.height.coerceAtLeast(1), View.MeasureSpec.AT_MOST))
        v.draw(Canvas(Bitmap.createBitmap(v.measuredWidth, v.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0))
        ShadowLooper.idleMainLooper()
    }

    @Test fun unseenPostRingsHerCardAndTheViewerOpensOnItAndKeepsAReaction() {
        // Her clock one hour after the post of 16 December.
        MyDay.offset = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2026-12-16 10:15")!!.time - System.currentTimeMillis()
        try {
            val home = start().get()
            val card = home.lilith!!
            val unseen = MyDay.unseen(home)
            assertEquals(listOf("l06", "l07"), unseen.map { it.id })
            assertTrue(card.story)
            assertEquals("Tea on the balcony ☕", card.status)
            card.layout(0, 0, (172 * home.unit).toInt(), (72 * home.unit).toInt())
            touch(card, 20 * home.unit, 36 * home.unit)
            val viewer = ShadowDialog.getLatestDialog() as StoryViewer
            assertTrue(viewer.isShowing && MyDay.seen(home, unseen[0]) && !MyDay.seen(home, unseen[1]))
            // The heart, first of the four reactions at the bottom right.
            val stage = (viewer.window!!.decorView.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
            stage.layout(0, 0, 1080, 2340)
            touch(stage, 1080 - 156 * home.unit, 2340 - 93 * home.unit)
            assertEquals("❤️", MyDay.myReact(home, unseen[0]))
            viewer.dismiss(); ShadowLooper.idleMainLooper()
            assertTrue(card.story)
            // Away from her face, the card opens the chat.
            touch(card, 120 * home.unit, 36 * home.unit)
            assertTrue(home.chat!!.isOpen)
        } finally { MyDay.offset = 0 }
    }

    @Test fun herMomentComesOncePerSlot() {
        val ctl = start()
        val line = Life.now().line.replace("{n}", Store.get(app).callMe.ifEmpty { "master" }.replaceFirstChar { it.uppercase() })
        ctl.pause().resume()
        assertEquals(1, texts(ctl.get().chat!!.list).count { it == line })
    }

    /** Runs [test] with six shopping apps opened in the last ten minutes, at noon here whatever the time. */
    private fun shopping(test: () -> Unit) {
        val zone = TimeZone.getDefault()
        // MyDay keeps its posts' times as read in the zone of its first read, for the tests after this one too.
        MyDay.all(app)
        // Noon here, whatever the time: awake hours, all of today's events after midnight.
        val h = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format(Locale.US, (12 - h + 36) % 24 - 12)))
        try {
            Watch.setEnabled(app, true)
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
            val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
            val t0 = System.currentTimeMillis() - 10 * 60_000
            for (k in 0 until 6) {
                usage.addEvent("com.shopee.ph", t0 + k * 60_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
                usage.addEvent("com.android.launcher3", t0 + k * 60_000 + 30_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
            }
            test()
        } finally { TimeZone.setDefault(zone) }
    }

    private fun settled() = until { Thread.getAllStackTraces().keys.none { it.name == "days" && it.isAlive } }

    @Test fun watchRemarkReachesTheChatOnlyWhenSheMayNudgeAndHerReplyAnswersIt() = shopping {
        val prefs = app.getSharedPreferences("lilith_watch", 0)
        Watch.said(app, "earlier")
        val ctl = start(); settled()
        assertNull(Watch.justSpoke(app))
        prefs.edit().putLong("lastNudge", 0).commit()
        ctl.pause().resume(); settled(); ShadowLooper.idleMainLooper()
        assertEquals("shop", Watch.justSpoke(app))
        val chat = ctl.get().chat!!
        assertTrue(prefs.getString("spokeText", "")!! in texts(chat.list))
        // Her answer to the user's reply comes from Watch, not from a model turn.
        chat.input.setText("yes"); chat.sendButton.performClick()
        ShadowLooper.idleMainLooper()
        assertNull(Watch.justSpoke(app))
        assertFalse(ctl.get().brain.busy)
        assertEquals(Gravity.START, (chat.list.getChildAt(chat.list.childCount - 1) as LinearLayout).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
    }

    @Test fun withAKeyHerRemarkIsTheModelsWordsForTheMoment() = shopping {
        // Claude alone, as the chat would ask it.
        StandIn.start()
        ClaudeLink.save(app, "sk-ant-test")
        val home = start().get(); settled(); ShadowLooper.idleMainLooper()
        val said = app.getSharedPreferences("lilith_watch", 0).getString("spokeText", "")!!
        assertTrue(said, said.contains(" heard you: Write what you say") && said.endsWith("Situation: shopping apps opened 6 times today"))
        assertTrue(said in texts(home.chat!!.list))
    }
}
