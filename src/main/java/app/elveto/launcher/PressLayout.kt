/*
 * Makes a whole row react to touch as one, running Motion.press with 0.88 only when the pressed
 * state actually changes.
 */
package app.elveto.launcher

import android.content.Context
import android.widget.LinearLayout

/** LinearLayout that plays Motion's press effect when its pressed state changes. */
class PressLayout(ctx: Context) : LinearLayout(ctx) {
    override fun setPressed(pressed: Boolean) { if (pressed != isPressed) Motion.press(this, pressed, 0.88f); super.setPressed(pressed) }
}
