// Stand-in for the Flutter engine's plugin API, which no registry serves. It keeps each channel's
// handler by name and lets a host deliver a method call or listen to an event channel, with plain
// objects instead of the engine's byte codec.
package io.flutter.plugin.common

class BinaryMessenger {
  internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
  internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

  /** Delivers a call to the channel's handler; a channel with none answers not implemented. */
  fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
    val handler = methodHandlers[channel] ?: return result.notImplemented()
    handler.onMethodCall(MethodCall(method, arguments), result)
  }

  /** Starts listening to an event channel: its handler gets the sink, as when Dart listens. */
  fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
    streamHandlers[channel]?.onListen(arguments, sink)
  }
}
