package app.elveto.launcher

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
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
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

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
}
