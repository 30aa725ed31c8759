// Stand-in for the Flutter engine's plugin API, which no registry serves.
package io.flutter.plugin.common

/**
 * Takes no codec, unlike Flutter's, which accepts a MethodCodec.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
  }

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.methodHandlers.remove(name)
    else messenger.methodHandlers[name] = handler
  }
}
