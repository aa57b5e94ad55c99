/*
 * Holds the user's sleep and wake times and turns them into three things: a plain-language
 * description of the user's day for the assistant, a shift of the clock that matches their wake
 * time, and the Bedtime Guardian settings panel. Both times are minutes since midnight, stored in
 * the "rail" shared preferences. Every reader falls back to 23:00 and 07:00 when nothing is
 * stored. brief, shiftMin and userHour all work from the wake time, measured against 07:00. card
 * reads the stored times and the guard and Martial Law states once, while it builds the views.
 * Taps are only passed to the caller's callbacks, so a changed setting appears only in a newly
 * built panel.
 */
package app.elveto.launcher

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Bedtime Guardian. Stay up past your sleep time and your mascot confronts you.
 *
 * Two bedtime times are stored here. Everything that asks "is the user asleep" reads these values.
 */
object Bedtime {

    // Preference keys for the sleep and wake times, in minutes since midnight.
    private const val K_SLEEP = "bedSleep"
    private const val K_WAKE = "bedWake"

    // 23:00 and 07:00, until the user sets their own.
    private const val DEFAULT_SLEEP = 23 * 60
    private const val DEFAULT_WAKE = 7 * 60

    /**
     * The index into this array is the warning level that line and the demo buttons use: 0 soft, 1
     * irritated, 2 angry.
     */
    val LEVELS = arrayOf("Soft", "Irritated", "Angry")

    /**
     * Returns the stored value as it is, with no wrapping, so callers that need a day position
     * apply floorMod themselves.
     */
    fun sleep(c: Context): Int = c.getSharedPreferences("rail", Context.MODE_PRIVATE).getInt(K_SLEEP, DEFAULT_SLEEP)

    fun wake(c: Context): Int = c.getSharedPreferences("rail", Context.MODE_PRIVATE).getInt(K_WAKE, DEFAULT_WAKE)

    /** A description of this user's own day for the assistant, so it doesn't say
     *  "goodnight" to someone whose morning just started. */
    fun brief(c: Context): String {
        // A missing wake time reads as 07:00, which gives a shift of 0. In effect the description
        // is empty whenever no wake time has been stored, even if a sleep time has.
        if (!prefs(c).contains(K_WAKE) && shiftMin(c) == 0) return ""
        val sl = sleep(c)
        val wk = wake(c)
        val now = java.util.Calendar.getInstance()
        // km is the current clock time in minutes since midnight, so 10:30 gives 630.
        val km = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)
        // ups is the time since waking and tos the time until bedtime, both wrapped into a single
        // day. With wake 420, sleep 1380 and km 600, ups is 180 (3 h 0 min) and tos is 780 (13 h 0
        // min).
        val ups = Math.floorMod(km - wk, 1440)
        // Because tos is wrapped, it counts to the next bedtime. Just after bedtime it reads close
        // to 24 h, but in that window the "should be asleep" sentence is used instead.
        val tos = Math.floorMod(sl - km, 1440)
        // They should be asleep only if sleep has already started and wake has not come yet.
        val ours = Math.floorMod(km - sl, 1440) < Math.floorMod(wk - sl, 1440)
        // Some people work nights and live them. Say what kind of day this is, instead of assuming.
        val uh = Math.floorMod(wk, 1440) / 60
        // The ranges cover hours 4 through 20. Hours 0 to 3 and 21 to 23 fall through to the last
        // branch.
        val shape = when {
            uh in 4..9 -> "a usual day schedule"
            uh in 10..12 -> "a late schedule"
            uh in 13..20 -> "a night shift schedule (they work or live at night)"
            else -> "an overnight schedule"
        }
        val day = StringBuilder()
        // Each offset is added to the wake or sleep minute and wrapped by the private brief
        // overload. With wake 22:00 (1320), the morning ends at 1620, which wraps to 03:00. With
        // sleep 02:00 (120), the evening starts at -120, which wraps to 22:00.
        day.append(
            "\nThe user's own day, from the sleep times they set in Bedtime Guardian: they sleep at " +
                brief(c, sl) + " and wake at " + brief(c, wk) + ", " + shape +
                ". Their day follows these times, not the clock: their morning is " +
                brief(c, wk) + " to " + brief(c, wk + 300) +
                ", their breakfast around " + brief(c, wk + 45) +
                ", their lunch around " + brief(c, wk + 330) +
                ", their dinner around " + brief(c, wk + 660) +
                " and their evening " + brief(c, sl - 240) + " to " + brief(c, sl) + "."
        )
        // A shift of 240 or more means a wake time from 11:00 to 19:00. shiftMin wraps any later
        // wake time to a negative value, so those schedules never get this extra instruction.
        if (shiftMin(c) >= 240)
            day.append(" Talk to them in their time, for example a meal in the middle of their night is their \"midnight lunch\", and never wish them a good night when their day is starting.")
        // What is happening right now, in their day, not the clock.
        day.append(
            if (ours) " Right now they should be asleep; if they are chatting, they are up past their bedtime or awake early."
            else " Right now they have been up for " + (ups / 60) + " h " + (ups % 60) +
                " min, and their bedtime is in " + (tos / 60) + " h " + (tos % 60) + " min."
        )
        // The whole result starts with a newline, so it can be appended straight onto other
        // assistant text.
        day.append(" Greet them by their day (\"good morning\" when they just woke up), not by the clock. If they change these times, follow the new ones.")
        return day.toString()
    }

    /** How far, in minutes, their wake time sits from 07:00, kept within -720..720. 0 while no time is set. */
    fun shiftMin(c: Context): Int {
        // A shift is reported only once at least one of the two times has been stored. Until then,
        // any later default change cannot move the result away from 0.
        val p = prefs(c)
        if (!p.contains(K_WAKE) && !p.contains(K_SLEEP)) return 0
        var s = wake(c) - DEFAULT_WAKE
        // Wrapping keeps the shift to the shorter way round the clock. A wake at 20:00 gives 1200
        // - 420 = 780, which becomes -660. A wake at 19:00 stays at +720.
        if (s > 720) s -= 1440
        if (s < -720) s += 1440
        return s
    }

    /** The given hour as it reads on their own day, shifted by [shiftMin]. */
    fun userHour(c: Context, realHour: Int = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)): Int {
        // The current clock minute is always added, even when a realHour is passed in. With a
        // shift of 480 and a real time of 10:30, this gives 630 - 480 = 150, so the user's hour is
        // 2.
        val min = realHour * 60 + java.util.Calendar.getInstance().get(java.util.Calendar.MINUTE) - shiftMin(c)
        return Math.floorMod(min, 1440) / 60
    }

    /**
     * This overload wraps any minute count, negative or past midnight, into 0..1439 before
     * formatting, so the offsets in the public brief never reach label out of range.
     */
    private fun brief(c: Context, m: Int): String = label(c, Math.floorMod(m, 1440))

    /**
     * Values are written unchecked and saved asynchronously through apply. Readers in this process
     * see them straight away through the shared preferences instance.
     */
    fun setSleep(c: Context, m: Int) =
        prefs(c).edit().putInt(K_SLEEP, m).apply()

    fun setWake(c: Context, m: Int) =
        prefs(c).edit().putInt(K_WAKE, m).apply()

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("rail", Context.MODE_PRIVATE)

    /**
     * Hours of sleep from the sleep time forward to the wake time. Sleep 1380 and wake 420 give
     * 420 - 1380 + 1440 = 480, which is 8 h. For stored values in 0..1439, adding a full day keeps
     * the remainder non-negative.
     */
    fun span(c: Context): Int {
        val d = (wake(c) - sleep(c) + 24 * 60) % (24 * 60)
        // Equal times would give 0. They are read as a full 24 hours instead, so the panel never
        // reports zero sleep.
        return if (d == 0) 24 * 60 else d
    }

    /**
     * Formats a minute of the day using today's date and the device's 12 or 24 hour setting. card
     * passes the stored values here directly, without the wrapping done in brief.
     */
    fun label(c: Context, m: Int): String {
        val cal = java.util.Calendar.getInstance()
        cal.set(java.util.Calendar.HOUR_OF_DAY, m / 60)
        cal.set(java.util.Calendar.MINUTE, m % 60)
        return android.text.format.DateFormat.getTimeFormat(c).format(cal.time)
    }

    /**
     * Only these three mascots have warning lines and get the guard switch and demo buttons in
     * card. Every other skin gets the "coming update" text.
     */
    fun has(w: Skin.Who): Boolean =
        w == Skin.LILITH || w == Skin.NASH || w == Skin.JELLY

    /**
     * Levels outside 0..2 are clamped, so a level of 5 returns the angry line and -1 returns the
     * soft one. Any skin other than NASH or JELLY, LILITH included, gets the last set.
     */
    fun line(level: Int, w: Skin.Who = Skin.cur): String {
        return when (w) {
            Skin.NASH -> arrayOf(
                "It's bedtime. Rest now. I'll keep watch.",
                "Fifteen minutes past. I don't repeat myself often.",
                "Hey. Look at me. I'm not angry… I'm disappointed. Phone down. Now."
            )
            Skin.JELLY -> arrayOf(
                "Heyyy, it's sleepy time! Phone down, okay?",
                "Heyyy! I told you already! Bed! Pleaaase?",
                "It's already very late! Do you understand?! Go to sleep!"
            )
            else -> arrayOf(
                "It's past your bedtime. Put the phone down and come to bed.",
                "I said bed. Do you enjoy testing my patience?",
                "No… no… no… no, no, no-no! …Don't do that. Phone down… go to sleep."
            )
        }[level.coerceIn(0, 2)]
    }

    /**
     * The Bedtime Guardian panel: sleep and wake times, the guard and Martial Law switches, and her warnings.
     */
    fun card(
        ctx: Context,
        fonts: Fonts,
        unit: Float,
        her: String,
        onTime: (wake: Boolean) -> Unit,
        onDemo: (level: Int) -> Unit,
        onToggle: () -> Unit,
        onOverlay: () -> Unit,
        onMarshal: () -> Unit = {}
    ): View {
        // The accent colours are chosen once from the current skin. Nash and Jelly have their own,
        // and every other skin uses the default pair.
        val nash = Skin.cur == Skin.NASH
        val jelly = Skin.cur == Skin.JELLY
        val red = if (nash) 0xFF1E7FD0.toInt() else if (jelly) 0xFFFF4FA8.toInt() else 0xFFFF2A4D.toInt()
        val redLine = if (nash) 0x998FD3FF.toInt() else if (jelly) 0x99FF9AD5.toInt() else 0x99FF5C8A.toInt()

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Night sky backdrop behind the whole panel.
            background = NightSky(unit)
            setPadding(cu(unit, 16f), cu(unit, 16f), cu(unit, 16f), cu(unit, 16f))
        }

        // The feature's name, in the display font when it loads.
        card.addView(TextView(ctx).apply {
            text = "BEDTIME GUARDIAN"
            // If the asset font cannot be loaded, any exception falls back to the shared hour
            // font, so the title always renders.
            typeface = try { Typeface.createFromAsset(ctx.assets, "fonts/pirata.ttf") } catch (e: Throwable) { fonts.hour }
            setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 31f * unit)
            letterSpacing = 0.05f
            includeFontPadding = false
            maxLines = 1
            setShadowLayer(16f * unit, 0f, 0f, if (nash) 0xFF5FB8FF.toInt() else 0xFFFF2A4D.toInt())
            setPadding(0, cu(unit, 2f), cu(unit, 56f), cu(unit, 8f))
            contentDescription = "Bedtime Guardian"
        })

        // The fantasy, in one line.
        card.addView(TextView(ctx).apply {
            text = "$her guards your sleep. Stay up past your bedtime and she comes for you."
            setTextColor(0xD9FFE3EC.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit)
            setPadding(0, 0, cu(unit, 64f), cu(unit, 14f))
            setLineSpacing(cu(unit, 2f).toFloat(), 1f)
        })

        // Two tiles, one per time. The whole tile is the button.
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // A width of 0 with weight 1 makes the two tiles split the row equally, and -2 is
        // wrap-content height. The last argument tells the tile which time it edits: false for
        // sleep, true for wake.
        row.addView(cardTile(ctx, unit, fonts, onTime, "I sleep at", label(ctx, sleep(ctx)), false),
            LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = cu(unit, 5f) })
        row.addView(cardTile(ctx, unit, fonts, onTime, "I wake up at", label(ctx, wake(ctx)), true),
            LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = cu(unit, 5f) })
        card.addView(row)

        // The span between them, with her verdict on it.
        val span = span(ctx)
        card.addView(TextView(ctx).apply {
            val h = span / 60; val m = span % 60
            val s = "$h h" + if (m != 0) " $m min" else ""
            text = when {
                span < 7 * 60 -> "$s of sleep. $her wants you to have at least 7."
                span > 10 * 60 -> "$s of sleep. That is a long night."
                else -> "$s of sleep. $her approves."
            }
            setTextColor(0xB3FFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * unit)
            setPadding(cu(unit, 2f), cu(unit, 10f), 0, cu(unit, 16f))
        })

        // The guard switch, only for mascots that have warnings.
        if (has(Skin.cur)) {
            // Read once here. The colours, badge and description below all follow this snapshot
            // until the panel is rebuilt.
            val on = Guard.on(ctx)
            // A press layout, so the drawn panel reacts to taps.
            val toggle = PressLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                isClickable = true
                setPadding(cu(unit, 14f), cu(unit, 11f), cu(unit, 10f), cu(unit, 11f))
                background = GradientDrawable().apply {
                    cornerRadius = 16f * unit
                    // Tinted in her colour when on, grey glass when off.
                    setColor(if (on) (if (nash) 0x471E6FC2 else 0x47C2183F) else 0x33000000)
                    // Scaled strokes are rounded to whole pixels and never fall below 1, so the
                    // border stays visible at low densities.
                    setStroke(cu(unit, 1.2f).coerceAtLeast(1),
                        if (on) (if (nash) 0xE68FD3FF.toInt() else 0xE6FF5C8A.toInt())
                        else if (nash) 0x668FD3FF else 0x66FF5C8A)
                }
            }
            toggle.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(ctx).apply {
                    text = "Guard my bedtime"; setTextColor(0xFFFFFFFF.toInt())
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit)
                })
                addView(TextView(ctx).apply {
                    // The sleep time inside this sentence is formatted with the device's clock
                    // setting, the same way as the tile above.
                    text = if (on) "After ${label(ctx, sleep(ctx))} she warns you: soft, then irritated, then angry, 15 minutes apart. Two hours late, she is angry every 10 minutes. Once you've slept, or in the last two hours before you wake, she lets you be"
                           else "Off. She lets you stay up."
                    setTextColor(0xB3FFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * unit)
                    setPadding(0, cu(unit, 2f), cu(unit, 8f), 0)
                })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // The badge takes her full colour when on.
            toggle.addView(TextView(ctx).apply {
                text = if (on) "On" else "Off"
                gravity = android.view.Gravity.CENTER
                setTextColor(0xFFFFFFFF.toInt())
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit)
                setPadding(cu(unit, 15f), cu(unit, 6f), cu(unit, 15f), cu(unit, 6f))
                background = GradientDrawable().apply { cornerRadius = 15f * unit; setColor(if (on) red else 0x33FFFFFF) }
            })
            toggle.contentDescription = "Guard my bedtime, ${if (on) "on" else "off"}. Tap to switch"
            // The panel does not flip the guard itself. It only calls back, and the caller is
            // expected to store the new state.
            toggle.setOnClickListener { onToggle() }
            card.addView(toggle, LinearLayout.LayoutParams(-1, -2))
            // The overlay prompt, the Martial Law switch and the usage access prompt appear only
            // while the guard is on.
            if (on) {
                // Without overlay permission she can't appear over other apps, so offer to grant it.
                val can = android.provider.Settings.canDrawOverlays(ctx)
                card.addView(TextView(ctx).apply {
                    text = if (can) "She can appear over your other apps."
                           else "Tap to let her appear over your other apps. Without it she sends a notification and waits for you on the home screen."
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * unit)
                    setLineSpacing(cu(unit, 1.5f).toFloat(), 1f)
                    if (can) { setTextColor(0xB3FFFFFF.toInt()); setPadding(cu(unit, 2f), cu(unit, 8f), 0, 0) }
                    else {
                        setTextColor(0xFFFFFFFF.toInt())
                        setPadding(cu(unit, 14f), cu(unit, 10f), cu(unit, 14f), cu(unit, 10f))
                        isClickable = true
                        background = GradientDrawable().apply {
                            cornerRadius = 14f * unit
                            setColor(if (nash) 0x144DA6FF else 0x14FF4D6D)
                            // The two extra arguments are dash length and gap, which give the
                            // prompt a dashed border instead of a solid one.
                            setStroke(cu(unit, 1.2f).coerceAtLeast(1), if (nash) 0xB38FD3FF.toInt() else 0xB3FF5C8A.toInt(), 6f * unit, 5f * unit)
                        }
                        setOnClickListener { onOverlay() }
                    }
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = if (can) 0 else cu(unit, 8f) })

                // Martial Law switch, shown once the guard is on.
                val law = MartialLaw.on(ctx)
                val lawRow = PressLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    isClickable = true
                    setPadding(cu(unit, 14f), cu(unit, 11f), cu(unit, 10f), cu(unit, 11f))
                    background = GradientDrawable().apply {
                        cornerRadius = 16f * unit
                        setColor(if (law) 0x66000000 else 0x33000000)
                        // When on, the border is thicker (2 units instead of 1.2) and uses the
                        // full accent colour instead of the faded line colour.
                        setStroke(cu(unit, if (law) 2f else 1.2f).coerceAtLeast(1), if (law) red else redLine)
                    }
                }
                lawRow.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(ctx).apply {
                        text = "MARTIAL LAW"
                        setTextColor(if (law) red else 0xFFFFFFFF.toInt())
                        letterSpacing = 0.12f
                        typeface = Typeface.create("sans-serif-black", Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit)
                    })
                    addView(TextView(ctx).apply {
                        text = if (law) "On. From ${label(ctx, sleep(ctx))} to ${label(ctx, wake(ctx))} she interrupts any app, shows or games, and locks the phone until morning. Calls and alarms still ring. The parent PIN lets it be used for 30 minutes, and is needed to switch this off or change the times."
                               else "The strict version, for kids (or you). She interrupts any app you're in and won't leave until morning. Needs a parent PIN."
                        setTextColor(0xB3FFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * unit)
                        setPadding(0, cu(unit, 2f), cu(unit, 8f), 0)
                    })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // Grey glass until it is on, then her colour.
                lawRow.addView(TextView(ctx).apply {
                    text = if (law) "On" else "Off"
                    gravity = android.view.Gravity.CENTER
                    setTextColor(0xFFFFFFFF.toInt())
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit)
                    setPadding(cu(unit, 15f), cu(unit, 6f), cu(unit, 15f), cu(unit, 6f))
                    background = GradientDrawable().apply { cornerRadius = 15f * unit; setColor(if (law) red else 0x33FFFFFF) }
                })
                lawRow.contentDescription = "Martial Law, ${if (law) "on" else "off"}. Tap to switch"
                // onMarshal defaults to an empty lambda, so a caller that leaves it out gets a row
                // that responds to presses and does nothing.
                lawRow.setOnClickListener { onMarshal() }
                card.addView(lawRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = cu(unit, 10f) })

                // Usage access lets her tell when the user really slept; offer to open its settings.
                if (!Watch.allowed(ctx)) {
                    card.addView(TextView(ctx).apply {
                        text = "Tap to allow Usage access, so she can tell when you really slept. Then switch on Hover80 Launcher."
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * unit)
                        setLineSpacing(cu(unit, 1.5f).toFloat(), 1f)
                        setTextColor(0xFFFFFFFF.toInt())
                        setPadding(cu(unit, 14f), cu(unit, 10f), cu(unit, 14f), cu(unit, 10f))
                        isClickable = true
                        background = GradientDrawable().apply {
                            cornerRadius = 14f * unit
                            setColor(if (nash) 0x144DA6FF else 0x14FF4D6D)
                            setStroke(cu(unit, 1.2f).coerceAtLeast(1), if (nash) 0xB38FD3FF.toInt() else 0xB3FF5C8A.toInt(), 6f * unit, 5f * unit)
                        }
                        setOnClickListener {
                            // If no activity can handle the settings intent, the exception is
                            // swallowed, so the tap does nothing instead of crashing the panel.
                            try { ctx.startActivity(android.content.Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)) }
                            catch (e: Throwable) { }
                        }
                    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = cu(unit, 8f) })
                }
            }
            // An empty 18-unit spacer separates the guard block from the warnings heading, whether
            // or not the guard is on.
            card.addView(android.view.View(ctx), LinearLayout.LayoutParams(-1, cu(unit, 18f)))
        }

        card.addView(TextView(ctx).apply {
            text = if (has(Skin.cur)) "Hear her warnings" else "Her warnings"
            typeface = fonts.hour
            setTextColor(Skin.c(0xFFFFD1EC.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * unit)
            includeFontPadding = false
            setPadding(cu(unit, 2f), 0, 0, cu(unit, 9f))
        })

        if (has(Skin.cur)) {
            // One demo button per warning level; the angry one gets a gradient.
            val warn = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            // Builds one button per entry in LEVELS. Each button's index is passed to onDemo,
            // which matches the level argument that line expects.
            for (lv in 0..2) {
                warn.addView(TextView(ctx).apply {
                    text = LEVELS[lv]
                    gravity = android.view.Gravity.CENTER
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * unit)
                    setTextColor(0xFFFFFFFF.toInt()); minHeight = cu(unit, 46f)
                    isClickable = true
                    background = GradientDrawable().apply {
                        cornerRadius = 23f * unit
                        // Only the angry level gets a top-to-bottom gradient with no stroke. The
                        // other two get a solid fill and an outline in the faded accent colour.
                        if (lv == 2) {
                            colors = when (Skin.cur) {
                                Skin.NASH -> intArrayOf(0xFF2E96E8.toInt(), 0xFF0B4F9E.toInt())
                                Skin.JELLY -> intArrayOf(0xFFFF6FC4.toInt(), 0xFFD81B7A.toInt())
                                else -> intArrayOf(0xFFFF2A4D.toInt(), 0xFF8C0020.toInt())
                            }
                            orientation = GradientDrawable.Orientation.TOP_BOTTOM
                        } else {
                            setColor(if (nash) (if (lv == 0) 0x335FB8FF else 0x592A6FC2)
                                     else (if (lv == 0) 0x33FF5C8A else 0x59C2183F))
                            setStroke(cu(unit, 1.2f).coerceAtLeast(1), redLine)
                        }
                    }
                    contentDescription = "Play her ${LEVELS[lv].lowercase()} warning"
                    setOnClickListener { onDemo(lv) }
                    // The listener returns false, so the touch still reaches the click handler and
                    // onDemo fires. Motion.press is called with true on down and false on up or
                    // cancel, with the same 0.92 value both times.
                    setOnTouchListener { v, ev ->
                        when (ev.actionMasked) {
                            MotionEvent.ACTION_DOWN -> Motion.press(v, true, 0.92f)
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> Motion.press(v, false, 0.92f)
                        }; false
                    }
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { if (lv > 0) leftMargin = cu(unit, 8f) })
            }
            card.addView(warn)
        }
        card.addView(TextView(ctx).apply {
            // Mascots without warnings get no demo buttons, only this text naming the current
            // mascot. It also drops the top padding, because no button row sits above it.
            text = if (has(Skin.cur)) "Play any of them now, with sound. For real she only comes while you use the phone, never during a call or a ringing alarm."
                   else "$her's warnings arrive in a coming update. Switch to Lilith or Nash to try theirs now."
            setTextColor(0x99FFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.5f * unit)
            setPadding(cu(unit, 2f), cu(unit, if (has(Skin.cur)) 10f else 0f), 0, 0)
            setLineSpacing(cu(unit, 1.5f).toFloat(), 1f)
        })
        return card
    }

    /**
     * Turns a design size into whole pixels. With a unit of 2.75, a size of 16 becomes 44.
     */
    private fun cu(u: Float, v: Float) = (v * u).roundToInt()
    /**
     * One time tile: the whole tile is the click target, and a tap calls onTime with the flag that
     * was passed in. The time string arrives already formatted, so the tile shows it as it is.
     */
    private fun cardTile(ctx: Context, u: Float, fonts: Fonts, onTime: (Boolean) -> Unit,
                         name: String, time: String, wake: Boolean): View {
        return PressLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            setPadding(cu(u, 14f), cu(u, 11f), cu(u, 14f), cu(u, 12f))
            background = GradientDrawable().apply {
                cornerRadius = 16f * u
                setColor(0x33000000)
                setStroke(cu(u, 1.2f).coerceAtLeast(1), Skin.c(0x66FF5C8A))
            }
            addView(TextView(ctx).apply {
                text = name; setTextColor(Skin.c(0xFFFF9DBB.toInt()))
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * u)
            })
            addView(TextView(ctx).apply {
                text = time
                setTextColor(0xFFFFFFFF.toInt())
                typeface = fonts.hour
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f * u); includeFontPadding = false
                setPadding(0, cu(u, 5f), 0, 0)
                setShadowLayer(12f * u, 0f, 0f, Skin.c(0xAAFF2A4D.toInt()))
                maxLines = 1
            })
            contentDescription = "$name, $time. Tap to change"
            setOnClickListener { onTime(wake) }
        }
    }
}
