/*
 * Her life on the home screen, joined in one place. Her card (LilithCard) gets her face frames, the
 * story ring while a MyDay post is unseen and the status of her current post; a tap on her face
 * opens her stories (StoryViewer, StoryArchive), a hold plays one of her greetings. On resume her
 * queued lines, her diary moment (Life), new voice notes and a selfie or voice note from her extras
 * (MyDay) become her messages in the chat; on a worker thread the chat topics (Trends) and the
 * release list (Update) are fetched and Watch records the day and may make one remark. While the
 * home is shown a receiver greets the user on unlock (Greet, or Brain once a day). Her messages
 * also show in a bubble over the home while the chat is shut. whatsNew builds the release notes
 * (Fresh) for Settings, and allowPlaces asks for the location that places near the user need.
 */
package app.elveto.launcher

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.random.Random

/** Her own doings on the home screen: her card and stories, her messages, greetings, remarks and update offers. */
class Days(private val home: HomeActivity) {
    private var unlock: BroadcastReceiver? = null
    private var player: MediaPlayer? = null
    /** The bubble now over the home, if any. */
    var bubble: View? = null
        private set

    private fun px(v: Float) = (v * home.unit).toInt()
    private val who get() = Skin.cur.id
    /** The name she calls the user, as Brain gives it to her. */
    private val name get() = home.store.callMe.ifEmpty { "master" }.replaceFirstChar { it.uppercase() }

    // ---- her card and her stories ----

    /** Her card: face frames, ring and status; her face opens her stories, elsewhere the chat, a hold greets. */
    fun joinCard(card: LilithCard) {
        card.frames = frames()
        card.setOnClickListener { if (card.touchedFace) stories() else home.openChat() }
        card.setOnLongClickListener { hello(); true }
        card()
    }

    /** The story ring while a live post is unseen; the status of her current post, else how she feels. */
    fun card() {
        home.lilith?.apply { story = MyDay.unseen(home).isNotEmpty(); status = MyDay.status(home).ifEmpty { Heart.label(home) } }
    }

    /** The pictures of her face folder besides the still, in name order; null when there are none. */
    private fun frames(): Array<Bitmap>? {
        val dir = Skin.asset("face")
        val names = runCatching { home.assets.list(dir)?.toList() }.getOrNull().orEmpty()
            .filter { it != "still.jpg" && Regex(".*\\.(jpg|png|webp)").matches(it) }.sorted()
        return names.mapNotNull { n -> runCatching { home.assets.open("$dir/$n").use { BitmapFactory.decodeStream(it) } }.getOrNull() }
            .takeIf { it.isNotEmpty() }?.toTypedArray()
    }

    private fun face(): Bitmap? = runCatching { home.assets.open(Skin.asset("face/still.jpg")).use { BitmapFactory.decodeStream(it) } }.getOrNull()

    /** Her unseen posts, else those still live, else her story so far; with no posts at all, the chat. */
    fun stories() {
        val posts = MyDay.unseen(home).ifEmpty { MyDay.live(home) }
        when {
            posts.isNotEmpty() -> viewer(posts, 0)
            MyDay.past(home).isNotEmpty() -> archive()
            else -> home.openChat()
        }
    }

    private fun viewer(posts: List<MyDay.Post>, at: Int) =
        StoryViewer(home, home.fonts, home.unit, face(), home.store.aiName, posts, at, { p -> replyTo(p) }, { archive() })
            .apply { onClosed = { card() } }.show()

    /** Every post so far; a pick opens the viewer there. */
    private fun archive() {
        val past = MyDay.past(home)
        StoryArchive(home, home.unit, home.store.aiName, past) { i -> viewer(past, i) }.show()
    }

    /** A reply to a post: the chat opens with the post in it, for the user to answer. */
    private fun replyTo(p: MyDay.Post) {
        home.openChat()
        home.sheet().her(p.caption, MyDay.bitmap(home, p.photo, 2))
        home.brain.herLine("(my MyDay post) ${p.caption}")
        home.sheet().input.requestFocus()
    }

    /** Holding her card: one of her greetings for this time of day, heard and shown. */
    fun hello() {
        val w = Greet.winAt(Bedtime.userHour(home))
        val n = generateSequence(0) { it + 1 }.takeWhile { Greet.text(who, w, it).isNotEmpty() }.count()
        if (n == 0) return
        val i = Random.nextInt(n)
        say(Greet.text(who, w, i)); play(Greet.asset(who, w, i))
    }

    // ---- resume ----

    /**
     * From onResume: the card again, her waiting lines, moment, voice notes and extras as messages;
     * then topics, the release list and Watch's remark on a worker thread.
     */
    fun resumed() {
        card()
        Watch.takeLines(home).forEach { her(it) }
        Life.share(home, name)?.let { her(it) }
        MyDay.newVoices(home).forEach { voiceNote(it.voicePath, it.id.hashCode(), it.voice) }
        val extras = MyDay.extras(home)
        val selfie = { MyDay.pickSelfie(home)?.let { n -> selfie("myday/$who/" + extras.first[n - 1]) } }
        val voice = { MyDay.pickVoice(home)?.let { n -> voiceNote("myday/$who/" + extras.second[n - 1], n, "") } }
        if (Random.nextBoolean()) selfie() ?: voice() else voice() ?: selfie()
        val app = home.applicationContext
        thread(name = "days") {
            Trends.refresh(app)
            Update.check(app)
            if (Update.due(app)) home.runOnUiThread { offerUpdate() }
            remark(app)
        }
    }

    /**
     * Watch records the day and notices what stands out; when notes are on and she may nudge now,
     * she says it, shown, spoken and recorded as said: with a key, in the words Brain.reword finds
     * for Watch.situation; without one, or when reword stays silent, in a caring line or a plain note.
     */
    private fun remark(app: Context) {
        if (!Watch.enabled(app) || !Watch.allowed(app)) return
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val seen = Watch.notice(app, Watch.record(app), hour) ?: return
        if (!Watch.messages(app) || !Watch.mayNudge(app, hour)) return
        val queen = home.store.aiPersona
        // reword answers on the main thread, or never; this worker waits for it half a minute at most.
        val keyed = home.store.aiKey.isNotEmpty() || ClaudeLink.on(app)
        val worded = java.util.concurrent.LinkedBlockingQueue<String>()
        if (keyed) home.brain.reword(Watch.situation(app, seen)) { worded.offer(it) }
        val line = (if (keyed) worded.poll(30, java.util.concurrent.TimeUnit.SECONDS) else null)
            ?: Watch.callName(app, if (Watch.isFriend(seen.kind)) Watch.friendly(app, seen, queen) else Watch.sentence(seen, queen))
        if (line.isEmpty()) return
        home.runOnUiThread {
            her(line); home.voice.speak(line)
            Watch.said(app, seen.topic); Watch.spoke(app, seen.kind, line)
        }
    }

    /** Her answer to the user's first words after a remark, while Watch still waits for one; false when it doesn't. */
    fun answer(text: String): Boolean {
        if (Watch.justSpoke(home) == null) return false
        val (line, note) = Watch.reply(home, text, home.store.aiPersona)
        note?.let { n -> if (n !in home.store.memories) home.store.memories += n }
        val said = Watch.callName(home, line)
        home.brain.userLine(text); her(said); home.voice.speak(said)
        return true
    }

    /** The newer version and its note, with a button that opens its page; told once it is shown. */
    private fun offerUpdate() {
        val v = Update.waiting(home) ?: return
        her("There's a newer version of me, $v. ${Update.note(home)}".trim(), "Get it") {
            runCatching { home.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Update.page(home))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        Update.told(home)
    }

    // ---- unlock ----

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

    /**
     * The phone was unlocked on the home: with a key, her own first words of the day once a day;
     * otherwise, or when those fail, one of her lines for this time of day if one is due.
     */
    fun unlocked() {
        val s = home.store
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (s.aiKey.isEmpty() || !s.aiGreet || s.lastGreet == today) { greet(); return }
        home.brain.greeting { said ->
            if (said.isEmpty()) greet()
            else { s.lastGreet = today; her(said); home.voice.speak(said) }
        }
    }

    private fun greet() {
        val (w, i) = Greet.pick(home, who, home.store.greetFreq) ?: return
        her(Greet.text(who, w, i))
        if (home.store.greetVoice) play(Greet.asset(who, w, i))
    }

    // ---- her messages ----

    /** Her words as her message in the chat, which Brain keeps too, and in the bubble while the chat is shut. */
    fun her(text: String, button: String? = null, act: (() -> Unit)? = null) {
        val s = home.sheet()
        s.her(text); home.brain.herLine(text)
        if (button != null && act != null) s.choice(button to act)
        if (!s.isOpen) say(text, button, act)
    }

    private fun selfie(asset: String) {
        val pic = MyDay.bitmap(home, asset, 2) ?: return
        home.sheet().her("", pic); home.brain.herLine("(a selfie of me)")
    }

    /** A voice note as her message: her wave, played on a tap. */
    private fun voiceNote(asset: String, id: Int, said: String) {
        val note = LinearLayout(home).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(px(14f), px(9f), px(14f), px(9f)); contentDescription = "Voice note"
            background = GradientDrawable().apply { cornerRadius = 18f * home.unit; setColor(Skin.c(0xCC1E0C2A.toInt())); setStroke(px(1f), Skin.c(0x44FF9AD6)) }
            addView(TextView(home).apply { text = "▶"; setTextColor(Skin.c(0xFFFFF4FA.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * home.unit) })
            addView(VoiceWaveView(id, home), LinearLayout.LayoutParams(px(130f), px(26f)).apply { leftMargin = px(10f) })
            setOnClickListener { play(asset) }
        }
        home.sheet().extra(LinearLayout(home).apply { setPadding(0, px(4f), 0, px(4f)); addView(note, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)) })
        home.brain.herLine("(a voice note) $said".trim())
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

    /** Closes her bubble, as the chat or the tour opens. */
    fun hush() { bubble?.let { home.root.removeView(it) }; bubble = null }

    /**
     * Her words in a bubble at the top of the home, over its own parts and under the pages opened
     * over it, with an optional button; a tap opens the chat, 12 s closes it.
     */
    fun say(text: String, button: String? = null, act: (() -> Unit)? = null) {
        hush()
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
        b.setOnClickListener { close(); home.openChat() }
        home.root.addView(b, home.root.indexOfChild(home.settings.clock) + 1, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP).apply {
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
