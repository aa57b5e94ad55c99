/*
 * Builds and runs a full-screen alarm editor. The wheels, repeat chips, day letters and calendar
 * make a draft WakeAlarm; refresh() turns it into her spoken summary, and save() hands it to Wake.
 * Voice, line, recording, music and companion choices live in fields (loud, own, picks, tune,
 * who). draft() copies them into the alarm, and each build* method redraws its section from them,
 * so every change is followed by a rebuild and refresh(). One MediaPlayer field, voice, is shared
 * by line previews, recordings, music previews and the confirmation clip, while whoClip loops a
 * muted video on the chosen card. The host calls songPicked() after its song picker returns,
 * resumed() when the page comes back, and open()/close() to animate the page in and out.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

// Full-screen page for setting wake-up alarms: the time, how it repeats, who
// wakes you, her voice and music, and the list of saved alarms.
class AlarmPage(
    ctx: Context,
    private val unit: Float,
    private val faces: Array<Bitmap>?,
    private val emblem: Bitmap?,
    private val insetTop: Int,
    private val insetBottom: Int,
    private val askExact: () -> Unit,
    private val askMic: (() -> Unit) -> Unit,
    private val pickSong: () -> Unit,
    private val askNotes: () -> Unit,
    private val onClose: () -> Unit
) : FrameLayout(ctx) {

    private var who = Skin.cur

    /**
     * The typeface is taken once, for the starting companion. Picking another companion later does
     * not change the wheels or headings; only the card names in buildWho ask Fonts per companion.
     */
    private val disp = Fonts.display(ctx, who)
    private val whoRow = LinearLayout(ctx)
    /**
     * Read once when the page is built and shown above her speech bubble in herStrip.
     */
    private val name = Store.get(ctx).aiName
    /**
     * Wheel position i shows hour i+1, so hourW.index runs 0-11, and hour24 and load convert
     * between that index and a 0-23 hour.
     */
    private val hours = (1..12).map { it.toString() }
    /**
     * Each index equals its minute, so minute() can return minW.index directly; padStart turns 5
     * into "05".
     */
    private val mins = (0..59).map { it.toString().padStart(2, '0') }
    private val hourW = Wheel(ctx, unit, hours, true, disp)
    private val minW = Wheel(ctx, unit, mins, true, disp)
    private val ampm = Wheel(ctx, unit, listOf("AM", "PM"), false, disp)
    private val modes = listOf("Once", "Every day", "Weekdays", "Choose days", "On a date")
    /**
     * An index into modes: 0 once, 1 every day, 2 weekdays, 3 chosen days, 4 a date. draftRaw
     * switches on it, and setMode keeps the chips and extra rows in step.
     */
    private var mode = 1                 // every day
    /**
     * Day numbers run 1-7 from Sunday, matching the "SMTWTFS" letters in dayRow, so the default
     * 2-6 is Monday to Friday. Only mode 3 reads it.
     */
    private val chosen = hashSetOf(2, 3, 4, 5, 6)
    private val cal = MonthGrid(ctx, unit, disp)
    private var allow: View? = null      // the button that asks for exact alarms
    /**
     * Set after a save made without exact-alarm permission. While it is true, refresh() leaves the
     * bubble text alone, and resumed() finishes the confirmation once permission is granted.
     */
    private var waiting = false

    /**
     * Chooses between the gentle (false) and loud (true) built-in lines. It keeps its value while
     * own is true, but draft() saves it as false whenever own is set.
     */
    private var loud = false
    private val voiceRow = LinearLayout(ctx)

    // Which built-in lines ring, by number 1-10. All ten are saved as an
    // empty set.
    private val picks = hashSetOf<Int>().apply { addAll(1..10) }
    private val lineBox = LinearLayout(ctx)
    /**
     * The number, 1-10, of the built-in line now previewing, or -1 for none. buildLines draws that
     * row tinted and with a stop button.
     */
    private var playing = -1

    // Recording your own voice.
    private var own = false
    private var rec: MediaRecorder? = null
    private var recFile: java.io.File? = null
    private var recStart = 0L
    private var recLabel: TextView? = null

    // Which of your recordings is playing, by path; built-in lines go by number.
    private var playingRec = ""
    /**
     * Rewrites the live Stop button four times a second while recording. It returns at once when
     * rec is cleared, so a tick still queued after stopRec does nothing. Example: 12.3 s in, s is
     * 12 and the label reads 0:12 / 0:20.
     */
    private val recTick = object : Runnable {
        override fun run() {
            if (rec == null) return
            val s = (System.currentTimeMillis() - recStart) / 1000
            recLabel?.text = "■  Stop   0:${s.toString().padStart(2, '0')} / 0:20"
            // Recording stops on its own after 20 seconds.
            if (s >= 20) stopRec() else postDelayed(this, 250)
        }
    }

    // Wake-up music: 0 the hype track, 1 her theme, 2 your uploaded song.
    private val tuneBox = LinearLayout(ctx)
    private var tune = 0
    /**
     * The index of the music option now previewing, or -1 for none; buildTunes shows ■ on that
     * row.
     */
    private var playingTune = -1

    private val chipRow = LinearLayout(ctx)
    private val dayRow = LinearLayout(ctx)
    private val list = LinearLayout(ctx)
    private val saveText = TextView(ctx)

    /**
     * The alarm loaded by tapping a list row. draftRaw reuses its id so saving overwrites it; null
     * makes save create a new id and play the spoken confirmation.
     */
    private var editing: WakeAlarm? = null

    private val said = TextView(ctx)
    /**
     * The one audible player. Every line preview, recording playback, music preview and
     * confirmation clip releases it before taking its place, so two of them never sound together.
     */
    private var voice: MediaPlayer? = null
    private var whoClip: MediaPlayer? = null      // her looping clip on the chosen card
    private val face = FaceDisc(ctx, unit)

    /**
     * Scales a design size by unit and truncates it; every size and margin on the page goes
     * through here, so 16f with unit 2.5 gives 40 px.
     */
    private fun toPx(v: Float) = (v * unit).toInt()

    /**
     * The rounded glass panel behind the wheels, calendar, lines, music and alarm rows. The stroke
     * is held to at least 1 px so it never disappears when unit is small.
     */
    private fun glass(r: Float) = GradientDrawable(GradientDrawable.Orientation.TL_BR,
        intArrayOf(Skin.c(0x29ff6fb8), Skin.c(0x148a2fd8))).apply {
        cornerRadius = r * unit; setStroke(toPx(1f).coerceAtLeast(1), Skin.c(0x4dff8ac6))
    }
    /**
     * A section heading in the companion's display face with a soft glow.
     */
    private fun label(t: String) = TextView(context).apply {
        text = t; typeface = disp; setTextColor(Skin.c(0xffffd1ec.toInt()))
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 17f * unit); setShadowLayer(10f * unit, 0f, 0f, Skin.c(0x99e0308f.toInt()))
    }

    /**
     * The views are built first and the state is loaded last, because load, setMode, buildLines
     * and rebuildList all draw into rows that must already exist.
     */
    init {
        // Being clickable makes this overlay take taps on its empty areas, so they do not reach
        // the views behind it.
        setClickable(true)
        background = PageBg.make(context, GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Skin.c(0xff1e0b22.toInt()), Skin.c(0xff10060f.toInt()), 0xff050205.toInt())))

        // The top padding clears the inset the host passes in; herStrip handles the bottom inset.
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, insetTop, 0, 0) }
        root.addView(topBar(), LinearLayout.LayoutParams(-1, toPx(60f)))

        val page = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(toPx(16f), toPx(4f), toPx(16f), toPx(24f))
        }

        // The three wheels, on glass.
        page.addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER; background = glass(22f)
            setPadding(toPx(8f), toPx(8f), toPx(8f), toPx(8f))
            addView(hourW, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(ctx).apply { text = ":"; typeface = disp; setTextColor(0xffffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * unit) },
                LinearLayout.LayoutParams(-2, -2))
            addView(minW, LinearLayout.LayoutParams(0, -2, 1f))
            addView(ampm, LinearLayout.LayoutParams(0, -2, 0.9f))
        }, LinearLayout.LayoutParams(-1, -2))
        // Every wheel movement rebuilds the summary, so the time left until the alarm always
        // matches the wheels.
        hourW.onChange = { refresh() }
        minW.onChange = { refresh() }
        ampm.onChange = { refresh() }

        // Who wakes you: one card per companion, tap to pick.
        page.addView(label("Who wakes you"), LinearLayout.LayoutParams(-2, -2).apply { topMargin = toPx(18f) })
        whoRow.orientation = LinearLayout.HORIZONTAL
        page.addView(whoRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPx(8f) })
        buildWho()

        // Repeat.
        page.addView(label("Repeat"), LinearLayout.LayoutParams(-2, -2).apply { topMargin = toPx(18f) })
        page.addView(HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER; addView(chipRow) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPx(8f) })
        // A chip's position equals its mode index; setMode relies on this when it lights child c
        // for c == i.
        modes.forEachIndexed { i, m ->
            chipRow.addView(TextView(ctx).apply { text = m; gravity = Gravity.CENTER; setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * unit)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setPadding(toPx(16f), 0, toPx(16f), 0); setOnClickListener { setMode(i) } },
                LinearLayout.LayoutParams(-2, toPx(40f)).apply { rightMargin = toPx(8f) })
        }
        dayRow.gravity = Gravity.CENTER
        listOf(1, 2, 3, 4, 5, 6, 7).forEach { d ->
            dayRow.addView(TextView(ctx).apply {
                // The tag holds the day number, so paintDays can read it back without a separate
                // map.
                text = "SMTWTFS"[d - 1].toString(); gravity = Gravity.CENTER; tag = d
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit); typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                contentDescription = Wake.DAY_NAMES[d - 1]
                // remove() returns false when the day was not chosen, and the day is then added,
                // so one tap toggles it. Unticking every day is allowed here.
                setOnClickListener { if (!chosen.remove(d)) chosen.add(d); paintDays(); refresh() }
            }, LinearLayout.LayoutParams(0, toPx(44f), 1f).apply { leftMargin = toPx(3f); rightMargin = toPx(3f) })
        }
        page.addView(dayRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPx(12f) })

        // A date, for the ones that happen once.
        cal.background = glass(20f)
        cal.setPadding(toPx(6f), toPx(4f), toPx(6f), toPx(4f))
        // Picking a date only updates the summary, because the grid is visible only while mode 4
        // is active.
        cal.onPick = { refresh() }
        page.addView(cal, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPx(12f) })

        // The voice: gentle, loud, or your own recordings.
        page.addView(label("Her voice"), LinearLayout.LayoutParams(-2, -2).apply { topMargin = toPx(18f) })
        // The child order (0 gentle, 1 loud, 2 mine) matches the index that paintVoice highlights.
        listOf("Gentle" to "Soft and calm", "Loud!" to "She shouts!", "Mine" to "Your own voice").forEachIndexed { i, (t, s) ->
            voiceRow.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; isClickable = true
                addView(TextView(ctx).apply {
                    text = listOf("🌙 ", "📢 ", "🎙️ ")[i] + t; setTextColor(0xffffffff.toInt())
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit); gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(-1, -2))
                addView(TextView(ctx).apply { text = s; setTextColor(0xb3ffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.5f * unit); gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(-1, -2))
                contentDescription = "$t, $s"
                setOnClickListener {
                    // Any running recording is finished first, so switching the voice never leaves
                    // the mic open.
                    stopRec()
                    if (i == 2) own = true
                    else {
                        own = false
                        // Gentle and loud have their own lines, so switching
                        // between them resets the picks.
                        if (loud != (i == 1)) { loud = i == 1; picks.clear(); picks.addAll(1..10) }
                    }
                    // play(-1) stops any preview and rebuilds lineBox, which shows the recordings
                    // list when own is true and her lines otherwise.
                    paintVoice(); play(-1); refresh()
                }
            }, LinearLayout.LayoutParams(0, toPx(62f), 1f).apply {
                leftMargin = toPx(if (i == 0) 0f else 4f); rightMargin = toPx(if (i == 2) 0f else 4f) })
        }
        page.addView(voiceRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPx(8f) })

        // The lines themselves, so the choice above is never a blind one.
        lineBox.orientation = LinearLayout.VERTICAL
        lineBox.background = glass(20f)
        lineBox.setPadding(toPx(6f), toPx(8f), toPx(6f), toPx(8f))
        page.addView(lineBox, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPx(10f) })

        // Her wake-up music, or a song you upload.
        page.addView(label("Wake-up music"), LinearLayout.LayoutParams(-2, -2).apply { topMargin = toPx(18f) })
        tuneBox.orientation = LinearLayout.VERTICAL
        tuneBox.background = glass(20f)
        tuneBox.setPadding(toPx(6f), toPx(6f), toPx(6f), toPx(6f))
        page.addView(tuneBox, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPx(8f) })
        buildTunes()

        // Save.
        page.addView(PressLayout(ctx).apply {
            gravity = Gravity.CENTER; isClickable = true
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Skin.c(0xffff3da6.toInt()), Skin.c(0xff8a3cff.toInt()))).apply { cornerRadius = 28f * unit }
            addView(saveText.apply { setTextColor(0xffffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 17f * unit)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) })
            setOnClickListener { save() }
        }, LinearLayout.LayoutParams(-1, toPx(56f)).apply { topMargin = toPx(20f) })

        // Your alarms.
        page.addView(label("Your alarms"), LinearLayout.LayoutParams(-2, -2).apply { topMargin = toPx(26f) })
        list.orientation = LinearLayout.VERTICAL
        page.addView(list, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPx(8f) })

        // The form scrolls between the fixed top bar and the fixed strip at the bottom; weight 1
        // gives the scroll view all the height that is left.
        root.addView(android.widget.ScrollView(ctx).apply {
            isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER
            addView(page)
        }, LinearLayout.LayoutParams(-1, 0, 1f))

        // Her strip along the bottom.
        root.addView(herStrip(), LinearLayout.LayoutParams(-1, -2))

        addView(root, LayoutParams(-1, -1))

        // Start at 7:00, every day.
        load(7, 0, emptySet(), -1, null)
        // load chose mode 0 for the empty day set, so setMode(1) sets every day and paints the
        // chips and rows, which load itself never does.
        setMode(1)
        paintVoice()
        // lineBox is still empty at this point, so load skipped buildLines; this call is its first
        // build.
        buildLines()
        rebuildList()
    }

    private fun herStrip(): View = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        // The bottom padding includes insetBottom, so her bubble sits above the navigation area.
        setPadding(toPx(16f), toPx(10f), toPx(16f), insetBottom + toPx(12f))
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Skin.c(0xee1a0a1c.toInt()), 0xff070307.toInt())).apply {
            cornerRadii = floatArrayOf(24f * unit, 24f * unit, 24f * unit, 24f * unit, 0f, 0f, 0f, 0f) }
        face.frames = faces
        addView(face, LinearLayout.LayoutParams(toPx(64f), toPx(64f)))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(toPx(14f), toPx(10f), toPx(14f), toPx(11f))
            background = GradientDrawable().apply { cornerRadius = 18f * unit; setColor(Skin.c(0x33e0308f))
                setStroke(toPx(1f), Skin.c(0x55ff8ac6)) }
            addView(TextView(context).apply { text = name; typeface = disp; setTextColor(Skin.c(0xffff8ac6.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * unit) })
            addView(said.apply { setTextColor(0xffffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit); setLineSpacing(0f, 1.1f) })
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = toPx(10f) })
    }

    private fun topBar(): View = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(toPx(6f), 0, toPx(16f), 0)
        addView(TextView(context).apply { text = "‹"; setTextColor(Skin.c(0xffffd1ec.toInt()))
            gravity = Gravity.CENTER; setTextSize(TypedValue.COMPLEX_UNIT_PX, 34f * unit); contentDescription = "Back"
            // Back runs close(), which stops sound and recording before the exit animation.
            setOnClickListener { close() } }, LinearLayout.LayoutParams(toPx(48f), toPx(48f)))
        addView(ImageView(context).apply { setImageBitmap(emblem) },
            LinearLayout.LayoutParams(toPx(34f), toPx(34f)).apply { rightMargin = toPx(10f) })
        addView(TextView(context).apply { text = "Wake-up alarm"; typeface = disp
            setTextColor(Skin.c(0xffffd1ec.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 23f * unit)
            setShadowLayer(12f * unit, 0f, 0f, Skin.c(0x99e0308f.toInt())) })
    }

    // ---- time and days ----

    // The hour wheel shows 1-12; 12 AM comes out as hour 0.
    private fun hour24(): Int = (hourW.index + 1) % 12 + (if (ampm.index == 1) 12 else 0)
    private fun minute(): Int = minW.index

    /**
     * Sets the wheels, voice, music, lines and repeat mode from an alarm, or from defaults when a
     * is null. It only assigns mode, so callers must run setMode afterwards to redraw the chips,
     * rows and summary.
     */
    private fun load(h: Int, m: Int, days: Set<Int>, date: Long, a: WakeAlarm?) {
        // Reverses hour24. h 7 gives index 6 (shown as "7"), h 0 gives 11 ("12" AM), and h 13
        // gives 0 ("1" PM).
        hourW.set((h + 11) % 12); minW.set(m); ampm.set(if (h >= 12) 1 else 0)
        editing = a
        // Open the page on the companion the alarm was made for, so the voice
        // and lines you hear are the ones it will actually ring.
        if (a != null) {
            // An alarm saved with an empty owner belongs to whichever companion is current.
            val owner = Skin.byId(a.who.ifEmpty { Skin.cur.id })
            if (owner != who) { who = owner; buildWho() }
        }
        // With no alarm these keep their present values instead of resetting.
        loud = a?.loud ?: loud
        own = a?.own ?: own
        paintVoice()
        tune = a?.music ?: tune
        // Fall back to the first track when the uploaded song is gone.
        if (tune == 2 && Wake.song(context) == null) tune = 0
        // Only sections that already exist are redrawn; during init lineBox is still empty and
        // gets built later.
        if (tuneBox.childCount > 0) buildTunes()
        // An alarm without picked lines uses all ten.
        picks.clear()
        // A saved empty set stands for all ten lines, the reverse of what draft() writes.
        picks.addAll(if (a != null && a.lines.isNotEmpty()) a.lines else (1..10).toSet())
        if (lineBox.childCount > 0) buildLines()
        // date is an epoch day, or negative for none. A dated alarm always opens in mode 4 showing
        // that month, and the early return skips the day checks below.
        if (date >= 0) { cal.picked = java.time.LocalDate.ofEpochDay(date); cal.show(cal.picked!!); mode = 4; return }
        // Examples: days 1-7 give mode 1; {6,2,4,3,5} sorts to 2-6 and gives mode 2; {1,7} is
        // copied into chosen and gives mode 3; an empty set means once, mode 0.
        mode = when {
            days.size == 7 -> 1
            days.sorted() == listOf(2, 3, 4, 5, 6) -> 2
            days.isNotEmpty() -> { chosen.clear(); chosen.addAll(days); 3 }
            else -> 0
        }
    }

    private fun setMode(i: Int) {
        mode = i
        // Switching to a date with nothing picked preselects tomorrow, so the calendar always
        // shows a chosen day.
        if (i == 4 && cal.picked == null) { cal.picked = java.time.LocalDate.now().plusDays(1); cal.show(cal.picked!!) }
        for (c in 0 until chipRow.childCount) (chipRow.getChildAt(c) as TextView).apply {
            val on = c == i; setTextColor(if (on) 0xffffffff.toInt() else Skin.c(0xffffd1ec.toInt()))
            background = GradientDrawable().apply { cornerRadius = 20f * unit
                if (on) setColor(Skin.c(0xffe0308f.toInt())) else { setColor(Skin.c(0x1fe0308f)); setStroke(toPx(1f), Skin.c(0x47ff8ac6)) } }
        }
        // Only the active mode's extra controls are shown: the day letters for mode 3 and the
        // calendar for mode 4.
        dayRow.visibility = if (i == 3) VISIBLE else GONE
        cal.visibility = if (i == 4) VISIBLE else GONE
        paintDays(); refresh()
    }
    private fun paintVoice() {
        for (c in 0 until voiceRow.childCount) {
            // own wins over loud, so the Mine card stays lit even though loud keeps its last
            // value.
            val on = c == (if (own) 2 else if (loud) 1 else 0)
            voiceRow.getChildAt(c).background = GradientDrawable().apply { cornerRadius = 18f * unit
                if (on) { setColor(Skin.c(0x66e0308f)); setStroke(toPx(1.6f), Skin.c(0xffff6fb8.toInt())) }
                else { setColor(Skin.c(0x14e0308f)); setStroke(toPx(1f), Skin.c(0x47ff8ac6)) } }
        }
    }

    // Her built-in wake-up lines with play buttons and ticks, or your
    // recordings when the voice is your own.
    private fun buildLines() {
        // Rebuilt from scratch on every change; the play marker and ticks are read from playing
        // and picks at build time.
        lineBox.removeAllViews()
        // Your own voice rings your recordings instead of her lines.
        if (own) return buildRecs()
        // The header row sums up how many lines ring and adds a "Use all" shortcut when some are
        // unticked.
        lineBox.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(toPx(10f), toPx(2f), toPx(6f), toPx(6f))
            addView(TextView(context).apply {
                setTextColor(0xb3ffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * unit)
                // Example: with picks {2,5,9} the header reads "Only the 3 lines you picked.";
                // with a single pick the plural s is dropped.
                text = if (picks.size >= 10) "All 10, a different one each morning. Tap ▶ to hear, untick any you don't like."
                    else "Only the ${picks.size} line${if (picks.size == 1) "" else "s"} you picked."
            }, LinearLayout.LayoutParams(0, -2, 1f))
            if (picks.size < 10) addView(TextView(context).apply {
                text = "Use all"; setTextColor(Skin.c(0xffff8ac6.toInt())); gravity = Gravity.CENTER
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit)
                setPadding(toPx(10f), toPx(6f), toPx(10f), toPx(6f))
                setOnClickListener { picks.addAll(1..10); buildLines() }
            })
        })
        // Picks the gentle ('w') or loud ('l') set, the same letter play() puts in the file name.
        val s = if (loud) 'l' else 'w'
        // n is 1-based, so it matches the numbers kept in picks and the file number play() loads.
        WakeLines.of(who.id, s).forEachIndexed { n0, line ->
            val n = n0 + 1; val on = n in picks
            lineBox.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(toPx(4f), toPx(5f), toPx(4f), toPx(5f))
                background = if (n == playing) GradientDrawable().apply { cornerRadius = 14f * unit; setColor(Skin.c(0x29e0308f)) } else null
                addView(TextView(context).apply {
                    text = if (n == playing) "■" else "▶"; gravity = Gravity.CENTER; setTextColor(0xffffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit)
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Skin.c(0xffe0308f.toInt())) }
                    contentDescription = if (n == playing) "Stop" else "Play line $n"
                    // Tapping the line that is playing stops it; tapping another line switches to
                    // that one.
                    setOnClickListener { play(if (n == playing) -1 else n) }
                }, LinearLayout.LayoutParams(toPx(34f), toPx(34f)))
                addView(TextView(context).apply {
                    // Lines that are not picked are dimmed.
                    text = "“$line”"; setTextSize(TypedValue.COMPLEX_UNIT_PX, 13.5f * unit); setLineSpacing(0f, 1.08f); setTextColor(if (on) 0xffffffff.toInt() else 0x66ffffff)
                    setPadding(toPx(10f), 0, toPx(8f), 0)
                }, LinearLayout.LayoutParams(0, -2, 1f))
                val tick = TextView(context).apply {
                    text = if (on) "✓" else ""; gravity = Gravity.CENTER; setTextColor(0xffffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * unit)
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL
                        if (on) setColor(Skin.c(0xffe0308f.toInt())) else setStroke(toPx(1.5f), 0x99ffffff.toInt()) }
                    contentDescription = "${if (on) "Using" else "Not using"} line $n. Tap to change"
                    // on is fixed when the row is built, and every change rebuilds the rows, so it
                    // stays current. The last ticked line cannot be removed, so at least one line
                    // always rings.
                    setOnClickListener { if (on && picks.size == 1) { said.text = "Keep at least one line for me to say."; return@setOnClickListener }
                        if (on) picks.remove(n) else picks.add(n); buildLines(); refresh() }
                }
                // The tick sits centred in a larger touch target.
                addView(FrameLayout(context).apply {
                    addView(tick, FrameLayout.LayoutParams(toPx(26f), toPx(26f), Gravity.CENTER))
                    setOnClickListener { tick.performClick() }
                }, LinearLayout.LayoutParams(toPx(44f), toPx(44f)))
                // Tapping the row plays or stops the line.
                setOnClickListener { play(if (n == playing) -1 else n) }
            }, LinearLayout.LayoutParams(-1, -2))
        }
    }

    // Your own voice, kept on this phone.
    private fun buildRecs() {
        // The take being recorded is left out of the list until stopRec keeps or deletes it.
        val mine = Wake.recs(context).filter { it.path != recFile?.path }
        lineBox.addView(TextView(context).apply {
            setTextColor(0xb3ffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * unit); setPadding(toPx(10f), toPx(2f), toPx(10f), toPx(8f))
            setLineSpacing(0f, 1.08f)
            text = if (mine.isEmpty()) "Record a wake-up message in your own voice, up to 20 seconds. It stays only on this phone."
                   else "A different one each morning, between my music. They stay only on this phone."
        })
        // Play, say how long, delete. One row per take.
        mine.forEachIndexed { i, f ->
            val on = f.path == playingRec
            // The duration in milliseconds, read from the file's metadata; a missing value or any
            // failure shows as 0.
            val durMs = runCatching {
                android.media.MediaMetadataRetriever().run {
                    setDataSource(f.path)
                    (extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0").toLong()
                        .also { release() }
                }
            }.getOrDefault(0L)
            lineBox.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(toPx(4f), toPx(5f), toPx(4f), toPx(5f))
                background = if (on) GradientDrawable().apply { cornerRadius = 14f * unit; setColor(Skin.c(0x29e0308f)) } else null
                addView(TextView(context).apply {
                    text = if (on) "■" else "▶"; gravity = Gravity.CENTER; setTextColor(0xffffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit)
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Skin.c(0xffe0308f.toInt())) }
                    contentDescription = if (on) "Stop" else "Play my recording ${i + 1}"
                }, LinearLayout.LayoutParams(toPx(34f), toPx(34f)))
                addView(TextView(context).apply {
                    // Rounds to the nearest second: 12600 ms gives 13 and shows 0:13.
                    text = "My recording ${i + 1}   0:${((durMs + 500) / 1000).toString().padStart(2, '0')}"
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * unit); setTextColor(0xffffffff.toInt())
                    setPadding(toPx(10f), 0, toPx(8f), 0)
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(TextView(context).apply { text = "✕"; gravity = Gravity.CENTER; setTextColor(0x99ffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * unit)
                    contentDescription = "Delete my recording ${i + 1}"
                    // A take that is playing is stopped before its file is deleted; buildLines
                    // then drops the row, and refresh redraws the summary.
                    setOnClickListener { if (playingRec == f.path) playRec(null); f.delete(); buildLines(); refresh() } },
                    LinearLayout.LayoutParams(toPx(44f), toPx(44f)))
                // Shared by the row and the round button. Because on was read at build time, a tap
                // plays this take, or stops playback if this take was the one playing.
                val play = OnClickListener { playRec(if (!on) f else null) }
                setOnClickListener(play)
                (getChildAt(0) as? TextView)?.setOnClickListener(play)
            }, LinearLayout.LayoutParams(-1, -2))
        }
        // Record button, red while the mic is open.
        if (mine.size >= 10) return
        lineBox.addView(TextView(context).apply {
            gravity = Gravity.CENTER; setTextColor(0xffffffff.toInt())
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit)
            // While recording, the label starts as Stop, and recTick then adds the elapsed time.
            text = if (rec != null) "■  Stop" else if (mine.isEmpty()) "●  Record my message" else "●  Record another"
            val recording = rec != null
            background = GradientDrawable().apply { cornerRadius = 24f * unit
                setColor(if (recording) 0xffe5383b.toInt() else Skin.c(0x40e0308f))
                setStroke(toPx(1.4f), if (recording) 0xffff8a8c.toInt() else Skin.c(0xffff6fb8.toInt())) }
            // Recording starts only through the callback handed to askMic.
            setOnClickListener { if (rec != null) stopRec() else askMic { startRec() } }
            // recLabel points at this button only while recording, since recTick writes to it;
            // each rebuild swaps in the new button.
            recLabel = if (recording) this else null
        }, LinearLayout.LayoutParams(-1, toPx(48f)).apply { topMargin = toPx(8f); leftMargin = toPx(4f); rightMargin = toPx(4f); bottomMargin = toPx(2f) })
    }

    private fun startRec() {
        // Stops any line preview first.
        play(-1)
        // The file is named by the current time in milliseconds, so each take gets a new file in
        // Wake.recDir.
        val f = java.io.File(Wake.recDir(context), "r${System.currentTimeMillis()}.m4a")
        // MediaRecorder(Context) exists from Android 12 on.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            r.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // Mono AAC at 44.1 kHz and 96 kbps in an MPEG-4 container, which matches the .m4a
                // name.
                setAudioSamplingRate(44100); setAudioEncodingBitRate(96000); setAudioChannels(1)
                setOutputFile(f.path); prepare(); start()
            }
        } catch (e: Exception) {
            // A failure anywhere in setup or start releases the recorder and deletes the empty
            // file. rec stays null, so the page carries on as if recording never began.
            runCatching { r.release() }; f.delete()
            said.text = "I couldn't use the microphone. Is another app using it?"; return
        }
        // The state is set only after start() succeeded. recStart feeds both the 20 s limit in
        // recTick and the 800 ms minimum in stopRec.
        rec = r; recFile = f; recStart = System.currentTimeMillis()
        said.text = "I'm listening. Say your wake-up message, then tap Stop."
        buildLines(); post(recTick)
    }

    private fun stopRec() {
        // rec is cleared before anything else, so recTick stops and any later call from a voice
        // switch, save or close does nothing.
        val r = rec ?: return; rec = null; removeCallbacks(recTick)
        // A failed stop() counts as a failed take instead of throwing.
        val ok = runCatching { r.stop(); true }.getOrDefault(false)
        runCatching { r.release() }
        val f = recFile; recFile = null
        // The take is kept only if stop succeeded and at least 800 ms passed; stopping at 0.5 s
        // deletes the file and asks for a longer take.
        if (ok && f != null && System.currentTimeMillis() - recStart >= 800) {
            refresh(); said.text = "Got it! Tap ▶ to hear yourself." }
        else { f?.delete()
            said.text = "That was too short. Tap Record and speak a little longer." }
        buildLines()
    }

    private fun playRec(f: java.io.File?) {
        // Every play method clears all three markers, because they all share voice and only one
        // thing can play at a time.
        voice?.release(); voice = null; playing = -1; playingRec = ""
        // The music list is redrawn only if it was showing a stop button.
        if (playingTune >= 0) { playingTune = -1; buildTunes() }
        if (f != null) voice = Wake.player(context, f.path, false)?.also {
            playingRec = f.path
            // The identity check ignores a completion from a player already replaced by a later
            // tap, so it cannot clear the newer state.
            it.setOnCompletionListener { p -> p.release(); if (voice == p) { voice = null; playingRec = ""; buildLines() } }
            it.start()
        }
        buildLines()
    }

    // Her wake-up music: the hype track, her theme, or your uploaded song.
    private fun buildTunes() {
        tuneBox.removeAllViews()
        // Whether an uploaded song exists decides whether the third option can be played or only
        // offers Upload.
        val user = Wake.song(context) != null
        listOf(
            Triple("🔥  Hype", "My wake-up hype track", true),
            Triple("🎵  My theme", "The song from Choose your companion", true),
            Triple("📁  Your song", if (user) Wake.songName(context) else "Upload a song from your phone", user),
        ).forEachIndexed { i, (title, sub, has) ->
            val picked = i == tune
            tuneBox.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(toPx(12f), toPx(8f), toPx(6f), toPx(8f))
                isClickable = true
                background = GradientDrawable().apply { cornerRadius = 16f * unit
                    if (picked) { setColor(Skin.c(0x55e0308f)); setStroke(toPx(1.4f), Skin.c(0xffff6fb8.toInt())) }
                    else setColor(0x00000000) }
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply { text = title; setTextColor(0xffffffff.toInt())
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit) })
                    addView(TextView(context).apply { text = sub; setTextColor(0xb3ffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * unit); maxLines = 1
                        ellipsize = android.text.TextUtils.TruncateAt.MIDDLE })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // "Change" appears only when a song exists; it stops any preview and opens the
                // picker again.
                if (i == 2 && has) addView(TextView(context).apply { text = "Change"; setTextColor(Skin.c(0xffff8ac6.toInt()))
                    gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit)
                    setPadding(toPx(10f), 0, toPx(10f), 0)
                    setOnClickListener { playTune(-1); pickSong() } },
                    LinearLayout.LayoutParams(-2, toPx(44f)))
                if (has) addView(TextView(context).apply {
                    text = if (i == playingTune) "■" else "▶"; gravity = Gravity.CENTER; setTextColor(0xffffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit)
                    contentDescription = if (i == playingTune) "Stop" else "Play ${title.trim()}"
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Skin.c(0xffe0308f.toInt())) }
                    setOnClickListener { playTune(if (i == playingTune) -1 else i) }
                }, LinearLayout.LayoutParams(toPx(36f), toPx(36f)).apply { rightMargin = toPx(4f) })
                else addView(TextView(context).apply { text = "Upload"; gravity = Gravity.CENTER; setTextColor(0xffffffff.toInt())
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit)
                    background = GradientDrawable().apply { cornerRadius = 18f * unit; setColor(Skin.c(0xffe0308f.toInt())) }
                    setPadding(toPx(14f), 0, toPx(14f), 0)
                    setOnClickListener { playTune(-1); pickSong() } },
                    LinearLayout.LayoutParams(-2, toPx(36f)).apply { rightMargin = toPx(4f) })
                contentDescription = title.trim() + ", " + sub + if (picked) ", chosen" else ""
                // Tapping the song row when no song is uploaded opens the picker instead of
                // choosing an empty option; tapping any other row makes it the alarm's music.
                setOnClickListener { if (i == 2 && !has) { playTune(-1); pickSong(); return@setOnClickListener }
                    tune = i; buildTunes(); refresh() }
            }, LinearLayout.LayoutParams(-1, -2).apply { if (i > 0) topMargin = toPx(2f) })
        }
    }

    private fun playTune(k: Int) {
        voice?.release(); voice = null; playing = -1; playingRec = ""; playingTune = -1
        // When Wake.music or Wake.player returns null nothing plays, and the rebuilt list shows ▶
        // on every option.
        if (k >= 0) Wake.music(context, who.id, k)?.let { path ->
            Wake.player(context, path, false)?.also {
                playingTune = k; voice = it
                it.setOnCompletionListener { p -> p.release(); if (voice == p) { voice = null; playingTune = -1; buildTunes() } }
                it.start()
            }
        }
        buildTunes()
        if (lineBox.childCount > 0) buildLines()   // the highlight follows the rows
    }

    // Called with the result of picking a song to wake up to.
    fun songPicked(ok: Boolean) {
        // A failed pick leaves tune unchanged and only redraws the options.
        if (!ok) { said.text = "I couldn't use that file. Try an MP3 or M4A song."; buildTunes(); return }
        // Selects the new song for the alarm and previews it straight away.
        tune = 2; refresh()
        said.text = "Got your song! I'll wake you with it. Tap ▶ to hear it."
        playTune(2)
    }

    /**
     * Previews built-in line n, or, for n ≤ 0 (callers pass -1), only stops playback and redraws.
     */
    private fun play(n: Int) {
        voice?.release(); voice = null; playing = -1; playingRec = ""
        if (playingTune >= 0) { playingTune = -1; buildTunes() }
        // Example: companion id x, loud, n = 3 gives "wake/x/l03.mp3", because %02d pads the
        // number to two digits. Locale.ROOT keeps the digits ASCII whatever the phone's language.
        if (n > 0) voice = Wake.player(context,
            String.format(Locale.ROOT, "wake/%s/%c%02d.mp3", who.id, if (loud) 'l' else 'w', n), false)?.also {
            playing = n
            it.setOnCompletionListener { p -> p.release(); if (voice == p) { voice = null; playing = -1; buildLines() } }
            it.start()
        }
        buildLines()
    }

    private fun paintDays() {
        for (c in 0 until dayRow.childCount) (dayRow.getChildAt(c) as TextView).apply {
            // Reads the day number stored in tag when dayRow was built.
            val on = (tag as Int) in chosen; setTextColor(if (on) 0xffffffff.toInt() else Skin.c(0xffffd1ec.toInt()))
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL
                if (on) setColor(Skin.c(0xffe0308f.toInt())) else setStroke(toPx(1.2f), Skin.c(0x66ff8ac6)) }
        }
    }

    // ---- save ----

    private fun draft(): WakeAlarm {
        // draftRaw supplies the time and repeat; the voice, music, owner and line choices are
        // copied on top of it.
        val a = draftRaw()
        // Loud only applies when the voice is not your own.
        a.loud = loud && !own; a.own = own; a.music = tune
        a.who = who.id
        // All ten picked is saved as an empty set, which load turns back into all ten.
        a.lines = if (picks.size >= 10) emptySet() else picks.toSet()
        return a
    }

    private fun draftRaw(): WakeAlarm {
        // Editing keeps the existing id, so Wake.put replaces that alarm instead of adding a new
        // one.
        val id = editing?.id ?: Wake.newId(context)
        return when (mode) {
            1 -> WakeAlarm(id, hour24(), minute(), (1..7).toSet())
            2 -> WakeAlarm(id, hour24(), minute(), setOf(2, 3, 4, 5, 6))
            // When no days are chosen, the alarm is saved with an empty day set.
            3 -> WakeAlarm(id, hour24(), minute(), if (chosen.isEmpty()) emptySet() else chosen.toSet())
            // Falls back to tomorrow if no date is picked.
            4 -> WakeAlarm(id, hour24(), minute(), emptySet(),
                (cal.picked ?: java.time.LocalDate.now().plusDays(1)).toEpochDay())
            else -> WakeAlarm(id, hour24(), minute())
        }
    }

    /**
     * Called after every change: it rebuilds the draft and rewrites the Save label and her
     * summary.
     */
    private fun refresh() {
        val d = draft()
        saveText.text = if (editing != null) "Save changes" else "Set alarm"
        // While waiting for permission, her prompt has to stay on screen, so the summary is not
        // written.
        if (waiting) return
        val ms = Wake.next(d)
        said.text = if (ms < 0) "That time has already passed. Pick a later one."
        else (if (who == Skin.cur) "I'll" else "${who.name} will") +
            " wake you at ${Wake.clock(d.h, d.m)}, ${Wake.repeatText(d)}" +
             (if (d.own) ", with your own voice" else if (d.loud) ", loudly" else "") +
            ". That's in ${Wake.untilText(ms)}."
    }

    private fun save() {
        val d = draft()
        // A time that has already passed is refused before anything is stored.
        if (Wake.next(d) < 0) { said.text = "That time has already passed. Pick a later one."; return }
        // A running recording is ended first, so its take is on disk before the check below.
        stopRec()
        // Your own voice with no recordings would have nothing to ring.
        if (d.own && Wake.recs(context).isEmpty()) {
            said.text = "Record your wake-up message first, then set the alarm."
            return
        }
        // The alarm is stored before the permission check, so it is kept even when exact timing is
        // not yet allowed.
        Wake.put(context, d)
        askNotes()
        rebuildList()
        // Only a new alarm is confirmed aloud. editing is cleared so the next save creates a fresh
        // alarm.
        val fresh = editing == null; editing = null

        if (!Wake.canExact(context)) {
            // Without exact alarms it may not ring on time.
            waiting = true
            said.text = "One thing first: let me ring on time. Switch on Alarms & reminders for Hover80 Launcher, then come back."
            // The rest of the confirmation happens in resumed(), once canExact is true.
            showAllow(); return
        }
        confirm(d, fresh)
    }

    // Confirms the alarm in her words and, when asked, plays her confirmation clip.
    private fun confirm(d: WakeAlarm, speak: Boolean) {
        val ms = Wake.next(d)
        said.text = when (who) {
            Skin.NASH -> "Done. I'll wake you at ${Wake.clock(d.h, d.m)}, ${Wake.repeatText(d)}. Rest well."
            Skin.JELLY -> "Yay! I'll wake you at ${Wake.clock(d.h, d.m)}, ${Wake.repeatText(d)}! ✨"
            else -> "I'll wake you at ${Wake.clock(d.h, d.m)}, ${Wake.repeatText(d)}. Don't make me do it twice."
        } + " (in ${Wake.untilText(ms)})"
        saveText.text = "Set alarm"
        if (speak) {
            voice?.release()
            // Plays her confirmation clip 'c' number 3 through the shared player; a null clip or
            // player leaves voice null.
            voice = Wake.clip(context, who.id, 'c', 3)?.let { (path, _) ->
                Wake.player(context, path, false)?.also {
                    it.setOnCompletionListener { p -> p.release(); if (voice == p) voice = null }; it.start() }
            }
        }
    }

    private fun showAllow() {
        // The button is added at most once; resumed() removes it and clears the field.
        if (allow != null) return
        allow = TextView(context).apply {
            text = "Allow alarms"; gravity = Gravity.CENTER; setTextColor(0xffffffff.toInt())
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit)
            background = GradientDrawable().apply { cornerRadius = 20f * unit; setColor(Skin.c(0xffe0308f.toInt())) }
            setOnClickListener { askExact() }
        }
        ((said.parent) as LinearLayout).addView(allow, LinearLayout.LayoutParams(-2, toPx(40f)).apply { topMargin = toPx(8f) })
        allow!!.setPadding(toPx(18f), 0, toPx(18f), 0)
    }
    /**
     * The host calls this when the page comes back. Without a pending permission it only rebuilds
     * the list. With one, and permission now granted, it removes the button, schedules through
     * Wake, and confirms aloud the last alarm Wake.all returns.
     */
    fun resumed() { if (!waiting) return rebuildList()
        if (Wake.canExact(context)) { waiting = false; allow?.let { (it.parent as? LinearLayout)?.removeView(it) }; allow = null
            Wake.schedule(context); Wake.all(context).lastOrNull()?.let { confirm(it, true) }; rebuildList() } }

    // Her face for an alarm row, decoded at half size and cached.
    private fun faceOf(id: String): android.graphics.Bitmap? = alarmFaces.getOrPut(id) {
        // getOrPut recomputes when the stored value is null, so a face that failed to load is
        // tried again on the next rebuild. inSampleSize 2 halves both sides, which is a quarter of
        // the pixels.
        runCatching { context.assets.open(Skin.asset(Skin.byId(id), "face/still.jpg")).use {
            android.graphics.BitmapFactory.decodeStream(it,
                null, android.graphics.BitmapFactory.Options().apply { inSampleSize = 2 })
        } }.getOrNull()
    }

    // Clips an alarm's face thumbnail to a circle.
    private class AlarmFaceOutline : android.view.ViewOutlineProvider() {
        /**
         * An oval over the view's full bounds; together with clipToOutline it crops the thumbnail
         * to a circle.
         */
        override fun getOutline(v: View, o: android.graphics.Outline) =
            o.setOval(0, 0, v.width, v.height)
    }

    private fun rebuildList() {
        list.removeAllViews()
        // Sorted by minute of the day, so 6:30 (390) comes before 7:00 (420) whatever the repeat
        // or date.
        val all = Wake.all(context).sortedBy { it.h * 60 + it.m }
        // An empty list shows a hint instead of rows and stops there.
        if (all.isEmpty()) { list.addView(TextView(context).apply {
            text = "No alarms yet. Pick a time above."; setTextColor(0x99ffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * unit)
            setPadding(toPx(4f), toPx(4f), 0, toPx(4f)) }); return }
        all.forEach { a ->
            list.addView(PressLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL; isClickable = true; background = glass(18f)
                setPadding(toPx(12f), toPx(12f), toPx(10f), toPx(12f))

                // Her face, ringed in her own color. Tap it to choose who
                // this one is for.
                val aOwner = Skin.byId(a.who.ifEmpty { Skin.cur.id })
                // The owner is worked out the same way load does it, with an empty id meaning the
                // current companion.
                addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setImageBitmap(faceOf(aOwner.id))
                    clipToOutline = true
                    outlineProvider = AlarmFaceOutline()
                    foreground = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setStroke(toPx(1.6f), Skin.c(aOwner, 0xffff8ac6.toInt()))
                    }
                    // A switched-off alarm shows her face faded.
                    if (!a.on) alpha = 0.45f
                    contentDescription = "${aOwner.name} wakes you. Tap to choose who"
                    setOnClickListener {
                        // Move on to the next companion.
                        val next = Skin.all[(Skin.all.indexOf(aOwner) + 1) % Skin.all.size]
                        // Cycles through Skin.all, wrapping after the last one, and stores the
                        // change at once. If this alarm is open in the editor, the draft's owner
                        // follows through pickWho.
                        a.who = next.id
                        Wake.put(context, a)
                        // Keep the alarm being edited in step with the new companion.
                        if (editing?.id == a.id) { editing?.who = next.id; pickWho(next) }
                        rebuildList()
                        said.text = "${next.name} will wake you at ${Wake.clock(a.h, a.m)}, in her own voice."
                    }
                }, LinearLayout.LayoutParams(toPx(46f), toPx(46f)).apply { rightMargin = toPx(12f) })

                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply { text = Wake.clock(a.h, a.m); typeface = disp
                        setTextColor(if (a.on) 0xffffffff.toInt() else 0x66ffffff); setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f * unit) })
                    addView(TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit); setTextColor(Skin.c(if (a.on) 0xccffd1ec.toInt() else 0x66ffd1ec))
                        // Wake.next gives the wait in ms; the wait is shown only when it is
                        // positive and the alarm is on.
                        val next = Wake.next(a)
                        val words = Wake.repeatText(a).replaceFirstChar { it.uppercase(Locale.ROOT) }
                        // Joins the repeat words, the voice, a line count (only when some lines
                        // were unticked and the voice is not own), then the wait or "off".
                        // Example: a loud alarm with 3 lines reads "<Repeat>  ·  Loud  ·  3 lines
                        // ·  in <wait>".
                        text = words + (if (a.own) "  ·  My voice" else if (a.loud) "  ·  Loud" else "") +
                            (if (a.lines.isNotEmpty() && !a.own) "  ·  ${a.lines.size} line${if (a.lines.size == 1) "" else "s"}" else "") +
                            (if (a.on && next > 0) "  ·  in ${Wake.untilText(next)}" else if (!a.on) "  ·  off" else "")
                        maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(Toggle(context, unit, a.on).apply {
                contentDescription = "Alarm ${Wake.clock(a.h, a.m)}${if (a.on) ", on" else ", off"}"
                // Switching on an alarm whose time has passed is undone at once with a hint. The
                // resulting state is stored either way and the list is redrawn.
                setOnClickListener { a.on = !a.on; if (a.on && Wake.next(a) < 0) { a.on = false; said.text = "That date has passed. Tap the alarm to pick a new one." }
                    Wake.put(context, a); rebuildList() } }, LinearLayout.LayoutParams(toPx(52f), toPx(32f)))
                addView(TextView(context).apply { text = "✕"; gravity = Gravity.CENTER; setTextColor(0x99ffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * unit)
                    contentDescription = "Delete alarm ${Wake.clock(a.h, a.m)}"
                    // Deleting the alarm being edited drops the edit, so the next save creates a
                    // new alarm.
                    setOnClickListener { Wake.remove(context, a.id); if (editing?.id == a.id) editing = null; rebuildList(); refresh() } },
                    LinearLayout.LayoutParams(toPx(44f), toPx(44f)))
                setOnClickListener {  // tap to edit
                    // Loads the alarm into the form; setMode(mode) then redraws the chips, rows
                    // and summary for the mode load chose.
                    load(a.h, a.m, a.days, a.date, a); setMode(mode); said.text = "Change it and tap Save changes." }
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = toPx(8f) })
        }
    }

    // ---- the companion behind the alarm ----

    // The chooser under her name. One card per companion, tapped to pick her.
    private fun buildWho() {
        // The old card's clip is stopped before its views are removed.
        stopWhoClip()
        whoRow.removeAllViews()
        val gap = toPx(8f)
        // The cards share the width left after the 32-unit page padding and the gaps. Example:
        // 1080 px wide, unit 3, three companions: (1080 − 96 − 2 × 24) / 3 = 312 px wide, and 312
        // × 16 / 9 = 554 px tall.
        val w = (resources.displayMetrics.widthPixels - toPx(32f) - gap * (Skin.all.size - 1)) / Skin.all.size
        val h = w * 16 / 9

        Skin.all.forEachIndexed { i, her ->
            val sel = her == who
            whoRow.addView(android.widget.FrameLayout(context).apply {
                isClickable = true; clipToOutline = true
                // Rounds the card's corners, so the picture and the video are clipped to them.
                outlineProvider = object : android.view.ViewOutlineProvider() {
                    override fun getOutline(v: View, o: android.graphics.Outline) =
                        o.setRoundRect(0, 0, v.width, v.height, 16f * unit)
                }
                setBackgroundColor(0xff120812.toInt())

                addView(android.widget.ImageView(context).apply {
                    scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                    // A missing or unreadable picture leaves the card on its dark fill.
                    runCatching { context.assets.open(Skin.asset(her, "alarm.jpg")).use {
                        setImageBitmap(android.graphics.BitmapFactory.decodeStream(it)) } }
                }, android.widget.FrameLayout.LayoutParams(-1, -1))

                // Only the chosen card plays her muted looping clip, faded in
                // once the first frame is drawn.
                if (sel) {
                    // Starts invisible, so the card picture shows until the video has a frame.
                    val tex = android.view.TextureView(context).apply { alpha = 0f }
                    addView(tex, android.widget.FrameLayout.LayoutParams(-1, -1))
                    tex.surfaceTextureListener = object : android.view.TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(st: android.graphics.SurfaceTexture, sw: Int, sh: Int) {
                            // Only one clip plays at a time; a second surface callback does not
                            // open another player.
                            if (whoClip != null) return
                            runCatching {
                                // AssetManager.openFd works only on assets stored uncompressed.
                                // Any failure in these steps goes to onFailure and clears whoClip.
                                val pfd = context.assets.openFd(Skin.asset(her, "alarm.mp4"))
                                val mp = android.media.MediaPlayer()
                                pfd.use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                                mp.setSurface(android.view.Surface(st))
                                // Muted and looping, so it plays silently under any voice preview.
                                mp.isLooping = true; mp.setVolume(0f, 0f)
                                // Re-fits the video whenever it reports a new size.
                                mp.setOnVideoSizeChangedListener { _, vw, vh -> fitTexture(tex, vw, vh) }
                                // These listeners check whoClip == mp, so a player already
                                // replaced by buildWho or close does nothing.
                                mp.setOnInfoListener { _, what, _ ->
                                    if (what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                                        && whoClip == mp) tex.animate().alpha(1f).setDuration(250).start()
                                    false
                                }
                                // Returning true marks the error as handled, so MediaPlayer does
                                // not also call a completion listener. The video is hidden and the
                                // picture shows instead.
                                mp.setOnErrorListener { _, _, _ ->
                                    if (whoClip == mp) stopWhoClip()
                                    tex.alpha = 0f; true
                                }
                                mp.setOnPreparedListener {
                                    if (whoClip == mp) { fitTexture(tex, mp.videoWidth, mp.videoHeight); mp.start() }
                                }
                                // Stored before prepareAsync, so the prepared and info listeners
                                // find it current.
                                whoClip = mp
                                mp.prepareAsync()
                            }.onFailure { stopWhoClip() }
                        }
                        override fun onSurfaceTextureSizeChanged(st: android.graphics.SurfaceTexture, sw: Int, sh: Int) {
                            whoClip?.let { fitTexture(tex, it.videoWidth, it.videoHeight) }
                        }
                        // Returning true lets the view release its SurfaceTexture; the player
                        // drawing into it is released first.
                        override fun onSurfaceTextureDestroyed(st: android.graphics.SurfaceTexture) = true.also { stopWhoClip() }
                        override fun onSurfaceTextureUpdated(st: android.graphics.SurfaceTexture) {}
                    }
                }

                // A darker shade over the cards that are not chosen.
                addView(View(context).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    if (sel) intArrayOf(0x00000000, 0x00000000, 0xd9000000.toInt())
                    else intArrayOf(0x73000000, 0x73000000, 0xe6000000.toInt())) },
                    android.widget.FrameLayout.LayoutParams(-1, -1))

                // Each name uses its own companion's display face and glow colour.
                addView(TextView(context).apply {
                    text = her.name; typeface = Fonts.display(context, her); gravity = Gravity.CENTER
                    setTextColor(if (sel) 0xffffffff.toInt() else 0xb3ffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * unit)
                    setShadowLayer(8f * unit, 0f, 0f, Skin.c(her, 0xcce0308f.toInt()))
                }, android.widget.FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
                    // The chosen name sits higher to leave room for "Wakes you" below it.
                    bottomMargin = if (sel) toPx(26f) else toPx(10f) })

                // "Wakes you" under the chosen one's name.
                if (sel) addView(TextView(context).apply {
                    text = "Wakes you"; gravity = Gravity.CENTER; setTextColor(Skin.c(her, 0xffffd1ec.toInt()))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f * unit)
                }, android.widget.FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = toPx(9f) })

                // The chosen card gets a thick ring in her colour; the others get a thin, faint
                // border of at least 1 px.
                foreground = GradientDrawable().apply {
                    cornerRadius = 16f * unit; setColor(0x00000000)
                    if (sel) setStroke(toPx(2.2f), Skin.c(her, 0xffff6fb8.toInt()))
                    else setStroke(toPx(1f).coerceAtLeast(1), 0x33ffffff)
                }
                contentDescription = "${her.name}${if (sel) ", wakes you" else ". Tap to let her wake you"}"
                // Tapping the chosen card does nothing, because pickWho returns early.
                setOnClickListener { pickWho(her) }
            }, LinearLayout.LayoutParams(w, h).apply { if (i > 0) leftMargin = gap })
        }
    }

    private fun pickWho(her: Skin.Who) {
        // Same companion, so there is nothing to redraw.
        if (her == who) return
        who = her
        // Stops any preview in the old companion's voice.
        voice?.release(); voice = null; playing = -1; playingRec = ""; playingTune = -1
        // Sections are redrawn only once they are built. picks keeps its numbers, so the same
        // ticks apply to the new companion's lines.
        buildWho(); if (lineBox.childCount > 0) buildLines(); if (tuneBox.childCount > 0) buildTunes(); refresh()
    }

    // Scales the video so it fills the view, cropping the overflow.
    private fun fitTexture(v: android.view.TextureView, vw: Int, vh: Int) {
        val w = v.width.toFloat(); val h = v.height.toFloat()
        // Waits until the view is laid out and the video size is known; a later size callback does
        // the fit then.
        if (w <= 0 || h <= 0 || vw <= 0 || vh <= 0) return
        // Example: view 300×540, video 1080×1920: s = max(0.278, 0.281) = 0.281, which gives
        // scales of 1.0125 and 1.0 about the centre, so the video fills the height and loses a
        // sliver at each side.
        val s = maxOf(w / vw, h / vh)
        // A TextureView stretches its content to its own bounds, so each axis is scaled by fitted
        // size over view size to undo that, pivoting on the centre.
        v.setTransform(android.graphics.Matrix().apply {
            setScale(vw * s / w, vh * s / h, w / 2f, h / 2f) })
    }

    private fun stopWhoClip() {
        // Any exception from release is swallowed, and the field is cleared either way.
        runCatching { whoClip?.release() }
        whoClip = null
    }

    /**
     * Releases the recorder, the clip and the player before the fade, so nothing is still playing
     * when onClose runs at its end.
     */
    fun close() {
        stopRec()
        stopWhoClip()
        voice?.release(); voice = null
        animate().alpha(0f).translationY(40f * unit).setDuration(220)
            .setInterpolator(Motion.inOut).withEndAction { onClose() }.start()
    }
    fun open() {
        // Starts transparent and 60 units lower, then slides up while fading in.
        alpha = 0f; translationY = 60f * unit
        animate().alpha(1f).translationY(0f).setDuration(320).setInterpolator(Motion.emph).start()
    }
}
