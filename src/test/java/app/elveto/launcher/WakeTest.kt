package app.elveto.launcher

import android.app.AlarmManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class WakeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test fun savingOnTheAlarmPageStoresTheAlarmAndArmsIt() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // The first-run tour stays shut, so back closes this page alone.
        RuntimeEnvironment.getApplication().getSharedPreferences("rail", 0).edit().putBoolean("toured", true).commit()
        val run = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = run.get()
        home.openAlarms()
        val page = views(home.root).filterIsInstance<AlarmPage>().single()
        // The page opens on 7:00, every day; Save stores it and arms it for its next 7:00.
        (views(page).first { it is TextView && it.text == "Set alarm" }.parent as View).performClick()
        val a = Wake.all(home).single()
        assertEquals(listOf(7, 0, 7), listOf(a.h, a.m, a.days.size))
        val armed = alarms.scheduledAlarms.single()
        assertEquals((System.currentTimeMillis() + Wake.next(a)).toDouble(), armed.triggerAtTime.toDouble(), 2000.0)
        // Without exact alarms she asks for them, and finishes once the page comes back allowed.
        val allow = views(page).first { it is TextView && it.text == "Allow alarms" }
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        run.pause().resume()
        assertNull(allow.parent)
        // Back closes the page.
        @Suppress("DEPRECATION") home.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(views(home.root).none { it is AlarmPage })
        assertTrue(home.backs.isEmpty())
    }

    @Test fun aFiredOnceAlarmRingsAndTurnsOffAndSnoozeRingsItTenMinutesOn() {
        val a = WakeAlarm(Wake.newId(app), 6, 30)
        Wake.put(app, a)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        val ring = shadowOf(app).nextStartedService
        assertEquals(WakeService.RING, ring.action)
        assertEquals(a.id, ring.getIntExtra("id", -1))
        assertFalse(Wake.all(app).single().on)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { p, _ -> players.add(p) }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val run = Robolectric.buildService(WakeService::class.java, ring).create().startCommand(0, 1)
        assertEquals(a.id, WakeService.ringingId)
        // Her default music rings from its asset.
        assertTrue(players.single().isPlaying)
        assertNotNull(shadowOf(run.get()).lastForegroundNotification)
        assertEquals(WakeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        run.get().onStartCommand(Intent(app, WakeService::class.java).setAction(WakeService.SNOOZE), 0, 2)
        assertEquals(-1, WakeService.ringingId)
        val snooze = alarms.scheduledAlarms.single()
        assertEquals((System.currentTimeMillis() + 10 * 60_000).toDouble(), snooze.triggerAtTime.toDouble(), 2000.0)
        assertTrue(shadowOf(snooze.operation).savedIntent.getBooleanExtra("snooze", false))
        run.destroy()
    }

    @Test fun nextCountsToOnceWeeklyAndDatedAlarms() {
        // Wednesday 12 March 2025, 8:00.
        val now = LocalDateTime.of(2025, 3, 12, 8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val h = 3_600_000L
        assertEquals(1 * h, Wake.next(WakeAlarm(1, 9, 0), now))
        assertEquals(23 * h, Wake.next(WakeAlarm(1, 7, 0), now))
        assertEquals(1 * h, Wake.next(WakeAlarm(1, 9, 0, setOf(4)), now))
        assertEquals(7 * 24 * h - h, Wake.next(WakeAlarm(1, 7, 0, setOf(4)), now))
        assertEquals(5 * 24 * h - h, Wake.next(WakeAlarm(1, 7, 0, setOf(2, 3)), now))
        assertEquals(2 * 24 * h - h, Wake.next(WakeAlarm(1, 7, 0, date = LocalDate.of(2025, 3, 14).toEpochDay()), now))
        assertTrue(Wake.next(WakeAlarm(1, 7, 0, date = LocalDate.of(2025, 3, 11).toEpochDay()), now) < 0)
    }
}
