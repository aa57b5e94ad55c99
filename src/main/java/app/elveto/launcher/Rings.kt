/*
 * Joins what rings into the home screen: the wake-up alarm page (AlarmPage) with the permission,
 * song and close callbacks it asks for; the Remind me page, where the user says what and picks
 * when and sees the reminders still to come and those gone by; the timer sheet that TimerTick
 * drives; and Bedtime Guardian's card, its warnings (BedtimeShow) on the home screen and the
 * parent PIN. Each page sits over the home below the touch effects, adds its own entry to backs and
 * takes it out again when it closes. wakeResumed runs from HomeActivity.onResume.
 */
package app.elveto.launcher

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate
import java.time.ZoneId

/**
 * Each page here is built in code, and the alarm page, the Remind me page and the timer sheet are
 * opened at most once: before building, the code looks for an open copy among root's children
 * (layers) by class or tag, or checks timerClose for the timer sheet. A back lambda is later
 * removed from backs by equality, and lambdas are equal only to themselves, so every close path
 * must remove the same lambda object that cover added. The lateinit locals let a lambda refer to a
 * view, or to itself, before that value exists. The Remind me page keeps its rebuild closure on
 * RemindPage so that wakeResumed can redraw it, and the timer sheet redraws by posting the
 * TimerTick runnable on root. The bedtime card redraws when fillBedtime clears its holder and
 * fills it again.
 */
private fun HomeActivity.px(v: Float) = (v * unit).toInt()

/**
 * Takes a fresh snapshot of root's children, bottom first, so that callers can find an open page
 * by its class or tag.
 */
internal fun HomeActivity.layers() = (0 until root.childCount).map { root.getChildAt(it) }

/** Adds [v] over the home, under the touch effects, with [back] as its back handler. */
private fun HomeActivity.cover(v: View, back: () -> Boolean) {
    // Inserting at fx's index puts the page just under fx and pushes fx up one place. If fx were
    // not a child, the index would be -1, and addView would place the page on top.
    root.addView(v, root.indexOfChild(fx), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    // The back entry is added after the view, so the handler never runs for a page that is not in
    // the tree.
    backs.add(back)
}

/** Her still face, or null when the picture is missing. */
private fun HomeActivity.face(): Bitmap? =
    runCatching { assets.open(Skin.asset("face/still.jpg")).use { BitmapFactory.decodeStream(it) } }.getOrNull()

/**
 * rootWindowInsets is null while root is not attached, and the inset then counts as 0.
 */
@Suppress("DEPRECATION")
private fun HomeActivity.insetTop() = root.rootWindowInsets?.systemWindowInsetTop ?: 0

@Suppress("DEPRECATION")
private fun HomeActivity.insetBottom() = root.rootWindowInsets?.systemWindowInsetBottom ?: 0

/** Asks to post notifications, which Android 13 and later need. */
fun HomeActivity.askNotes() { if (Build.VERSION.SDK_INT >= 33) ask(Manifest.permission.POST_NOTIFICATIONS) {} }

/**
 * Called from onResume: the alarm page learns it is back, the Remind me page lists its reminders
 * again, and a bedtime warning left for the home screen shows.
 */
fun HomeActivity.wakeResumed() {
    // showAlarms keeps at most one AlarmPage, so taking only the first copy is enough.
    layers().filterIsInstance<AlarmPage>().firstOrNull()?.resumed()
    layers().filterIsInstance<RemindPage>().forEach { it.rebuild() }
    // A level of 0 or more means a warning is waiting for the home screen, and it opens now as a
    // BedtimeShow. Guard.pending gives a negative value when nothing waits.
    Guard.pending(this).let { if (it >= 0) showBedtime(it) }
}

// ---- wake-up alarms ----

/** The wake-up alarm page over the home screen. */
fun HomeActivity.showAlarms() {
    // A second tap while the page is open does nothing.
    if (layers().any { it is AlarmPage }) return
    // page is lateinit because back and the callbacks below refer to it before the constructor
    // returns. back only asks the page to close, and onClose is what removes both the view and
    // this back entry.
    lateinit var page: AlarmPage
    val back: () -> Boolean = { page.close(); true }
    // The face becomes a one-element array, or null when the asset is missing. For a picked song,
    // songPicked hears true only if the result is OK, the Intent has a Uri and Wake.keepSong
    // returns true. A cancelled pick never calls songPicked.
    page = AlarmPage(this, unit, face()?.let { arrayOf(it) }, BitmapFactory.decodeResource(resources, R.drawable.ic_art),
        insetTop(), insetBottom(),
        askExact = { runCatching { startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName"))) } },
        askMic = { then -> ask(Manifest.permission.RECORD_AUDIO) { if (it) then() } },
        // The picked song is copied in by Wake before the page hears whether it worked.
        pickSong = { pick(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*")) { code, data ->
            if (code == Activity.RESULT_OK) page.songPicked(data?.data?.let { Wake.keepSong(this, it) } == true) } },
        askNotes = { askNotes() },
        onClose = { root.removeView(page); backs.remove(back) })
    // open runs only after the page is in the tree and its back entry is registered.
    cover(page, back)
    page.open()
}

// ---- the Remind me page ----

private fun HomeActivity.glass(r: Float) = GradientDrawable(GradientDrawable.Orientation.TL_BR,
    intArrayOf(Skin.c(0x29ff6fb8), Skin.c(0x148a2fd8))).apply { cornerRadius = r * unit; setStroke(px(1f).coerceAtLeast(1), Skin.c(0x4dff8ac6)) }

/**
 * A shared section title, used on both the Remind me page and the timer sheet. Text size and glow
 * radius scale with unit, so they are in pixels.
 */
private fun HomeActivity.heading(t: String, face: Typeface) = TextView(this).apply {
    text = t; typeface = face; setTextColor(Skin.c(0xffffd1ec.toInt()))
    setTextSize(TypedValue.COMPLEX_UNIT_PX, 17f * unit); setShadowLayer(10f * unit, 0f, 0f, Skin.c(0x99e0308f.toInt()))
}

/** The Remind me page's frame; [rebuild] lists its reminders again. */
private class RemindPage(home: HomeActivity) : FrameLayout(home) { var rebuild = {} }

/** The Remind me page: what and when, then the reminders to come, soonest first, and those gone by. */
fun HomeActivity.showReminders(about: String = "", link: String = "") {
    // The tag set below marks an open Remind me page, so a second call returns at once.
    if (layers().any { it.tag == "reminders" }) return
    val disp = Fonts.display(this, Skin.cur)
    // isClickable makes the page take taps, so they do not fall through to the home screen beneath
    // it.
    val page = RemindPage(this).apply { tag = "reminders"; isClickable = true
        background = PageBg.make(context, GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Skin.c(0xff1e0b22.toInt()), Skin.c(0xff10060f.toInt()), 0xff050205.toInt()))) }
    // back removes the page and then removes itself from backs, which is why it must be a lateinit
    // var that can name itself. Unlike the alarm page, this page closes at once, without a close
    // method.
    lateinit var back: () -> Boolean
    back = { root.removeView(page); backs.remove(back); true }
    // The system bar insets are added to the padding so that the first and last rows clear the
    // status and navigation bars.
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(px(16f), insetTop() + px(8f), px(16f), insetBottom() + px(24f)) }
    col.addView(LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(TextView(context).apply { text = "‹"; setTextColor(Skin.c(0xffffd1ec.toInt())); gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 34f * unit); contentDescription = "Back"
            setOnClickListener { back() } }, LinearLayout.LayoutParams(px(44f), px(48f)))
        addView(TextView(context).apply { text = "Remind me"; typeface = disp; setTextColor(Skin.c(0xffffd1ec.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 23f * unit); setShadowLayer(12f * unit, 0f, 0f, Skin.c(0x99e0308f.toInt())) },
            LinearLayout.LayoutParams(0, -2, 1f))
        addView(TextView(context).apply { text = "Timer"; setTextColor(Skin.c(0xffffd1ec.toInt())); background = glass(18f)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * unit); setPadding(px(14f), px(8f), px(14f), px(8f))
            // The timer sheet opens over this page, and showTimer's own guard stops it from
            // opening twice.
            setOnClickListener { showTimer() } })
    })

    col.addView(heading("What", disp), LinearLayout.LayoutParams(-2, -2).apply { topMargin = px(10f) })
    val what = EditText(this).apply { hint = "Call mom, take the pills..."; setTextColor(0xffffffff.toInt()); setHintTextColor(0x66ffffff)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * unit); background = glass(18f); setPadding(px(14f), px(12f), px(14f), px(12f))
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES; contentDescription = "What to remind you about"
        // The caller's about text, for example from the chat, fills the field to start with.
        setText(about) }
    col.addView(what, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8f) })

    // When: a day on the calendar and a time on the wheels, an hour from now to start with.
    col.addView(heading("When", disp), LinearLayout.LayoutParams(-2, -2).apply { topMargin = px(18f) })
    // One hour from now. At 23:30 this is 00:30 the next day, so both the calendar and the wheels
    // start on tomorrow.
    val start = java.util.Calendar.getInstance().apply { add(java.util.Calendar.HOUR_OF_DAY, 1) }
    val cal = MonthGrid(this, unit, disp).apply { background = glass(20f); setPadding(px(6f), px(4f), px(6f), px(4f))
        // Calendar.MONTH counts from zero, hence the + 1 for LocalDate. show draws the month that
        // holds the picked day.
        picked = LocalDate.of(start.get(java.util.Calendar.YEAR), start.get(java.util.Calendar.MONTH) + 1, start.get(java.util.Calendar.DAY_OF_MONTH)); show(picked!!) }
    col.addView(cal, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8f) })
    // Wheel indices start at zero, so on the hour wheel index 0 is the label "1" and index 11 is
    // "12".
    val hourW = Wheel(this, unit, (1..12).map { it.toString() }, true, disp)
    val minW = Wheel(this, unit, (0..59).map { it.toString().padStart(2, '0') }, true, disp)
    val ampm = Wheel(this, unit, listOf("AM", "PM"), false, disp)
    val h0 = start.get(java.util.Calendar.HOUR_OF_DAY)
    // (h0 + 11) % 12 maps a 24-hour value to the index of its 12-hour label. For h0 = 0 it gives
    // 11 ("12") with AM, and for h0 = 13 it gives 0 ("1") with PM. Minutes start at 00, so at
    // 14:40 the start of 15:40 shows as 3:00 PM.
    hourW.set((h0 + 11) % 12); minW.set(0); ampm.set(if (h0 >= 12) 1 else 0)
    col.addView(LinearLayout(this).apply { gravity = Gravity.CENTER; background = glass(22f); setPadding(px(8f), px(8f), px(8f), px(8f))
        addView(hourW, LinearLayout.LayoutParams(0, -2, 1f))
        addView(TextView(context).apply { text = ":"; typeface = disp; setTextColor(0xffffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * unit) })
        addView(minW, LinearLayout.LayoutParams(0, -2, 1f))
        addView(ampm, LinearLayout.LayoutParams(0, -2, 0.9f))
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10f) })

    // said shows the result of the last Remind me tap: a prompt, a rejection, or the confirmation.
    val said = TextView(this).apply { setTextColor(0xffffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.5f * unit); setPadding(px(4f), px(10f), px(4f), 0) }
    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    lateinit var rebuild: () -> Unit
    // Reads the saved list again on every call and redraws both sections from scratch. Deletes,
    // saves and wakeResumed (through page.rebuild) all call it.
    rebuild = {
        list.removeAllViews()
        val all = Remind.all(this)
        fun rows(title: String, rs: List<Reminder>) {
            if (rs.isEmpty()) return
            list.addView(heading(title, disp), LinearLayout.LayoutParams(-2, -2).apply { topMargin = px(20f) })
            for (r in rs) list.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL; background = glass(18f); setPadding(px(14f), px(10f), px(6f), px(10f))
                // Reminders that have already rung are dimmed in the Gone by section.
                if (r.done) alpha = 0.6f
                addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply { text = r.text; setTextColor(0xffffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit) })
                    // whenText starts in lower case ("today at…", "on Friday…"), so the first
                    // letter is capitalised for a row of its own.
                    addView(TextView(context).apply { text = Remind.whenText(r.t).replaceFirstChar { it.uppercase() }
                        setTextColor(Skin.c(0xccffd1ec.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * unit) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(TextView(context).apply { text = "✕"; gravity = Gravity.CENTER; setTextColor(0x99ffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * unit)
                    contentDescription = "Delete reminder ${r.text}"
                    // Remind.remove also re-arms the alarm for whatever reminder is left. rebuild
                    // then redraws the list without the row, and refers to itself here, hence the
                    // lateinit.
                    setOnClickListener { Remind.remove(this@showReminders, r.id); rebuild() } }, LinearLayout.LayoutParams(px(44f), px(44f)))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8f) })
        }
        rows("Coming up", all.filter { !it.done }.sortedWith(ReminderByTime()))
        rows("Gone by", all.filter { it.done }.sortedWith(ReminderByTimeDescending()))
        if (all.isEmpty()) list.addView(TextView(this).apply { text = "No reminders yet. Tell me what, and when."
            setTextColor(0x99ffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * unit); setPadding(px(4f), px(16f), 0, 0) })
    }

    col.addView(PressLayout(this).apply {
        gravity = Gravity.CENTER; isClickable = true; contentDescription = "Remind me"
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Skin.c(0xffff3da6.toInt()), Skin.c(0xff8a3cff.toInt()))).apply { cornerRadius = 28f * unit }
        addView(TextView(context).apply { text = "Remind me"; setTextColor(0xffffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 17f * unit)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) })
        setOnClickListener {
            val text = what.text.toString().trim()
            // This reverses the mapping used when the wheels were set. "12" AM is index 11 and
            // gives 0, "12" PM gives 12, and "3" PM (index 2) gives 3 + 12 = 15.
            val h = (hourW.index + 1) % 12 + (if (ampm.index == 1) 12 else 0)
            // With no day picked, today is used. The time is read in the device's zone to get
            // epoch milliseconds.
            val at = (cal.picked ?: LocalDate.now()).atTime(h, minW.index).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // An empty text is checked before a past time. Only a valid entry is saved: the field
            // is cleared, notification permission is asked for, and the list is redrawn. The link
            // passes through to the saved reminder.
            said.text = when {
                text.isEmpty() -> "Tell me what to remind you about."
                at <= System.currentTimeMillis() -> "That time has already passed. Pick a later one."
                else -> { Remind.add(this@showReminders, at, text, link); what.setText(""); askNotes(); rebuild()
                    "Saved. I'll remind you ${Remind.whenText(at)}." }
            }
        }
    }, LinearLayout.LayoutParams(-1, px(56f)).apply { topMargin = px(18f) })
    col.addView(said)
    col.addView(list)
    // The list is filled once now. Storing the closure on the page lets wakeResumed refresh it
    // after the app returns to the front.
    rebuild()
    page.rebuild = rebuild
    page.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(col) })
    cover(page, back)
}

// ---- the timer sheet ----

/** The length the three wheels pick, in seconds. */
fun showTimerChosen(h: Wheel, m: Wheel, s: Wheel): Int = h.index * 3600 + m.index * 60 + s.index

/**
 * A prime pill gets the pink-to-violet gradient, and any other pill gets a faint fill with an
 * outline. contentDescription repeats the label for screen readers.
 */
private fun HomeActivity.pill(t: String, prime: Boolean, tap: () -> Unit) = TextView(this).apply {
    text = t; gravity = Gravity.CENTER; setTextColor(0xffffffff.toInt()); contentDescription = t
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * unit)
    background = if (prime) GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf(Skin.c(0xffff3da6.toInt()), Skin.c(0xff8a3cff.toInt()))).apply { cornerRadius = 26f * unit }
        else GradientDrawable().apply { cornerRadius = 26f * unit; setColor(0x22ffffff); setStroke(px(1.2f), Skin.c(0x88ff8ac6.toInt())) }
    setOnClickListener { tap() }
}

/**
 * The timer sheet: wheels and Start while no timer runs, the countdown with +1 min and Cancel while
 * one does. TimerTick redraws it; timerClose is set while it is open.
 */
fun HomeActivity.showTimer() {
    // A non-null timerClose means the sheet is already open.
    if (timerClose != null) return
    val disp = Fonts.display(this, Skin.cur)
    // The scrim is clickable, so taps outside the sheet close it rather than reach the home. The
    // sheet is clickable too, so taps on it do not reach the scrim's listener.
    val scrim = FrameLayout(this).apply { setBackgroundColor(0x99000000.toInt()); isClickable = true }
    val sheet = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        background = SheetBg(unit); isClickable = true; setPadding(px(20f), px(18f), px(20f), insetBottom() + px(20f)) }
    sheet.addView(heading("Timer", disp))
    val ring = TimerRing(this, unit, disp)
    sheet.addView(ring, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8f) })
    // The wheels start on the last length used.
    val last = Timer.lastSec(this)
    val twoDigits = (0..59).map { it.toString().padStart(2, '0') }
    // The last length is split across the three wheels. For example, 3725 s sets 1 h, 2 min and 5
    // s.
    val hW = Wheel(this, unit, (0..23).map { it.toString() }, true, disp).apply { set(last / 3600) }
    val mW = Wheel(this, unit, twoDigits, true, disp).apply { set(last % 3600 / 60) }
    val sW = Wheel(this, unit, twoDigits, true, disp).apply { set(last % 60) }
    val setup = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    setup.addView(LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; background = glass(22f); setPadding(px(8f), 0, px(8f), 0)
        for ((w, u) in listOf(hW to "h", mW to "min", sW to "s")) {
            addView(w, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(context).apply { text = u; setTextColor(Skin.c(0xccffd1ec.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit) })
        }
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8f) })
    // The countdown row starts hidden. TimerTick is handed both rows, and the ring and note as
    // well.
    val running = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; visibility = View.GONE }
    val note = TextView(this).apply { gravity = Gravity.CENTER; setTextColor(0xb3ffffff.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * unit)
        setPadding(px(8f), px(12f), px(8f), 0) }
    // tick is a Runnable, and it is posted on root each time the sheet needs redrawing.
    val tick = TimerTick(this, setup, running, ring, note, store.aiName, hW, mW, sW)
    setup.addView(pill("Start", true) {
        val sec = showTimerChosen(hW, mW, sW)
        // A length of zero is ignored. Posting tick right after Timer.start draws the countdown
        // without waiting.
        if (sec > 0) { Timer.start(this, sec); askNotes(); root.post(tick) }
    }, LinearLayout.LayoutParams(-1, px(52f)).apply { topMargin = px(14f) })
    running.addView(pill("+1 min", false) { Timer.addMinute(this) }, LinearLayout.LayoutParams(0, px(52f), 1f).apply { rightMargin = px(6f) })
    running.addView(pill("Cancel", true) { Timer.stop(this) }, LinearLayout.LayoutParams(0, px(52f), 1f).apply { leftMargin = px(6f) })
    // Turning any wheel posts tick, so the ring reflects the newly chosen length.
    listOf(hW, mW, sW).forEach { it.onChange = { root.post(tick) } }
    sheet.addView(setup, LinearLayout.LayoutParams(-1, -2))
    sheet.addView(running, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(14f) })
    sheet.addView(note, LinearLayout.LayoutParams(-1, -2))
    scrim.addView(sheet, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
    val back: () -> Boolean = { timerClose?.invoke(); true }
    // Removing pending tick callbacks stops further redraws once the sheet is gone. Setting
    // timerClose back to null lets showTimer open the sheet again.
    timerClose = { root.removeCallbacks(tick); root.removeView(scrim); backs.remove(back); timerClose = null }
    scrim.setOnClickListener { timerClose?.invoke() }
    cover(scrim, back)
    // The first post of tick draws the sheet in its current state.
    root.post(tick)
}

// ---- Bedtime Guardian ----

/** A BedtimeShow at [level] over the home screen: her demo, or a warning that waited for the home. */
fun HomeActivity.showBedtime(level: Int) {
    // There is no check for an open copy, so each call adds another BedtimeShow. The last lambda
    // removes this back entry when the show ends.
    lateinit var show: BedtimeShow
    val back: () -> Boolean = { show.close(); true }
    show = BedtimeShow(this, fonts, unit, insetBottom(), store.aiName, face(), level) { backs.remove(back) }
    cover(show, back)
    show.start()
}

/** Asks for a 4-digit PIN in a dialog titled [title]; [then] gets what was typed. */
private fun HomeActivity.askPin(title: String, then: (String) -> Unit) {
    // LengthFilter stops input at 4 characters, but shorter input still reaches then, so callers
    // check the length themselves.
    val field = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        filters = arrayOf(InputFilter.LengthFilter(4)); gravity = Gravity.CENTER; contentDescription = "PIN"
    }
    // then runs only on OK, and Cancel simply closes the dialog.
    AlertDialog.Builder(this).setTitle(title).setView(field)
        .setPositiveButton("OK") { _, _ -> then(field.text.toString()) }.setNegativeButton("Cancel", null).show()
}

/** Bedtime.card with the home screen's callbacks, in a holder that rebuilds it after each change; it goes at the top of Settings. */
fun HomeActivity.bedtimeCard(): View = FrameLayout(this).also { fillBedtime(it) }

/**
 * again refills the same holder. The card's callbacks run it after every change, so the card
 * always shows the saved state.
 */
private fun HomeActivity.fillBedtime(holder: FrameLayout) {
    val again = { fillBedtime(holder) }
    // While Martial Law is on, every change that loosens it needs the parent PIN first.
    val lawPin = { then: () -> Unit ->
        if (!MartialLaw.on(this)) then()
        else askPin("Parent PIN") { if (MartialLaw.pinOk(this, it)) then() else Toast.makeText(this, "Wrong PIN", Toast.LENGTH_SHORT).show() }
    }
    // Clearing first leaves exactly one card in the holder after each refill.
    holder.removeAllViews()
    // Turning the guardian on needs no PIN, but turning it off while Martial Law is on goes
    // through lawPin. Starting Martial Law takes a PIN of exactly four digits, and ending it takes
    // the current PIN.
    holder.addView(Bedtime.card(this, fonts, unit, store.aiName,
        onTime = { wake -> lawPin {
            val m = if (wake) Bedtime.wake(this) else Bedtime.sleep(this)
            // m is minutes after midnight. For 450, the picker opens at 7:30, and the chosen time
            // is saved back as h * 60 + min before Guard re-arms.
            TimePickerDialog(this, { _, h, min ->
                if (wake) Bedtime.setWake(this, h * 60 + min) else Bedtime.setSleep(this, h * 60 + min)
                Guard.schedule(this); again()
            }, m / 60, m % 60, DateFormat.is24HourFormat(this)).show()
        } },
        onDemo = { showBedtime(it) },
        onToggle = {
            val flip = { Guard.setOn(this, !Guard.on(this)); Guard.schedule(this); again() }
            if (Guard.on(this)) lawPin(flip) else { askNotes(); flip() }
        },
        onOverlay = { runCatching { startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))) } },
        onMarshal = {
            if (MartialLaw.on(this)) lawPin { MartialLaw.deactivate(this); again() }
            else askPin("Choose a 4-digit parent PIN") { pin ->
                if (pin.length == 4 && pin.all { it.isDigit() }) { MartialLaw.activate(this, pin); again() }
                else Toast.makeText(this, "The PIN needs 4 digits.", Toast.LENGTH_SHORT).show()
            }
        }), FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
}
