package media

/**
 * Calls a Dart method on the app's channel with the given arguments.
 */
interface ChannelSender {
    fun send(method: String, value: Any?)
}
