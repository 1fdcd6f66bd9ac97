package media

import android.opengl.EGL14
import android.opengl.EGLExt
import android.view.Surface
import render.RenderSource

/**
 * The encoder's input surface as a target of the renderer. onReleased is called once the renderer
 * has dropped the surface.
 */
class RenderTarget(private val surface: Surface, private val onReleased: () -> Unit) : RenderSource {
    override val window: Any get() = surface

    // The encoder takes each frame whole at the swap.
    override fun needsFlush() = true

    // The encoder's surface keeps the size that it was made with.
    override fun setSize(width: Int, height: Int) {}

    /** Stamps the frame with the time it is drawn, which the encoder gives the sample. */
    override fun onBeginFrame() {
        EGLExt.eglPresentationTimeANDROID(
            EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW), System.nanoTime()
        )
    }

    override fun onEndFrame() {}

    override fun onReleased() = onReleased.invoke()
}
