/*
 * The tour: one page per power, each with a picture, a clip or her dance, her narration, a Try
 * button that opens the power's page, and Next and swipes between pages. showTour builds the page
 * over the home screen and hands its views and shared Ref holders to TourSwipe,
 * TourSurfaceListener and the showTour* functions below. A first-run tour (shown once, on the
 * first start) unlocks Next only after each stop's narration was heard; the stop reached is kept
 * in the "rail" preferences, so a first-run tour cut short resumes there. Try leaves the tour open
 * under the page it opens, so back returns to it.
 */
package app.elveto.launcher

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** The stop reached, kept while a tour runs. */
private const val K_AT = "tourAt"
/** Set once the first-run tour was closed, so it shows only on the first start. */
private const val K_SEEN = "toured"
/** Unlocks a stop whose narration never got ready. */
private const val SAFETY_MS = 15_000L
/** TourStop.media for her dance over the frame instead of a picture or clip. */
private const val DANCE = "dance"

/** The narration's timers. Not the page's own post, which holds them until the page is attached. */
private val main = Handler(Looper.getMainLooper())

private fun HomeActivity.tourPrefs(): SharedPreferences = getSharedPreferences("rail", Context.MODE_PRIVATE)

/** One stop per power, in the order she shows them; each Try opens that power's page. */
internal fun HomeActivity.tourStops() = arrayListOf(
    TourStop("chat", "Talk to me", "Tap my card and we chat. I translate, plan your day, set alarms and reminders and open your apps for you",
        "tour/chat.jpg", "Chat with me") { openChat() },
    TourStop("alarms", "Wake-up alarm", "I wake you up myself, in my own voice, gentle or loud: any time, any days, or a date. When it rings you see me move",
        Skin.asset("alarm.mp4"), "Set an alarm") { openAlarms() },
    TourStop("reminders", "Remind me", "Tell me what and when, and I'll tell you on time, even without an OpenAI key",
        "tour/reminders.jpg", "Add a reminder") { openReminders() },
    TourStop("links", "Links & notes", "Found a video you love? Tap Share in any app and choose Save link. Write notes next to your links, and tap Remind me on any of them",
        "tour/links.jpg", "Open my links") { openLinks() },
    TourStop("vault", "Send originals", "Keep files to send later, like a thesis for your teacher. They stay in Documents, ${Vault.FOLDER}",
        "tour/vault.jpg", "Add a file") { openVault() },
    TourStop("share", "Photos and videos to Drive", "Pick photos and videos and I hand them to Google Drive. When the upload is done, one tap deletes them from your phone to free space",
        "tour/share.jpg", "Pick photos") { openShare() },
    TourStop("money", "Money Guard", "I read your payment notifications into a ledger, work out what you can spend until payday and warn you before you overspend",
        "tour/money.jpg", "Guard my money") { openMoney() },
    TourStop("laptop", "Laptop", "Pair your laptop and I check it, take a screenshot, open or close its apps, change its volume or put it to sleep",
        "tour/laptop.jpg", "Pair my laptop") { openLaptop() },
    TourStop("settings", "Make me yours", "In Settings you choose who I am, your wallpaper and glass panel, and Bedtime Guardian, where I make sure you sleep",
        DANCE, "Open Settings") { openSettings() },
)

/** Shows the first-run tour on the first start, from the stop it reached if it was cut short. */
fun HomeActivity.tourOnFirstStart() {
    val p = tourPrefs()
    if (!p.getBoolean(K_SEEN, false)) showTour(true, p.getInt(K_AT, 0))
}

/** The card at the top of Settings that opens the tour. */
fun HomeActivity.tourCard(): View {
    fun dp(v: Float) = (v * unit).toInt()
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18f), dp(14f), dp(18f), dp(14f))
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(Skin.c(0xFF3A1248.toInt()), Skin.c(0xFF1E0B22.toInt()))).apply {
            cornerRadius = 18f * unit; setStroke(dp(1.2f).coerceAtLeast(1), Skin.c(0x80FF8AC6.toInt())) }
        isClickable = true
        contentDescription = "Take the tour"
        setOnClickListener { openTour() }
        // Only adds the press scaling; the click still reaches the listener.
        setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> Motion.press(v, true, .97f)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> Motion.press(v, false, .97f)
            }
            false
        }
        addView(TextView(context).apply {
            text = "Take the tour"; typeface = fonts.hour; setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 19f * unit)
            setShadowLayer(12f * unit, 0f, 0f, Skin.c(0xFFE0308F.toInt()))
        })
        addView(TextView(context).apply {
            text = "I'll show you everything I can do, one page at a time"; typeface = fonts.label
            setTextColor(0xCCFFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * unit)
        })
    }
}

/**
 * Builds the tour over the home screen at stop [from]. [first] makes it the first-run tour: Next
 * waits for each narration, and closing it marks the tour seen. Does nothing while one is open.
 */
internal fun HomeActivity.showTour(first: Boolean, from: Int = 0, stops: ArrayList<TourStop> = tourStops()) {
    if (root.findViewWithTag<View>("tour") != null) return
    fun dp(v: Float) = (v * unit).toInt()
    val prefs = tourPrefs()
    val at = Ref.IntRef()
    val onFrame = Ref.BooleanRef()
    val want = Ref.ObjectRef<String>().apply { element = "" }
    val voice = Ref.ObjectRef<MediaPlayer?>()
    val clip = Ref.ObjectRef<MediaPlayer?>()
    val dance = Ref.ObjectRef<KeyedVideo?>()
    val unlockAt = Ref.ObjectRef<Runnable?>()
    val safety = Ref.ObjectRef<Runnable?>()
    val start = from.coerceIn(0, stops.size - 1)
    // Stops before the one a cut-short first-run tour resumes at were heard then.
    val heard = BooleanArray(stops.size) { it < start }

    val page = FrameLayout(this).apply {
        tag = "tour"
        background = PageBg.make(context, GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Skin.c(0xF5261034.toInt()), Skin.c(0xFA0B0512.toInt()))))
    }
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20f), dp(36f), dp(20f), dp(24f)) }
    page.addView(col, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

    val head = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
    val count = TextView(this).apply {
        typeface = fonts.tech; letterSpacing = 0.12f; setTextColor(Skin.c(0xB3FFD6EE.toInt()))
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * unit)
    }
    head.addView(count, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    val shut = CloseView(this).apply { contentDescription = "Close the tour" }
    head.addView(shut, LinearLayout.LayoutParams(dp(40f), dp(40f)))
    col.addView(head)

    // The frame holds the stop's picture, clip or dance; the tour's swipes and taps land on it.
    val frame = FrameLayout(this).apply {
        background = GradientDrawable().apply {
            cornerRadius = 22f * unit; setColor(Skin.c(0xFF1E0B22.toInt()))
            setStroke(dp(1.2f).coerceAtLeast(1), Skin.c(0x80FF8AC6.toInt()))
        }
        clipToOutline = true
    }
    val pic = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    frame.addView(pic, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    val tex = TextureView(this)
    frame.addView(tex, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    col.addView(frame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(8f) })

    // Her narration's progress: the fill grows from the left while she speaks.
    val track = FrameLayout(this).apply {
        background = GradientDrawable().apply { cornerRadius = 2f * unit; setColor(0x26FFFFFF) }
    }
    val fill = View(this).apply {
        background = GradientDrawable().apply { cornerRadius = 2f * unit; setColor(Skin.cur.accent) }
        pivotX = 0f; scaleX = 0f
    }
    track.addView(fill, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    col.addView(track, LinearLayout.LayoutParams(MATCH_PARENT, dp(4f)).apply { topMargin = dp(10f) })

    val title = TextView(this).apply {
        typeface = fonts.hour; setTextColor(0xFFFFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f * unit)
        setShadowLayer(14f * unit, 0f, 0f, Skin.c(0xFFE0308F.toInt()))
    }
    col.addView(title, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14f) })
    val body = TextView(this).apply {
        typeface = fonts.label; setTextColor(0xE6FFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.5f * unit)
        setLineSpacing(3f * unit, 1f); minLines = 3
    }
    col.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6f) })

    val dots = LinearLayout(this).apply { gravity = Gravity.CENTER }
    val dotViews = stops.map {
        View(this).apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Skin.cur.accent) } }
            .also { d -> dots.addView(d, LinearLayout.LayoutParams(dp(7f), dp(7f)).apply { leftMargin = dp(4f); rightMargin = dp(4f) }) }
    }
    col.addView(dots, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14f) })

    fun pill(filled: Boolean) = TextView(this).apply {
        gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(if (filled) 0xFF160A16.toInt() else 0xFFFFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit)
        background = GradientDrawable().apply {
            cornerRadius = 22f * unit
            if (filled) setColor(Skin.cur.accent) else setStroke(dp(1.5f).coerceAtLeast(1), Skin.cur.accent)
        }
        isClickable = true
    }
    val buttons = LinearLayout(this)
    val tryB = pill(false)
    val nextB = pill(true)
    buttons.addView(tryB, LinearLayout.LayoutParams(0, dp(46f), 1f).apply { rightMargin = dp(6f) })
    buttons.addView(nextB, LinearLayout.LayoutParams(0, dp(46f), 1f).apply { leftMargin = dp(6f) })
    col.addView(buttons, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16f) })

    fun show(i: Int, dir: Int) = showTourShow(at, stops, want, first, prefs, count, title, body, dotViews, tryB, nextB,
        this, pic, heard, fill, frame, clip, tex, dance, voice, unlockAt, safety, i, dir)

    lateinit var back: () -> Boolean
    fun close() {
        unlockAt.element?.let { main.removeCallbacks(it) }
        safety.element?.let { main.removeCallbacks(it) }
        voice.element?.let { try { it.release() } catch (_: Throwable) {} }
        voice.element = null
        showTourStopClip(clip, tex)
        dance.element?.release()
        root.removeView(page)
        backs.remove(back)
        if (first) prefs.edit().putBoolean(K_SEEN, true).apply()
    }
    back = { close(); true }
    shut.setOnClickListener { close() }
    tryB.setOnClickListener { stops[at.element].go?.invoke() }
    nextB.setOnClickListener { if (at.element < stops.size - 1) show(at.element + 1, 1) else close() }

    tex.surfaceTextureListener = TourSurfaceListener(want, tex, this, clip)
    val swipe = GestureDetector(this, TourSwipe(onFrame, at, stops, unlockAt, safety, this, voice, fill, heard, first,
        nextB, want, prefs, count, title, body, dotViews, tryB, pic, frame, clip, tex, dance))
    // Touches that no button takes reach the page, which claims them so the home screen stays still.
    page.setOnTouchListener { _, e ->
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            val r = Rect(0, 0, frame.width, frame.height)
            page.offsetDescendantRectToMyCoords(frame, r)
            onFrame.element = r.contains(e.x.toInt(), e.y.toInt())
        }
        swipe.onTouchEvent(e)
    }

    days.hush()
    root.addView(page, root.indexOfChild(fx), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    backs.add(back)
    show(start, 0)
}

/**
 * Moves the tour to stop [i]: its texts, dots and Try; Next, enabled on a first-run tour only once
 * this stop's narration was heard; its picture, clip or dance; the stop kept in [prefs]; the frame
 * and texts sliding in from the side of [dir] (0 for none); then her narration.
 */
internal fun showTourShow(
    at: Ref.IntRef, stops: ArrayList<TourStop>, want: Ref.ObjectRef<String>, first: Boolean, prefs: SharedPreferences,
    count: TextView, title: TextView, body: TextView, dotViews: List<View>, tryB: TextView, nextB: TextView,
    activity: HomeActivity, pic: ImageView, heard: BooleanArray, fill: View, frame: FrameLayout,
    clip: Ref.ObjectRef<MediaPlayer?>, tex: TextureView, dance: Ref.ObjectRef<KeyedVideo?>,
    voice: Ref.ObjectRef<MediaPlayer?>, unlockAt: Ref.ObjectRef<Runnable?>, safety: Ref.ObjectRef<Runnable?>,
    i: Int, dir: Int,
) {
    val s = stops[i]
    at.element = i
    count.text = "${i + 1} / ${stops.size}"
    title.text = s.title
    body.text = s.body
    dotViews.forEachIndexed { j, d -> d.alpha = if (j == i) 1f else .3f; d.scaleX = if (j == i) 1.3f else 1f; d.scaleY = d.scaleX }
    tryB.text = s.tryText ?: ""
    tryB.visibility = if (s.go != null && s.tryText != null) View.VISIBLE else View.GONE
    nextB.text = if (i == stops.size - 1) "Done" else "Next"
    val open = !first || heard[i]
    nextB.isEnabled = open
    nextB.alpha = if (open) 1f else .4f

    // The last stop's clip or dance stops before this one's media starts.
    showTourStopClip(clip, tex)
    dance.element?.let { it.release(); frame.removeView(it) }
    dance.element = null
    val clipStop = s.media.endsWith(".mp4")
    want.element = if (clipStop) s.media else ""
    tex.visibility = if (clipStop) View.VISIBLE else View.INVISIBLE
    pic.setImageBitmap(if (clipStop || s.media == DANCE) null
        else try { activity.assets.open(s.media).use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null })
    if (clipStop) showTourPlay(want, tex, activity, clip)
    if (s.media == DANCE) {
        val k = KeyedVideo(activity)
        frame.addView(k, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        dance.element = k
        k.play(Skin.asset("tour/dance.mp4"), 0, 1f, null)
    }

    prefs.edit().putInt(K_AT, i).apply()
    if (dir != 0) for (v in listOf(frame, title, body)) {
        v.translationX = dir * 60f * activity.unit; v.alpha = 0f
        v.animate().translationX(0f).alpha(1f).setDuration(320).setInterpolator(Motion.emph).start()
    }
    showTourSpeak(stops, unlockAt, safety, activity, voice, fill, at, heard, first, nextB, i)
}

/**
 * Plays stop [i]'s narration (tour/<key>.mp3 in her asset folder) from the start, filling the
 * progress over its length. When it has played, or can't play, the stop is heard and a first-run
 * tour's Next unlocks; [safety] unlocks it if the player never gets ready.
 */
internal fun showTourSpeak(
    stops: ArrayList<TourStop>, unlockAt: Ref.ObjectRef<Runnable?>, safety: Ref.ObjectRef<Runnable?>,
    activity: HomeActivity, voice: Ref.ObjectRef<MediaPlayer?>, fill: View, at: Ref.IntRef,
    heard: BooleanArray, first: Boolean, nextB: TextView, i: Int,
) {
    unlockAt.element?.let { main.removeCallbacks(it) }
    safety.element?.let { main.removeCallbacks(it) }
    voice.element?.let { try { it.release() } catch (_: Throwable) {} }
    voice.element = null
    fill.animate().cancel()
    fill.scaleX = 0f
    val done = Runnable {
        safety.element?.let { main.removeCallbacks(it) }
        heard[i] = true
        // A stop left meanwhile keeps its page's state; only the stop on show changes.
        if (at.element == i) {
            fill.animate().cancel(); fill.scaleX = 1f
            if (first) { nextB.isEnabled = true; nextB.alpha = 1f }
        }
    }
    unlockAt.element = done
    val m = MediaPlayer()
    voice.element = m
    try {
        activity.assets.openFd(Skin.asset("tour/${stops[i].key}.mp3")).use { m.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        m.setOnPreparedListener { p ->
            safety.element?.let { main.removeCallbacks(it) }
            p.start()
            val len = p.duration.toLong().coerceAtLeast(0L)
            fill.animate().scaleX(1f).setDuration(len).setInterpolator(LinearInterpolator()).start()
            main.postDelayed(done, len)
        }
        m.setOnErrorListener { _, _, _ -> main.removeCallbacks(done); done.run(); true }
        m.prepareAsync()
        safety.element = Runnable { done.run() }.also { main.postDelayed(it, SAFETY_MS) }
    } catch (e: Throwable) {
        try { m.release() } catch (_: Throwable) {}
        voice.element = null
        done.run()
    }
}

/** Plays the wanted clip, muted and looping, onto the texture once its surface exists. */
internal fun showTourPlay(want: Ref.ObjectRef<String>, tex: TextureView, activity: HomeActivity, clip: Ref.ObjectRef<MediaPlayer?>) {
    val st = tex.surfaceTexture
    if (want.element.isEmpty() || st == null || !tex.isAvailable) return
    showTourStopClip(clip, tex)
    val m = MediaPlayer()
    clip.element = m
    try {
        activity.assets.openFd(want.element).use { m.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        val sf = Surface(st)
        tex.tag = sf
        m.setSurface(sf)
        m.isLooping = true
        // Muted: her narration is what the stop says.
        m.setVolume(0f, 0f)
        m.setOnVideoSizeChangedListener { _, w, h -> showTourFit(tex, w, h) }
        m.setOnPreparedListener { it.start() }
        m.prepareAsync()
    } catch (e: Throwable) {
        showTourStopClip(clip, tex)
    }
}

/** Scales the texture so a [vw] x [vh] clip keeps its shape and covers the view, centred. */
internal fun showTourFit(tex: TextureView, vw: Int, vh: Int) {
    val w = tex.width.toFloat(); val h = tex.height.toFloat()
    if (vw <= 0 || vh <= 0 || w <= 0f || h <= 0f) return
    // The texture is stretched to the view; scaling each axis by clip size * s / view size
    // restores the clip's aspect at cover scale s.
    val s = maxOf(w / vw, h / vh)
    tex.setTransform(Matrix().apply { setScale(vw * s / w, vh * s / h, w / 2f, h / 2f) })
}

/** Stops and releases the clip, and drops the texture's fit for the next one. */
internal fun showTourStopClip(clip: Ref.ObjectRef<MediaPlayer?>, tex: TextureView) {
    clip.element?.let { try { it.release() } catch (_: Throwable) {} }
    clip.element = null
    (tex.tag as? Surface)?.release()
    tex.tag = null
    tex.setTransform(null)
}
