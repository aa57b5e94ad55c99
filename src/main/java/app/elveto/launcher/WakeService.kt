/*
 * Runs a foreground service that rings a wake alarm or a reminder. onStartCommand reads the intent
 * action, and RING or REMIND call ring(), which posts the notification, opens WakeActivity, takes
 * audio focus and starts looping music, vibration, the volume swell, a repeating speak() loop and
 * a self-stop timer. All timed work is posted to one main-thread Handler, so quiet() can cancel
 * every pending step at once before it releases the players, vibration and focus. The companion
 * fields publish the current ring for other code, and ringingId of -1 means nothing is ringing.
 * SNOOZE and STOP arrive from the notification's actions.
 */
package app.elveto.launcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

import kotlin.random.Random

/**
 * Rings wake alarms and reminders: the service owns the music, the voice, the
 * vibration and the full-screen wake screen. Stop / snooze are notification
 * actions; ringing also self-stops after ten minutes (three for a reminder).
 */
class WakeService : Service() {
    private var music: MediaPlayer? = null
    private var voice: MediaPlayer? = null
    private var vib: Vibrator? = null
    private var focus: Any? = null
    private val ui = Handler(Looper.getMainLooper())
    private var who = "lilith" // companion playing, this ring
    private var ringWho = ""   // who to wake with ("" = the active one)
    // What this ring plays, carried per alarm in the intent.
    private var only: Set<Int> = emptySet()
    private var own = false
    private var tune = 0
    private var lastRec = ""
    private var lastLine = -1
    private var loud = false
    private var vol = 0.1f
    private var startedAt = 0L

    /**
     * Every 900 ms this raises vol by 0.02, up to 0.9 (0.5 for a reminder). While the voice plays
     * it applies only 0.28 of that, so the ducking in speak() survives the ramp. For example, a
     * wake ring starts at 0.12 and reaches 0.9 after 39 ticks, about 35 s. When music is null the
     * runnable returns without reposting, so the swell ends for that ring.
     */
    private val swell = object : Runnable {
        override fun run() {
            val m = music ?: return
            vol = (vol + 0.02f).coerceAtMost(if (remindText != null) 0.5f else 0.9f)
            val v = vol * if (voice?.isPlaying == true) 0.28f else 1f
            try { m.setVolume(v, v) } catch (_: Exception) {}
            ui.postDelayed(this, 900)
        }
    }

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        when (i?.action) {
            RING -> {
                loud = i.getBooleanExtra("loud", false)
                // The int array becomes the set that speak() passes to Wake.clip. A missing extra
                // gives an empty set.
                only = i.getIntArrayExtra("lines")?.toSet() ?: emptySet()
                own = i.getBooleanExtra("own", false)
                tune = i.getIntExtra("music", 0)
                ringWho = i.getStringExtra("who") ?: ""
                ring(
                    i.getIntExtra("id", -1),
                    i.getIntExtra("h", 0),
                    i.getIntExtra("m", 0),
                )
                return START_NOT_STICKY
            }
            // Every per-alarm field is reset so the settings of an earlier RING do not carry into
            // the reminder. The ring id is the reminder id plus 100000, and the time shown is the
            // current clock, because the intent carries no time.
            REMIND -> {
                loud = false
                only = emptySet()
                own = false
                tune = 0
                ringWho = ""
                val now = java.util.Calendar.getInstance()
                ring(
                    100000 + i.getIntExtra("rid", -1),
                    now.get(java.util.Calendar.HOUR_OF_DAY),
                    now.get(java.util.Calendar.MINUTE),
                    Triple(
                        i.getIntExtra("rid", -1),
                        i.getStringExtra("rtext") ?: "",
                        i.getStringExtra("rlink") ?: "",
                    ),
                )
                return START_NOT_STICKY
            }
            SNOOZE -> {
                // Both ids are read before quiet() resets them to -1. A reminder id takes
                // precedence over a wake id, and it also picks the 'k' closing clip instead of
                // 's'.
                val wakeId = ringingId
                val remId = remindId
                quiet()
                if (remId >= 0) Remind.snooze(this, remId) else if (wakeId >= 0) Wake.snooze(this, wakeId)
                closePage()
                sayThenStop(if (remId >= 0) 'k' else 's', 1)
                return START_NOT_STICKY
            }
            STOP -> {
                quiet()
                closePage()
                finish()
            }
            else -> finish()
        }
        return START_NOT_STICKY
    }

    /** rem = a reminder's (id, text, link); null for a wake alarm. */
    private fun ring(id: Int, h: Int, m: Int, rem: Triple<Int, String, String>? = null) {
        // Use the pinned voice only while it is still in the roster; fall back
        // to the active one otherwise.
        Skin.load(this)
        // ringWho is kept only if some roster entry has that id; otherwise the active skin's id is
        // used. Inside the lambda, id names ringWho and not the alarm id parameter.
        who = ringWho.takeIf { id -> Skin.all.any { it.id == id } } ?: Skin.cur.id
        ringingWho = who
        // The user's name for the active companion, or the roster name for another one.
        val voiceName = if (who == Skin.cur.id) Store.get(this).aiName else Skin.byId(who).name
        // quiet() ends any ring already in progress and clears the remind fields. Because of that,
        // the new ringingId and reminder fields must be assigned after this call.
        quiet()
        ringingId = id
        ringingAt = Wake.clock(h, m)
        if (rem != null) {
            remindId = rem.first
            remindText = rem.second
            remindLink = rem.third
        }

        // The notification the full-screen Activity rides on: its full-screen
        // intent opens WakeActivity. Reminders get a plain "[voice]: reminder"
        // notification without actions.
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only when it is absent, so its description keeps the voice name
        // from the first ring that created it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(
                CHANNEL, "Wake-up alarms", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "$voiceName wakes you up"
                    setSound(null, null) // the service rings the music itself
                    enableVibration(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                })
        }
        // The request codes 78, 79 and 80 keep the open, snooze and stop PendingIntents distinct
        // from one another.
        val open = PendingIntent.getActivity(this, 78,
            android.content.Intent(this, WakeActivity::class.java)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                        or android.content.Intent.FLAG_ACTIVITY_NO_USER_ACTION),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val pend = { act: String, req: Int -> PendingIntent.getService(this, req,
            Intent(this, WakeService::class.java).setAction(act),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
        val b = if (rem != null)
            Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_mono)
                .setContentTitle("$voiceName: reminder").setContentText(rem.second)
                .setStyle(Notification.BigTextStyle().bigText(rem.second))
        else
            Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_mono)
                .setContentTitle("Good morning! It's $ringingAt")
                .setContentText("$voiceName is waking you up")
                .setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true).setContentIntent(open).setFullScreenIntent(open, true)
                .addAction(Notification.Action.Builder(null, "Snooze 10 min",
                    pend(SNOOZE, 79)).build())
                .addAction(Notification.Action.Builder(null, "I'm up", pend(STOP, 80)).build())
        // From API 29 the foreground service type is passed here, declared as media playback.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTE, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(NOTE, b.build())
        // A failed launch is swallowed. Only a wake alarm's notification also carries the
        // full-screen intent to WakeActivity.
        try { startActivity(Intent(this, WakeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}

        takeFocus()
        startedAt = System.currentTimeMillis()
        // Starting volumes are 0.45 when loud, 0.1 for a reminder and 0.12 otherwise. The swell
        // then ramps up from that value.
        vol = when {
            loud -> 0.45f
            rem != null -> 0.1f
            else -> 0.12f
        }
        music = Wake.music(this, who, tune)?.let { uri ->
            Wake.player(this, uri, true, true)?.also { p ->
                p.setVolume(vol, vol)
                p.start()
            }
        }
        vibrate()
        // Give the music a beat to arrive before you are spoken to.
        ui.postDelayed({ speak() }, if (rem != null) 1200L else 1800L)
        ui.post(swell)
        // This hard stop fires after 10 minutes, or 3 for a reminder, unless quiet() removes it
        // first.
        ui.postDelayed({
            quiet()
            closePage()
            finish()
        }, if (rem != null) REMIND_MAX_MS else MAX_MS)
    }

    /** Speak a line, then again on repeat until dismissed. */
    private fun speak() {
        // A dismissal clears ringingId, so a speak() posted before it ends the loop here.
        if (ringingId < 0) return // dismissed meanwhile
        if (own) {
            // The user's own recordings, on repeat until dismissed.
            val recs = Wake.recs(this)
            // Never the last recording twice running.
            val rec = (recs.filter { it.path != lastRec }
                .ifEmpty { recs }).randomOrNull()
            if (rec != null) {
                lastRec = rec.path
                voice?.release()
                voice = Wake.player(this, rec.path, true)?.also { mp ->
                    try { music?.setVolume(vol * 0.28f, vol * 0.28f) } catch (_: Exception) {}
                    mp.setVolume(1f, 1f)
                    mp.setOnCompletionListener {
                        it.release()
                        if (voice == it) voice = null
                    }
                    mp.start()
                }
                // The next recording is queued 14 to 18 s later, since nextLong(4000) gives 0 to
                // 3999 ms.
                ui.postDelayed({ speak() }, 14000L + Random.nextLong(4000))
                return
            }
            // No recordings on file — fall through to a spoken line.
        }
        // The elvis fallback binds only to the wake branch. A reminder with no 'r' clip stays
        // silent for this turn, but still reschedules. lastLine is passed in and updated, so the
        // same line is not picked twice running.
        val c = if (remindText != null) {
            Wake.clip(this, who, 'r', 8, lastLine)
        } else Wake.clip(this, who, if (loud) 'l' else 'w', 10, lastLine, only)
            ?: Wake.clip(this, who, 'w', 10, lastLine) // no pattern line present: don't go mute
        if (c != null) {
            lastLine = c.second
            voice?.release()
            voice = Wake.player(this, c.first, true)?.also { mp ->
                // Duck the music under the voice.
                try { music?.setVolume(vol * 0.28f, vol * 0.28f) } catch (_: Exception) {}
                // The voice plays at full volume for loud rings and reminders, and at 0.7
                // otherwise.
                mp.setVolume(if (loud || remindText != null) 1f else 0.7f,
                    if (loud || remindText != null) 1f else 0.7f)
                mp.setOnCompletionListener {
                    it.release()
                    // voice is cleared only if it still points to this player. A newer clip may
                    // already have replaced it.
                    if (voice == it) voice = null
                }
                mp.start()
            }
        }
        // The gap between lines is 11 to 15 s when loud, 13 to 17 s for a reminder and 16 to 22 s
        // otherwise.
        ui.postDelayed({ speak() },
            if (loud) 11000L + Random.nextLong(4000)
            else if (remindText != null) 13000L + Random.nextLong(4000)
            else 16000L + Random.nextLong(6000))
    }

    @Suppress("DEPRECATION")
    private fun vibrate() {
        val v = getSystemService(VIBRATOR_SERVICE) as? Vibrator ?: return
        if (!v.hasVibrator()) return
        vib = v
        // The timings alternate off and on: 0 off, 500 on, 1300 off, 500 on, 2600 off, with the on
        // segments at amplitude 140. The repeat index 1 loops from the first buzz, for a 4900 ms
        // cycle.
        val pattern = longArrayOf(0, 500, 1300, 500, 2600)
        try {
            v.vibrate(VibrationEffect.createWaveform(pattern, intArrayOf(0, 140, 0, 140, 0), 1))
        } catch (_: Exception) {}
    }

    private fun takeFocus() {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        try {
            // This requests transient gain with alarm usage. The request is stored so quiet() can
            // abandon exactly that request.
            val req = android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build())
                .build()
            am.requestAudioFocus(req)
            focus = req
        } catch (_: Exception) {}
    }

    private fun quiet() {
        // This drops the swell, pending speak() calls, the hard-stop timer and sayThenStop's
        // fallback all at once.
        ui.removeCallbacksAndMessages(null)
        try { music?.stop() } catch (_: Exception) {}
        music?.release(); music = null
        try { voice?.stop() } catch (_: Exception) {}
        voice?.release(); voice = null
        try { vib?.cancel() } catch (_: Exception) {}
        vib = null
        (focus as? android.media.AudioFocusRequest)?.let {
            (getSystemService(AUDIO_SERVICE) as AudioManager).abandonAudioFocusRequest(it)
        }
        focus = null
        // Greet is told only when a ring was actually active. A second quiet(), for instance from
        // onDestroy after STOP, therefore does not repeat the call.
        if (ringingId != -1) Greet.alarmSpoke(this)
        ringingId = -1
        remindId = -1
        remindText = null
        remindLink = ""
    }

    private fun sayThenStop(kind: Char, draw: Int) {
        // The notification is removed before the closing clip plays. The service stays alive until
        // the clip completes or the timer fires.
        stopForeground(STOP_FOREGROUND_REMOVE)
        val c = Wake.clip(this, who, kind, draw)
        val mp = c?.let { Wake.player(this, it.first, true) }
        // With no clip or no player, the service stops at once.
        if (mp == null) { finish(); return }
        voice = mp
        mp.setOnCompletionListener {
            it.release()
            voice = null
            finish()
        }
        mp.start()
        // Either the completion listener or this 12 s timer ends the service, whichever comes
        // first.
        ui.postDelayed({ finish() }, 12000) // a stuck clip never pins the service
    }

    private fun closePage() {
        // The wake screen is reached through a weak reference, so a screen that is already gone is
        // skipped.
        WakeActivity.current?.get()?.let { a -> a.runOnUiThread { a.finish() } }
    }

    private fun finish() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // This releases players, vibration and focus even when the system destroys the service
        // without a STOP.
        quiet()
        super.onDestroy()
    }

    override fun onBind(i: Intent?) = null

    companion object {
        const val RING = "ring"
        const val REMIND = "remind"   // a reminder ring
        const val STOP = "stop"
        const val SNOOZE = "snooze"
        private const val CHANNEL = "wake"
        private const val NOTE = 77
        private const val MAX_MS = 10 * 60_000L
        private const val REMIND_MAX_MS = 3 * 60_000L

        /**
         * These fields are written by ring() and quiet() and marked Volatile for readers on other
         * threads. ringingWho alone has a public setter.
         */
        @Volatile var ringingId = -1     // alarm id while ringing; -1 = not
            private set
        @Volatile var ringingAt = ""     // the ring time, for the screen
            private set
        @Volatile var ringingWho = ""    // which companion is wearing this ring (id, not name)
        @Volatile var remindText: String? = null
            private set
        @Volatile var remindLink = ""
            private set
        @Volatile var remindId = -1      // the reminder's id, when a reminder is ringing
            private set
    }
}
