/*
 * Shows a full-screen bedtime warning as one view: a backdrop sits at the bottom of the stack,
 * with an optional glitch layer behind everything and a warning card pinned near the bottom, and
 * skin-specific audio plays alongside. The backdrop is an edge glow, a keyed video or a glass
 * film. The caller builds it, adds it, calls start(), and may later call close(), which fades
 * everything out and ends in remove(). remove() can also be triggered by loss of audio focus. The
 * closing and gone flags make close() and remove() take effect once, and every timed step runs on
 * one main-thread handler so remove() can cancel them all together.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Random
import kotlin.math.roundToInt

/**
 * Full-screen bedtime warning. Behind the card sits an edge glow, a keyed video or (for the
 * pink skin at the top level) a glass film; the card shows the avatar, the level, the warning
 * line and two buttons that both close the show. Voice and music come from the skin's assets.
 */
class BedtimeShow(
  private val act: Context,
  private val fonts: Fonts,
  private val unit: Float,
  private val insetBottom: Int,
  private val her: String,
  private val face: Bitmap?,
  private val level: Int,
  private val onGone: () -> Unit,
) : FrameLayout(act) {
  /**
   * Runs every delayed or repeating step: voice delay, volume ticks, line restore and removal
   * fallbacks; remove() clears all of them with one call.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val audioManager = act.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private var voice: MediaPlayer? = null
  private val attrs = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_MEDIA)
    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
    .build()
  /**
   * Negative focus-change codes are the loss cases, including transient and duck loss, so any loss
   * tears the show down; removal is posted rather than run inside the listener.
   */
  private val focus = AudioFocusRequest
    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    .setAudioAttributes(attrs)
    .setOnAudioFocusChangeListener { c ->
      if (c < 0) Handler(Looper.getMainLooper()).post { remove() }
    }
    .build()
  private var glow: EdgeGlow? = null
  private var video: KeyedVideo? = null
  private var glitch: DropGlitch? = null
  private var lineView: TextView? = null
  private var demon: MediaPlayer? = null
  private var music: MediaPlayer? = null
  /**
   * Shared by the fade-in tick and the fade-out runnable; each checks that music is still the same
   * player before touching it.
   */
  private var musicVol = 0f
  /**
   * closing is set by close() or remove(); gone only by remove(), which also sets closing.
   */
  private var closing = false
  private var gone = false
  private var glass: GlassFilm? = null
  private val card = LinearLayout(act)
  private val cold = Skin.cur == Skin.NASH
  private val pink = Skin.cur == Skin.JELLY
  // asset folder per skin
  private val dir =
    if (cold) "bedtime/nash/" else if (pink) "bedtime/jelly/" else "bedtime/lilith/"

  private fun dp(v: Float) = (v * unit).roundToInt()

  init {
    isClickable = true
    contentDescription = "$her's ${Bedtime.LEVELS[level].lowercase()} bedtime warning"
    // Level indexes Bedtime.LEVELS and the three-entry voice array, so it must be 0, 1 or 2; 2 is
    // the top level.
    if (level == 2 && pink) {
      // pink skin at the top level: the glass film carries the whole show, no card
      glass = GlassFilm(act, unit, insetBottom, attrs) { remove() }
      addView(glass, LayoutParams(-1, -1))
    } else {
      if (level == 2) video = KeyedVideo(act, cold) else glow = EdgeGlow(act, level, cold, pink)
      addView(if (level == 2) video else glow, LayoutParams(-1, -1))
      buildCard()
    }
    // the glitch layer sits at the back, only for the top level and not for the cold skin
    if (level == 2 && !cold)
      // Index 0 places the glitch under the backdrop and card.
      DropGlitch(act, unit).also { glitch = it; addView(it, 0, LayoutParams(-1, -1)) }
  }

  // at the music drop: shout the line, shake the card with the glitch, then restore the line
  private fun drop() {
    val random = Random()
    val mark = lineView
    mark?.text = "DO YOU UNDERSTAND?!"
    mark?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * unit)
    glitch?.fire { p ->
      val j = p * p * dp(16f)
      card.translationX = (random.nextFloat() - 0.5f) * 1.4f * j
      card.translationY = (random.nextFloat() - 0.5f) * 0.6f * j
      card.scaleX = 1f + 0.035f * p; card.scaleY = 1f + 0.035f * p
      // Only p <= 0 recentres the card; scale returns to 1 on its own at p = 0.
      if (p <= 0f) { card.translationX = 0f; card.translationY = 0f }
    }
    // Restores the normal line and size after 3.2 s unless the show is closing.
    handler.postDelayed({ if (!closing) { mark?.text = Bedtime.line(level); mark?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 21f * unit) } }, 3200)
  }

  private fun buildCard() {
    // The one accent colour feeds the stroke, avatar ring, level tag and both buttons.
    val accent = when { cold -> 0xFF1E7FD0.toInt() ; pink -> 0xFFFF4FA8.toInt() ; else -> 0xFFFF2A4D.toInt() }
    card.orientation = LinearLayout.VERTICAL
    card.setPadding(dp(16f), dp(16f), dp(16f), dp(16f))
    card.background = GradientDrawable().apply {
      cornerRadius = 24f * unit
      setColor(if (cold) 0xE0070F1C.toInt() else 0xDB0E0814.toInt())
      // coerceAtLeast(1) keeps the border visible when unit is small.
      setStroke(dp(1.5f).coerceAtLeast(1), if (cold) 0xFF8FD3FF.toInt() else accent)
    }
    card.elevation = 14f * unit

    // the avatar + her name + the level tag
    val head = LinearLayout(act).also { it.orientation = LinearLayout.HORIZONTAL; it.gravity = Gravity.CENTER_VERTICAL }
    val avatar = ImageView(act).apply {
      scaleType = ImageView.ScaleType.CENTER_CROP
      face?.let { setImageBitmap(it) }
      outlineProvider = object : ViewOutlineProvider() {
        // The oval only clips because clipToOutline is set below.
        override fun getOutline(v: View, o: Outline) { o.setOval(0, 0, v.width, v.height) }
      }
      clipToOutline = true
    }
    val ring = FrameLayout(act).apply {
      setPadding(dp(2f), dp(2f), dp(2f), dp(2f))
      background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(accent) }
      addView(avatar, LayoutParams(-1, -1))
    }
    head.addView(ring, LinearLayout.LayoutParams(dp(52f), dp(52f)))
    val who = LinearLayout(act).also { it.orientation = LinearLayout.VERTICAL; it.setPadding(dp(12f), 0, 0, 0) }
    who.addView(TextView(act).apply {
      text = her; typeface = fonts.hour; setTextColor(0xFFFFFFFF.toInt())
      setTextSize(TypedValue.COMPLEX_UNIT_PX, 21f * unit); includeFontPadding = false
    })
    who.addView(TextView(act).apply {
      text = "${Bedtime.LEVELS[level]} warning"
      typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextColor(0xFFFFFFFF.toInt())
      setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.5f * unit); setPadding(dp(9f), dp(3f), dp(9f), dp(3f))
      background = GradientDrawable().apply { cornerRadius = 10f * unit; setColor(accent) }
    }, LinearLayout.LayoutParams(-2, -2).also { it.topMargin = dp(5f) })
    head.addView(who)
    card.addView(head)

    // the warning line
    lineView = TextView(act).apply {
      text = Bedtime.line(level); setTextColor(0xFFFFFFFF.toInt())
      if (level == 2) { typeface = fonts.hour; gravity = Gravity.CENTER; setTextSize(TypedValue.COMPLEX_UNIT_PX, 21f * unit) }
      else setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.5f * unit)
      setLineSpacing(dp(3f).toFloat(), 1f); setPadding(dp(2f), dp(14f), dp(2f), dp(16f))
    }
    card.addView(lineView)

    // two buttons, both close the show
    card.addView(button("Okay, I'm going to sleep", filled = true, accent = accent),
      LinearLayout.LayoutParams(-1, -2))
    card.addView(button(
      if (level == 2) "Skip sleep a little longer (15 min)" else "Skip sleep a little longer",
      filled = false, accent = accent,
    ),
      LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(9f) })

    // Screen width minus 12dp a side, capped at 420dp; at unit 3 on a 1080 px screen this gives
    // 1080 − 72 = 1008, under the 1260 cap.
    val w = (resources.displayMetrics.widthPixels - dp(24f)).coerceAtMost(dp(420f))
    // insetBottom lifts the card above the system bar before the extra 12dp.
    addView(card, LayoutParams(w, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).also { it.bottomMargin = insetBottom + dp(12f) })
  }

  private fun button(label: String, filled: Boolean, accent: Int) = TextView(act).apply {
    text = label; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit); setMinHeight(dp(48f)); isClickable = true
    background = GradientDrawable().apply {
      cornerRadius = 15f * unit
      if (filled) setColor(accent) else { setColor(0x14FFFFFF); setStroke(dp(1.2f).coerceAtLeast(1), accent) }
    }
    // Both buttons do the same thing; the labels differ but neither path records a choice.
    setOnClickListener { close() }
  }

  fun start() {
    // outside the normal audio mode the show stays silent
    glass?.let { g ->
      val quiet = audioManager.mode != AudioManager.MODE_NORMAL
      // Focus is requested only when not quiet, so a silent film never takes focus.
      if (!quiet) audioManager.requestAudioFocus(focus)
      g.start(dir + "glass.mp4", quiet); return
    }
    // The card starts hidden and 46dp low; at the top level the 900 ms delay lets the video open
    // first.
    card.alpha = 0f; card.translationY = dp(46f).toFloat()
    card.animate().alpha(1f).translationY(0f).setStartDelay(if (level == 2) 900L else 200L)
      .setDuration(420).setInterpolator(Motion.emph).start()
    if (video != null) video?.play(dir + (if (cold) "ice.mp4" else "blood.mp4"), 0, 1f, null)
    // Any mode other than normal, such as a call or ringtone, skips focus, music and voice;
    // visuals still run.
    if (audioManager.mode != AudioManager.MODE_NORMAL) return
    // transient focus for the length of the show
    audioManager.requestAudioFocus(focus)
    if (level == 2) {
      // Cold top level plays its track at 0.8 with no fade and no drop.
      if (cold) { musicVol = .8f; music = sound(dir + "ice.mp3", musicVol, false) }
      else startMusic()
    }
    // the voice note for the level, after a short delay
    val voiceDelay = if (level == 2) { if (cold) 1100L else 700L } else 250L
    handler.postDelayed({
      // The player is created only if close() has not begun in the delay.
      if (!closing) voice = sound(arrayOf("${dir}soft.mp3", "${dir}irritated.mp3", "${dir}angry.mp3")[level], 1f, false)
    }, voiceDelay)
  }

  /**
   * The asset descriptor is closed right after setDataSource; any failure, such as a missing
   * asset, yields null, and every caller accepts null.
   */
  private fun sound(asset: String, vol: Float, loop: Boolean): MediaPlayer? = try {
    act.assets.openFd(asset).let { fd ->
      MediaPlayer().apply {
        setAudioAttributes(attrs); fd.use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        isLooping = loop; setVolume(vol, vol); prepare(); start()
      }
    }
  } catch (_: Throwable) { null }

  /** looping song that fades in to 0.7; at DROP_MS it plays the shout and fires the drop. */
  private fun startMusic() {
    // Starts silent; if the song can't load, no drop or shout ever happens.
    val mp = sound(dir + "song.mp3", 0f, true) ?: return
    music = mp; musicVol = 0f
    var fired = false
    val tick = object : Runnable {
      override fun run() {
        // Stops ticking once the player is replaced, faded out or the show removed.
        if (music !== mp || gone) return
        if (!closing && musicVol < .7f) {
          // +0.012 per roughly 16 ms tick reaches 0.7 in about 59 ticks, close to one second.
          musicVol = (musicVol + .012f).coerceAtMost(.7f)
          runCatching { mp.setVolume(musicVol, musicVol) }
        }
        // The drop is keyed to playback position, so a late start or a stall still fires at the
        // right point in the song.
        if (!fired && !closing && runCatching { mp.currentPosition }.getOrDefault(0) >= DROP_MS) {
          fired = true
          demon = sound(dir + "understand.mp3", 1f, false)
          drop()
        }
        // Keeps polling until the drop has fired and the fade-in is done; after close() the ticks
        // do nothing until music is cleared or remove() runs.
        if (!fired || musicVol < .7f) handler.postDelayed(this, 16)
      }
    }
    handler.post(tick)
  }

  fun close() {
    if (closing) return
    // closing stays false here, so the glass film decides when remove() runs.
    glass?.let { it.answer(); return }   // the glass film handles its own ending
    closing = true
    stop(voice); voice = null
    stop(demon); demon = null
    music?.let { mp -> // fade the music out
      val fade = object : Runnable {
        override fun run() {
          if (music !== mp) return
          // −0.06 every 30 ms fades from 0.7 in about 12 steps, roughly 360 ms.
          musicVol -= .06f
          if (musicVol <= 0f) { stop(mp); music = null } else { runCatching { mp.setVolume(musicVol, musicVol) }; handler.postDelayed(this, 30) }
        }
      }
      handler.post(fade)
    }
    card.animate().cancel()
    card.animate().alpha(0f).translationY(dp(30f).toFloat()).setStartDelay(0).setDuration(240)
      .setInterpolator(Motion.inOut).start()
    glow?.animate()?.alpha(0f)?.setDuration(420)?.start()
    // Relies on remove() ignoring repeat calls, since both the reverse callback and the 7 s
    // fallback may call it.
    if (video?.started == true) {
      // play the reverse clip, then remove
      video?.reverse(dir + (if (cold) "ice_rev.mp4" else "blood_rev.mp4"), if (cold) 2.2f else 1.6f) { handler.post { remove() } }
      handler.postDelayed({ remove() }, 7000L)   // safety if the reverse callback is lost
    } else {
      // 460 ms outlasts the 240 ms card fade and the 420 ms glow fade.
      handler.postDelayed({ remove() }, 460)
    }
  }

  /** Tear down immediately: stop all audio, release the players, detach and notify. */
  fun remove() {
    if (gone) return; gone = true; closing = true
    // Drops every pending runnable, including volume ticks, fades, the voice delay and fallbacks.
    handler.removeCallbacksAndMessages(null)
    stop(voice); stop(demon); stop(music); voice = null; demon = null; music = null
    // Wrapped so a failure here can't stop the rest of the teardown.
    runCatching { audioManager.abandonAudioFocusRequest(focus) }
    video?.release()
    glass?.release()
    (parent as? ViewGroup)?.removeView(this)
    onGone()
  }

  /**
   * Release errors are swallowed so one bad player doesn't block the others.
   */
  private fun stop(mp: MediaPlayer?) = runCatching { mp?.release() }

  companion object {
    /**
     * Playback position in the song, in milliseconds, at which the shout and glitch fire.
     */
    const val DROP_MS = 22270
  }
}
