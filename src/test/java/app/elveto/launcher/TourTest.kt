/*
 * Tests for the tour overlay, which sits in the root view under the tag "tour" and is gone once
 * closed. The "rail" preferences hold "toured", which keeps the tour shut at start, and "tourAt",
 * the saved stop index. Tests turn pages by swipes on the overlay or taps on its buttons. In
 * first-run mode, the Next button stays disabled until the stop's narration has played through.
 */
package app.elveto.launcher

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TourTest {
    /**
     * The preferences are read on every use, so they belong to the current test's application.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("rail", Context.MODE_PRIVATE)

    /**
     * Idling after setup lets work posted during start run before the test looks.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { ShadowLooper.idleMainLooper() }
    private fun page(home: HomeActivity): ViewGroup? = home.root.findViewWithTag("tour")

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun shown(home: HomeActivity) =
        views(page(home)!!).filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }
    /**
     * Fails with NoSuchElementException if no TextView has exactly this label.
     */
    private fun button(home: HomeActivity, label: String) = views(page(home)!!).first { it is TextView && it.text == label }

    /** A quick horizontal drag over the tour's picture frame. */
    private fun swipe(home: HomeActivity, dx: Float) {
        val p = page(home)!!
        // The swipe happens at mid-width and a third of the way down the overlay.
        val t = SystemClock.uptimeMillis(); val x = p.width / 2f; val y = p.height / 3f
        for ((i, a) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
            // The three events are 10 ms apart and move dx/2 each: with dx = −400 the x values are
            // x, x − 200 and x − 400.
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, a, x + dx * i / 2, y, 0))
        ShadowLooper.idleMainLooper()
    }

    @Test fun openingShowsTheFirstStopAndSwipesTurnPages() {
        // Marking the tour as seen keeps it from opening on its own at start.
        prefs.edit().putBoolean("toured", true).commit()
        val home = home()
        assertNull(page(home))
        home.tourCard().performClick()
        assertTrue(shown(home).containsAll(listOf("1 / 9", "Talk to me", "Chat with me", "Next")))
        swipe(home, -400f)
        assertTrue(shown(home).containsAll(listOf("2 / 9", "Wake-up alarm", "Set an alarm")))
        // The saved index is zero-based, so the second stop is stored as 1.
        assertEquals(1, prefs.getInt("tourAt", -1))
        swipe(home, 400f)
        assertTrue(shown(home).contains("Talk to me"))
        home.onBackPressed()
        assertNull(page(home))
        assertTrue(home.rail.childCount > 0)
    }

    @Test fun tryRunsTheStopsAction() {
        prefs.edit().putBoolean("toured", true).commit()
        val home = home()
        var ran = 0
        // The last stop has no button label and no action, so no "Try it" button shows there.
        home.showTour(false, 0, arrayListOf(TourStop("links", "Links", "Saved links", "tour/links.jpg", "Try it") { ran++ },
            TourStop("end", "That's all", "Bye", "tour/vault.jpg", null, null)))
        assertNotNull(views(page(home)!!).filterIsInstance<ImageView>().first().drawable)
        button(home, "Try it").performClick()
        assertEquals(1, ran)
        button(home, "Next").performClick()
        assertFalse(shown(home).contains("Try it"))
        button(home, "Done").performClick()
        assertNull(page(home))
    }

    @Test fun firstRunTourUnlocksNextOnlyAfterTheNarrationAndShowsOnce() {
        // Every media source reports a 3000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // Frames wait for the clock, so the narration's progress fill doesn't run it on.
        ShadowChoreographer.setPaused(true)
        val home = home()
        assertTrue(home.rail.childCount > 0)
        val next = button(home, "Next")
        assertFalse(next.isEnabled)
        // On the first run a swipe does not move on while narration is still playing.
        swipe(home, -400f)
        assertTrue(shown(home).contains("Talk to me"))
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertFalse(next.isEnabled)
        // 1000 + 2100 = 3100 ms, which is past the 3000 ms of narration, so Next turns on.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS)
        assertTrue(next.isEnabled)
        next.performClick()
        assertTrue(shown(home).contains("Wake-up alarm"))
        assertFalse(next.isEnabled)

        // Cut short, it resumes where it was on the next start, the stops before counting as heard.
        val again = home()
        assertTrue(shown(again).contains("Wake-up alarm"))
        swipe(again, 400f)
        // Going back to an earlier stop finds Next already enabled, because that stop counts as
        // heard.
        assertTrue(shown(again).contains("Talk to me") && button(again, "Next").isEnabled)
        views(page(again)!!).first { it.contentDescription == "Close the tour" }.performClick()
        assertNull(page(again))
        // After the tour is closed, the next start shows no tour.
        assertNull(page(home()))
    }
}
