package render

/**
 * Receives the renderer's events, such as "frameSize" and "frameRendered", for Dart.
 */
interface EventCallback {
    fun sendEvent(method: String, value: Any?)
}
