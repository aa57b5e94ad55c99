/*
 * Ties the tour's video TextureView lifecycle to the tour helpers. Playback starts once the
 * surface exists, the view is refit to the current clip's video size on resize, and the clip is
 * stopped when the surface is destroyed.
 */
package app.elveto.launcher

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.TextureView
import kotlin.jvm.internal.Ref

internal class TourSurfaceListener(
    private val want: Ref.ObjectRef<String>,
    private val tex: TextureView,
    private val activity: HomeActivity,
    private val clip: Ref.ObjectRef<MediaPlayer?>,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) =
        showTourPlay(want, tex, activity, clip)
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        clip.element?.let { showTourFit(tex, it.videoWidth, it.videoHeight) }
    }
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        showTourStopClip(clip, tex)
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
