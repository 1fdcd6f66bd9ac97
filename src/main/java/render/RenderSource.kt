package render

/**
 * A surface that the renderer draws each JPEG and pulling frame into, besides its main surface.
 */
interface RenderSource {
    /** A Surface or SurfaceTexture that EGL can draw into. */
    val window: Any

    fun needsFlush(): Boolean

    fun setSize(width: Int, height: Int)

    fun onBeginFrame()

    fun onEndFrame()

    /** The renderer has dropped the surface and draws no more into it. */
    fun onReleased()
}
