/*
 * Tests reminders and the timer under Robolectric. Remind.add schedules an alarm, ringDue waits
 * until its time and fires it through the shadow AlarmManager, and the WakeService intent that
 * firing starts is then run as a real service to check playback and snoozing. The page tests build
 * HomeActivity, walk its view tree with views(), find controls by text, tag or content
 * description, and click them. Each later check reads state that an earlier step left in Remind,
 * Timer or the alarm shadow, so the steps must run in the order written.
 */
package app.elveto.launcher

import android.app.AlarmManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class RemindTest {
    /**
     * A getter, so each use fetches the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shadow exposes scheduledAlarms and fireAlarm, which ringDue and the assertions rely on.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Pre-order walk: a view comes before its children, so first() returns the outermost match.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    /**
     * The text must match exactly, and first throws when nothing matches, so a bare call such as
     * text(page, "Coming up") works as an assertion.
     */
    private fun text(v: View, t: String) = views(v).first { it is TextView && it.text == t }

    /** Fires the reminder alarm once its time has come. */
    private fun ringDue(at: Long) {
        // Sleeps until the wall clock has passed the trigger time, plus a 50 ms margin.
        // coerceAtLeast(0) keeps the sleep from going negative when the time has already passed.
        Thread.sleep((at - System.currentTimeMillis()).coerceAtLeast(0) + 50)
        // single fails the test if no alarm, or more than one, is set for exactly this time.
        alarms.fireAlarm(alarms.scheduledAlarms.single { it.triggerAtTime == at })
        // Runs whatever the fired alarm posted to the main thread, such as starting the service.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The reminder is set 2 s ahead, so ringDue sleeps about 2.05 s before firing it.
     */
    @Test fun aReminderRingsAtItsTimeAndSnoozesTenMinutesOn() {
        val r = Remind.add(app, System.currentTimeMillis() + 2000, "Call mom", "https://example.com")
        ringDue(r.t)
        // Firing hands the reminder to WakeService as action REMIND, with its id, text and link in
        // the rid, rtext and rlink extras.
        val ring = shadowOf(app).nextStartedService
        assertEquals(listOf(WakeService.REMIND, r.id, "Call mom", "https://example.com"),
            listOf(ring.action, ring.getIntExtra("rid", -1), ring.getStringExtra("rtext"), ring.getStringExtra("rlink")))
        // Ringing marks the reminder done and leaves no alarm scheduled.
        assertTrue(Remind.get(app, r.id)!!.done)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        val players = ArrayList<MediaPlayer>()
        // Collects every MediaPlayer the service creates, so the test can count how many are
        // playing.
        ShadowMediaPlayer.setCreateListener { p, _ -> players.add(p) }
        // Every source reports a 60,000 ms duration and no preparation delay, so both sounds are
        // still playing at the check below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // The service runs on the very intent the alarm started, with start id 1.
        val run = Robolectric.buildService(WakeService::class.java, ring).create().startCommand(0, 1)
        assertEquals("Call mom", WakeService.remindText)
        // The music, then her reminder line, each from its asset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertEquals(2, players.count { it.isPlaying })
        // The snooze comes as a second start command, with id 2, on the same running service.
        run.get().onStartCommand(Intent(app, WakeService::class.java).setAction(WakeService.SNOOZE), 0, 2)
        val again = Remind.get(app, r.id)!!
        assertFalse(again.done)
        // The new time must lie within 2 s of ten minutes from now. The longs are compared as
        // doubles so the delta overload applies.
        assertEquals((System.currentTimeMillis() + 10 * 60_000).toDouble(), again.t.toDouble(), 2000.0)
        // Snoozing clears done and schedules exactly one alarm at the reminder's new time.
        assertEquals(again.t, alarms.scheduledAlarms.single().triggerAtTime)
        run.destroy()
    }

    @Test fun theRemindMePageSavesListsAndRemovesReminders() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.openReminders()
        val page = views(home.root).first { it.tag == "reminders" }
        // The save control carries the description "Remind me" but is not a TextView, which
        // excludes any label with the same description.
        val save = views(page).first { it.contentDescription == "Remind me" && it !is TextView }
        // With the text field still empty, a click must save nothing.
        save.performClick()
        assertTrue(Remind.all(home).isEmpty())
        views(page).filterIsInstance<EditText>().single().setText("Water the plants")
        save.performClick()
        val r = Remind.all(home).single()
        assertEquals("Water the plants", r.text)
        assertTrue(r.t > System.currentTimeMillis())
        text(page, "Coming up")
        // Each saved row has a delete control described by "Delete reminder " plus its text.
        views(page).first { it.contentDescription == "Delete reminder Water the plants" }.performClick()
        assertTrue(Remind.all(home).isEmpty())
        @Suppress("DEPRECATION") home.onBackPressed()
        // Back must remove the page tagged "reminders" from the root.
        assertTrue(views(home.root).none { it.tag == "reminders" })
    }

    @Test fun aSavedLinksRemindMeKeepsTheLink() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        Links.add(home, "https://example.com/recipe", "Lemon cake")
        home.openLinks()
        // The link list's "Remind me" opens the reminder page with the link's title filled in, and
        // saving keeps its URL as the reminder's link.
        text(home.root, "Remind me").performClick()
        val page = views(home.root).first { it.tag == "reminders" }
        assertEquals("Lemon cake", views(page).filterIsInstance<EditText>().single().text.toString())
        views(page).first { it.contentDescription == "Remind me" && it !is TextView }.performClick()
        assertEquals("https://example.com/recipe", Remind.all(home).single().link)
    }

    @Test fun aTimerStartedOnTheSheetCountsDownAndClearsWhenItRings() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.openReminders()
        text(views(home.root).first { it.tag == "reminders" }, "Timer").performClick()
        // The sheet is the root's direct child that holds a TimerRing.
        val sheet = views(home.root).first { v -> views(v).any { it is TimerRing } && v.parent == home.root }
        // Takes the first three Wheels in walk order as hours, minutes and seconds, so a 3-second
        // timer is set below.
        val (h, m, s) = views(sheet).filterIsInstance<Wheel>()
        h.set(0); m.set(0); s.set(3)
        text(sheet, "Start").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val ring = views(sheet).filterIsInstance<TimerRing>().single()
        assertTrue(ring.small.startsWith("Rings at"))
        // While the timer runs, the row holding Cancel shows and the row holding Start is gone.
        assertEquals(View.VISIBLE, (text(sheet, "Cancel").parent as View).visibility)
        assertEquals(View.GONE, (text(sheet, "Start").parent as View).visibility)
        // Timer.end is the ring time in epoch millis. After it rings, it reads 0.
        val end = Timer.end(home)
        ringDue(end)
        assertEquals(0L, Timer.end(home))
        // Gives the ring 250 ms to redraw its label back to the idle prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertEquals("Set a length", ring.small)
        @Suppress("DEPRECATION") home.onBackPressed()
        assertNull(home.timerClose)
    }

    @Test fun whenTextSaysTodayTomorrowOrTheDate() {
        val z = ZoneId.systemDefault()
        val now = LocalDateTime.of(2025, 3, 12, 8, 0).atZone(z).toInstant().toEpochMilli()
        // Builds epoch millis for the same month in the default zone, so the output does not
        // depend on the machine's time zone.
        fun at(d: Int, h: Int, m: Int) = LocalDateTime.of(2025, 3, d, h, m).atZone(z).toInstant().toEpochMilli()
        // now is 8:00 AM. A time later that day reads "today at", the next day reads "tomorrow
        // at", and two days on gives the weekday and the date.
        assertEquals("today at 9:30 PM", Remind.whenText(at(12, 21, 30), now))
        assertEquals("tomorrow at 7:00 AM", Remind.whenText(at(13, 7, 0), now))
        assertEquals("on Friday, March 14 at 12:05 PM", Remind.whenText(at(14, 12, 5), now))
    }
}
