/*
 * Gives a view a rounded-rectangle outline over its full bounds, with the radius scaled by
 * activity.unit; unit 3 gives 33 px.
 */
package app.elveto.launcher

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Rounded tile corners, 11 units in radius. */
internal class TileOutline(private val activity: HomeActivity) : ViewOutlineProvider() {
    override fun getOutline(v: View, o: Outline) {
        val r = activity.unit * 11f
        o.setRoundRect(0, 0, v.width, v.height, r)
    }
}
