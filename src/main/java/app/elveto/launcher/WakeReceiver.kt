/*
 * Routes a fired alarm to the ring service: the alarm is looked up by its id extra, a non-snooze
 * fire is checked and chained to the next time, and every ring setting is copied into the service
 * intent's extras.
 */
package app.elveto.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// fires when a wake alarm's time hits and hands off to the service;
// any other action re-arms all three schedulers.
class WakeReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        if (i.action != "app.elveto.launcher.WAKE_FIRE") {   // any other action → re-arm the engines
            // Remind.schedule is wrapped in runCatching, so a failure there is swallowed after the
            // other two schedulers have already run.
            Wake.schedule(ctx); Guard.schedule(ctx); runCatching { Remind.schedule(ctx) }
            return
        }
        val id = i.getIntExtra("id", -1)
        val snooze = i.getBooleanExtra("snooze", false)   // a re-arm, not a new occurrence
        val alarms = Wake.all(ctx)
        // A missing id extra defaults to -1, and an unknown id ends here without ringing.
        val alarm = alarms.find { it.id == id } ?: return
        if (!snooze) {                                    // scheduled wake — chain the next + roll one-off
            if (!alarm.on) return
            // The one-off is saved as off before Wake.schedule runs, so rescheduling reads it as
            // off.
            if (alarm.days.isEmpty()) { alarm.on = false; Wake.saveAll(ctx, alarms) }
            Wake.schedule(ctx)
        }
        ctx.startForegroundService(
            Intent(ctx, WakeService::class.java).setAction("ring")
                .putExtra("id", id).putExtra("h", alarm.h).putExtra("m", alarm.m)
                .putExtra("loud", alarm.loud).putExtra("lines", alarm.lines.toIntArray())
                .putExtra("own", alarm.own).putExtra("music", alarm.music).putExtra("who", alarm.who)
        )
    }
}
