package app.elveto.launcher

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class BedtimeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val windows get() = org.robolectric.shadow.api.Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    private val shows get() = windows.filterIsInstance<BedtimeShow>()
    private val min = 60_000L

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Bedtime [from] minutes from now, waking ten hours later, guard on; returns the time of the next check. */
    private fun bedtime(from: Int): Long {
        val c = Calendar.getInstance()
        val now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        Bedtime.setSleep(app, Math.floorMod(now + from, 1440)); Bedtime.setWake(app, Math.floorMod(now + from + 600, 1440))
        Guard.setOn(app, true); Guard.schedule(app)
        return alarms.scheduledAlarms.single().triggerAtTime
    }

    @After fun clear() { shows.forEach { it.remove() }; MartialLaw.deactivate(app); shadowOf(Looper.getMainLooper()).idle(); Skin.set(Skin.LILITH) }

    @Test fun aCheckWarnsByLatenessButNotOffHoursWhileRingingOrWithTheGuardOff() {
        ShadowSettings.setCanDrawOverlays(true)
        // Jelly: the others' angry warning plays a GL video (KeyedVideo), which Robolectric has no EGL for.
        app.getSharedPreferences("rail", 0).edit().putString("character", "jelly").commit()
        val t = bedtime(1)
        val levels = listOf(0L, 15L, 30L).map { late ->
            Guard.schedule(app, t + late * min)
            shows.single().contentDescription.toString().substringAfter("'s ").substringBefore(" ")
        }
        assertEquals(listOf("soft", "irritated", "angry"), levels)
        assertEquals(t + 45 * min, alarms.scheduledAlarms.single().triggerAtTime)
        shows.forEach { it.remove() }

        // While an alarm rings she keeps quiet.
        val ring = Robolectric.buildService(WakeService::class.java,
            Intent(app, WakeService::class.java).setAction(WakeService.RING).putExtra("id", 4)).create().startCommand(0, 1)
        Guard.schedule(app, t + 45 * min)
        ring.destroy()
        assertTrue(shows.isEmpty())
        // Before bedtime (the user moved it 90 minutes later), nothing either; the next check is at the new one.
        Bedtime.setSleep(app, (Bedtime.sleep(app) + 90) % 1440)
        Guard.schedule(app, t + 60 * min)
        assertTrue(shows.isEmpty())
        assertEquals(t + 90 * min, alarms.scheduledAlarms.single().triggerAtTime)
        // With the guard off its check shows nothing and no check is left armed.
        Guard.setOn(app, false); Guard.schedule(app, t + 90 * min)
        assertTrue(shows.isEmpty() && alarms.scheduledAlarms.isEmpty())
    }

    @Test fun withoutOverlayTheWarningIsANotificationAndWaitsOnTheHomeScreen() {
        ShadowSettings.setCanDrawOverlays(false)
        // Ten minutes late, the check at a quarter past comes irritated.
        Guard.schedule(app, bedtime(-10))
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals("irritated", views(home.root).filterIsInstance<BedtimeShow>().single().contentDescription.toString()
            .substringAfter("'s ").substringBefore(" "))
    }

    @Test fun theLockRefusesAWrongPinAndFreesThePhoneForHalfAnHourOnTheRightOne() {
        ShadowSettings.setCanDrawOverlays(true)
        val t = bedtime(1)
        MartialLaw.activate(app, "2468")
        Guard.schedule(app, t)
        val lock = windows.filterIsInstance<LockView>().single()
        assertTrue(MartialLaw.locked && shows.isEmpty())
        fun key(k: String) = views(lock).first { it is TextView && it.text == k }.performClick()
        key("Parent PIN")
        "1111".forEach { key(it.toString()) }
        assertTrue(MartialLaw.locked)
        "2468".forEach { key(it.toString()) }
        assertFalse(MartialLaw.locked)
        assertTrue(windows.none { it is LockView })
        val free = MartialLaw.freeUntil(app)
        assertEquals((System.currentTimeMillis() + 30 * min).toDouble(), free.toDouble(), 2000.0)
        // Free for its half hour: no lock and no warning, and the next check comes when it ends.
        Guard.schedule(app, t + 15 * min)
        assertTrue(!MartialLaw.locked && shows.isEmpty())
        assertEquals(free, alarms.scheduledAlarms.single().triggerAtTime)
        Guard.schedule(app, free)
        assertTrue(MartialLaw.locked)
    }

    @Test fun theSleepTileSetsTheSleepTimeAndMartialLawAsksThePinFirst() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val card = home.bedtimeCard()
        home.root.addView(card)
        views(card).first { it.contentDescription?.startsWith("I sleep at") == true }.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(22, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        assertEquals(listOf(22 * 60 + 30, 7 * 60), listOf(Bedtime.sleep(home), Bedtime.wake(home)))

        MartialLaw.activate(home, "2468")
        views(card).first { it.contentDescription?.startsWith("I wake up at") == true }.performClick()
        val pin = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(pin is TimePickerDialog)
        views(pin.window!!.decorView).filterIsInstance<EditText>().single().setText("1111")
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() === pin)
    }
}
