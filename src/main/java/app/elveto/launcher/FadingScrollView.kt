/*
 * Fades the top edge of the content by multiplying its alpha with a vertical gradient, only while
 * the view can still scroll up. Mask height is fixed in onSizeChanged, which draw relies on.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.widget.ScrollView

/**
 * Yukarı kaydırılabildiğinde üst kenarı saydamlaşarak eriyen ScrollView.
 */
class FadingScrollView(context: Context, private val sheet: AiSheet) : ScrollView(context) {
    private val fadeP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    private var fadeH = 0f

    /**
     * DST_IN keeps the content's alpha times the mask's alpha, so pixels at the top vanish and
     * content below fadeH stays opaque. For example, h 400 with unit 1 gives min(64, 84) = 64.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // Erime yüksekliği: görünür yüksekliğin %16'sı, en fazla 84 birim.
        fadeH = minOf(h * 0.16f, sheet.unit * 84f)
        fadeP.shader = LinearGradient(
            0f, 0f, 0f, fadeH,
            intArrayOf(Color.TRANSPARENT, 0x2E000000, 0x8C000000.toInt(), 0xD9000000.toInt(), Color.BLACK),
            floatArrayOf(0f, 0.22f, 0.5f, 0.78f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    override fun draw(c: Canvas) {
        // At the very top, or before any size is known, it draws plainly and skips the offscreen
        // layer.
        if (fadeH <= 0f || !canScrollVertically(-1)) { super.draw(c); return }
        // Canvas kaydırılmış içerik koordinatında; katman ve maske scrollY kadar aşağıda, görünen alana konur.
        val sc = c.saveLayer(0f, scrollY.toFloat(), width.toFloat(), scrollY + height.toFloat(), null)
        super.draw(c)
        c.save()
        c.translate(0f, scrollY.toFloat())
        c.drawRect(0f, 0f, width.toFloat(), fadeH, fadeP)
        c.restore()
        c.restoreToCount(sc)
    }
}
