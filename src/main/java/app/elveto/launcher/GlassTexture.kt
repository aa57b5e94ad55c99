/*
 * Sizes a texture view to the largest 9:16 box fitting the given sizes: for 1080×2400, 1080*16 =
 * 17280 ≤ 21600, so it measures 1080×1920.
 */
package app.elveto.launcher

import android.content.Context
import android.view.TextureView

class GlassTexture(context: Context) : TextureView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Fit inside the host while keeping the source's 9:16 ratio (letterbox).
        if (w * 16 <= h * 9) setMeasuredDimension(w, w * 16 / 9)
        else setMeasuredDimension(h * 9 / 16, h)
    }
}
