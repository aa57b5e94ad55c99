/*
 * A custom View draws one month as a seven-column calendar, Sunday first, and turns taps into a
 * chosen date. Every size comes from unit, so the header, the weekday row and the cells scale
 * together. onMeasure asks weeks() for the month's row count, so show() and the header arrows,
 * which change month, also request layout. A tap on today or a later day sets picked, which
 * repaints, and then calls onPick.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** A from-scratch month calendar. */
class MonthGrid(ctx: Context, private val unit: Float, private val face: Typeface) : View(ctx) {

    var onPick: ((LocalDate) -> Unit)? = null
    /**
     * Setting picked directly only repaints; onPick fires only from a tap.
     */
    var picked: LocalDate? = null
        set(v) { field = v; invalidate() }

    /**
     * Always kept at day 1, so month.dayOfWeek is the weekday the grid starts on.
     */
    private var month = LocalDate.now().withDayOfMonth(1)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val head  = unit * 44f
    private val namesHeight = unit * 24f
    private val cell  = unit * 42f

    fun show(d: LocalDate) { month = d.withDayOfMonth(1); requestLayout(); invalidate() }

    private fun weeks(): Int {
        // DayOfWeek runs Monday=1 to Sunday=7, so % 7 turns it into a column. A 31-day month
        // starting Saturday gives (6 + 31 + 6) / 7 = 6 rows.
        val first = month.dayOfWeek.value % 7 // 0 = Sunday
        return (first + month.lengthOfMonth() + 6) / 7
    }

    override fun onMeasure(w: Int, h: Int) {
        // Height is the header, the weekday row, one cell per week and 8 units of bottom padding.
        setMeasuredDimension(MeasureSpec.getSize(w),
            (head + namesHeight + cell * weeks() + unit * 8f).toInt())
    }

    override fun onDraw(c: Canvas) {
        val colW = width / 7f
        val today = LocalDate.now()
        val p = paint

        // Header: month name + year, with neon glow
        p.typeface = face
        p.textAlign = Paint.Align.CENTER
        p.color = Skin.c(0xFFFFD1EC.toInt()); p.textSize = unit * 19f
        p.setShadowLayer(unit * 10f, 0f, 0f, Skin.c(0x88E0308F.toInt()))
        c.drawText("${month.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)} ${month.year}",
            width / 2f, head * 0.62f, p)
        p.clearShadowLayer()

        // Nav chevrons
        p.style = Paint.Style.STROKE; p.strokeWidth = unit * 2.2f; p.strokeCap = Paint.Cap.ROUND
        val ny = head * 0.48f
        // The back arrow is dimmed once the current month is shown, the same test onTouchEvent
        // uses to refuse going back.
        val canPrev = month.isAfter(today.withDayOfMonth(1))
        p.color = if (canPrev) Skin.c(0xFFFF8AC6.toInt()) else 0x33FFFFFF
        c.drawPath(Path().apply { moveTo(colW * 0.55f, ny - unit * 7); lineTo(colW * 0.4f, ny); lineTo(colW * 0.55f, ny + unit * 7) }, p)
        p.color = Skin.c(0xFFFF8AC6.toInt())
        c.drawPath(Path().apply { moveTo(width - colW * 0.55f, ny - unit * 7); lineTo(width - colW * 0.4f, ny); lineTo(width - colW * 0.55f, ny + unit * 7) }, p)

        // Weekday labels
        p.style = Paint.Style.FILL; p.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        p.textSize = unit * 12f; p.color = 0x99FFFFFF.toInt()
        val letters = "SMTWTFS"
        for (i in 0 until 7)
            c.drawText(letters[i].toString(), colW * (i + 0.5f), head + namesHeight * 0.6f, p)

        // Day cells
        val first = month.dayOfWeek.value % 7
        val days = month.lengthOfMonth()
        p.textSize = unit * 15f
        for (day in 1..days) {
            // idx is the slot counted from the grid's first Sunday. With first = 3, day 5 gives
            // idx 7, which is column 0 of row 1.
            val idx = first + day - 1
            val cx = colW * (idx % 7 + 0.5f)
            val cy = head + namesHeight + cell * (idx / 7 + 0.5f)
            val date = month.withDayOfMonth(day)
            val past = date.isBefore(today)
            if (date == picked) {
                p.color = Skin.c(0xFFE0308F.toInt())
                c.drawCircle(cx, cy, cell * 0.42f, p)
            } else if (date == today) {
                // The ring is stroked and the style goes back to FILL, so the picked disc and the
                // day numbers still draw solid.
                p.style = Paint.Style.STROKE; p.strokeWidth = unit * 1.4f
                p.color = Skin.c(0xAAFF8AC6.toInt())
                c.drawCircle(cx, cy, cell * 0.40f, p)
                p.style = Paint.Style.FILL
            }
            p.color = when {
                date == picked -> 0xFFFFFFFF.toInt()
                past -> 0x40FFFFFF              // greyed out
                else -> 0xE6FFFFFF.toInt()
            }
            // Ascent is negative, so this offset centers the digits vertically on cy.
            c.drawText(day.toString(), cx, cy - (p.descent() + p.ascent()) / 2f, p)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            // Returning true on DOWN keeps the rest of the gesture coming to this view.
            parent?.requestDisallowInterceptTouchEvent(false)
            return true
        }
        if (e.actionMasked != MotionEvent.ACTION_UP) return true
        val colW = width / 7f
        val today = LocalDate.now()
        if (e.y < head) {
            when {   // month navigation
                // Arrow hit zones are 1.2 columns wide. Going forward stops 24 months past today.
                e.x < colW * 1.2f && month.isAfter(today.withDayOfMonth(1)) ->
                    month = month.minusMonths(1)
                e.x > width - colW * 1.2f && month.isBefore(today.withDayOfMonth(1).plusMonths(24)) ->
                    month = month.plusMonths(1)
            }
            // The new month may have a different number of rows, so the height is measured again.
            requestLayout(); invalidate(); return true
        }
        if (e.y < head + namesHeight) return true
        val col = (e.x / colW).toInt().coerceIn(0, 6)
        val row = ((e.y - head - namesHeight) / cell).toInt()
        // This reverses idx. Column 0 of row 1 with first = 3 gives 7 - 3 + 1 = 5. Results outside
        // the month, such as blank slots or taps below the grid, fail the range check.
        val day = row * 7 + col - (month.dayOfWeek.value % 7) + 1
        if (day in 1..month.lengthOfMonth()) {
            val date = month.withDayOfMonth(day)
            if (!date.isBefore(today)) { // past days are not admissible
                picked = date; performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
                onPick?.invoke(date)
            }
        }
        return true
    }
}
