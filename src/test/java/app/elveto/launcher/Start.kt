package app.elveto.launcher

import android.graphics.Bitmap
import app.elveto.launcher.stubs.StandIn
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The launcher's start under Robolectric, its host here: HomeActivity from the manifest, resumed
 * and laid out on a phone-sized screen, its picture written to target/home.png and what it shows
 * printed, with the stand-in for outside services running. -Dopen=drawer opens the app drawer
 * first. Every test runs with native graphics (-Drobolectric.graphicsMode=NATIVE in the pom).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class Start {
    @Test fun home() {
        StandIn.start()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        if (System.getProperty("open") == "drawer") home.openDrawer()
        ShadowLooper.idleMainLooper()
        val screen = home.window.decorView
        val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bmp))
        File("target/home.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen ${screen.width}x${screen.height}, picture in target/home.png")
        show(screen, 0)
        assertTrue(home.rail.childCount > 0)
    }

    private fun show(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val what = when {
            v is RowView -> "rail: ${v.entry.label}"
            v is TextView && v.text.isNotEmpty() -> "text: ${v.text}"
            v.contentDescription != null -> "${v.javaClass.simpleName}: ${v.contentDescription}"
            else -> null
        }
        what?.let { println("  ".repeat(depth) + it) }
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), depth + if (what == null) 0 else 1)
    }
}
