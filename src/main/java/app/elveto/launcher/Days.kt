/*
 * Her life on the home screen, joined in one place. On resume the chat topics (Trends) and the
 * release list (Update) are fetched on a worker thread, and a due update is offered with a button
 * to its page. While the home is shown a receiver waits for the phone to be unlocked and greets the
 * user with one of her lines (Greet), spoken from its clip when greetings have a voice. Her words
 * go into a plain bubble over the home. whatsNew builds the list of release notes (Fresh) for
 * Settings, and allowPlaces asks for the location that the places near the user need.
 */
package app.elveto.launcher

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread

/** Her own doings on the home screen: topics, update offers, unlock greetings and her bubble. */
class Days(private val home: HomeActivity) {
    private var unlock: BroadcastReceiver? = null
    private var player: MediaPlayer? = null
    /** The bubble now over the home, if any. */
    var bubble: View? = null
        private set

    private fun px(v: Float) = (v * home.unit).toInt()

    /** From onResume: topics and the release list off the main thread, then a due update offered. */
    fun resumed() {
        val app = home.applicationContext
        thread(name = "days") {
            Trends.refresh(app)
            Update.check(app)
            if (Update.due(app)) home.runOnUiThread { offerUpdate() }
        }
    }

    /** From onStart and onStop: the unlock receiver lives while the home is shown. */
    fun shown(on: Boolean) {
        if (on && unlock == null) {
            unlock = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) { if (i.action == Intent.ACTION_USER_PRESENT) unlocked() }
            }
            home.registerReceiver(unlock, IntentFilter(Intent.ACTION_USER_PRESENT))
        } else if (!on) {
            unlock?.let { runCatching { home.unregisterReceiver(it) } }
            unlock = null
        }
    }

    /** The newer version and its note, with a button that opens its page; told once it is shown. */
    private fun offerUpdate() {
        val v = Update.waiting(home) ?: return
        say("There's a newer version of me, $v. ${Update.note(home)}".trim(), "Get it") {
            runCatching { home.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Update.page(home))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        Update.told(home)
    }

    /** The phone was unlocked on the home: one of her lines for this time of day, if one is due. */
    fun unlocked() {
        val who = Skin.cur.id
        val (w, i) = Greet.pick(home, who, home.store.greetFreq) ?: return
        say(Greet.text(who, w, i))
        if (home.store.greetVoice) play(Greet.asset(who, w, i))
    }

    /** Plays a clip from the assets; a missing or unplayable clip stays silent. */
    fun play(asset: String) {
        runCatching { player?.release() }
        player = runCatching {
            home.assets.openFd(asset).use { fd ->
                MediaPlayer().apply {
                    setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    setOnCompletionListener { it.release(); if (player === it) player = null }
                    prepare(); start()
                }
            }
        }.getOrNull()
    }

    /** Her words in a bubble at the top of the home, with an optional button; a tap or 12 s closes it. */
    fun say(text: String, button: String? = null, act: (() -> Unit)? = null) {
        bubble?.let { home.root.removeView(it) }
        val b = LinearLayout(home).apply {
            orientation = LinearLayout.VERTICAL; setPadding(px(16f), px(12f), px(16f), px(12f))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(Skin.c(0xe61e0b22.toInt()), Skin.c(0xe610060f.toInt()))).apply {
                cornerRadius = 20f * home.unit; setStroke(px(1f).coerceAtLeast(1), Skin.c(0x66ff8ac6)) }
            addView(TextView(home).apply { this.text = home.store.aiName; typeface = home.fonts.hour
                setTextColor(Skin.c(0xffff8ac6.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * home.unit) })
            addView(TextView(home).apply { this.text = text; setTextColor(0xffffffff.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * home.unit); setLineSpacing(0f, 1.1f) })
        }
        fun close() { home.root.removeView(b); if (bubble === b) bubble = null }
        if (button != null) b.addView(TextView(home).apply {
            this.text = button; contentDescription = button; gravity = Gravity.CENTER; setTextColor(0xffffffff.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * home.unit); setPadding(px(18f), px(8f), px(18f), px(8f))
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Skin.c(0xffff3da6.toInt()), Skin.c(0xff8a3cff.toInt()))).apply { cornerRadius = 18f * home.unit }
            setOnClickListener { act?.invoke(); close() }
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = px(10f); gravity = Gravity.END })
        b.setOnClickListener { close() }
        home.root.addView(b, home.root.indexOfChild(home.fx), FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP).apply {
            setMargins(px(16f), px(40f), px(16f), 0) })
        bubble = b
        b.postDelayed({ close() }, 12_000)
    }
}

/** Asks for the location that places near the user need; once granted, topics are fetched again at once. */
fun HomeActivity.allowPlaces() = ask(Manifest.permission.ACCESS_COARSE_LOCATION) { granted ->
    if (granted) applicationContext.let { app -> thread(name = "days") { Trends.refresh(app, force = true) } }
}

/**
 * The release notes for Settings: the newest release's news (those about money tools only when the
 * money listener is in this build), then the notes of every release, newest first.
 */
fun HomeActivity.whatsNew(): View = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    fun line(t: String, size: Float, color: Int, top: Float) = addView(TextView(context).apply {
        text = t; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_PX, size * unit); setLineSpacing(0f, 1.1f)
    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = (top * unit).toInt() })
    for (n in Fresh.LATEST.filter { !it.money || Money.available(context) }) {
        line("${n.icon}  ${n.title}", 15f, Skin.c(0xffffd1ec.toInt()), 12f)
        line(n.line, 13f, 0xccffffff.toInt(), 2f)
    }
    line("Earlier", 15f, Skin.c(0xffff8ac6.toInt()), 22f)
    for (s in Fresh.WHATS_NEW) line("• $s", 13f, 0xccffffff.toInt(), 8f)
}
