/*
 * Reports whether the system animator duration scale is zero, and treats any failure to read it as
 * motion being on.
 */
package app.elveto.launcher

import android.content.Context
import android.provider.Settings

private const val ACCENT = 0xFFE8FF00.toInt()

// Honour the phone's "remove animations" setting.
fun motionOff(ctx: Context): Boolean = try {
    Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
} catch (e: Throwable) { false }
