/*
 * Runs a dedicated render thread that owns an EGL context and draws incoming frames through native
 * functions. Producers post at most one pending RenderTask under taskLock: a video frame from the
 * SurfaceTexture created on that thread, a JPEG buffer given by address, or a repeating pulling
 * request. The loop copies the task and renders it into the main surface, which is backed by
 * inputTexture. For JPEG and pulling tasks it then replays the frame onto each registered
 * RenderSource under targetLock. A frame size decoded from the native result resizes buffers and
 * emits "frameSize", and stop() ends the loop, after which the thread releases EGL.
 */
package com.cyvalia.monitorplusflutter

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.GLUtils
import render.EventCallback
import render.RenderSource
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class NativeRenderer(
    private val inputTexture: SurfaceTexture,
    private val caller: EventCallback,
) :
    Runnable, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Every EGL and GL call below happens on this thread, because the context is made current only
     * here.
     */
    private val renderThread: Thread = Thread(this)
    @Volatile private var running = true
    /**
     * 0 while starting, 1 after rendererInit succeeds, -1 after it fails; exposed through
     * initStatus.
     */
    private val status = AtomicInteger(0)
    private val taskLock = ReentrantLock()
    private var pullingEnabled = false
    @Volatile private var active = false
    /**
     * Holds at most one task, so a newer request replaces an unprocessed one and that frame is
     * never drawn.
     */
    private var pendingTask: RenderTask? = null
    private val targetLock = ReentrantLock()
    /**
     * Guarded by targetLock; removal only flags an entry, and the render thread drops it during a
     * JPEG or pulling task.
     */
    private val targets = mutableListOf<RenderTarget>()
    private var frameWidth = 0
    private var frameHeight = 0
    /**
     * Passed to native only on the video path.
     */
    private var viewWidth = 0
    private var viewHeight = 0
    private var eglDisplay: EGLDisplay? = null
    private var eglContext: EGLContext? = null
    private var eglConfig: EGLConfig? = null
    private var mainSurface: EglWindowSurface? = null
    /**
     * Tracks the surface last made current, so makeSurfaceCurrent can skip repeated eglMakeCurrent
     * calls.
     */
    private var currentSurface: EglWindowSurface? = null
    private var auxSurface: EglWindowSurface? = null
    private var textureId = 0
    private var surfaceTexture: SurfaceTexture? = null

    /**
     * Bit flags passed to native: the main pass uses flagBase plus flagTargets/flagFlush, and
     * target passes use flagNotLast plus flagLast on the final target. Example: with two targets
     * the first gets 2 and the second 18, each plus 4 if it needs a flush.
     */
    private val flagBase = 1
    private val flagNotLast = 2
    private val flagFlush = 4
    private val flagTargets = 8
    private val flagLast = 16

    init {
        // The render thread starts only after every field has been initialized
        renderThread.start()
    }

    external fun rendererInit(): Int

    /**
     * Like the other process calls, returns 0 when nothing was rendered, or the frame width and
     * height packed as decoded in processTask.
     */
    external fun rendererProcessFromJPEG(
        frameAddress: Long,
        frameLength: Int,
        flags: Int
    ): Int

    external fun rendererProcessFromPulling(flags: Int): Int

    external fun rendererProcessFromTexture(
        textureId: Int,
        width: Int,
        height: Int,
        matrix: FloatArray
    ): Int

    private enum class FrameType {
        video,
        jpeg,
        pulling
    }

    /**
     * A data class, so run can take a copy() of the pending task while holding the lock.
     */
    private data class RenderTask(
        val type: FrameType,
        val frameAddress: Long = 0,
        val frameLength: Int = 0
    ) {
        override fun toString(): String {
            return "Task(type=$type, frameAddress=$frameAddress, frameLength=$frameLength)"
        }
    }

    /**
     * The id is a random UUID returned by addRenderTarget, and the EGL surface is created lazily
     * on the first replay.
     */
    private class RenderTarget(val target: RenderSource, val id: String = UUID.randomUUID().toString()) {
        var renderSurface: EglWindowSurface? = null
        var removed = false
    }

    override fun run() {
        //初始化EGL
        initEgl()
        // If initEgl throws, the exception leaves run before this point and status stays 0.
        if (rendererInit() >= 0) {
            status.set(1)
        } else {
            release()
            status.set(-1)
            return
        }

        while (running) {
            var task: RenderTask? = null
            taskLock.withLock {
                // The copy lets processTask run outside taskLock; a pulling task is left in place,
                // so it repeats on every iteration until something replaces or clears it.
                task = pendingTask?.copy()
                if (pendingTask?.type != FrameType.pulling) {
                    pendingTask = null
                }
            }
            if (task != null) {
                //当前有任务,直接处理
                processTask(task)
            } else {
                // With nothing pending, the loop polls about once per millisecond.
                try {
                    Thread.sleep(1)
                } catch (e: InterruptedException) {
                    // ignored
                }
            }
        }

        release()
    }

    /**
     * Holds targetLock for the whole frame, so addRenderTarget and removeRenderTarget block while
     * a frame renders; returns whether native reported a frame.
     */
    private fun processTask(t: RenderTask): Boolean {
        //处理帧渲染任务
        var result = 0
        targetLock.withLock {
            // Computed once per task, before removed targets are dropped further down.
            var hasTargets = targets.isNotEmpty()
            var anyFlush = targets.any { it.target.needsFlush() }

            //设置当前活动的Surface
            makeSurfaceCurrent(mainSurface!!)
            if (t.type == FrameType.video) {
                //从视频获取帧
                surfaceTexture!!.updateTexImage()

                val transformMatrix = FloatArray(16)
                surfaceTexture!!.getTransformMatrix(transformMatrix)

                result = rendererProcessFromTexture(
                    textureId,
                    viewWidth,
                    viewHeight,
                    transformMatrix
                )
            } else {
                var flags = flagBase
                if (hasTargets) {
                    flags = flags or flagTargets
                }
                if (anyFlush) {
                    flags = flags or flagFlush
                }
                result =
                    if (t.type == FrameType.pulling) rendererProcessFromPulling(
                        flags
                    ) else rendererProcessFromJPEG(
                        t.frameAddress,
                        t.frameLength,
                        flags
                    )
            }
            // Example: a result of 0x07800438 gives w = 0x780 = 1920 and h = 0x438 = 1080.
            if (result != 0) {
                // The upper 16 bits hold the frame width, the lower 16 bits the height
                val w = result shr 16 and 0xffff
                val h = result and 0xffff

                if (w != frameWidth || h != frameHeight) {
                    frameWidth = w
                    frameHeight = h

                    // Keeps the main surface's buffer at the decoded frame size.
                    inputTexture.setDefaultBufferSize(frameWidth, frameHeight)
                    caller.sendEvent(
                        "frameSize",
                        mapOf("width" to frameWidth, "height" to frameHeight)
                    )
                    if (hasTargets) {
                        for (stx in targets) {
                            if (!stx.removed) {
                                // Targets flagged as removed get no size update.
                                stx.target.setSize(w, h)
                            }
                        }
                    }
                }

                if (t.type == FrameType.pulling) {
                    //已经完成渲染
                    caller.sendEvent("frameRendered", null)
                }

                // Presents the main pass before any target pass changes the current surface.
                mainSurface!!.swapBuffers()

                // Video frames are never replayed to targets.
                if (t.type != FrameType.video && hasTargets) {
                    //需要追加到目标
                    val it = targets.iterator()
                    while (it.hasNext()) {
                        val stx = it.next()

                        // Destroys the surface on the render thread while it is not current, then
                        // unlinks the target before notifying it.
                        if (stx.removed) {
                            stx.renderSurface?.destroySurface()
                            it.remove()
                            stx.target.onReleased()
                            continue
                        }

                        // The window must be an object eglCreateWindowSurface accepts, such as a
                        // Surface or SurfaceTexture.
                        if (stx.renderSurface == null) {
                            val nativeSurface = stx.target.window
                            stx.renderSurface = EglWindowSurface(
                                eglContext!!,
                                eglDisplay!!,
                                eglConfig!!,
                                nativeSurface
                            )

                            // Buffer size is set only when the surface is created; later size
                            // changes reach the target through setSize.
                            if (stx.target.window is SurfaceTexture) {
                                // 调整缓冲区大小
                                (stx.target.window as SurfaceTexture).setDefaultBufferSize(w, h)
                            }
                        }

                        val renderSurface = stx.renderSurface!!
                        makeSurfaceCurrent(renderSurface)
                        stx.target.onBeginFrame()
                        val flags = if (it.hasNext()) {
                            flagNotLast
                        } else {
                            flagNotLast or flagLast
                        } or if (stx.target.needsFlush()) {
                            flagFlush
                        } else {
                            0
                        }

                        // No buffer is passed here (address 0, length 0), only the per-target
                        // flags.
                        if (t.type == FrameType.pulling) {
                            rendererProcessFromPulling(flags)
                        } else {
                            rendererProcessFromJPEG(0, 0, flags)
                        }
                        renderSurface.swapBuffers()
                        stx.target.onEndFrame()
                    }

                }
            }
        }

        return result != 0
    }

    /**
     * Requests RGBA8888, ES3, recordable, and no depth or stencil; the first match is used, and
     * the !! throws if none matched.
     */
    private fun chooseConfig(display: EGLDisplay): EGLConfig {
        val configAttributes = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_DEPTH_SIZE, 0,
            EGL14.EGL_STENCIL_SIZE, 0,
            EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        )
        val numConfigs = IntArray(1)
        val configs = arrayOfNulls<EGLConfig>(1)
        EGL14.eglChooseConfig(
            display, configAttributes, 0, configs, 0, configs.size, numConfigs, 0
        )
        return configs[0]!!
    }

    /**
     * An ES 3 context with no shared context.
     */
    private fun createContext(display: EGLDisplay, config: EGLConfig): EGLContext {
        val attributes = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
            EGL14.EGL_NONE
        )
        return EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, attributes, 0)
    }

    /**
     * Exceptions from EGL teardown are swallowed, so release always clears the fields that follow.
     */
    private fun release() {
        try {
            if (eglDisplay != null) {
                EGL14.eglMakeCurrent(
                    eglDisplay!!,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT
                )
                if (eglContext != null) {
                    EGL14.eglDestroyContext(eglDisplay, eglContext)
                }
                EGL14.eglTerminate(eglDisplay)
            }
        } catch (e: Exception) {
            // de-initialization failures are ignored
        }

        eglDisplay = null
        mainSurface?.destroySurface()
        mainSurface = null
        auxSurface?.destroySurface()
        auxSurface = null
        eglContext = null
    }

    /**
     * Compares by identity, since EglWindowSurface does not override equals.
     */
    private fun makeSurfaceCurrent(surface: EglWindowSurface) {
        if (currentSurface != surface) {
            surface.makeCurrent()
            currentSurface = surface
        }
    }

    private fun initEgl() {
        //初始化EGL,创建渲染上下文和主渲染表面
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (eglDisplay === EGL14.EGL_NO_DISPLAY) {
            throw RuntimeException("eglGetDisplay failed")
        }

        // eglInitialize writes the major and minor version into indexes 0 and 1, replacing these
        // values.
        val version = intArrayOf(2, 0)
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw RuntimeException("eglInitialize failed")
        }
        eglConfig = chooseConfig(eglDisplay!!)
        eglContext = createContext(eglDisplay!!, eglConfig!!)

        // Output of the main pass lands in inputTexture, the texture supplied by the caller.
        mainSurface = EglWindowSurface(eglContext!!, eglDisplay!!, eglConfig!!, inputTexture)
        makeSurfaceCurrent(mainSurface!!)

        //创建外部纹理
        val textures = IntArray(1)
        // An external OES texture is required for a SurfaceTexture consumer.
        GLES30.glGenTextures(1, textures, 0)
        textureId = textures[0]
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES30.glTexParameterf(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_NEAREST.toFloat()
        )
        GLES30.glTexParameterf(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR.toFloat()
        )
        GLES30.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES30.GL_TEXTURE_WRAP_S,
            GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES30.GL_TEXTURE_WRAP_T,
            GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)

        // Producers such as a video player write into this SurfaceTexture, and each new frame
        // triggers onFrameAvailable.
        surfaceTexture = SurfaceTexture(textureId)
        surfaceTexture!!.setOnFrameAvailableListener(this)
    }

    private class EglWindowSurface(
        private val eglContext: EGLContext,
        private val eglDisplay: EGLDisplay,
        private val eglConfig: EGLConfig,
        nativeWindow: Any
    ) {
        private val eglSurface: EGLSurface

        init {
            // Both a null return and EGL_NO_SURFACE are treated as failure.
            eglSurface = EGL14.eglCreateWindowSurface(
                eglDisplay,
                eglConfig,
                nativeWindow,
                intArrayOf(EGL14.EGL_NONE),
                0
            ) ?: throw RuntimeException("GL Error: " + GLUtils.getEGLErrorString(EGL14.eglGetError()))
            if (eglSurface === EGL14.EGL_NO_SURFACE) {
                throw RuntimeException("GL Error: " + GLUtils.getEGLErrorString(EGL14.eglGetError()))
            }
        }

        fun makeCurrent() {
            if (!EGL14.eglMakeCurrent(
                    eglDisplay,
                    eglSurface,
                    eglSurface,
                    eglContext
                )
            ) {
                throw RuntimeException(
                    "GL make current error: " + GLUtils.getEGLErrorString(
                        EGL14.eglGetError()
                    )
                )
            }
        }

        fun destroySurface() {
            EGL14.eglDestroySurface(eglDisplay, eglSurface)
        }

        /**
         * Callers ignore the returned result.
         */
        fun swapBuffers(): Boolean {
            return EGL14.eglSwapBuffers(eglDisplay, eglSurface)
        }
    }

    fun getFrameHeight(): Int {
        return frameHeight
    }

    fun initStatus(): Int {
        return status.get()
    }

    /**
     * Throws if called before the render thread has run initEgl.
     */
    fun getSurfaceTexture(): SurfaceTexture {
        return surfaceTexture!!
    }

    fun getFrameWidth(): Int {
        return frameWidth
    }

    /**
     * Refuses the request while a JPEG or pulling task is pending, so a second call before the
     * render thread takes the first returns false; only a video task can be overwritten. The
     * memory at frameAddress is read later on the render thread.
     */
    fun requestJpegFrame(frameAddress: Long, frameLength: Int): Boolean {
        taskLock.withLock {
            if (pendingTask != null && pendingTask!!.type != FrameType.video) {
                return false
            }
            pendingTask = RenderTask(FrameType.jpeg, frameAddress, frameLength)
        }
        return true
    }

    /**
     * Overwrites any pending task, including a JPEG or pulling one.
     */
    fun requestVideoFrame() {
        if (!active) return
        taskLock.withLock {
            pendingTask = RenderTask(FrameType.video)
        }
    }

    /**
     * The SurfaceTexture calls this for each new frame; while inactive, the frame is not queued.
     */
    override fun onFrameAvailable(tex: SurfaceTexture) {
        if (!active) return
        taskLock.withLock {
            pendingTask = RenderTask(FrameType.video)
        }
    }

    /**
     * Enabling replaces any pending task with a pulling task, and disabling clears it.
     */
    fun setPullingEnabled(value: Boolean) {
        pullingEnabled = value
        taskLock.withLock {
            pendingTask = if (pullingEnabled) {
                RenderTask(FrameType.pulling)
            } else {
                null
            }
        }
    }

    /**
     * Re-arms the pulling task, replacing any other pending task, but only while pulling is
     * enabled.
     */
    fun refreshPullingTask() {
        taskLock.withLock {
            pendingTask = if (pullingEnabled) {
                RenderTask(FrameType.pulling)
            } else {
                null
            }
        }
    }

    fun addRenderTarget(target: RenderSource): String {
        val wrapped = RenderTarget(target)
        targetLock.withLock {
            targets.add(wrapped)
        }
        return wrapped.id
    }

    /**
     * Only marks the target; its surface is destroyed and onReleased called on the next JPEG or
     * pulling task that has targets.
     */
    fun removeRenderTarget(id: String) {
        targetLock.withLock {
            for (x in targets) {
                if (x.id == id) {
                    x.removed = true
                }
            }
        }
    }

    /**
     * While a video player is active its frames are drawn; otherwise they are not queued.
     */
    fun setActive(value: Boolean) {
        active = value
    }

    /**
     * Ends the render loop; the render thread then releases its EGL resources.
     */
    fun stop() {
        running = false
    }

    /**
     * Only the video path reads these values.
     */
    fun setViewSize(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
    }
}
