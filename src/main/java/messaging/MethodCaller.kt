package messaging

/**
 * Calls a Dart method with the given arguments.
 */
interface MethodCaller {
    fun invokeMethod(method: String, arguments: Any?)
}
