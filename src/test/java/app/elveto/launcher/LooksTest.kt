package app.elveto.launcher

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaFormat
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LooksTest {
    private fun store(on: Boolean, real: Boolean) =
        Store.get(RuntimeEnvironment.getApplication()).apply { beatOn = on; beatReal = real }

    /** Whether [v] paints any pixel. */
    private fun lit(v: View): Boolean {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return px.any { it ushr 24 != 0 }
    }

    @Test fun musicDrivesTheBackdropTheAuraAndSparksUntilPaused() {
        store(on = true, real = false)
        val ctl = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = ctl.get()
        ShadowChoreographer.setPaused(true)   // the beat's frames follow the clock, not run free
        assertFalse(lit(home.looks.sparks))
        shadowOf(home.getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        repeat(75) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }   // a frame a step
        assertTrue(home.backdrop.beat > 0f)
        assertTrue(home.looks.aura.beat > 0f)
        assertTrue(lit(home.looks.sparks))
        ctl.pause()
        assertEquals(0f, home.backdrop.beat)
        assertEquals(0f, home.looks.aura.beat)
    }

    @Test fun beatOffStartsNothing() {
        store(on = false, real = false)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(home.getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(0f, home.backdrop.beat)
        assertEquals(0f, home.looks.aura.beat)
        assertFalse(lit(home.looks.sparks))
    }

    @Test fun realBeatAsksForTheMicrophoneOnce() {
        store(on = true, real = true)
        val ctl = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = ctl.get()
        val asked = shadowOf(home).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
        assertTrue(home.looks.beat.real)
        ctl.pause().resume()
        assertSame(asked, shadowOf(home).lastRequestedPermission)
    }

    @Test fun drawerWearsItsPictureOrItsColourWhenTheCustomPhotoIsGone() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.store.drawerMode = 3
        home.openDrawer()
        assertTrue(home.drawer!!.background is CoverDrawable)
        home.closeDrawer()
        home.store.drawerMode = 2; home.store.drawerPic = "gone.jpg"
        home.openDrawer()
        assertTrue(home.drawer!!.background is ColorDrawable)
        home.store.drawerMode = 3; home.store.drawerPic = ""
    }

    @Test fun firstShowPlaysHerAwakensIntroWhichLeaves() {
        fun titles(v: View): List<ShineText> = if (v is ShineText) listOf(v)
            else if (v is ViewGroup) (0 until v.childCount).flatMap { titles(v.getChildAt(it)) } else emptyList()
        val ctl = Robolectric.buildActivity(HomeActivity::class.java).create()
        assertEquals(listOf(Skin.cur.awaken), titles(ctl.get().root).map { it.text.toString() })
        ctl.start().resume().visible()
        ShadowLooper.idleMainLooper()
        assertTrue(titles(ctl.get().root).isEmpty())
        val again = Robolectric.buildActivity(HomeActivity::class.java).create(Bundle()).get()
        assertTrue(titles(again.root).isEmpty())
    }

    @Test @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    fun railShowsMaxRowsOnASideAndSitsOnTheDockAtTheBottom() {
        val store = Store.get(RuntimeEnvironment.getApplication()).apply { side = 1 }
        val side = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(MAX_ROWS * side.rail.getChildAt(0).height, (side.rail.parent as View).height)
        assertEquals(null, side.backdrop.dock)
        store.side = 2
        val bottom = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val band = bottom.rail.parent as View
        val dock = bottom.backdrop.dock!!
        assertEquals(DOCK_SIDE * 3f, dock[0])
        assertEquals(band.height + 2 * DOCK_PAD * 3f, dock[1])
        assertEquals(band.left - DOCK_PAD * 3f, dock[0])
        assertEquals((BAND_PAD_TOP * 3f).toInt(), bottom.rail.paddingTop)
        store.side = 1
    }

    @Test fun herThemeLoopDecodesToSamplesAndPlays() {
        val app = RuntimeEnvironment.getApplication()
        val loop = "music/${Skin.cur.id}_loop.ogg"
        val ogg = app.assets.open(loop).use { it.readBytes() }
        // Robolectric decodes no Vorbis: the loop asset's track hands its bytes through the pass-through
        // codec as samples, at the channels (byte 39) and rate (bytes 40-43) of its Vorbis header.
        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
        val format = MediaFormat.createAudioFormat("audio/vorbis", ByteBuffer.wrap(ogg, 40, 4).order(ByteOrder.LITTLE_ENDIAN).int, ogg[39].toInt())
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("asset@" + app.assets.openFd(loop).use { it.startOffset }), format, ogg)
        val ctl = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val track = (ThemeMusic::class.java.getDeclaredField("tracks").apply { isAccessible = true }.get(ctl.get().looks.music) as List<*>).single()!!
        val out = track.javaClass.getDeclaredField("at").apply { isAccessible = true }
        val playing = { (out.get(track) as AudioTrack?)?.playState == AudioTrack.PLAYSTATE_PLAYING }
        repeat(250) { if (!playing()) Thread.sleep(20) }
        assertTrue(playing())
        ctl.pause().stop().destroy()
    }
}
