/*
 * The chat with her, as a sheet over the home screen: a dimming scrim and a tall card holding a
 * header (her round face, name and how she feels), the messages in a FadingScrollView over her
 * chat background, and an input bar. The sheet only shows things and hands taps on: the text to
 * send, the photo and mic buttons go to the callbacks its owner gives, and the owner adds her
 * lines, status lines, errors, cards and choices through the add functions, on the main thread.
 * While the field holds text, TypingWatcher hides the photo and mic buttons.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** The chat sheet: her header, the messages and the input bar. */
class AiSheet(
    ctx: Context,
    private val fonts: Fonts,
    /** Pixels per design unit; FadingScrollView sizes its fade with it. */
    val unit: Float,
    private val send: (String) -> Unit,
    private val photo: () -> Unit,
    private val mic: () -> Unit,
) : FrameLayout(ctx) {

    private fun dp(v: Float) = (v * unit).roundToInt()

    private val card = FrameLayout(ctx)
    private val wall = ImageView(ctx)
    private val shade = View(ctx)
    private val face = FaceView(ctx, unit)
    private val name = TextView(ctx)
    private val mood = TextView(ctx)
    private val scroll = FadingScrollView(ctx, this)
    /** The messages, oldest first. */
    val list = LinearLayout(ctx)
    private val dots = TypingDots(ctx, unit)
    /** The text field of the input bar. */
    val input = EditText(ctx)
    private val bar = LinearLayout(ctx)
    val photoButton = RoundButton(ctx, RoundButton.PHOTO, unit)
    val micButton = RoundButton(ctx, RoundButton.MIC, unit)
    val sendButton = RoundButton(ctx, RoundButton.SEND, unit)

    val isOpen: Boolean get() = visibility == VISIBLE
    /** Called each time the sheet closes. */
    var onClosed: (() -> Unit)? = null

    init {
        visibility = GONE
        addView(View(ctx).apply {
            setBackgroundColor(Skin.c(0xB3050208.toInt())); setOnClickListener { close() }
        }, LayoutParams(MATCH_PARENT, MATCH_PARENT))

        card.background = SheetBg(unit)
        card.isClickable = true
        card.clipToOutline = true
        addView(card, LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { topMargin = dp(36f) })
        wall.scaleType = ImageView.ScaleType.CENTER_CROP
        card.addView(wall, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        card.addView(shade, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        card.addView(col, LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Header: her face, her name and how she feels, and a close button.
        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16f), dp(14f), dp(12f), dp(8f))
        }
        face.outlineProvider = OvalOutline(); face.clipToOutline = true
        header.addView(face, LinearLayout.LayoutParams(dp(46f), dp(46f)))
        val titles = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, 0, 0) }
        name.typeface = fonts.hour; name.setTextColor(Skin.c(0xFFFFD1EC.toInt()))
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f * unit)
        name.setShadowLayer(8f * unit, 0f, 0f, Skin.c(0xCCFF3DA6.toInt()))
        mood.typeface = fonts.label; mood.setTextColor(Skin.c(0xB3FFD6EE.toInt()))
        mood.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.5f * unit)
        titles.addView(name); titles.addView(mood)
        header.addView(titles, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        header.addView(CloseView(ctx).apply { contentDescription = "Close"; setOnClickListener { close() } },
            LinearLayout.LayoutParams(dp(40f), dp(40f)))
        col.addView(header)

        // The messages.
        list.orientation = LinearLayout.VERTICAL
        list.setPadding(dp(14f), dp(10f), dp(14f), dp(10f))
        scroll.isVerticalScrollBarEnabled = false
        scroll.overScrollMode = View.OVER_SCROLL_NEVER
        scroll.addView(list, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        col.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // The input bar: the field, then photo and mic (hidden while typing) and send.
        bar.orientation = LinearLayout.HORIZONTAL; bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(dp(12f), dp(8f), dp(10f), dp(14f))
        input.hint = "Message"
        input.setHintTextColor(Skin.c(0x80FFD6EE.toInt())); input.setTextColor(Skin.c(0xFFFFF1F8.toInt()))
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        input.maxLines = 5
        input.imeOptions = EditorInfo.IME_ACTION_SEND
        input.setPadding(dp(16f), dp(10f), dp(16f), dp(10f))
        input.background = GradientDrawable().apply {
            cornerRadius = dp(22f).toFloat(); setColor(Skin.c(0x661A0A24)); setStroke(dp(1f), Skin.c(0x55FF9AD6))
        }
        bar.addView(input, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        photoButton.contentDescription = "Photo"; photoButton.setOnClickListener { photo() }
        micButton.contentDescription = "Speak"; micButton.setOnClickListener { mic() }
        sendButton.contentDescription = "Send"; sendButton.setOnClickListener { sendNow() }
        for (b in listOf(photoButton, micButton, sendButton))
            bar.addView(b, LinearLayout.LayoutParams(dp(42f), dp(42f)).apply { leftMargin = dp(6f) })
        input.addTextChangedListener(TypingWatcher(bar, arrayOf(photoButton, micButton)))
        input.setOnEditorActionListener { _, id, _ -> if (id == EditorInfo.IME_ACTION_SEND) { sendNow(); true } else false }
        col.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    private fun sendNow() {
        val t = input.text.toString().trim()
        if (t.isEmpty()) return
        input.setText("")
        send(t)
    }

    /** Shows the sheet with her current face, name, feeling and background. */
    fun open() {
        head()
        val who = Skin.cur
        wall.setImageBitmap(AgentLook.bg(context, who))
        shade.setBackgroundColor((AgentLook.dim(context, who) * 255 / 100) shl 24)
        visibility = VISIBLE
        alpha = 0f; card.translationY = dp(60f).toFloat()
        animate().alpha(1f).setDuration(220).start()
        card.animate().translationY(0f).setDuration(320).setInterpolator(Motion.emph).start()
        end()
    }

    fun close() {
        if (!isOpen) return
        visibility = GONE
        input.clearFocus()
        onClosed?.invoke()
    }

    /** Her face, name and how she feels now. */
    fun head() {
        face.bmp = runCatching { context.assets.open(Skin.asset("face/still.jpg")).use { android.graphics.BitmapFactory.decodeStream(it) } }.getOrNull()
        face.ring = Skin.cur.accent
        name.text = Store.get(context).aiName
        mood.text = Heart.label(context).ifEmpty { "online" }
    }

    private fun time() = TextView(context).apply {
        text = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
        setTextColor(Skin.c(0x80FFE3F3.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 9.5f * unit)
        setPadding(dp(6f), dp(2f), dp(6f), 0)
    }

    /** A bubble, hers on the left or the user's on the right, with its time under it. */
    private fun bubble(text: String, mine: Boolean, pic: Bitmap? = null): View {
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; gravity = if (mine) Gravity.END else Gravity.START
            setPadding(0, dp(4f), 0, dp(4f))
        }
        val shape = GradientDrawable().apply {
            cornerRadius = dp(18f).toFloat()
            if (mine) { colors = intArrayOf(Skin.c(0xE6FF3DA6.toInt()), Skin.c(0xE68A3CFF.toInt())); orientation = GradientDrawable.Orientation.TL_BR }
            else { setColor(Skin.c(0xCC1E0C2A.toInt())); setStroke(dp(1f), Skin.c(0x44FF9AD6)) }
        }
        if (pic != null) box.addView(ImageView(context).apply {
            setImageBitmap(pic); scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true
            background = GradientDrawable().apply { cornerRadius = dp(14f).toFloat() }
        }, LinearLayout.LayoutParams(dp(160f), dp(160f)))
        if (text.isNotEmpty()) box.addView(TextView(context).apply {
            this.text = text; background = shape
            setTextColor(Skin.c(0xFFFFF4FA.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.5f * unit)
            setLineSpacing(dp(2f).toFloat(), 1f)
            setPadding(dp(14f), dp(9f), dp(14f), dp(9f))
            maxWidth = (resources.displayMetrics.widthPixels * 0.78f).toInt()
            setTextIsSelectable(true)
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        box.addView(time())
        return box
    }

    private fun line(text: String, color: Int) = TextView(context).apply {
        this.text = text; gravity = Gravity.CENTER
        setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.5f * unit)
        typeface = Typeface.create("sans-serif", Typeface.ITALIC)
        setPadding(dp(10f), dp(6f), dp(10f), dp(6f))
    }

    private fun add(v: View) {
        // The typing dots stay last while she works.
        val at = list.indexOfChild(dots).let { if (it >= 0) it else list.childCount }
        list.addView(v, at, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        end()
    }

    private fun end() = scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }

    fun mine(text: String, pic: Bitmap? = null) = add(bubble(text, true, pic))
    fun her(text: String, pic: Bitmap? = null) = add(bubble(text, false, pic))
    /** Something she did, as a small line between the bubbles. */
    fun note(text: String) = add(line(text, Skin.c(0xB3FFD6EE.toInt())))
    fun error(text: String) = add(line(text, 0xFFFF8A8A.toInt()))
    /** Any view (a card, a photo) in the flow of the chat. */
    fun extra(v: View) = add(v)

    /** A row of buttons; the first tap runs its action and turns the row off. */
    fun choice(vararg options: Pair<String, () -> Unit>) {
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        for ((label, go) in options) row.addView(TextView(context).apply {
            text = label; gravity = Gravity.CENTER; typeface = fonts.label
            setTextColor(Skin.c(0xFFFFF1F8.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unit)
            setPadding(dp(16f), dp(9f), dp(16f), dp(9f))
            background = GradientDrawable().apply { cornerRadius = dp(20f).toFloat(); setColor(Skin.c(0x99401A58.toInt())); setStroke(dp(1f), Skin.c(0x88FF9AD6.toInt())) }
            setOnClickListener {
                for (i in 0 until row.childCount) row.getChildAt(i).isEnabled = false
                row.alpha = 0.5f; go()
            }
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(5f); rightMargin = dp(5f) })
        add(row)
    }

    /** The typing dots at the end of the chat while she works. */
    fun typing(on: Boolean) {
        if (on && dots.parent == null) { list.addView(dots, LinearLayout.LayoutParams(dp(60f), dp(26f))); end() }
        if (!on) list.removeView(dots)
    }
}
