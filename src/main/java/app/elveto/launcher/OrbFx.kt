/*
 * Provides the shared millisecond clock and a double-pulse brightness curve repeating every
 * HEART_MS, used by OrbAura's heart glow.
 */
package app.elveto.launcher

import kotlin.math.PI
import kotlin.math.sin

/**
 * Orb katmanlarının ortak zaman kaynağı ve kalp ritmi.
 */
object OrbFx {
    /** Monoton saat, ms cinsinden (System.nanoTime tabanlı). */
    fun now(): Long = System.nanoTime() / 1_000_000L
    /** Kalp periyodu (ms). */
    const val HEART_MS = 1100L

    /** Periyot içinde çift atım: tam şiddette bir atım, ardından %60 şiddetinde ikincisi. */
    fun heart(ms: Long): Float {
        // Phase from 0 to 1 within the period.
        val p = (ms % HEART_MS) / HEART_MS.toFloat()
        return when {
            // The first pulse peaks at 1 when p is 0.08 (88 ms).
            p < 0.16f -> sin(p * PI / 0.16f).toFloat().let { it * it }
            // The second pulse peaks at 0.6 when p is 0.30.
            p in 0.22f..0.38f -> sin((p - 0.22f) * PI / 0.16f).toFloat().let { it * it * 0.6f }
            else -> 0f
        }
    }
}
