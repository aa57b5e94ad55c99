/*
 * Gives the view an oval outline spanning its current width and height, taken fresh on each
 * request.
 */
package app.elveto.launcher

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Görünümü kendi boyutunda bir oval olarak kırpan outline. */
class OvalOutline : ViewOutlineProvider() {
    override fun getOutline(v: View, o: android.graphics.Outline) = o.setOval(0, 0, v.width, v.height)
}
