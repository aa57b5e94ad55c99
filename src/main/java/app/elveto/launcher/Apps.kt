/*
 * The launchable apps from PackageManager, sorted by label, and their icons rendered through Icons
 * on one worker thread. Rendered icons are cached by package, class, size, style and look; done
 * always runs on the main thread.
 */
package app.elveto.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import kotlin.math.abs

class Apps(private val ctx: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val cache = HashMap<String, Bitmap>()
    private var list: List<AppInfo>? = null

    /** Launchable apps other than this launcher, loaded on first use and after [reload]. */
    val all: List<AppInfo>
        get() = list ?: load().also { list = it }

    fun reload() { list = null; synchronized(cache) { cache.clear() } }

    private fun load(): List<AppInfo> {
        val pm = ctx.packageManager
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(i, 0).map { r ->
            val a = r.activityInfo.applicationInfo
            AppInfo(r.loadLabel(pm).toString(), r.activityInfo.packageName, r.activityInfo.name,
                a.category, a.flags and ApplicationInfo.FLAG_SYSTEM != 0)
        }.filter { it.pkg != ctx.packageName }.sortedBy { it.label.lowercase() }
    }

    /** The icon at [size] px: neon when the setting is on, a tile when [tile], else plain. */
    fun icon(pkg: String, cls: String, size: Int, style: Int, tile: Boolean, done: (Bitmap) -> Unit) {
        val neon = Store.get(ctx).neonIcons
        val key = "$pkg/$cls/$size/$style/$tile/$neon"
        synchronized(cache) { cache[key] }?.let { done(it); return }
        worker.execute {
            val s = if (style >= 0) style else abs(pkg.hashCode())
            val c1 = Icons.firstColor(s); val c2 = Icons.secondColor(s)
            val bmp = try {
                val d = ctx.packageManager.getActivityIcon(android.content.ComponentName(pkg, cls))
                when { tile -> Icons.tile(d, size, c1, c2); neon -> Icons.neon(d, size, c1, c2); else -> Icons.plain(d, size) }
            } catch (e: Exception) { Icons.missing(size) }
            synchronized(cache) { cache[key] = bmp }
            main.post { done(bmp) }
        }
    }
}
