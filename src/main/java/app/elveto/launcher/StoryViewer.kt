/*
 * Shows a list of posts as a full-screen, auto-advancing story dialog, with a progress strip,
 * header, reaction row, caption and action pills. The dialog holds the shared state: the current
 * index, the timer fields, the voice player and the count roll-up values. The inner Stage view
 * reads that state on every frame and changes it through show, next, prev and pause. Photos are
 * decoded on a single background thread and handed back to the UI thread. Drawing keeps requesting
 * frames until the timer runs out, then advances. Touches land on hit rectangles that the previous
 * frame laid out.
 */
package app.elveto.launcher

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import java.util.concurrent.Executors

/**
 * Full-screen story viewer. The photo fills the screen; the caption sits at the bottom
 * in white type with a soft shadow.
 *
 * View and reaction counts ease from the last shown values toward the current ones, and a
 * row of emoji lets the viewer react. An optional voice note plays; tap to pause/resume it.
 */
class StoryViewer(
  ctx: Context,
  private val fonts: Fonts,
  private val unit: Float,
  private val face: Bitmap?,
  private val name: String,
  private val posts: List<MyDay.Post>,
  start: Int,
  private val onReply: (MyDay.Post) -> Unit,
  private val onArchive: (() -> Unit)?,
) : Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

  /**
   * With an empty list the upper bound is (−1).coerceAtLeast(0) = 0, so i is 0; show and onDraw
   * both check for emptiness before indexing.
   */
  private var i = start.coerceIn(0, (posts.size - 1).coerceAtLeast(0))
  /**
   * One worker thread, so photo decodes run one at a time in request order; the dismiss listener
   * shuts it down.
   */
  private val io = Executors.newSingleThreadExecutor()
  /**
   * Entries are never removed, so each index is decoded at most once per viewer; only the UI
   * thread writes finished bitmaps.
   */
  private val bmps = HashMap<Int, Bitmap?>()                         // null = loading
  private var shownAt = 0L
  /**
   * Reset to 6000 for every post and lengthened only by playVoice.
   */
  private var lengthMs = 6000L
  private var pausedAt = 0L                                          // when the current hold began; 0 = not paused
  private var player: MediaPlayer? = null
  private var voiceOn = false
  /**
   * The view and reaction counts shown on screen ease from fromV/fromR to toV/toR, starting at
   * rollAt.
   */
  private var rollAt = 0L   // live count roll-up start
  private var fromV = 0
  private var fromR = 0
  private var toV = 0
  private var toR = 0
  /**
   * Set by show and cleared by the next onDraw, so each post fires exactly one burst of floating
   * reactions.
   */
  private var burst = false
  private val accent: Int = Skin.cur.accent
  private val view: Stage

  /** Called after the viewer has been dismissed. */
  var onClosed: (() -> Unit)? = null

  /**
   * The view is assigned before show(i) runs, because show invalidates it and load posts results
   * through it.
   */
  init {
    view = Stage(ctx)
    window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
    window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    setContentView(view, ViewGroup.LayoutParams(-1, -1))
    // Releases the player and stops pending decodes before notifying the caller.
    setOnDismissListener { stopVoice(); io.shutdownNow(); onClosed?.invoke() }
    show(i)
  }

  /**
   * The null placeholder is stored before the task is queued, so a repeated call during a decode
   * does not queue a second one. The bitmap is stored through view.post, so the map is only
   * changed on the UI thread.
   */
  private fun load(k: Int) {
    if (k < 0 || k >= posts.size || bmps.containsKey(k)) return
    bmps[k] = null
    io.execute {
      val b = MyDay.bitmap(context, posts[k].photo)
      view.post { bmps[k] = b; view.invalidate() }
    }
  }

  /**
   * Restarts the timer, clears leftover pops, sets up the count roll-up and replaces any playing
   * voice for post k. The post is also marked as seen.
   */
  private fun show(k: Int) {
    if (posts.isEmpty()) { dismiss(); return }
    i = k
    load(i); load(i + 1)                              // prefetch the next photo too
    val p = posts[i]
    MyDay.markSeen(context, p)
    shownAt = SystemClock.uptimeMillis()
    pausedAt = 0L; lengthMs = 6000L
    view.clearPops()
    // live-count roll-up: start from what we showed last time, easing to current
    val v = MyDay.views(p); val r = MyDay.reacts(context, p)
    val last = MyDay.lastCounts(context, p)
    // Clamping keeps the roll from counting down; for example, last shown 120 with 100 now starts
    // at 100 and shows 100 throughout.
    fromV = last.first.coerceAtMost(v); fromR = last.second.coerceAtMost(r)
    toV = v; toR = r; rollAt = SystemClock.uptimeMillis(); burst = true
    // Saved after reading the previous values, so the next opening rolls from these numbers.
    MyDay.saveCounts(context, p, v, r)                // remember what was shown this time
    stopVoice()
    if (p.voice.isNotEmpty()) playVoice(p)
    view.invalidate()
  }

  /**
   * On the last post this closes the viewer instead of wrapping around.
   */
  private fun next() { if (i + 1 < posts.size) show(i + 1) else dismiss() }
  /**
   * On the first post this re-shows post 0, which restarts its timer and voice.
   */
  private fun prev() { show((i - 1).coerceAtLeast(0)) }

  /**
   * Plays the note from an app asset and stretches the timer to fit it. An 8000 ms note gives
   * max(6000, 8900) = 8900 ms, while a 3000 ms note keeps 6000. Any failure leaves voiceOn false
   * and the timer at its default.
   */
  private fun playVoice(p: MyDay.Post) {
    try {
      val afd = context.assets.openFd(p.voicePath)
      player = MediaPlayer().apply {
        setAudioAttributes(AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        // The descriptor is closed once the data source is set, before the player is prepared.
        afd.use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        setOnCompletionListener { voiceOn = false; view.invalidate() }
        // prepare() is synchronous, so duration is known on the next line.
        prepare()
        lengthMs = kotlin.math.max(6000L, duration + 900L)
        start()
      }
      voiceOn = true
    } catch (_: Throwable) { voiceOn = false }
  }

  /**
   * Safe to call with no player; errors from release are ignored.
   */
  private fun stopVoice() {
    runCatching { player?.release() }
    player = null; voiceOn = false
  }

  /**
   * Each branch is guarded by pausedAt, so repeated holds or releases have no effect.
   */
  private fun pause(on: Boolean) {                                  // finger-hold pauses the timer and the voice
    if (on && pausedAt == 0L) {
      pausedAt = SystemClock.uptimeMillis()
      runCatching { player?.pause() }
    } else if (!on && pausedAt != 0L) {
      // Moving shownAt forward by the hold length resumes progress where it stopped. For example,
      // shown at 1000 and held from 2000 to 3500 gives shownAt 2500.
      shownAt += SystemClock.uptimeMillis() - pausedAt             // credit the hold time back
      pausedAt = 0L
      runCatching { if (voiceOn) player?.start() }
    }
  }

  /**
   * Draws the whole viewer each frame and lays out the hit rectangles that onTouchEvent checks
   * afterwards.
   */
  private inner class Stage(ctx: Context) : View(ctx) {
    private val img = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shade = Paint()

    private val title = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE; textSize = unit * 15f; typeface = Typeface.create(fonts.label, Typeface.BOLD)
      setShadowLayer(unit * 6f, 0f, 0f, 0x99000000.toInt())        // legible on any photo
    }
    private val dim = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      color = 0xCCFFFFFF.toInt(); textSize = unit * 13f; typeface = fonts.label
      setShadowLayer(unit * 6f, 0f, 0f, 0x99000000.toInt())
    }
    private val cap = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE; textSize = unit * 16.5f; setShadowLayer(unit * 8f, 0f, unit * 1f, 0xCC000000.toInt())
    }
    private val pill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pillText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE; textSize = unit * 14f; typeface = Typeface.create(fonts.label, Typeface.BOLD)
    }
    private val faceP = Paint(Paint.ANTI_ALIAS_FLAG)

    private val dst = RectF()

    /**
     * Layers from back to front: photo, two gradients, progress strip, header, pills, counts,
     * reaction row, caption, then pops. It ends by scheduling the next frame or the advance.
     */
    override fun onDraw(c: Canvas) {
      val W = width.toFloat(); val H = height.toFloat()
      c.drawColor(Color.BLACK)
      if (posts.isEmpty()) return
      val p = posts[i]
      // center-crop the photo
      bmps[i]?.let { b ->
        val s = maxOf(W / b.width, H / b.height)
        val w = b.width * s; val h = b.height * s
        dst.set((W - w) / 2, (H - h) / 2, (W + w) / 2, (H + h) / 2)
        c.drawBitmap(b, null, dst, img)
      }
      // gradients so type reads on any photo
      shade.shader = LinearGradient(0f, 0f, 0f, unit * 150f,
        0x99000000.toInt(), 0, Shader.TileMode.CLAMP)
      c.drawRect(0f, 0f, W, unit * 150f, shade)
      shade.shader = LinearGradient(0f, H - unit * 300f, 0f, H,
        0, 0xCC000000.toInt(), Shader.TileMode.CLAMP)
      c.drawRect(0f, H - unit * 300f, W, H, shade)
      // segmented progress
      val nowMs = if (pausedAt != 0L) pausedAt else SystemClock.uptimeMillis()
      val prog = ((nowMs - shownAt).toFloat() / lengthMs).coerceIn(0f, 1f)
      val topY = unit * 30f; val padX = unit * 10f; val gap = unit * 4f
      // The window ends at the current post. With 50 posts and i = 45, pn = 40 and winStart = 6,
      // so segments show posts 6–45 with the current one last.
      val pn = posts.size.coerceAtMost(40)                          // at most 40 segments
      val winStart = (i - pn + 1).coerceAtLeast(0)                  // first post in the segment window
      val segW = (W - padX * 2 - gap * (pn - 1)) / pn
      for (s in 0 until pn) {
        val sx = padX + s * (segW + gap)
        bar.color = 0x55FFFFFF.toInt()
        c.drawRoundRect(sx, topY, sx + segW, topY + unit * 2.6f, unit * 2f, unit * 2f, bar)
        // Earlier posts are full, the current one shows partial progress, and later ones are
        // empty.
        val fill = when ((winStart + s).compareTo(i)) { -1 -> 1f; 0 -> prog; else -> 0f }
        if (fill > 0f) { bar.color = Color.WHITE
          c.drawRoundRect(sx, topY, sx + segW * fill, topY + unit * 2.6f, unit * 2f, unit * 2f, bar) }
      }
      // face, name, age and close button, top
      val headY = topY + unit * 12f; val faceSz = unit * 36f
      face?.let { fb ->
        faceP.shader = BitmapShader(fb, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).also {
          val s = maxOf(faceSz / fb.width, faceSz / fb.height); val mx = Matrix(); mx.setScale(s, s)
          mx.postTranslate(padX + (faceSz - fb.width * s) / 2, headY + (faceSz - fb.height * s) / 2); it.setLocalMatrix(mx)
        }
        c.drawCircle(padX + faceSz / 2, headY + faceSz / 2, faceSz / 2, faceP)
      }
      // accent ring around the face
      ring.strokeWidth = unit * 2f; ring.color = accent
      c.drawCircle(padX + faceSz / 2, headY + faceSz / 2, faceSz / 2 + unit * 1.5f, ring)
      c.drawText(name, padX + faceSz + unit * 10f, headY + unit * 16f, title)
      c.drawText(MyDay.ago(p.at), padX + faceSz + unit * 10f, headY + unit * 33f, dim)
      // close button, top right
      btnClose.set(W - unit * 52f, headY - unit * 4f, W - unit * 8f, headY + unit * 40f)
      val xw = title.measureText("✕")
      // The size is changed only for the ✕ glyph and restored on the next line, so the name drawn
      // on the next frame keeps its 15-unit size.
      c.drawText("✕", btnClose.centerX() - xw / 2, btnClose.centerY() + unit * 6f, title.apply { textSize = unit * 20f })
      title.textSize = unit * 15f
      // action pills: reply, voice, story so far; kept above the nav bar
      val navInset = rootWindowInsets?.let {
        // API 30 and later read the navigation-bar inset by type; older releases use the
        // system-window bottom inset.
        if (Build.VERSION.SDK_INT >= 30) it.getInsets(WindowInsets.Type.navigationBars()).bottom else @Suppress("DEPRECATION") it.systemWindowInsetBottom
      } ?: 0
      val ctrlY = H - navInset - unit * 62f
      var px = padX + unit * 4f
      // Each pill is as wide as its label plus 32 units of padding, and the next one starts 8
      // units to the right.
      btnReply.set(px, ctrlY, px + pillText.measureText(replyLabel) + unit * 32f, ctrlY + unit * 40f)
      drawPill(c, btnReply, replyLabel, false); px = btnReply.right + unit * 8f
      if (p.voice.isNotEmpty()) {
        // The pause glyph shows only while audio is playing and no finger is holding the screen.
        val vl = if (voiceOn && pausedAt == 0L) "❚❚  Voice" else "▶  Voice"
        btnVoice.set(px, ctrlY, px + pillText.measureText(vl) + unit * 32f, ctrlY + unit * 40f)
        drawPill(c, btnVoice, vl, voiceOn)
      } else btnVoice.setEmpty()
      if (onArchive != null) { val aw = pillText.measureText("Story so far")
        val ax = W - padX - unit * 4f; btnAll.set(ax - aw - unit * 32f, ctrlY, ax, ctrlY + unit * 40f)
        drawPill(c, btnAll, "Story so far", false) } else btnAll.setEmpty()
      // reaction row above the pills
      val emoY = ctrlY - unit * 50f
      val myR = MyDay.myReact(context, p)
      // counts ease from the last shown values to the current ones
      val rt = ((SystemClock.uptimeMillis() - rollAt) / 1500f).coerceIn(0f, 1f)
      // Cubic ease-out over 1500 ms. At rt = 0.5 ease is 0.875, so a roll from 100 to 140 shows
      // 135.
      val ease = 1f - (1f - rt) * (1f - rt) * (1f - rt)
      // Once the roll finishes, the counts are read live rather than taken from toV/toR.
      val sv = if (rt >= 1f) MyDay.views(p) else fromV + ((toV - fromV) * ease).toInt()
      val sr = if (rt >= 1f) MyDay.reacts(context, p) else fromR + ((toR - fromR) * ease).toInt()
      val counts = "👁 ${MyDay.count(sv)}    ${MyDay.topReacts(p)} ${MyDay.count(sr)}"
      c.drawText(counts, padX + unit * 6f, emoY + unit * 25f, dim)
      // one burst of the post's top reactions when it is shown
      if (burst) { burst = false
        val sets = MyDay.topList(p)
        val nowB = SystemClock.uptimeMillis()
        // Centres the burst horizontally on the top-reaction emoji within the counts line.
        val cxc = padX + unit * 6f + dim.measureText("👁 ${MyDay.count(sv)}    ") + dim.measureText(MyDay.topReacts(p)) / 2f
        // Seven pops plus one for every 25 new reactions, up to 16; 100 new reactions give 11.
        val n = 7 + ((toR - fromR) / 25).coerceIn(0, 9)
        repeat(n) { k ->
          pops.add(Pop(sets[k % sets.size], cxc + ((Math.random() - 0.5) * 30 * unit).toFloat(),
            emoY + unit * 8f, nowB + 150L + k * 170L, ((Math.random() - 0.4) * 70 * unit).toFloat(), small = true))
        } }
      // While held, the frame loop at the end of onDraw stops, so this keeps the roll animating.
      if (rt < 1f && pausedAt != 0L) postInvalidateOnAnimation()
      var rx = W - padX - unit * 4f
      // Lays the reaction buttons out right to left, 38 units wide with a 41-unit step.
      for (ri in btnReact.indices.reversed()) {
        val e = MyDay.REACTS[ri]; btnReact[ri].set(rx - unit * 38f, emoY, rx, emoY + unit * 38f); rx -= unit * 41f
        // The current reaction gets a circle in the accent colour at 0xB3 alpha.
        if (e == myR) { pill.color = (0xB3000000.toInt() or (accent and 0xFFFFFF)); c.drawCircle(btnReact[ri].centerX(), btnReact[ri].centerY(), unit * 19f, pill) }
        emo.textSize = if (e == myR) 27f * unit else 24f * unit; emo.alpha = 255
        // Subtracting half of ascent plus descent centres the glyph vertically in its button.
        c.drawText(e, btnReact[ri].centerX() - emo.measureText(e) / 2, btnReact[ri].centerY() - (emo.ascent() + emo.descent()) / 2, emo)
      }
      // caption above the reaction row, up to 6 lines
      if (p.caption.isNotEmpty()) {
        val cw = (W - padX * 2 - unit * 12f).toInt()
        // Wrapped to the screen width minus padding; text beyond six lines ends in an ellipsis.
        val sl = StaticLayout.Builder.obtain(p.caption, 0, p.caption.length, cap, cw)
          .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(unit * 3f, 1f)
          .setMaxLines(6).setEllipsize(TextUtils.TruncateAt.END).build()
        // The caption's bottom edge sits 12 units above the reaction row, so it grows upward.
        c.save(); c.translate(padX + unit * 6f, emoY - unit * 12f - sl.height); sl.draw(c); c.restore()
      }
      // floating reaction pops
      if (pops.isNotEmpty()) {
        val nowP = SystemClock.uptimeMillis()
        val it = pops.iterator()
        while (it.hasNext()) {
          // k runs from 0 to 1 over 1100 ms. Finished pops are removed, and pops with a future
          // start time are skipped.
          val pop = it.next(); val k = (nowP - pop.t0) / 1100f
          if (k >= 1f) { it.remove(); continue }
          if (k < 0f) continue
          emo.textSize = (if (pop.small) (15f + 9f * k) else (26f + 22f * k)) * unit
          // Opacity fades with k squared, so pops stay visible longer before fading out.
          emo.alpha = (255 * (1f - k * k)).toInt()
          c.drawText(pop.e, pop.x + pop.dx * k - emo.measureText(pop.e) / 2, pop.y - (if (pop.small) 150f else 260f) * unit * k, emo)
        }
        emo.alpha = 255
        if (pops.isNotEmpty() && pausedAt != 0L) postInvalidateOnAnimation()
      }
      // The advance is posted rather than called directly, so posts and state change outside the
      // draw pass.
      if (pausedAt == 0L) { if (prog >= 1f) post { next() } else postInvalidateOnAnimation() }
    }

    /**
     * Start point, start time t0, sideways drift dx and size class of one floating emoji.
     */
    private inner class Pop(val e: String, val x: Float, val y: Float, val t0: Long, val dx: Float, val small: Boolean = false)

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val emo = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = unit * 25f }
    private val replyLabel = "💬  Reply"
    private val btnReact = Array(MyDay.REACTS.size) { RectF() }
    private val pops = ArrayList<Pop>()
    /**
     * Rounded at half the pill's height; lit pills use the accent colour.
     */
    private fun drawPill(c: Canvas, r: RectF, label: String, lit: Boolean) {
      pill.color = if (lit) accent else 0x40FFFFFF
      c.drawRoundRect(r, r.height() / 2, r.height() / 2, pill)
      c.drawText(label, r.centerX() - pillText.measureText(label) / 2, r.centerY() + unit * 5f, pillText)
    }

    fun clearPops() { pops.clear() }

    private val btnClose = RectF(); private val btnReply = RectF()
    private val btnVoice = RectF(); private val btnAll = RectF()
    private var downX = 0f; private var downY = 0f; private var downAt = 0L

    /**
     * Touch down pauses the story. Dragging downward moves the view. On lift, checks run in order:
     * swipe, hold, reactions, close, reply, voice, archive, then a tap on the left third or the
     * rest of the screen.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
      when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.rawY; downAt = SystemClock.uptimeMillis(); pause(true); return true }
        MotionEvent.ACTION_MOVE -> { if (e.rawY - downY > 0) translationY = (e.rawY - downY) * 0.6f; return true }
        MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
          val dy = e.rawY - downY; translationY = 0f
          // A press longer than 350 ms counts as a hold and does not navigate.
          val held = SystemClock.uptimeMillis() - downAt > 350
          pause(false)
          // A cancelled gesture resumes the story but triggers nothing.
          if (e.actionMasked == MotionEvent.ACTION_CANCEL) return true
          if (dy > unit * 110f) { dismiss(); return true }         // swipe down to close
          if (held) { invalidate(); return true }
          val tx = e.x; val ty = e.y
          val p = posts.getOrNull(i) ?: return true
          var hit = -1; for (k in btnReact.indices) if (btnReact[k].contains(tx, ty)) { hit = k; break }
          // A non-empty result sets off six pops from the button, 90 ms apart.
          if (hit >= 0) { val e = MyDay.react(context, p, MyDay.REACTS[hit])
            runCatching { Heart.storyReact(context, e) }
            if (e.isNotEmpty()) { performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
              val r0 = btnReact[hit]; val now = SystemClock.uptimeMillis()
              repeat(6) { q -> pops.add(Pop(e, r0.centerX(), r0.top, now + q * 90L,
                ((Math.random() - 0.7) * 90 * unit).toFloat())) } }; invalidate(); return true }
          if (btnClose.contains(tx, ty)) { dismiss(); return true }
          // The dialog closes before the reply callback runs.
          if (btnReply.contains(tx, ty)) { dismiss(); onReply(p); return true }
          if (btnVoice.contains(tx, ty)) {
            // With a note playing or paused this toggles it; otherwise, for example after the note
            // has completed, it plays the note again.
            if (voiceOn) runCatching { player?.let { if (it.isPlaying) it.pause() else it.start() } }
            else { stopVoice(); playVoice(p) }; invalidate(); return true
          }
          if (btnAll.contains(tx, ty)) { dismiss(); onArchive?.invoke(); return true }
          // The left third goes back and the rest of the screen goes forward.
          if (tx < width / 3f) prev() else next()
          return true
        }
      }
      return true
    }
  }
}
