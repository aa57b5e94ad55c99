/*
 * Turns taps and horizontal flings on the tour into page actions. All state lives in shared Ref
 * holders and views passed in, so index changes made by showTourShow are seen by the next gesture.
 * A tap replays the current stop's narration only while onFrame is set, and flings move one stop
 * forward or back.
 */
package app.elveto.launcher

import android.content.SharedPreferences
import android.media.MediaPlayer
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class TourSwipe(
    private val onFrame: Ref.BooleanRef,
    private val at: Ref.IntRef,
    private val stops: ArrayList<TourStop>,
    private val unlockAt: Ref.ObjectRef<Runnable?>,
    private val safety: Ref.ObjectRef<Runnable?>,
    private val activity: HomeActivity,
    private val voice: Ref.ObjectRef<MediaPlayer?>,
    private val fill: View,
    private val heard: BooleanArray,
    private val first: Boolean,
    private val nextB: TextView,
    private val want: Ref.ObjectRef<String>,
    private val prefs: SharedPreferences,
    private val count: TextView,
    private val title: TextView,
    private val body: TextView,
    private val dotViews: List<View>,
    private val tryB: TextView,
    private val pic: ImageView,
    private val frame: FrameLayout,
    private val clip: Ref.ObjectRef<MediaPlayer?>,
    private val tex: TextureView,
    private val dance: Ref.ObjectRef<KeyedVideo?>,
) : GestureDetector.SimpleOnGestureListener() {

        /**
         * Claiming every down is needed, or GestureDetector delivers no later tap or fling.
         */
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (onFrame.element) showTourSpeak(stops, unlockAt, safety, activity, voice, fill, at, heard, first, nextB, at.element)
            // Taps off the frame return false and stay unconsumed.
            return onFrame.element
        }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // A mostly-vertical or slow fling doesn't turn the page.
            if (Math.abs(vx) < Math.abs(vy) * 1.3f || Math.abs(vx) < 600f) return false
            when {
                // A left swipe advances only before the last stop and while nextB is enabled, so a
                // locked Next also blocks swiping.
                vx < 0 -> if (at.element < stops.size - 1 && nextB.isEnabled)
                    showTourShow(at, stops, want, first, prefs, count, title, body, dotViews, tryB, nextB, activity, pic, heard, fill, frame, clip, tex, dance, voice, unlockAt, safety, at.element + 1, 1)
                vx > 0 -> if (at.element > 0)
                    showTourShow(at, stops, want, first, prefs, count, title, body, dotViews, tryB, nextB, activity, pic, heard, fill, frame, clip, tex, dance, voice, unlockAt, safety, at.element - 1, -1)
            }
            // True even when no page turns, because the fling was already judged horizontal.
            return true
        }
    }
