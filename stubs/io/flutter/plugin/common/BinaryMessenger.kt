// Stand-in for the Flutter embedding, which this machine cannot have: only the members that the
// project calls, plus what the Dart side needs to reach the channels. Messages are plain values.
package io.flutter.plugin.common

/**
 * Keeps each channel's handler under the channel's name. The Dart side calls [invokeMethod],
 * [listen] and [cancel]; a channel with no handler throws, as a missing plugin does.
 */
class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: throw IllegalStateException("No handler on $channel")
        // Calls the handler directly with plain values, whereas Flutter's BinaryMessenger is an
        // interface that sends encoded ByteBuffer messages.
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) {
        val handler = streamHandlers[channel] ?: throw IllegalStateException("No handler on $channel")
        handler.onListen(arguments, events)
    }

    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
