/*
 * Draws a round close button from three shapes in the view's width: a filled disc, a ring and an X
 * with round caps, each color passed through Skin.c. When the pressed state changes, the view is
 * scaled through Motion.press.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** A round close button: a translucent disc with a thin ring and a drawn X, all colors
 *  passed through the skin. It is drawn, not glyph-rendered, so no font can change it. */
class CloseView(ctx: Context) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    init {
        isClickable = true
        isFocusable = true
        contentDescription = "Close settings"
    }
    override fun setPressed(pressed: Boolean) {
        // setPressed can arrive repeatedly with the same state, so the press motion only runs on a
        // real change.
        if (pressed != isPressed) Motion.press(this, pressed, .82f)
        super.setPressed(pressed)
    }
    override fun onDraw(c: Canvas) {
        // All sizes come from the width and the center is (cx, cx), so the drawing assumes a
        // square view.
        val s = width.toFloat(); val cx = s / 2
        p.style = Paint.Style.FILL
        p.color = Skin.c(0x1FFFFFFF)   // the translucent disc
        c.drawCircle(cx, cx, s * .46f, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = s * .035f
        p.color = Skin.c(0x55FFB3E0)
        c.drawCircle(cx, cx, s * .46f, p)
        p.strokeWidth = s * .06f
        p.strokeCap = Paint.Cap.ROUND
        p.color = Skin.c(0xFFFFC2E6.toInt())
        // The X arms reach 15% of the width from the center, well inside the disc radius of 46%.
        val ext = s * .15f
        c.drawLine(cx - ext, cx - ext, cx + ext, cx + ext, p)
        c.drawLine(cx + ext, cx - ext, cx - ext, cx + ext, p)
    }
}
