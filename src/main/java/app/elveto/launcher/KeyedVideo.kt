/*
 * Plays a video asset with MediaPlayer into an off-screen SurfaceTexture, then redraws each
 * decoded frame with a GLES 2 shader onto this transparent TextureView, turning dark pixels (or a
 * packed matte half) into alpha. When the view's surface appears, a dedicated HandlerThread builds
 * the EGL context, shader program and external texture, and frame-available callbacks then run
 * draw() on that thread. A play() call that arrives before the output Surface exists is stored in
 * pending and runs on the main thread once setup finishes. release() marks the view dead, frees
 * the player and posts GL teardown to the GL thread, which onSurfaceTextureDestroyed then quits
 * after releasing the view's SurfaceTexture.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * soft and packed choose the matte shader once, in setup; packed wins when both are true.
 */
class KeyedVideo(
    ctx: Context,
    private val soft: Boolean = false,
    private val packed: Boolean = false
) : TextureView(ctx), TextureView.SurfaceTextureListener {
    /**
     * Read only when a clip launches, so changing it later leaves the running clip's volume as it
     * was.
     */
    var volume = 0f
    /**
     * Read on the GL thread at every frame, so a change applies from the next decoded frame.
     */
    var contain = false  // true: fit inside the view instead of covering it
    private val main = Handler(Looper.getMainLooper())
    /**
     * Handler for the GL thread, null until the view's surface exists; every EGL and GLES call
     * must run there because the context is current only on that thread.
     */
    private var gl: Handler? = null
    private var thread: HandlerThread? = null
    /**
     * Set once by release() and never reset; checked from both the main and the GL thread.
     */
    @Volatile private var dead = false
    /**
     * Set on the GL thread when setup throws; play() then launches at once and reports the end.
     */
    @Volatile private var failed = false

    private var mp: MediaPlayer? = null
    /**
     * Written on the GL thread and read by play() on the main thread; null means setup has not
     * finished or release() has run.
     */
    @Volatile private var out: Surface? = null
    private var frames: SurfaceTexture? = null
    private var dpy: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglCtx: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglSurf: EGLSurface = EGL14.EGL_NO_SURFACE
    private var prog = 0
    /**
     * Four vertices of four floats each (x, y, s, t) at four bytes per float, in a direct
     * native-order buffer as glVertexAttribPointer requires.
     */
    private val quad = ByteBuffer.allocateDirect(16 * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer()
    private val mtx = FloatArray(16)
    /**
     * Written by the surface callbacks on the main thread and read on the GL thread for the
     * viewport and aspect.
     */
    @Volatile private var vw = 1
    @Volatile private var vh = 1
    /**
     * Becomes true on the first play() call, even if that launch is only queued.
     */
    var started = false
        private set
    /**
     * Holds only the latest queued launch: a second play() before setup finishes replaces the
     * first.
     */
    private var pending: (() -> Unit)? = null
    /**
     * Marks a finished clip so reverse() starts from the full duration rather than the player's
     * position.
     */
    private var ended = false

    init {
        // Non-opaque, so pixels with zero alpha show whatever is behind the view.
        isOpaque = false
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        vw = w
        vh = h
        if (dead) return
        val t = HandlerThread("keyed-video")
        t.start()
        thread = t
        val h2 = Handler(t.looper)
        gl = h2
        h2.post {
            try {
                // h2 is passed so frame callbacks land on this same thread, where the context is
                // current.
                setup(st, h2)
                // play only after the GL side (out surface) exists, so calls
                // arriving meanwhile queue instead of racing
                main.post {
                    // release() may run between setup and this post, so a queued launch is dropped
                    // once the view is dead.
                    if (!dead) {
                        pending?.invoke()
                        pending = null
                    }
                }
            } catch (e: Throwable) {
                // GL setup failed: the layer stays transparent
                failed = true
                main.post {
                    pending?.invoke()
                    pending = null
                }
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        vw = w
        vh = h
    }

    /**
     * Returning false tells TextureView that the listener releases st itself; true lets
     * TextureView release it when no GL thread was started.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        release()
        val g = gl
        val t = thread
        if (g == null || t == null || !t.isAlive) return true
        // st is released on the GL thread, after the queued GL teardown
        g.post {
            try { st.release() } catch (_: Throwable) {}
        }
        // quitSafely lets the already-queued teardown from release() and the st.release() post run
        // before the looper stops.
        t.quitSafely()
        return false
    }

    private fun setup(st: SurfaceTexture, h2: Handler) {
        dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val ver = IntArray(2)
        EGL14.eglInitialize(dpy, ver, 0, ver, 1)
        val cfg = arrayOfNulls<EGLConfig>(1)
        val n = IntArray(1)
        EGL14.eglChooseConfig(
            dpy, intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
            ), 0, cfg, 0, 1, n, 0
        )
        eglCtx = EGL14.eglCreateContext(
            dpy, cfg[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        eglSurf = EGL14.eglCreateWindowSurface(
            dpy, cfg[0], st, intArrayOf(EGL14.EGL_NONE), 0
        )
        // Binds the context to this GL thread; all later GLES calls in setup, draw and clear rely
        // on it.
        EGL14.eglMakeCurrent(dpy, eglSurf, eglSurf, eglCtx)

        // uTex is the SurfaceTexture transform; in packed mode aTex.x 0..1 maps to 0.001..0.499
        // for the image and 0.501..0.999 for the matte, staying just inside each half.
        val vs = "attribute vec2 aPos; attribute vec2 aTex; uniform mat4 uTex; varying vec2 vTex; varying vec2 vMat;" +
            (if (packed)
                // packed side-by-side alpha: left half = image, right half = matte
                "void main() { gl_Position = vec4(aPos, 0.0, 1.0); " +
                "vTex = (uTex * vec4(aTex.x * 0.498 + 0.001, aTex.y, 0.0, 1.0)).xy; " +
                "vMat = (uTex * vec4(aTex.x * 0.498 + 0.501, aTex.y, 0.0, 1.0)).xy; }"
            else
                "void main() { gl_Position = vec4(aPos, 0.0, 1.0); " +
                "vTex = (uTex * vec4(aTex, 0.0, 1.0)).xy; vMat = vTex; }")
        // default mode: steep matte curve on the brightest channel + min clamp;
        // soft mode: gentler partial-alpha curve with a tint on the edges;
        // packed mode: alpha read from the matte half
        val matte: String
        if (packed) {
            matte = "float a = clamp((texture2D(sTex, vMat).g - 0.03) * 1.05, 0.0, 1.0);"
        } else if (soft) {
            // Example: m = 0.014 gives t = 0, k = 1, a = 0; m = 0.5 gives t ≈ 0.5005, k ≈ 0.4995,
            // a ≈ 0.647, and the colour gains about 0.147 times the tint vector.
            matte = "float t = clamp((m - 0.014) * 1.03, 0.0, 1.0); float k = 1.0 - t; " +
                "float a = 1.0 - k * sqrt(k); c = c + (a - t) * vec3(0.30, 0.37, 0.44);"
        } else {
            // Example: m = 0.07 or darker gives a = 0, m ≈ 0.115 gives a ≈ 0.5, and m ≥ about
            // 0.161 gives a = 1.
            matte = "float a = clamp((m - 0.07) * 11.0, 0.0, 1.0);"
        }
        // min(c, a) keeps every colour channel no larger than alpha, so each output pixel stays
        // valid as premultiplied colour.
        val fs = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float; uniform samplerExternalOES sTex; " +
            "varying vec2 vTex; varying vec2 vMat;" +
            "void main() { vec3 c = texture2D(sTex, vTex).rgb; " +
            "float m = max(c.r, max(c.g, c.b));" +
            matte +
            "gl_FragColor = vec4(min(c, vec3(a)), a); }"
        prog = GLES20.glCreateProgram()
        GLES20.glAttachShader(prog, shader(GLES20.GL_VERTEX_SHADER, vs))
        GLES20.glAttachShader(prog, shader(GLES20.GL_FRAGMENT_SHADER, fs))
        GLES20.glLinkProgram(prog)

        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        // SurfaceTexture frames bind as GL_TEXTURE_EXTERNAL_OES, matching the samplerExternalOES
        // in the fragment shader.
        val oes = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
        GLES20.glBindTexture(oes, tex[0])
        GLES20.glTexParameteri(oes, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(oes, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(oes, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(oes, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        val stex = SurfaceTexture(tex[0])
        stex.setOnFrameAvailableListener({ draw() }, h2)
        frames = stex
        // Assigned last: play() treats a non-null out as the sign that the GL side is fully ready.
        out = Surface(stex)
    }

    private fun shader(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, src)
        GLES20.glCompileShader(s)
        return s
    }

    private fun draw() {
        val st = frames ?: return
        if (dead || eglSurf == EGL14.EGL_NO_SURFACE) return
        try {
            // Latches the newest decoded frame into the external texture; it must run on the
            // thread where the context is current.
            st.updateTexImage()
            st.getTransformMatrix(mtx)
            GLES20.glViewport(0, 0, vw, vh)
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glUseProgram(prog)
            // cover by default: scale the quad so the clip fills the target,
            // pinned to the top edge; contain instead fits it inside, centred
            val vAspect = ASPECT  // 9:16 clips
            val tAspect = vw.toFloat() / vh
            var sx = 1f
            var sy = 1f
            val bottom: Float
            val top: Float
            if (contain) {
                if (tAspect > vAspect) sx = vAspect / tAspect else sy = tAspect / vAspect
                bottom = -sy
                top = sy
            } else {
                // Example: a 1080x1080 view gives tAspect 1 > 0.5625, so sy ≈ 1.778, bottom ≈
                // -2.556 and top 1, and the clip overflows and is cropped below; in contain mode
                // the same view gives sx = 0.5625, a centred full-height column.
                if (tAspect < vAspect) sx = vAspect / tAspect else sy = tAspect / vAspect
                bottom = 1f - sy * 2f
                top = 1f
            }
            // tex x: 0..1 left-right, tex y: 0..1 bottom-top
            quad.clear()
            quad.put(floatArrayOf(
                -sx, bottom, 0f, 0f,
                sx, bottom, 1f, 0f,
                -sx, top, 0f, 1f,
                sx, top, 1f, 1f
            ))
            // Stride is 16 bytes (four floats): offset 0 feeds aPos and offset 2 floats feeds
            // aTex.
            quad.position(0)
            val a = GLES20.glGetAttribLocation(prog, "aPos")
            val t = GLES20.glGetAttribLocation(prog, "aTex")
            GLES20.glEnableVertexAttribArray(a)
            GLES20.glVertexAttribPointer(a, 2, GLES20.GL_FLOAT, false, 16, quad)
            quad.position(2)
            GLES20.glEnableVertexAttribArray(t)
            GLES20.glVertexAttribPointer(t, 2, GLES20.GL_FLOAT, false, 16, quad)
            GLES20.glUniformMatrix4fv(
                GLES20.glGetUniformLocation(prog, "uTex"), 1, false, mtx, 0
            )
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            // Presents the frame to the view's SurfaceTexture, which TextureView then composites.
            EGL14.eglSwapBuffers(dpy, eglSurf)
        } catch (e: Throwable) {
            // the clip frame is lost; we keep going
        }
    }

    // plays asset from fromMs at speed; onEnd fires on completion or failure.
    // Calls made before the GL side is ready are queued until it is
    fun play(asset: String, fromMs: Int, speed: Float, onEnd: (() -> Unit)?) {
        started = true
        // Runs on the main thread, either right away or later from the pending post in
        // onSurfaceTextureAvailable.
        val launch: () -> Unit = {
            val s = out
            if (s != null && !dead) {
                // Only one player exists at a time; releasing the previous one also drops its
                // listeners, so its onEnd no longer fires.
                try { mp?.release() } catch (_: Throwable) {}
                try {
                    val m = MediaPlayer()
                    mp = m
                    val afd = context.assets.openFd(asset)
                    afd.use { m.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                    m.setSurface(s)
                    m.setVolume(volume, volume)
                    ended = false
                    m.setOnCompletionListener {
                        ended = true
                        onEnd?.invoke()
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and onEnd runs once.
                    m.setOnErrorListener { _, _, _ ->
                        onEnd?.invoke()
                        true
                    }
                    m.setOnPreparedListener { prepared ->
                        if (fromMs > 0) {
                            // The listener removes itself so only this first seek starts playback.
                            prepared.setOnSeekCompleteListener { done ->
                                done.setOnSeekCompleteListener(null)
                                begin(done, speed)
                            }
                            // SEEK_CLOSEST lands on the requested frame rather than the nearest
                            // sync frame.
                            prepared.seekTo(fromMs.toLong(), MediaPlayer.SEEK_CLOSEST)
                        } else {
                            begin(prepared, speed)
                        }
                    }
                    // prepareAsync (not prepare): prepare() would block the calling thread
                    m.prepareAsync()
                } catch (e: Throwable) {
                    // clip failed: report the end to the caller
                    onEnd?.invoke()
                }
            } else {
                // surface gone: still call onEnd
                onEnd?.invoke()
            }
        }
        // A null out means setup is still pending, so the launch waits in pending.
        if (out != null || failed) launch() else pending = launch
    }

    private fun begin(prepared: MediaPlayer, speed: Float) {
        try {
            prepared.start()
            if (speed != 1f) {
                // A speed of exactly 1 keeps the player's default parameters untouched.
                prepared.playbackParams =
                    prepared.playbackParams.setSpeed(speed)
            }
        } catch (e: Throwable) {
            // unsupported playback speed: plays at normal rate
        }
    }

    // plays the reversed clip asset from the point that mirrors the current
    // position of the running clip, then clears the surface and calls onEnd;
    // with no clip running it clears and calls onEnd right away
    fun reverse(asset: String, speed: Float, onEnd: () -> Unit) {
        val m = mp
        var pos = 0
        var dur = 0
        try {
            if (m != null) {
                // Example: a 3000 ms clip at 1000 ms gives from 2000; at 10 ms the result 2990 is
                // clamped to 2940; an ended clip gives from 0.
                pos = if (ended) m.duration else m.currentPosition
                dur = m.duration
            }
        } catch (e: Throwable) {
            pos = 0
            dur = 0
        }
        // A zero position or duration means no clip has really played, so the view is just
        // cleared.
        if (m != null && dur > 0 && pos > 0) {
            try {
                // Pausing holds the current frame on screen until play() releases this player for
                // the reversed clip.
                m.pause()
            } catch (e: Throwable) {}
            val from = (dur - pos).coerceIn(0, dur - 60)
            // Clearing before onEnd keeps the last reversed frame from staying frozen on the view.
            play(asset, from, speed) {
                clear()
                onEnd()
            }
        } else {
            clear()
            onEnd()
        }
    }

    // clears the surface so the last decoded frame doesn't stay frozen on it
    private fun clear() {
        // Does nothing if the GL thread was never created.
        gl?.post {
            try {
                if (!dead && eglSurf != EGL14.EGL_NO_SURFACE) {
                    GLES20.glClearColor(0f, 0f, 0f, 0f)
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                    EGL14.eglSwapBuffers(dpy, eglSurf)
                }
            } catch (t: Throwable) {}
        }
    }

    fun release() {
        // The dead flag makes repeat calls, such as from onSurfaceTextureDestroyed, return early.
        if (dead) return
        dead = true
        pending = null
        // The player is released first, on the calling thread, so the decoder stops feeding out
        // before the GL thread frees it.
        try { mp?.release() } catch (_: Throwable) {}
        mp = null
        // Teardown runs on the GL thread where the context is current: Surface and SurfaceTexture
        // first, then the context is unbound before the surface and context are destroyed.
        gl?.post {
            try {
                out?.release()
                out = null
                frames?.release()
                frames = null
                EGL14.eglMakeCurrent(
                    dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT
                )
                if (eglSurf != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, eglSurf)
                if (eglCtx != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, eglCtx)
                eglSurf = EGL14.EGL_NO_SURFACE
                eglCtx = EGL14.EGL_NO_CONTEXT
            } catch (t: Throwable) {}
        }
    }

    /**
     * Drawing is driven by the frame-available listener, so the view's own updates need no
     * handling.
     */
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

    companion object {
        /**
         * Equals 9 / 16, the width-over-height ratio of the clips.
         */
        private const val ASPECT = 0.5625f
    }
}
