/*
 * Supplies the launcher's shared view animations: a ViewPropertyAnimator press bounce,
 * layout-animation controllers for staggered list and grid entrances, and a per-page polish
 * routine. `polish` registers a global-layout listener on a page root; on every layout pass it
 * walks the tree, gives small clickable views a StateListAnimator press effect, and watches each
 * single-child ScrollView's content for a swap. A swap is detected when the content's first child
 * changes identity; texts missing from the previous snapshot then fade up, and changed ₱ amounts
 * count from their old value. `quiet` writes a process-wide map that the next detected swap reads
 * and clears, so it must be called before that layout pass.
 */
package app.elveto.launcher

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.StateListAnimator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.GridLayoutAnimationController
import android.view.animation.LayoutAnimationController
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.AbsSeekBar
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView

import java.util.Locale
import java.util.WeakHashMap
import kotlin.math.abs

/** Shared motion: bounce press feedback, list/grid entrances and page polish. */
object Motion {
    /** Bounce press feedback: shrink on down, overshoot-spring back on up. */
    fun press(v: View, down: Boolean, depth: Float) {
        // Cancelling first means a quick down/up starts each phase from the current scale instead
        // of queueing behind the previous one.
        v.animate().cancel()
        if (down) {
            v.animate().scaleX(depth).scaleY(depth).setStartDelay(0)
                .setDuration(110).setInterpolator(DecelerateInterpolator()).start()
        } else {
            // The release takes more than three times as long as the press so the overshoot has
            // time to spring past 1 and settle.
            v.animate().scaleX(1f).scaleY(1f).setStartDelay(0)
                .setDuration(380).setInterpolator(bounce).start()
        }
    }

    // Emphasized easing: fast start, soft landing.
    val emph: TimeInterpolator = PathInterpolator(0.05f, 0.7f, 0.1f, 1f)
    // further movement interpolators
    val out: TimeInterpolator = PathInterpolator(0.3f, 0f, 0.8f, 0.15f)
    val inOut: TimeInterpolator = PathInterpolator(0.4f, 0f, 0.6f, 1f)
    private val bounce = OvershootInterpolator(3f)

    /** Cascaded entrance: each child slides up 45% + fades, staggered. */
    fun listIn(delay: Long = 0): LayoutAnimationController {
        // Passing true makes the children share the set's interpolator, so the PathInterpolator
        // assigned below drives both the fade and the slide.
        val set = AnimationSet(true).apply {
            addAnimation(AlphaAnimation(0f, 1f))
            addAnimation(TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.45f, Animation.RELATIVE_TO_SELF, 0f))
            // With the 0.16 delay below, consecutive children start 0.16 × 360 ≈ 58 ms apart.
            duration = 360
            startOffset = delay
            // fillBefore applies the starting state (transparent, shifted down) during
            // startOffset, so items do not show at rest before their turn.
            fillBefore = true
            interpolator = PathInterpolator(0.05f, 0.7f, 0.1f, 1f)
        }
        return LayoutAnimationController(set, 0.16f)        // each item starts 16% of the duration after the previous
    }

    // containers whose next content swap should not animate
    private val quiet = WeakHashMap<View, Boolean>()
    /**
     * Entries are consumed by `polish` on the container's next detected swap; weak keys let
     * discarded containers drop out.
     */
    fun quiet(v: View) { quiet[v] = true }
    // per view class: does some app class in its hierarchy override setPressed
    // (then the view draws its own press visuals)
    private val ownPress = HashMap<Class<*>, Boolean>()
    /**
     * The result is cached per concrete class, including false results, so reflection runs once
     * per class.
     */
    private fun pressesItself(v: View): Boolean {
        val c = v::class.java
        ownPress[c]?.let { return it }
        var cur: Class<*>? = c
        var r = false
        // The search stops at the first class outside the app package, so framework setPressed
        // implementations never count.
        while (cur != null && cur.name.startsWith("app.elveto")) {
            if (cur.declaredMethods.any { it.name == "setPressed" }) { r = true; break }
            cur = cur.superclass
        }
        return r.also { ownPress[c] = it }
    }
    /**
     * The animators have no target; StateListAnimator binds them to the view it is attached to.
     */
    private fun pressAnimTo(to: Float, dur: Long, ip: TimeInterpolator) =
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(null, View.SCALE_X, to),
                ObjectAnimator.ofFloat(null, View.SCALE_Y, to))
            duration = dur; interpolator = ip
        }
    private fun pressAnim(depth: Float) = StateListAnimator().apply {
        addState(intArrayOf(android.R.attr.state_pressed),
            pressAnimTo(depth, 120, DecelerateInterpolator()))
        // The empty state set matches every state, so leaving pressed plays the overshoot back to
        // full size.
        addState(intArrayOf(), pressAnimTo(1f, 420, OvershootInterpolator(2.6f)))
    }
    /**
     * Matches the first number with optional comma grouping and decimals, e.g. "1,234.50" in
     * "₱1,234.50 due".
     */
    private val numRe = Regex("[0-9][0-9,]*([.][0-9]+)?")
    /**
     * Only texts containing ₱ yield an amount; "₱1,234.50" gives 1234.5, and text with ₱ but no
     * digits gives null.
     */
    private fun amountOf(t: String): Double? =
        if ('₱' in t) numRe.find(t)?.value?.replace(",", "")?.toDoubleOrNull() else null
    private fun roll(tv: TextView, from: Double, text: CharSequence) {
        val s = text.toString()
        val m = numRe.find(s) ?: return
        // Text around the number stays fixed while only the number itself counts.
        val pre = s.substring(0, m.range.first)
        val suf = s.substring(m.range.last + 1)
        val to = m.value.replace(",", "").toDouble()
        // The decimal count comes from the new text: "1,234.50" gives "%,.2f", and "900" gives
        // "%,.0f".
        val fmt = "%,." + m.value.substringAfter('.', "").length + "f"
        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 520; interpolator = emph
            addUpdateListener {
                // Locale.US keeps comma grouping and a dot decimal; rolling 1000 to 2000 with
                // "%,.2f" shows "1,500.00" halfway.
                tv.text = pre + fmt.format(Locale.US, from + (to - from) * (it.animatedValue as Float)) + suf
            }
            addListener(object : AnimatorListenerAdapter() {
                // Both end and cancel restore the exact CharSequence passed in, keeping any spans
                // the formatted frames dropped.
                override fun onAnimationEnd(a: Animator) { tv.text = text }
                override fun onAnimationCancel(a: Animator) { tv.text = text }
            })
        }
        val detach = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            // Cancelling on detach triggers onAnimationCancel, so the view is left holding its
            // real text.
            override fun onViewDetachedFromWindow(v: View) { anim.cancel() }
        }
        tv.addOnAttachStateChangeListener(detach)
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(a: Animator) { tv.removeOnAttachStateChangeListener(detach) }
        })
        anim.start()
    }

    /**
     * Snapshot of one visible text: right edge and top relative to the container, plus its ₱
     * amount when present.
     */
    private class Seen(val text: String, val right: Int, val y: Int, val num: Double?)

    private fun polishTexts(loc: IntArray, base: IntArray, g: ViewGroup): MutableList<Seen> =
        mutableListOf<Seen>().also { out ->
            g.getLocationInWindow(base)
            fun walk(v: View) {
                if (v.visibility != View.VISIBLE) return
                if (v is TextView && v !is EditText) {
                    val t = v.text?.toString().orEmpty()
                    if (t.isNotBlank()) {
                        v.getLocationInWindow(loc)
                        out.add(Seen(t, loc[0] - base[0] + v.width, loc[1] - base[1], amountOf(t)))
                    }
                    return
                }
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(g)
        }

    /** Texts that changed since the last layout pass. Counted multiset so a label kept
     *  before AND after a new line is never mistaken for the changed one. */
    private fun polishChanged(loc: IntArray, base: IntArray, dp: Float,
                              g: ViewGroup, before: List<Seen>) {
        // Counts of each text from the previous snapshot; every matching text now seen consumes
        // one count.
        val keep = HashMap<String, Int>()
        for (s in before) keep[s.text] = (keep[s.text] ?: 0) + 1
        val nums = before.filter { it.num != null }.toMutableList()
        g.getLocationInWindow(base)
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v !is EditText) {
                val t = v.text?.toString().orEmpty()
                if (t.isNotBlank()) {
                    val k = keep[t] ?: 0
                    // If "Total" appeared twice before and three times now, the first two are
                    // consumed and only the third animates.
                    if (k > 0) { keep[t] = k - 1 } else {
                        v.getLocationInWindow(loc)
                        val right = loc[0] - base[0] + v.width
                        val y = loc[1] - base[1]
                        val num = amountOf(t)
                        v.animate().cancel()
                        // The drop is 60% of the view's height, capped at 18 dp.
                        v.translationY = minOf(v.height * 0.6f, 18f * dp); v.alpha = 0f
                        v.animate().translationY(0f).alpha(1f).setStartDelay(0)
                            .setDuration(300).setInterpolator(emph).start()
                        if (num != null) {
                            // An old amount pairs with a new one when right edges are within 28 dp
                            // and tops within 90 dp; among those, the vertically nearest wins.
                            val hit = nums.filter {
                                abs(it.right - right) < 28f * dp &&
                                abs(it.y - y) < 90f * dp
                            }.minByOrNull { abs(it.y - y) }
                            if (hit != null) {
                                // Removing the match stops one old amount from seeding two rolls.
                                nums.remove(hit)
                                // hit.num cannot be null because `nums` kept only entries with
                                // amounts; equal values skip the roll.
                                if (hit.num != num) roll(v, hit.num!!, v.text)
                            }
                        }
                    }
                }
                return
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(g)
    }

    /**
     * Motion polish for one page. Install on the page root:
     *  - any small clickable control without its own state-list animator or
     *    setPressed override gets a press animation (scale-down + bounce back);
     *    wide controls shrink less than small ones;
     *  - when the content of a single-child ScrollView is swapped, only the texts
     *    that actually changed animate in, and changed ₱ amounts roll from their
     *    old value. `quiet(v)` opts a container out of its next swap.
     * The page's own OnGlobalLayoutListener is registered while the page is attached.
     */
    fun polish(page: ViewGroup) {
        // Maps each ScrollView content to the first child seen on the previous pass; identity
        // comparison detects a swap.
        val last = WeakHashMap<ViewGroup, View?>()
        val before = WeakHashMap<ViewGroup, MutableList<Seen>>()
        val dp = page.resources.displayMetrics.density
        val loc = IntArray(2)
        val base = IntArray(2)
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            if (!page.isAttachedToWindow) return@OnGlobalLayoutListener
            fun walk(v: View) {
                // Views that already have a StateListAnimator are skipped, so a view is configured
                // once and custom animators are kept.
                if (v !== page && v.isClickable && v.stateListAnimator == null && v.width > 0 &&
                    v.height < page.height * 0.4f &&
                    v !is EditText && v !is CompoundButton &&
                    v !is AbsSeekBar &&
                    v !is ScrollView &&
                    v !is HorizontalScrollView) {
                    if (!pressesItself(v))
                        // Wide controls shrink less: on a 1000 px page an 800 px button gets 0.97
                        // and a 300 px one gets 0.93.
                        v.stateListAnimator = pressAnim(if (v.width > page.width * 0.7f) 0.97f else 0.93f)
                }
                if (v is ScrollView && v.childCount == 1) {
                    val k = v.getChildAt(0) as? ViewGroup
                    if (k != null) {
                        val first = if (k.childCount > 0) k.getChildAt(0) else null
                        // The first pass for a container only records state, so its initial
                        // content never animates.
                        val changed = k in last && last[k] !== first
                        last[k] = first
                        val oldTexts = before[k]
                        // quiet.remove returns null when the container was not quieted, and
                        // removes the flag in the same step.
                        if (changed && first != null && quiet.remove(k) == null && oldTexts != null)
                            polishChanged(loc, base, dp, k, oldTexts)
                        // The quiet flag is dropped on every detected swap, even one that skipped
                        // animation.
                        if (changed) quiet.remove(k)
                        // The new snapshot becomes the baseline that the next swap is compared
                        // against.
                        if (first != null) before[k] = polishTexts(loc, base, k)
                    }
                }
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(page)
        }
        page.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Registration follows each attach because a detached view's tree observer is not
                // the window's.
                v.viewTreeObserver.addOnGlobalLayoutListener(listener)
            }
            override fun onViewDetachedFromWindow(v: View) {
                v.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        })
        // A page that is already attached has missed its attach callback, so the listener is added
        // directly.
        if (page.isAttachedToWindow)
            page.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    /** Grid-launcher entrance: slide-up + fade + scale per cell, staggered. */
    fun gridIn(delay: Long = 0): GridLayoutAnimationController {
        val set = AnimationSet(true).apply {
            addAnimation(AlphaAnimation(0f, 1f))
            addAnimation(TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.35f, Animation.RELATIVE_TO_SELF, 0f))
            // Cells grow from 85% about their own center while sliding up 35% of their height.
            addAnimation(ScaleAnimation(0.85f, 1f, 0.85f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f))
            duration = 320
            startOffset = delay
            fillBefore = true
            interpolator = PathInterpolator(0.05f, 0.7f, 0.1f, 1f)
        }
        // Column and row delays are fractions of the 320 ms duration: 32 ms between cells and 38.4
        // ms between rows.
        return GridLayoutAnimationController(set, 0.1f, 0.12f).apply {
            // row by row, left to right, top to bottom
            setDirection(GridLayoutAnimationController.DIRECTION_LEFT_TO_RIGHT)
            setDirectionPriority(GridLayoutAnimationController.PRIORITY_ROW)
        }
    }
}
