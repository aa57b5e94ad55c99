/*
 * Redraws the timer sheet on a self-posting 200 ms loop, choosing the setup or countdown view from
 * Timer.end. Each run posts itself again on activity.root only in the running branch, and the loop
 * stops once timerClose is null.
 */
package app.elveto.launcher

import android.text.format.DateFormat
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Date

/**
 * Refreshes the timer sheet every 200 ms while it is open: the setup wheels
 * when no timer runs, the countdown ring while one does.
 */
internal class TimerTick(
    private val activity: HomeActivity,
    private val setup: LinearLayout,
    private val running: LinearLayout,
    private val ring: TimerRing,
    private val note: TextView,
    private val her: String,
    private val hW: Wheel,
    private val mW: Wheel,
    private val sW: Wheel,
) : Runnable {
    override fun run() {
        if (activity.timerClose == null) return             // sheet closed — stop ticking.
        val end = Timer.end(activity)
        if (end == 0L) {                                        // no timer — back to set it again.
            setup.visibility = View.VISIBLE
            running.visibility = View.GONE
            ring.left = 1f                                    // full ring.
            // The big label previews the length the three wheels currently select.
            ring.big = Timer.clock(showTimerChosen(hW, mW, sW))
            ring.small = "Set a length"
            // The note is empty when exact alarms are allowed, and otherwise shows a tip naming
            // her.
            note.text = if (Wake.canExact(activity)) ""
                        else "Tip: allow Alarms & reminders for $her in Android Settings, so she rings right on time."
            return
        }
        setup.visibility = View.GONE
        running.visibility = View.VISIBLE
        // Clamped at zero so an overdue end never shows a negative count.
        val left = (end - System.currentTimeMillis()).coerceAtLeast(0L)
        // Remaining fraction of the full length, with the length floored at 1 to avoid dividing by
        // zero; for example, 30000 ms left of 60000 gives 0.5.
        ring.left = left.toFloat() / Timer.length(activity).coerceAtLeast(1L)
        ring.big = Timer.clock(((left + 999) / 1000).toInt())    // round UP, so 4:59.3 reads 5:00.
        ring.small = "Rings at ${DateFormat.getTimeFormat(activity).format(Date(end))}"
        note.text = "You can leave this page. $her will ring even if the phone is locked."
        activity.root.postDelayed(this, 200L)
    }
}
