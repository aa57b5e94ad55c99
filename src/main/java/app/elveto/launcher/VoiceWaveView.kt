/*
 * Draws a still bar-style wave whose bar heights come only from the id, computed once at
 * construction; onDraw just spaces the bars evenly across the width.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * Sabit bir ses dalgası çizimi: 26 yuvarlak uçlu çubuk, yükseklikleri
 * verilen sayıdan türetilir, böylece aynı sayı hep aynı dalgayı verir.
 */
class VoiceWaveView(id: Int, ctx: Context) : View(ctx) {
    val bp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Skin.c(0xFFFFB3E0.toInt())
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * The low 8 bits of a mix of the shifted id and index give 0..255, mapped to 0.25..1.0 of the
     * height, so jitter 0 gives 0.25 and 255 gives 1.0.
     */
    val hs = FloatArray(26) { i ->
        val jitter = ((id shr (i % 24)) xor (i * -1640531535)) and 0xFF
        0.25f + 0.75f * jitter / 255f           // en az 0.25 yükseklik
    }
    override fun onDraw(c: Canvas) {
        val n = hs.size
        val slot = width / n.toFloat()
        bp.strokeWidth = slot * 0.55f
        for (i in 0 until n) {
            val h = height * hs[i]
            val x = slot * (i + 0.5f)
            c.drawLine(x, (height - h) / 2f, x, (height + h) / 2f, bp)   // dikey olarak ortalanmış
        }
    }
}
