/*
 * A scroll-wheel picker drawn from scratch: five rows, the middle one chosen, the others smaller
 * and fainter with distance. A drag moves the list, a fling carries it on, and on release it
 * settles on the nearest row; a tap above or below the middle steps one row. pos is the scroll
 * position in rows, so index is pos rounded, wrapped round the list when wrap is set, clamped to
 * it otherwise. onChange fires only when the user settles it on another row; set() is silent.
 */
package app.elveto.launcher

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/** A scroll-wheel picker over [items]; [wrap] loops the list. */
class Wheel(ctx: Context, private val unit: Float, private val items: List<String>,
            private val wrap: Boolean, private val face: Typeface) : View(ctx) {
    var onChange: (() -> Unit)? = null
    /** The chosen row, 0 until items.size. */
    var index = 0
        private set
    private var pos = 0f
    private val row = 44f * unit
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = face; textAlign = Paint.Align.CENTER }
    private var downY = 0f
    private var downPos = 0f
    private var moved = false
    private var vt: VelocityTracker? = null
    private var settle: ValueAnimator? = null

    init { isClickable = true; contentDescription = items.getOrNull(0) }

    /** Shows row [i] without telling onChange. */
    fun set(i: Int) { settle?.cancel(); pos = fit(i).toFloat(); index = fit(i); contentDescription = items[index]; invalidate() }

    private fun fit(i: Int) = if (wrap) Math.floorMod(i, items.size) else i.coerceIn(0, items.size - 1)

    override fun onMeasure(w: Int, h: Int) = setMeasuredDimension(MeasureSpec.getSize(w), (row * 5).toInt())

    override fun onDraw(c: Canvas) {
        val cy = height / 2f
        val first = pos.toInt() - 3
        for (k in first..first + 6) {
            if (!wrap && k !in items.indices) continue
            val d = abs(k - pos)
            if (d > 2.6f) continue
            // The middle row is full size and white; each row away shrinks and fades.
            paint.textSize = (30f - 6f * d.coerceAtMost(2f)) * unit
            paint.color = if (d < 0.5f) 0xFFFFFFFF.toInt() else Skin.c(0xFFFFD1EC.toInt())
            paint.alpha = (255 * (1f - d / 2.8f)).toInt().coerceIn(0, 255)
            if (d < 0.5f) paint.setShadowLayer(10f * unit, 0f, 0f, Skin.c(0x99E0308F.toInt())) else paint.clearShadowLayer()
            val y = cy + (k - pos) * row
            c.drawText(items[Math.floorMod(k, items.size)], width / 2f, y - (paint.descent() + paint.ascent()) / 2f, paint)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                settle?.cancel(); parent?.requestDisallowInterceptTouchEvent(true)
                downY = e.y; downPos = pos; moved = false
                vt = VelocityTracker.obtain().also { it.addMovement(e) }
            }
            MotionEvent.ACTION_MOVE -> {
                vt?.addMovement(e)
                if (abs(e.y - downY) > 6f * unit) moved = true
                if (moved) { pos = bound(downPos - (e.y - downY) / row); invalidate() }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                vt?.addMovement(e); vt?.computeCurrentVelocity(1000)
                val v = vt?.yVelocity ?: 0f
                vt?.recycle(); vt = null
                // A tap steps one row toward it; a fling runs on for a third of a second's worth.
                val to = if (!moved) pos.roundToInt() + (if (e.y < height / 2f - row / 2f) -1 else if (e.y > height / 2f + row / 2f) 1 else 0)
                         else (pos - v / row * 0.3f).roundToInt()
                settleAt(bound(to.toFloat()).roundToInt())
            }
        }
        return true
    }

    private fun bound(p: Float) = if (wrap) p else p.coerceIn(0f, (items.size - 1).toFloat())

    private fun settleAt(to: Int) {
        settle = ValueAnimator.ofFloat(pos, to.toFloat()).setDuration(220).apply {
            interpolator = Motion.inOut
            addUpdateListener { pos = it.animatedValue as Float; invalidate() }
            start()
        }
        val was = index
        index = fit(to); contentDescription = items[index]
        // The list keeps pos unwrapped while it turns; it is folded back once it stops.
        settle?.addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(a: android.animation.Animator) { pos = index.toFloat(); invalidate() }
        })
        if (index != was) onChange?.invoke()
    }
}
