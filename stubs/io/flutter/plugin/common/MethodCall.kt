// Stand-in for the Flutter embedding, which this machine cannot have: only the members that the
// project calls, plus what the Dart side needs to reach the channels. Messages are plain values.
package io.flutter.plugin.common

class MethodCall(val method: String, private val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
